package app.irc;

import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import app.Log;
import app.lang.Lang;
import app.util.MutableBoolean;
import app.util.MutableString;
import app.util.StringUtil;
import app.filter.level.CommandItem;
import app.filter.level.ContextItem;
import app.filter.level.ScriptEngine;
import app.filter.level.ScriptFile;
import sound.SoundPlayer;

public final class IrcSession implements Runnable, ActionListener
{
  public IrcCollator ignoreList = new IrcCollator();
  public String host;
  public String port;

  private String commandLabel = Channel.modeGroups[2];
  public String label = Channel.modeGroups[3];
  public Hashtable userModes = new Hashtable();
  private static Vector instances;

  public IrcDocument window;
  private int retryCount = 4;
  private SocketConnector connection = null;
  public IrcServer currentServer = null;
  private boolean connected;
  private Thread readerThread = null;
  private long lastActivity3;
  private Vector channelList3;
  private Vector channelList2;
  private Vector handlers;
  private Vector dccTransfers = null;
  private String channelName = null;
  private long lastActivity4 = (-1L);
  private Vector pending = null;
  private Hashtable aliasMap = new Hashtable();

  private class DefaultFlags extends CommandBase
  {
    public DefaultFlags()
    {
      this(false);
    }

    public DefaultFlags(boolean flag) {
      super(true, flag);
    }
  }

  private final class AutoSetCommand extends IrcSession.CalcCommand
  {
    public AutoSetCommand()
    {
      super(true);
    }
  }

  private final class InviteCommand extends Command
  {
    public InviteCommand()
    {
      super("INVITE", 1);
      super.setRange(1, 2, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("nick [channel]");
      parts[2] = connModeValue("Invite a user to a channel.");
    }

    public final int execute(CommandArgs args) {
      String nick = args.unknownMsgIndexOf(0);
      // With two tokens the channel is given explicitly. With one, the current channel is used,
      // and code 8 is returned if there is none.
      if (args.getTokenCount() == 2) {
        String channel = args.unknownMsgIndexOf(1);
        IrcSession.this.sendLine(new StringBuffer().append("INVITE ").append(nick).append(" ").append(channel).toString(), 0);
      }
      else
      {
        Channel current;
        if ((current = args.getCeObject()) == null) {
          IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
          return 8;
        }

        IrcSession.this.sendLine(new StringBuffer().append("INVITE ").append(nick).append(" ").append(current.name).toString(), 0);
      }

      return 0;
    }
  }

  private final class HelpCommand extends CommandBase4
  {
    public HelpCommand()
    {
      super("HELP");
      super.setRange(0, -1, false);
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[command]");
      parts[2] = connModeValue("Show command syntax or list all commands.");
    }

    public final int execute(CommandArgs args) {
      int count;
      // No argument shows the full listing from the base command. Otherwise each name is shown in
      // order, stopping with 8 at the first unknown one after the earlier names were already
      // shown.
      if ((count = args.getTokenCount()) == 0) {
        return super.execute(args);
      }
      int index = 0;
      while (index < count)
      {
        String name = args.unknownMsgIndexOf(index);
        Command command;
        if ((command = IrcSession.this.findCommand(name)) == null) {
          String message = Lang.formatOne("irc.errCommand", name);
          IrcSession.this.sendMessage(message, args);
          return 8;
        }

        IrcSession.this.runCommand(command, args);

        index++;
      }

      return 0;
    }
  }

  private final class GuserCommand extends IrcSession.CommandBase3
  {
    public GuserCommand()
    {
      super(true);
    }
  }

  private final class AccessEntry extends IrcSession.CommandBase2
  {
    public AccessEntry()
    {
      super(true, false);
    }
  }

  private final class ChannelCommand extends IrcSession.BanCommand
  {
    public ChannelCommand()
    {
      super(false);
    }
  }

  private final class AutoOpCommand extends IrcSession.AutoCommand
  {
    public AutoOpCommand()
    {
      super("AOP");
    }

    public final String getTextOrEmpty(boolean capitalized) {
      return capitalized ? "Auto op" : "auto op";
    }

    public final boolean isEnabled() {
      return IrcSession.this.settings.autoOpsUse;
    }

