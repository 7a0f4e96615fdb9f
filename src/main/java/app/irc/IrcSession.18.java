package app.irc;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.Vector;
import app.Log;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableString;
import app.util.StringUtil;

/** Manage IRC connections */
public final class IrcSession implements Runnable, ActionListener {

  // -----------------------------------------------------------
  // { Defs }
  // -----------------------------------------------------------

  private interface ResultListener {
    /**
     * Called once for each document visited by forEachMember.
     */
    void apply(IrcDocument doc, Object printer);
  }

  static class ModeEntry {
    public char key;
    public String name;
    public Character boxedKey;
    public Vector values;

    public ModeEntry(char key, String name) {
      this.key = key;
      this.name = name;
      this.boxedKey = new Character(key);
    }
    
    /**
     * The vector is created on the first value, so hasValues is true once addValue has been called
     * at least once.
     */
    public final void addValue(String value) {
      if(values == null)
        values = new Vector();
      values.addElement(value);
    }

    public final boolean hasValues() {
      return values != null;
    }
  }

  public IrcCollator ignoreList = new IrcCollator();
  public String server2;

  private String commandLabel = Channel.modeGroups[2];
  public String label = Channel.modeGroups[3];

  public IrcDocument window;
  public Hashtable activeTasks = null;

  private int retryCount = 4;
  private SocketConnector connection = null;
  private BufferedReader reader = null;
  private long lastActivity;
  private Vector channelList1;
  private Vector channelList3;
  private Vector channelList2;
  private Object lock = new Object();
  private String channelName = null;
  private Hashtable keys = null;
  private Hashtable aliases = null;

  private final class InviteCommand extends Command {

    public InviteCommand() {
      super("INVITE", 1);
      setRange(1, 2, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("nick [channel]");
      parts[2] = connModeValue("Invite a user to a channel.");
    }

    public final int execute(CommandArgs args) {
      String nick;

      nick = args.getToken(0);
      // IRC INVITE takes the nick before the channel. Without a channel token the window's channel
      // is used, and the command returns 8 when there is none.
      if(args.getTokenCount() == 2) {
        String chan;
        chan = args.getToken(1);
        sendLine("INVITE "+nick+" "+chan, 0);
      } else {
        Channel channel;
        channel = args.getChannel();
        if(channel == null) {
          String msg;
          msg = Lang.getStringOrEmpty("irc.cmd.invErrChan");
          sendMessage(msg, args);
          return 8;
        }
        sendLine("INVITE "+nick+" "+channel.name, 0);
      }
      return 0;
    }
  }

  private final class HelpCommand extends CommandListCommand {

    public HelpCommand() {
      super("HELP");
      setRange(0, -1, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[command]");
      parts[2] = connModeValue("Show command syntax or list all commands.");
    }

    public final int execute(CommandArgs args) {
      String label;
      int count;
      count = args.getTokenCount();
      // Without arguments the full command list from the superclass is shown. Otherwise each named
      // command is shown in turn.
      if(count == 0)
        return super.execute(args);
      for(int i = 0; i < count; ++i) {
        String name;
        Command command;
        name = args.getToken(i);
        command = findCommand(name);
        if(command == null) {
          label = Lang.formatOne("irc.errCommand", name);
          sendMessage(label, args);
          // The first unknown name stops the loop with 8. Commands named before it have already
          // been shown.
          return 8;
        }
        runCommand(command, args);
      }
      return 0;
    }
  }

  private final class DeopCommand extends Command {