    public final void setEnabled(boolean enabled) {
      IrcSession.this.settings.autoOpsUse = enabled;
    }

    public final Vector getEntries() {
      return IrcSession.this.settings.autoOps;
    }

    public final AutoRule findEntry(String mask) {
      return IrcSession.this.findAutoOp(mask);
    }

    public final void addEntry(AutoRule rule) {
      // Entries added here must be OpEntry instances, or the cast throws.
      IrcSession.this.addAutoOp((OpEntry)rule);
    }

    public final void applyEntries(String name, Vector entries, boolean flag) {
      IrcSession.this.applyAutoEntries(name, entries, flag);
    }
  }

  private final class RepeatCommand extends Command
  {
    public RepeatCommand()
    {
      super("!");
    }

    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[2] = connModeValue("Repeat the last command entered.");
    }

    public final int execute(CommandArgs args) {
      MutableString lastCommand = new MutableString();
      boolean found;
      // takeLastCommand fills lastCommand; if there is none, only the error sound plays and 0 is
      // still returned.
      if ((found = IrcSession.this.takeLastCommand(lastCommand, true)))
        IrcSession.this.submit(args.owner, args.listener, lastCommand.value);
      else {
        SoundPlayer.play("error");
      }
      return 0;
    }
  }

  public final class BanListEntry extends IrcSession.ListHandler
  {
    public BanListEntry(String channel, int timeout)
    {
      super(channel, timeout);
    }

    public final boolean accepts(int code, Object data) {
      if ((code != 367) && (code != 368)) {
        return false;
      }

      return super.accepts(code, data);
    }

    public final boolean isEndReply(int code) {
      if (code == 368) {
        return true;
      }

      return false;
    }

    public final DefaultListModel createModel() {
      Channel channel;
      // A known channel supplies its own ban list model, so the replies fill the list that channel
      // holds; otherwise a detached model is used.
      if ((channel = IrcSession.this.findChannel(listName)) != null) {
        return channel.getBanList();
      }

      return new DefaultListModel();
    }

    public final void populate(String channel, DefaultListModel model) {
      IrcSession.this.notifyBanListChange(channel, model);
    }
  }

  /** Collects the masks of a list reply into a model and hands it over once. */
  private abstract class ListHandler extends IrcSession.ResponseHandler
  {
    public String listName;

    private boolean listSent = false;
    private DefaultListModel model;

    public ListHandler(String listName, int timeout)
    {
      super(timeout);
      this.listName = listName;
    }

    public final void execute() {
    }

    /**
     * Any two list handlers count as duplicates, whatever their list name.
     */
    public final boolean isDuplicate(IrcSession.ResponseHandler other) {
      if ((other instanceof ListHandler)) {
        return true;
      }

      return false;
    }

    public boolean accepts(int code, Object data) {
      if (data == null) {
        return false;
      }
      if (!(data instanceof Object[])) {
        return false;
      }

      String target = (String)((Object[])data)[0];
      // Only replies whose first element is a name matching listName under ignoreList's comparison
      // belong to this list.
      boolean sameTarget = IrcSession.this.ignoreList.compare2(target, listName) == 0;
      return sameTarget;
    }

    public abstract boolean isEndReply(int code);

    public abstract DefaultListModel createModel();

    public abstract void populate(String name, DefaultListModel model);

    public final boolean handle(Object data, MutableBoolean finished) {
      Object[] parts = (Object[])data;
      HostMask2 reply = (HostMask2)parts[1];
      int code = reply.getNumericCode();
      // The model is created lazily on the first reply, so an empty list still gets one at its end
      // reply.
      if (this.model == null) {
        this.model = createModel();
      }

      if (isEndReply(code)) {
        finished.value = true;

        // populate runs at most once: at the first entry, or at the end reply if no entry came.
        // Later masks are added to the model already handed over.
        if (!this.listSent) {
          this.listSent = true;
          populate(this.listName, this.model);
        }

        return true;
      }
      finished.value = false;

      String mask = reply.getWord(2);
      if (mask != null) {
        // Model changes are made on the event dispatch thread. If invokeAndWait fails, that mask
        // is skipped and only logged when verbose.
        if (SwingUtilities.isEventDispatchThread()) {
          this.model.addElement(mask);
        }
        else
        {
          Runnable addTask = new Runnable() {
            public final void run() { ListHandler.this.model.addElement(mask); }
          };
          try
          {
            SwingUtilities.invokeAndWait(addTask);
          }
          catch (Exception e) {
            if (Log.verbose) {
              e.printStackTrace();
            }
          }
        }
      }

      if (!this.listSent) {
        this.listSent = true;
        populate(this.listName, this.model);
      }

      return true;
    }
  }

  /** Collects LIST replies and passes them on at a limited rate. */
  private final class ChannelListHandler extends IrcSession.ResponseHandler
  {
    private Hashtable entriesByKey = new Hashtable();
    private Vector entries = new Vector();

    private long lastFlush = (-1L);
    private int flushInterval = 1000;
    private double backoff = 1.0D;
    private boolean suspended = false;
    private boolean listEnded = false;
    private boolean truncated = false;

    public ChannelListHandler(int timeout)
    {
      super(timeout);
    }

    public final void execute() {
    }

    public final boolean isDuplicate(IrcSession.ResponseHandler other) {
      if ((other instanceof ChannelListHandler)) {
        return true;
      }

      return false;
    }

    public final boolean accepts(int code, Object data) {
      if (code == 416) {
        HostMask2 reply;
        // 416 is taken only when the reply's last word is LIST, so the same numeric for other
        // commands stays with other handlers.
        return "LIST".equalsIgnoreCase((reply = (HostMask2)data).getLastWord());
      }

      if ((code == 321) || (code == 322) || (code == 323)) {
        return true;
      }

      return false;
    }

    public final boolean handle(Object data, MutableBoolean finished) {
      HostMask2 reply = (HostMask2)data;
      int code;
      if ((code = reply.getNumericCode()) == 323) {
        finished.value = true;
        this.listEnded = true;
        flushEntries(true);
        return true;
      }
      finished.value = false;

      if (code == 321)
      {
        return true;
      }

      if (code == 322)
      {
        String channel = reply.getWord(1);
        String topic = reply.getTrailing();
        int users = 0;
        try {
          // A 322 line whose user count does not parse is dropped entirely, not stored with 0.
          users = Integer.parseInt(reply.getWord(2));
        } catch (Exception e) {
          return true; }
        // An empty topic is stored as null so entries have one form for "no topic".
        if (topic != null && topic.length() == 0) {
          topic = null;
        }

        String key = IrcSession.this.ignoreList.normalize(channel);
        ChannelEntry2 entry;
        // Keys are normalized through ignoreList, so repeated lines for one channel update its
        // entry instead of adding another.
        if ((entry = (ChannelEntry2)this.entriesByKey.get(key)) == null) {
          ChannelEntry2 created = new ChannelEntry2(channel, users, topic);
          this.entriesByKey.put(key, created);
          this.entries.addElement(created);
        }
        else
        {
          entry.userCount = users;
          entry.setTopic(topic);
        }
        if (!this.suspended) {
          long now = System.currentTimeMillis();
          // Lines that arrive within flushInterval of the last flush are only collected. The 323
          // end reply flushes whatever is left.
          if ((this.lastFlush != (-1L)) && (this.lastFlush + this.flushInterval >= now)) {
            return true;
          }
          this.lastFlush = now;
          // With a backoff of 1.0 the interval stays at 1000 ms. A factor above 1 widens each
          // later gap, truncated to int.
          this.flushInterval = ((int)(this.flushInterval * this.backoff));
          flushEntries(false);
        }

      }
      else if (code == 416) {
        this.truncated = true;
      }

      return true;
    }

    private void flushEntries(boolean ended) {
      // Nothing is delivered while suspended. resume() makes up for it with one flush that reports
      // whether the list already ended.
      if (this.suspended) {
        return;
      }

      if (this.entries.size() == 0) {
        return;
      }

      // The same Vector is sorted in place and passed on at every flush, so each notification
      // carries the whole list gathered so far, not just the new lines.
      Collections.sort(this.entries, IrcSession.this.ignoreList.getComparator());

      IrcSession.this.notifyListChange(this.entries, this, ended, this.truncated);
    }

    public final void suspend() {
      this.suspended = true;
    }

    public final void resume() {
      if (this.suspended) {
        this.suspended = false;

        flushEntries(this.listEnded);
      }
    }
  }