    public DeopCommand() {
      super("DEOP", 1);
      setRange(1, 2, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[#channel] nick");
      parts[2] = connModeValue("Remove operator status.");
    }

    public final int execute(CommandArgs args) {
      String chan, nick;
      Channel channel;
      // With two tokens the first is the channel and the second the nick, giving "MODE #c -o bob".
      // With one token the window's channel is used, and the command returns 6 when there is none.
      if(args.getTokenCount() == 2) {
        nick = args.getToken(1);
        chan = args.getToken(0);
        sendLine("MODE "+chan+" -o "+nick, 0);
        return 0;
      }
      channel = args.getChannel();
      if(channel == null) {
        reportChannelOnly(this, args);
        return 6;
      }
      nick = args.getToken(0);
      sendLine("MODE "+channel.name+" -o "+nick, 0);
      return 0;
    }
  }

  private final class AutoOpCommand extends AutoCommand {

    public AutoOpCommand() {
      super("AOP");
    }

    public final String getTextOrEmpty(boolean flag) {
      return flag ? "Auto op" 
        : "auto op";
    }

    public final boolean isEnabled() {
      return settings.autoOpsUse;
    }

    public final void setEnabled(boolean flag) {
      settings.autoOpsUse = flag;
    }

    public final Vector getEntries() {
      return settings.autoOps;
    }

    public final AutoRule findEntry(String text) {
      return findAutoRule(text);
    }

    public final void addEntry(AutoRule entry) {
      // Entries must be AutoOpList instances, otherwise the cast throws ClassCastException.
      addAutoList((AutoOpList)entry);
    }

    public final void applyEntries(String key, Vector values, boolean allChannelsFlag) {
      setAutoEntries(key, values, allChannelsFlag);
    }
  }

  private final class RepeatLastCommand extends Command {

    public RepeatLastCommand() {
      super("");
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[2] = connModeValue("Repeat the last line entered in this window.");
    }

    public final int execute(CommandArgs args) {
      MutableString text = new MutableString();
      // The window's log is searched for the last entered line, which is submitted again as if
      // typed. If none is found, only an error sound plays.
      if(searchLogFor(text, args.owner, false))
        submit(args.owner, args.listener, text.value);
      else
        SoundPlayer.play("error");
      return 0;
    }
  }

  private final class CopyCommand extends Command implements Command.RowSource {

    public CopyCommand() {
      super("COPY", 8);
      setRange(2, 2, true);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[-ao] file1 file2");
      parts[2] = connModeValue("Copy a file.");
    }

    public final int countRows(int rowType) {
      return 2;
    }

    public final void fillRows(String[][] rows, int rowType) {
      rows[0][0] = "a";
      rows[0][1] = null;
      rows[0][2] = connModeValue("Append to an existing file.");
      rows[1][0] = "o";
      rows[1][1] = null;
      rows[1][2] = connModeValue("Overwrite an existing file.");
    }

    /**
     * Each channel is closed in its own try block, so a failure closing the first still lets the
     * second close. Null channels are skipped.
     */
    private static void closeChannels(FileChannel fc1, FileChannel fc2) {
      try {
        if(fc1 != null)
          fc1.close();
      } catch(Exception ex) {}
      try {
        if(fc2 != null)
          fc2.close();
      } catch(Exception ex2) {}
    }

    public final int execute(CommandArgs args) {
      // { Get parameters }

      File file1, file2;
      boolean overwriteFlag, appendFlag;

      file1 = new File(args.getToken(0));
      if(!file1.exists()) {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.copySrc"), args);
        return 1;
      }
      overwriteFlag = args.hasFlag('o');
      appendFlag = args.hasFlag('a');
      file2 = new File(args.getToken(1));
      // An existing destination is refused unless -a or -o is given. A new destination needs
      // neither flag.
      if(file2.exists() && !overwriteFlag && !appendFlag) {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.copyDest"), args);
        return 1;
      }

      // { Get input channel }

      FileChannel fc1, fc2;
      try {
        FileInputStream fis;
        fis = new FileInputStream(file1);
        fc1 = fis.getChannel();
        fc2 = null;
      } catch(Exception ex) {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.copySrc2"), args);
        return 1;
      }

      // { Get output channel }

      try {
        // If both -a and -o are given, append wins because it is checked first. Without -a,
        // FileOutputStream truncates an existing destination, which is what -o permits.
        if(appendFlag) {
          RandomAccessFile raf2 = new RandomAccessFile(file2, "rw");
          fc2 = raf2.getChannel();
          fc2.position(fc2.size());
        } else
           fc2 = new FileOutputStream(file2).getChannel();
      } catch(Exception ex) {
        // fc2 is still null when opening the output fails, and closeChannels skips null channels.
        closeChannels(fc1, fc2);
        sendMessage(Lang.getStringOrEmpty("irc.cmd.copyDest2"), args);
        return 1;
      }

      // { Perform copy }

      try {
        // The copy starts at the current position of the destination, which is its end in append
        // mode and 0 otherwise. Any failure here closes both channels and returns 1, so no handle
        // is left open.
        fc2.transferFrom(fc1, fc2.position(), fc1.size());
      } catch(Exception ex) {
        closeChannels(fc1, fc2);
        sendMessage(Lang.getStringOrEmpty("irc.cmd.copyFailed"), args);
        return 1;
      }

      // { Close files }

      try {
        // A failure closing the source is ignored because the data is already copied. A failure
        // closing the destination is reported with return code 1.
        fc1.close();
      } catch(Exception ex2) {}
      try {
        fc2.close();
      } catch(Exception ex3) {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.copyClose"), args);
        return 1;
      }
      return 0;
    }
  }

  private final class CloseMsgCommand extends Command {

    public CloseMsgCommand() {
      super("CLOSEMSG");
      setRange(1, 1, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("nick");
      parts[2] = connModeValue("Close the query window.");
    }

    public final int execute(CommandArgs args) {
      String nick;
      QueryModel query;
      nick = args.getToken(0);
      // An unknown nick is reported with return code 7, and no window is closed.
      query = findQuery(nick);
      if(query == null) {
        String text = Lang.formatOne("irc.cmd.closeMsgNick", nick);
        sendMessage(text, args);
        return 7;
      }
      closeQuery(query);
      return 0;
    }
  }

  private final class ClipboardCommand extends Command implements Command.RowSource {

    public ClipboardCommand() {
      super("CLIPBOARD", 8);
      setMode(1, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[-a] text");
      parts[2] = connModeValue("Copy a text to the clipboard.");
    }

    public final int countRows(int i) {
      return 1;
    }

    public final void fillRows(String[][] rows, int rowType) {
      rows[0][0] = "a";
      rows[0][1] = null;
      rows[0][2] = connModeValue("Append the text to the existing clipboard text.");
    }
    
    public final int execute(CommandArgs args) {
      String text, defText;
      Toolkit toolKit;
      Clipboard clipboard;
      defText = args.getText();
      toolKit = Toolkit.getDefaultToolkit();
      clipboard = toolKit.getSystemClipboard();
      text = defText;
      // With -a, the new text is placed after the current clipboard text: "ab" on the clipboard
      // plus "cd" gives "abcd". Without text, -a leaves the clipboard untouched.
      if(args.hasFlag('a')) {
        if(text == null)
          return 0;
        Transferable trf = clipboard.getContents(this);
        if(trf != null) {
          boolean stringSup;
          stringSup = trf.isDataFlavorSupported(DataFlavor.stringFlavor);
          // Clipboard contents that are not plain text, or that fail to read, are dropped and only
          // the new text is set.
          if(stringSup) {
              String add;
            try {
              add = (String)(trf.getTransferData(DataFlavor.stringFlavor));
            } catch(Exception ex) {
              add = null;
            }
            if(add != null)
              text = add+text;
          }
        }
      }
      StringSelection sel = new StringSelection(text);
      clipboard.setContents(sel, sel);
      return 0;
    }
  }

  private final class ClearAllCommand extends Command {

    public ClearAllCommand() {
      super("CLEARALL");
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[2] = connModeValue("Clear all displays.");
    }

    public final int execute(CommandArgs args) {
      forEachMember(new ResultListener() {
        public final void apply(IrcDocument doc, Object window) {
          doc.clear();
        }
      });
      return 0;
    }
  }

  private final class ClearCommand extends Command {

    public ClearCommand() {
      super("CLEAR");
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[2] = connModeValue("Clear this display.");
    }

    public final int execute(CommandArgs args) {
      IrcDocument doc;
      // A window without its own document makes CLEAR do nothing.
      doc = getSourceRouter(args.owner);
      if(doc != null)
        doc.clear();
      return 0;
    }
  }

  private class CalcCommand extends Command {
    private boolean reversePolish;

    public CalcCommand() {
      this(false);
    }
    
    public CalcCommand(boolean rpn) {
      super(rpn ? "RPN" : "CALC");
      reversePolish = rpn;
      setMode(1, true);
    }
    
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("expression");
      String text;
      if(reversePolish) {
        text = "reverse polish notation (RPN)";
      } else {
        text = "mathematical expression";
      }
      text = "Evaluate the "+text+".";
      parts[2] = connModeValue(text);
    }

    public final int execute(CommandArgs args) {
      String expr;
      expr = args.getText();
      if(expr == null) {
        String msg;
        msg = Lang.getStringOrEmpty("irc.cmd.calcExpr");
        sendMessage(msg, args);
        return 8;
      }
      Double res;
      MutableString error = new MutableString();
      if(reversePolish) {
        res = StringUtil.evaluateRpn(expr, error);
      } else {
        res = StringUtil.evaluate(expr, error);
      }
      // A null result means evaluation failed, and the evaluator's error text is shown with return
      // code 1.
      if(res == null) {
        sendMessage(error.value, args);
        return 1;
      }
      String text;
      // The result is a Double, so a whole-number result of 3 prints as "1+2 = 3.0".
      text = expr+" = "+res;
      sendMessageCommand(text, args);
      return 0;
    }
  }

  private final class BenchmarkCommand
               extends Command
               implements Runnable {
    private CommandArgs pendingArgs;
    
    public BenchmarkCommand() {
      super("BENCHMARK");
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[2] = connModeValue("Display output performance statistics.");
    }

    public final void run() {
      CommandArgs args;
      args = pendingArgs;

      // Verbose logging is switched off while timing so that log output does not count in the
      // measured append time. It is restored at the end only if it was on before.
      boolean logState = Log.verbose;
      if(logState)
        Log.verbose = false;

      IrcDocument doc;
      doc = new IrcDocument(100, 5, true);

      long startTime, endTime;

      String text1;
      text1 = "This is a message without any styles";
      TextMessage tm1;
      tm1 = new TextMessage(text1);
      startTime = System.currentTimeMillis();
      for(int i = 0; i < 100; ++i) {
        doc.appendMessage(tm1);
      }
      endTime = System.currentTimeMillis();
      // Times are milliseconds converted to seconds; 250 ms gives 0.25 s and 100/0.25 = 400
      // messages per second. A loop faster than the clock resolution gives 0 s, and the double
      // division then yields an infinite rate.
      double time1 = (double)(endTime-startTime)/1000.0;
      double mpst1 = 100.0/time1;

      String text2;
      text2 = StringUtil.repeat(text1, 100);
      TextMessage tm2;
      tm2 = new TextMessage(text2);
      startTime = System.currentTimeMillis();
      for(int i = 0; i < 100; ++i) {
        doc.appendMessage(tm2);
      }
      endTime = System.currentTimeMillis();
      double time2 = (double)(endTime-startTime)/1000.0;
      double mpst2 = 100.0/time2;

      TextMessage tm9;
      tm9 = new TextMessage();

      startTime = System.currentTimeMillis();
      for(int i = 0; i < 100; ++i) {
        doc.appendMessage(tm9);
      }
      endTime = System.currentTimeMillis();
      double timex = (double)(endTime-startTime)/1000.0;
      double mpstx = 100.0/timex;
      String msg;
      msg = "memory simple: "+mpst1+" message/s ("+time1+" s)";
      sendMessageCommand(msg, args);
      msg = "memory simple x100: "+mpst2+" message/s ("+time2+" s)";
      sendMessageCommand(msg, args);
      msg = "memory styles: "+mpstx+" message/s ("+timex+" s)";
      sendMessageCommand(msg, args);

      if(logState)
        Log.verbose = true;
      pendingArgs = null;
    }

    public final int execute(CommandArgs args) {
      pendingArgs = args;
      // The benchmark runs synchronously on the caller's thread. pendingArgs only carries the
      // arguments into run() and is cleared afterwards.
      run();
      return 0;
    }

  }

  private final class BeepCommand extends Command {

    public BeepCommand() {
      super("BEEP");
      setRange(0, 2, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[number] [delay]");
      parts[2] = connModeValue("Beep number times with a delay in ms.");
    }

    public final int execute(CommandArgs args) {
      int repCount, delay, tokenCount;


      tokenCount = args.getTokenCount();
      // Defaults give one beep and a 1000 ms delay. A non-numeric count or delay is reported and
      // returns 8.
      repCount = 1; delay = 1000;
      if(tokenCount > 0) {
        try {
          repCount = Integer.parseInt(args.getToken(0));
        } catch(Exception ex) {
          String msg;
          msg = Lang.getStringOrEmpty("irc.cmd.beepRepeat");
          sendMessage(msg, args);
          return 8;
        }
        if(tokenCount > 1) {
          try {
            delay = Integer.parseInt(args.getToken(1));
          } catch(Exception ex2) {
            String msg;
            msg = Lang.getStringOrEmpty("irc.cmd.beepDelay");
            sendMessage(msg, args);
            return 8;
          }
        }
      }
      new BeepThread(repCount, delay);
      return 0;
    }

    private final class BeepThread extends Thread {
      private int count;
      private int delayMs;

      public BeepThread(int count, int delayMs) {
        this.count = count;
        this.delayMs = delayMs;
        // As a daemon thread, a running beep sequence does not keep the JVM alive. The thread
        // starts itself from the constructor.
        setDaemon(true);
        start();
      }

      public final void run() {
        for(int i = 0; i < this.count; ++i) {
          // The delay falls between beeps only, so 3 beeps at 1000 ms wait 2 seconds in total. A
          // count of 0 or less plays nothing.
          if(i > 0) {
            try {
              this.sleep((long)this.delayMs);
            } catch(Exception ex) {
              // An interrupt stops the remaining beeps. A negative delay makes sleep throw, so
              // only the first beep plays.
              break;
            }
          }
          SoundPlayer.beep();
        }
      }

    } // BeepThread

  } // BeepCommand

  private final class ChannelCommand extends BanCommand {
    public ChannelCommand() {
      super(false);
    }
  }

  private class BanCommand extends Command {
    private boolean isBan;

    public BanCommand() {
      this(true);
    }

    /**
     * true builds BAN with one or two tokens. false builds BANKICK, which takes any number of
     * tokens after the nick.
     */
    public BanCommand(boolean isBan) {
      super(isBan ? "BAN" : "BANKICK", 1);
      this.isBan = isBan;
      if(isBan)
        setRange(1, 2, false);
      else
        setRange(1, -1, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      if(isBan) {
        parts[1] = addUrl("[#channel] nick");
        parts[2] = connModeValue("Kick a user from the channel #channel.");
      } else {
        parts[1] = addUrl("[#channel] nick [reason]");
        parts[2] = connModeValue("Kick and ban a user from the channel #channel.");
      }
    }

    public final int execute(CommandArgs args) {
      String nick, reason2, chan;
      reason2 = "";
      chan = null;
      // The current window's channel is the default target. An explicit channel token overrides
      // it.
      if(args.getChannel() != null)
        chan = args.getChannel().name;
      if(isBan) {
        if(args.getTokenCount() == 2) {
          chan = args.getToken(0);
          nick = args.getToken(1);
        } else
          nick = args.getToken(0);
      } else {
        nick = args.getToken(0);
        if(args.getTokenCount() > 1) {
          // For BANKICK, the first token counts as a channel only if it has a channel name and
          // more tokens follow.
          if(isChannelName(nick)) {
            chan = nick;
            nick = args.getToken(1);
          }
          if(args.getTokenCount() > 2)
            reason2 = args.getTokenRest(2);
        }
      }
      if(chan == null) {
        reportChannelOnly(this, args);
        return 6;
      }
      // The ban is sent before the kick, so it is already set when the user is removed. For
      // example, "#c bob spam" sends "MODE #c +b bob" and then "KICK #c bob :spam".
      sendLine("MODE "+chan+" +b "+nick, 0);
      if(!isBan) {
        String request;
        request = "KICK "+chan+" "+nick;
        // reason2 starts as "" and is never null, so KICK always carries the " :" trailing part,
        // empty when no reason is given.
        if(reason2 != null)
          request += " :"+reason2;
        sendLine(request, 0);
      }
      return 0;
    }

  }

  private final class AwayCommand extends Command {

    public AwayCommand() {
      super("AWAY", 1);
      setMode(1, true);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[text]");
      parts[2] = connModeValue("Set away/back mode.");
    }

    public final int execute(CommandArgs args) {
      String text, state;
      boolean isAway;
      text = args.getText();
      if(text != null)
        text = StringUtil.trimSpaces(text);
      // Missing or whitespace-only text marks the user as back with a bare AWAY. The local away
      // state is updated only after the line is sent.
      if(text == null || text.length() == 0) {
        // { Set back }

        sendLine("AWAY", 0);
        state = null;
        isAway = false;
      } else {
        // { Set away }

        sendLine("AWAY "+text, 0);
        state = text;
        isAway = true;
      }
      setAwayState(isAway, state);
      return 0;
    }
  }

  private abstract class AutoCommand extends Command {

    public AutoCommand(String name) {
      super(name, 1);
      setRange(0, -1, false);
    }

    public abstract String getTextOrEmpty(boolean flag);
    public abstract boolean isEnabled();
    public abstract void setEnabled(boolean flag);
    public abstract Vector getEntries();
    public abstract AutoRule findEntry(String text);
    public abstract void addEntry(AutoRule entry);
    public abstract void applyEntries(String key, Vector vector, boolean allChannelsFlag);

    private String modeName() {
      return getTextOrEmpty(false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[on|off|nick|address [#channel]]");
      String label;
      label = "Add, remove or enable/disable "+modeName()+" mode.";
      parts[2] = connModeValue(label);
    }

    public final int execute(CommandArgs args) {
      int tokenCount;
      tokenCount = args.getTokenCount();
      // Without arguments the command only reports whether the mode is off, empty, or on with its
      // entries listed.
      if(tokenCount == 0) {
        if(!isEnabled()) {
          String text;
          text = Lang.formatOne("irc.cmd.autoOff", getTextOrEmpty(true));
          sendMessageCommand(text, args);
          return 0;
        } else {
          Vector vForOps;
          vForOps = getEntries();
          if(vForOps != null && vForOps.size() != 0) {
            String text;
            text = Lang.formatOne("irc.cmd.autoOn", getTextOrEmpty(true));
            sendMessageCommand(text, args);
            for(int i = 0; i < vForOps.size(); ++i) {
              String opLine;
              AutoRule aoNick;
              aoNick = (AutoRule)vForOps.elementAt(i);
              opLine = aoNick.getDescription();
              sendMessageCommand(opLine, args);
            }
          } else {
            String text;
            text = Lang.formatOne("irc.cmd.autoEmpty", getTextOrEmpty(true));
            sendMessageCommand(text, args);
          }
          return 0;
        }
      }
      String key;
      key = args.getToken(0);
      // "on" and "off" are checked before entry lookup, so they can never be used as a nick or
      // address. Both must stand alone, or the command returns 8.
      if(key.equalsIgnoreCase("on")) {
        if(tokenCount != 1) {
          String text;
          text = Lang.getStringOrEmpty("irc.errOneParam");
          sendMessage(text, args);
          return 8;
        }
        setEnabled(true);
      } else if(key.equalsIgnoreCase("off")) {
        if(tokenCount != 1) {
          String text;
          text = Lang.getStringOrEmpty("irc.errOneParam");
          sendMessage(text, args);
          return 8;
        }
        setEnabled(false);
      } else {
        AutoRule entry;
        entry = findEntry(key);
        // A key that matches an existing entry must stand alone. The entry is passed to addEntry
        // and the deactivation message is shown.
        if(entry != null) {
          if(tokenCount != 1) {
            String text;
            text = Lang.getStringOrEmpty("irc.errOneParam");
            sendMessage(text, args);
            return 8;
          }
          addEntry(entry);
          String text;
          text = Lang.formatEscapedTwo("irc.cmd.autoDeac", modeName(), key);
          sendMessageCommand(text, args);
          return 0;
        }
        Vector chans;
        boolean allChs;
        allChs = false;
        // A single new key applies to the window's channel, or to all channels when the window has
        // none. Further tokens list the channels explicitly.
        if(tokenCount == 1) {
          Channel channel;
          channel = args.getChannel();
          chans = null;
          if(channel != null) {
            chans = new Vector();
            chans.addElement(channel.name);
          } else
            allChs = true;
        } else {
          chans = new Vector();
          for(int i = 1; i < tokenCount; ++i) {
            String chname;
            chname = args.getToken(i);
            chans.addElement(chname);
          }
        }
        applyEntries(key, chans, allChs);
        String resp;
        resp = Lang.formatEscapedTwo("irc.cmd.autoAct", modeName(), key);
        sendMessageCommand(resp, args);
      }
      return 0;
    }

  }

}