  private final class WhoisHandler extends IrcSession.ResponseHandler
  {
    private String targetNick;
    private boolean isWhoWas;
    private Hashtable entriesByKey = new Hashtable();
    private Vector entries = new Vector();

    public WhoisHandler(String targetNick, boolean isWhoWas, int timeout)
    {
      super(timeout);
      this.targetNick = targetNick;
      this.isWhoWas = isWhoWas;
    }

    public final void execute() {
    }

    public final boolean isDuplicate(IrcSession.ResponseHandler other) {
      if (!(other instanceof WhoisHandler)) {
        return false;
      }

      WhoisHandler handler = (WhoisHandler)other;
      if ((this.isWhoWas == handler.isWhoWas) && (IrcSession.this.ignoreList.compare2(this.targetNick, handler.targetNick) == 0)) {
        return true;
      }

      return false;
    }

    public final boolean accepts(int code, Object data) {
      if (code == -20) {
        if (!this.isWhoWas) {
          return false;
        }
      }
      else {
        if (code != -21) {
          return false;
        }
        if (this.isWhoWas) {
          return false;
        }
      }

      Object[] parts = (Object[])data;
      String nick = (String)parts[0];
      // matches, not compare2, so one handler can gather replies for several nicks, each kept as
      // its own WhoisInfo under a normalized key.
      return IrcSession.this.ignoreList.matches(nick, this.targetNick);
    }

    public final boolean handle(Object data, MutableBoolean finished) {
      Object[] parts = (Object[])data;
      String nick = (String)parts[0];
      HostMask2 reply = (HostMask2)parts[1];
      int code = reply.getNumericCode();

      if (((this.isWhoWas) && (code == 318)) || ((!this.isWhoWas) && (code == 369)))
      {
        finished.value = true;
        // Results are sorted and reported only if at least one nick was seen; an empty result is
        // not reported.
        if (this.entries.size() > 0) {
          Collections.sort(this.entries, IrcSession.this.ignoreList.getComparator());
          IrcSession.this.notifyNamesList(this.entries, this.targetNick, this.isWhoWas);
        }
        return true;
      }
      finished.value = false;

      String key = IrcSession.this.ignoreList.normalize(nick);
      WhoisInfo info;
      if ((info = (WhoisInfo)this.entriesByKey.get(key)) == null) {
        info = new WhoisInfo(nick, IrcSession.this.ignoreList, this.isWhoWas);
        this.entriesByKey.put(key, info);
        this.entries.addElement(info);
      }
      if (((this.isWhoWas) && (code == 311)) || ((!this.isWhoWas) && (code == 314))) {
        info.username = reply.getWord(2);
        info.host = reply.getWord(3);
        info.realName = reply.getTrailing();
      }
      if (code == 312) {
        info.server3 = reply.getWord(2);
        info.serverInfo = reply.getTrailing();
      } else if (code != 313) {
        if (code == 317) {
          try {
            // idleSeconds is assigned before the sign-on time is parsed, so a bad sign-on word
            // leaves idleSeconds set. The sign-on time is in seconds and becomes milliseconds,
            // e.g. 60 becomes 60000.
            info.idleSeconds = Integer.parseInt(reply.getWord(2));
            info.setSignOnTime(Long.parseLong(reply.getWord(3)) * 1000L);
          }
          catch (Exception e) {
            if (Log.verbose) {
              e.printStackTrace();
            }
          }
        } else if (code == 319) {
          String channels = reply.getTrailing();
          StringTokenizer tokens = new StringTokenizer(channels, " ");
          // The trailing text is split on spaces and each channel word is passed to info in turn.
          while (tokens.hasMoreTokens())
            info.isValidCharset(tokens.nextToken());
        }
        else if (code == 330) {
          info.account = reply.getWord(2);
        } else if (code == 301) {
          info.away = true;
        }

      }

      return true;
    }
  }

  private final class ChannelPartHandler extends IrcSession.ResponseHandler
  {
    private String channelName;
    private String channelKey;

    public ChannelPartHandler(String channelName, String channelKey, int timeout)
    {
      super(timeout);
      this.channelName = channelName;
      this.channelKey = channelKey;
    }

    public final void execute() {
    }

    public final boolean isDuplicate(IrcSession.ResponseHandler other) {
      if (!(other instanceof ChannelPartHandler)) {
        return false;
      }

      ChannelPartHandler handler = (ChannelPartHandler)other;
      // The key is compared null-safe, so two parts of one channel with and without a key are
      // distinct handlers.
      if ((StringUtil.equalsNullSafe(this.channelKey, handler.channelKey)) && (IrcSession.this.ignoreList.compare2(this.channelName, handler.channelName) == 0)) {
        return true;
      }

      return false;
    }

    public final boolean accepts(int code, Object data) {
      if (code != -7) {
        return false;
      }
      Channel channel;
      // Reacts only to code -7 for this handler's channel name, then rejoins with the stored key
      // and finishes at once.
      if (!(channel = (Channel)data).isSameName(this.channelName)) {
        return false;
      }

      return true;
    }

    public final boolean handle(Object data, MutableBoolean finished) {
      finished.value = true;

      IrcSession.this.rejoinChannel(this.channelName, this.channelKey);
      return true; } 
  }

  private final class UserhostHandler extends IrcSession.ResponseHandler {
    private String[] nicks;
    private Object[] hostmasks;

    private CommandArgs commandArgs;
    private boolean useGuser;

    private boolean secure;

    private String authFormat;

    private String authEmail;

    public UserhostHandler(String[] nicks, Object[] hostmasks, CommandArgs commandArgs, int timeout)
    {
      super(timeout);
      this.nicks = nicks;
      this.hostmasks = hostmasks;
      this.commandArgs = commandArgs;
    }

    public UserhostHandler(String nick, CommandArgs commandArgs, int timeout, boolean secure, String authFormat, String authEmail)
    {
      super(timeout);
      this.useGuser = true;
      this.commandArgs = commandArgs;
      this.secure = secure;
      this.authFormat = authFormat;
      this.authEmail = authEmail;
      this.nicks = new String[1];
      this.nicks[0] = nick;
      this.hostmasks = new Object[1];
    }

    public final void execute() {
      String line = "USERHOST ";
      boolean first = true;
      int index = 0;
      while (index < this.nicks.length)
      {
        // Only nicks whose hostmask is still unknown are put on the USERHOST line, separated by
        // single spaces.
        if (this.hostmasks[index] == null) {
          if (first) first = false;
          else {
            line = new StringBuffer().append(line).append(" ").toString();
          }

          line = new StringBuffer().append(line).append(this.nicks[index]).toString();
        }

        index++;
      }

      IrcSession.this.sendLine(line, 0);
    }

    public final boolean isDuplicate(IrcSession.ResponseHandler other) {
      if (!(other instanceof UserhostHandler)) {
        return false;
      }

      // Only the same instance counts as a duplicate, so several USERHOST lookups can wait side by
      // side.
      if (other == this) {
        return true;
      }

      return false;
    }

    public final boolean accepts(int code, Object data) {
      if ((code == 302) && ((data instanceof HostMask2))) {
        return true;
      }

      return false;
    }

    public final boolean handle(Object data, MutableBoolean finished) {
      finished.value = true;
      // Guser lookups proceed even when already marked done; other lookups that are done ignore
      // later replies.
      if ((!this.useGuser) && (this.done)) {
        return true;
      }

      HostMask2 reply = (HostMask2)data;

      // each word has the form nick=+user@host
      String[] words;
      if ((words = reply.getTrailingWords()) != null) {
        int wordIndex = 0;
        while (wordIndex < words.length)
        {
          String word;
          int equalsAt;
          if ((equalsAt = (word = words[wordIndex]).indexOf('=')) == -1)
          {
            wordIndex++;
          }
          else
          {
            String nick = word.substring(0, equalsAt);

            int nickIndex = 0;
            while (nickIndex < this.nicks.length)
            {
              if (this.hostmasks[nickIndex] == null) {
                String wanted = this.nicks[nickIndex];
                if (IrcSession.this.ignoreList.compare2(nick, wanted) != 0)
                {
                  nickIndex++;
                }
                else
                {
                  // Everything after '=' is kept, so n=+u@h becomes n!+u@h. Nicks are compared
                  // through ignoreList, and a nick already resolved is not overwritten.
                  String userHost = word.substring(equalsAt + 1);
                  this.hostmasks[nickIndex] = new StringBuffer().append(nick).append("!").append(userHost).toString();
                  nickIndex++;
                }
              }
              else {
                nickIndex++;
              }
            }

            wordIndex++;
          }
        }
      }
      if (this.useGuser) {
        Command command;
        // Returns false when the GUSER or DNS command is not registered under the expected class,
        // so no result is delivered.
        if (((command = IrcSession.this.findCommand("GUSER")) == null) || (!(command instanceof IrcSession.GuserCommand)))
        {
          return false;
        }
        IrcSession.GuserCommand guser = (IrcSession.GuserCommand)command;
        guser.sendGuser((String)this.hostmasks[0], this.secure, this.authFormat, this.authEmail, this.commandArgs);
      }
      else
      {
        Command command;
        if (((command = IrcSession.this.findCommand("DNS")) == null) || (!(command instanceof IrcSession.DnsCommand)))
        {
          return false;
        }
        IrcSession.DnsCommand dns = (IrcSession.DnsCommand)command;
        dns.reportResults(this.nicks, this.hostmasks, this.commandArgs);
      }return true;
    }
  }

  /** Waits for server replies; a timeout of -1 never expires. */
  private abstract class ResponseHandler
  {
    private int timeout;
    private long startTime;
    public boolean done = false;

    public ResponseHandler(int timeout)
    {
      this.timeout = timeout;
      this.startTime = System.currentTimeMillis();
    }

    public final boolean isExpired() {
      if (this.timeout == -1) {
        return false;
      }

      long now = System.currentTimeMillis();
      // The check is strict: exactly startTime + timeout is not expired yet. resetStartTime starts
      // a fresh window.
      if (now > this.startTime + this.timeout) return true;

      return false;
    }

    public final void markDone()
    {
      this.done = true;
    }

    public abstract void execute();

    public abstract boolean isDuplicate(IrcSession.ResponseHandler other);

    public abstract boolean accepts(int code, Object data);

    public abstract boolean handle(Object data, MutableBoolean finished);

    /**
     * equals means "duplicate request", so Vector lookups such as contains and indexOf find an
     * equivalent handler, not just the same object.
     */
    public final boolean equals(Object other) {
      if ((other instanceof IrcSession.ResponseHandler))
        return isDuplicate((IrcSession.ResponseHandler)other);

      return super.equals(other);
    }

    public final void resetStartTime()
    {
      this.startTime = System.currentTimeMillis();
    }
  }

  private abstract interface TaskMatcher
  {
    public abstract boolean accept(IrcSession.ScheduledTask task, Object data);
  }

  public final class ScheduledTask extends CommandItem
    implements Runnable
  {
    public String taskName;
    private int startHour;
    private int startMinute;
    private int intervalMinutes;
    private int delayMillis;

    public boolean enabled2;

    private Thread worker;
    private long wakeTime = (-1L);
    private int remainingRuns;
    public boolean cancelled;

    public ScheduledTask(String taskName, int startHour, int startMinute, int intervalMinutes, int delayMillis, String command, ScriptEngine engine, boolean enabled2, ScriptFile context)
    {
      super(3, command, 1, engine);

      this.taskName = taskName;
      this.startHour = startHour;
      this.startMinute = startMinute;
      this.intervalMinutes = intervalMinutes;
      this.delayMillis = delayMillis;
      this.enabled2 = enabled2;
      this.context = context;
    }

    public final String commandText() {
      return null;
    }

    public final String taskKey() {
      return IrcSession.normalizeTaskName(this.taskName);
    }

    /**
     * Returns 0 when no worker is waiting, including while the command itself is running.
     */
    public final long millisUntilRun() {
      if ((this.worker == null) || (this.wakeTime == -1L)) return 0L;

      long remaining;
      if ((remaining = this.wakeTime - System.currentTimeMillis()) < 0L) return 0L;

      return remaining;
    }

    public final int execute() {
      IrcDocument document = IrcSession.this.window;
      return runWithContext(new ContextItem(IrcSession.this, this, null, document), 0, null, true);
    }

    public final void start() {
      stop(false);
      // The run limit is taken from intervalMinutes, and stop(false) first interrupts any earlier
      // worker so only one thread drives the task.
      this.remainingRuns = this.intervalMinutes;
      this.cancelled = false;
      this.worker = new Thread(this);
      this.worker.start();
    }

    public final void stop(boolean remove) {
      this.cancelled = false;
      if (this.worker != null) {
        this.worker.interrupt();
        this.worker = null;
      }
      if (remove)
        IrcSession.this.activeTasks.remove(taskKey());
    }

    public final void cancel() {
      if (this.worker != null) {
        this.cancelled = true;
        this.worker.interrupt();
        this.worker = null;
      }
    }

    /**
     * Resumes only after cancel(). remainingRuns is not reset, so a limited task continues its
     * count.
     */
    public final void restart() {
      if (!this.cancelled) {
        return;
      }

      this.worker = new Thread(this);
      this.worker.start();
    }

    private boolean hasSchedule() {
      // Both hour and minute must be set; a -1 in either falls back to the fixed delayMillis.
      if ((this.startHour == -1) || (this.startMinute == -1))
        return false;
      return true;
    }

    private int computeDelay() {
      if (hasSchedule()) {
        // minutes from now until the next occurrence of the scheduled time of day
        Calendar now = Calendar.getInstance();
        int minutes;
        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE. At 22:15 with a start of 08:30:
        // 510 - 1335 = -825, plus 1440 gives 615 minutes, so 36,900,000 ms. If the start time
        // equals the current minute, the delay is 0 and the task runs at once.
        if ((minutes = this.startHour * 60 + this.startMinute - (now.get(11) * 60 + now.get(12))) < 0) {
          minutes += 1440;
        }

        return minutes * 60 * 1000;
      }

      return this.delayMillis;
    }

    /**
     * Runs on its own thread: waits the first delay, then executes repeatedly with delayMillis
     * between runs. An interrupt during either wait ends the loop and drops the task from
     * activeTasks.
     */
    public final void run() {
      int delay;
      if ((delay = computeDelay()) > 0) {
        try {
          synchronized (this) {
            this.wakeTime = (System.currentTimeMillis() + delay);
            // wait needs this object's monitor, hence the synchronized block. wakeTime is only set
            // while waiting, which millisUntilRun relies on.
            wait(delay);
            this.wakeTime = (-1L);
          }
        }
        catch (Exception e) {
          removeSelf();
          return;
        }
      }
      while (true)
      {
        try
        {
          execute();
        }
        catch (Exception e) {
          if (Log.verbose) {
            e.printStackTrace();
          }
          removeSelf();
          break;
        }

        // remainingRuns counts down only from a positive start. With 3 the command runs three
        // times and the task finishes; with 0 it repeats until interrupted or until execute
        // throws.
        if (this.remainingRuns > 0) {
          if (--this.remainingRuns == 0) {
            finish();
            break;
          }
        }

        try
        {
          synchronized (this) {
            this.wakeTime = (System.currentTimeMillis() + this.delayMillis);
            wait(this.delayMillis);
            this.wakeTime = (-1L);
          }
        }
        catch (Exception e) {
          removeSelf();
          break;
        }
      }
    }

    private void removeSelf() {
      // After stop or cancel, worker is null or a newer thread, so an interrupted old thread
      // leaves the replacement's activeTasks entry alone.
      if (this.worker == Thread.currentThread()) {
        IrcSession.this.activeTasks.remove(taskKey());
      }
    }

    private void finish() {
      this.worker = null;

      IrcSession.this.activeTasks.remove(taskKey());
    }
  }

  private abstract interface ResultListener
  {
    public abstract void apply(IrcDocument document, Object data);
  }

  static class ModeEntry
  {
    public char key;
    public String name;
    public Character boxedKey;
    public Vector values;

    public ModeEntry(char key, String name)
    {
      this.key = key;
      this.name = name;
      this.boxedKey = new Character(key);
    }

    public final void addValue(String value) {
      // values stays null until the first addValue, so hasValues means at least one value was
      // added.
      if (this.values == null) {
        this.values = new Vector();
      }
      this.values.addElement(value);
    }

    public final boolean hasValues() {
      if (this.values != null) {
        return true;
      }
      return false;
    }
  }
}
