package app.irc;

import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Vector;
import app.Log;
import app.browser.HtmlWriter;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.util.MutableString;
import app.util.StringUtil;

/**
 * Holds one IRC session's settings, lists and command objects. The inner classes are its slash
 * commands: each builds its help text in fillParts and does its work in execute, which returns 0
 * when it completes; 1, 6 and 8 are returned on the failure paths below.
 */
public final class IrcSession implements Runnable, ActionListener {

  public SessionSettings settings;
  public ScriptEngine    scriptEngine;
  public IgnoreList      ignoreList     = new IgnoreList();
  public String          label;
  public int             level          = 9;
  public String          channelDefault = Channel.DEFAULTS[3];
  public AccessList      accessList;
  public SessionData     sessionData;
  private Vector         entries        = null;
  private int            state          = 4;
  private Handler        handler        = null;
  private long           timestamp;
  private Vector         items;
  private Object         lock           = new Object();
  private String         lastText       = null;
  private long           lastTime       = -1L;
  private Object         syncLock       = new Object();
  private Vector         commands;

///////////////////////////////////////////////////////////////////////////////////

  private final class AccessEntry extends CommandBase2 {

    // constructor
    public AccessEntry() {
      super(true, false);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class AccessUserCommand extends IncDecCommand {

    // constructor
    public AccessUserCommand() {
      super(true);
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  private final class AutoOpCommand extends AutoCommand {

    // constructor
    public AutoOpCommand() {
      super("AOP");
    }

    //*****************************************************************************
    @Override
    public final String getTextOrEmpty(boolean upperCase) {
      // get text
      if (upperCase) {
        return "Auto op";
      } else {
        return "auto op";
      }
    }

    //*****************************************************************************
    @Override
    public final boolean isEnabled() {
      return settings.autoOpsUse;
    }

    //*****************************************************************************
    @Override
    public final void setEnabled(boolean use) {
      settings.autoOpsUse = use;
    }

    //*****************************************************************************
    @Override
    public final Vector getEntries() {
      return settings.autoOps;
    }

    //*****************************************************************************
    @Override
    public final AutoRule findEntry(String mask) {
      return findAutoRule(mask);
    }

    //*****************************************************************************
    @Override
    public final void addEntry(AutoRule entry) {
      // The cast means only OpEntry objects may be passed here; any other AutoRule throws
      // ClassCastException.
      addAutoOpEntry((OpEntry) entry);
    }

    //*****************************************************************************
    @Override
    public final void applyEntries(String channelName, Vector nicks, boolean addColon) {
      applyAutoEntries(channelName, nicks, addColon);
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  private class CommandBase4 extends Command {

    // constructor
    public CommandBase4() {
      // Without a name the command is registered as "?", which is the "/?" that the generated HTML
      // page names for listing all commands.
      this("?");
    }

    // constructor
    public CommandBase4(String name) {
      super(name);
    }

    //*****************************************************************************
    @Override
    public void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[2] = connModeValue("Displays all supported commands.");
    }

    //*****************************************************************************
    @Override
    public int execute(CommandArgs args) {
      // parameters are ignored

      // list all commands
      String temp = Lang.getEscapedString("irc.cmd.helpTitle")+":";
      // A title line and then a blank line come before the list.
      sendMessageCommand(wrapRaw(temp), args);
      sendMessageCommand("",            args);

      // The list follows the order of the commands vector, so reordering that vector reorders the
      // help output.
      for (int index = 0;  index < commands.size();  index++) {
        Command cmd = (Command) commands.elementAt(index);
        runCommand(cmd, args);
      }

      return 0;
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  private final class ChannelCommand extends Binding {

    // constructor
    public ChannelCommand() {
      super(false);
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  private final class DeopCommand extends Command {

    // constructor
    public DeopCommand() {
      super("DEOP", 1);

      setRange(1, 2, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[#channel] nick");
      parts[2] = connModeValue("Remove operator status.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      Channel channel;
      String  nickName;

      // With two tokens the first is the channel and the second the nick, as in "[#channel] nick".
      // No current channel is needed then.
      if (args.getTokenCount() == 2) {
        String name = args.getToken(1);
        sendLine("MODE "+args.getToken(0)+" -o "+name, 0);
        return 0;
      }

      // With only a nick, the command must be run from a channel window, or it fails with 6.
      if ((channel = args.getChannel()) == null) {
        reportChannelOnly(this, args);
        return 6;
      }

      nickName = args.getToken(0);
      sendLine("MODE "+channel.name+" -o "+nickName, 0);
      return 0;
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  private class DefaultFlags extends CommandBase {
    public DefaultFlags() {
      // Passes false as the second superclass argument; ForcedFlags passes true instead.
      this(false);
    }

    public DefaultFlags(boolean remove) {
      super(true, remove);
    }
  }

  private final class ForcedFlags extends DefaultFlags {
    public ForcedFlags() {
      super(true);
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  private final class GroupsCommand extends Command {

    // constructor
    public GroupsCommand() {
      super("GROUPS", 8);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[-ed]");
      parts[2] = connModeValue("List script file groups (params: e = only enabled, d = only disabled).");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      return scriptEngine.listGroups(IrcSession.this, args);
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  private final class GuserCommand extends CommandBase3 {

    // constructor
    public GuserCommand() {
      super(true);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class HelpCommand extends CommandBase4 {

    // constructor
    public HelpCommand() {
      super("HELP");

      setRange(0, -1, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[command]");
      parts[2] = connModeValue("Show command syntax or list all commands.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      Command cmd;
      String  name;

      int info;
      // With no names given, this falls back to the full list from CommandBase4.
      if ((info = args.getTokenCount()) == 0) {
        // list all commands
        return super.execute(args);
      }

      // Names are shown in the order given. The first unknown name stops the loop with 8, after
      // the earlier names have already been shown.
      for (int index = 0;  index < info;  index++) {
        name = args.getToken(index);
        if ((cmd = findCommand(name)) == null) {
          name = Lang.formatOne("irc.errCommand", name);
          sendMessage(name, args);
          return 8;
        }

        runCommand(cmd, args);
      }

      return 0;
    }
  }

///////////////////////////////////////////////////////////////////////////////////

  static class ModeEntry {

    /**
     * A mode letter with its name and, once any are added, its values. boxedKey holds the same
     * char, boxed once at construction.
     */
    public char      key;
    public Character boxedKey;
    public String    name;
    public Vector    values;

    // constructor
    public ModeEntry(char key, String name) {
      this.key      = key;
      this.name     = name;
      this.boxedKey = new Character(key);
    }

    //*****************************************************************************
    // adds a value to 'this'
    public final void addValue(String value) {
      // The vector is created on the first add. So hasValues is true exactly when addValue has
      // been called at least once.
      if (values == null) {
        // create new vector
        values = new Vector();
      }

      // add value
      values.addElement(value);
    }

    //*****************************************************************************
    // has 'this' values?
    public final boolean hasValues() {
      if (values != null) {
        return true;
      } else {
        // no values
        return false;
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class HtmlListCommand extends Command {

    // constructor
    public HtmlListCommand() {
      super("HTMLLIST");

      setRange(1, 1, true);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("filename");
      parts[2] = connModeValue("Create HTML list of all supported commands.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {

      PrintWriter writer;
      String      text;
      File        file;

      String fileName = args.getToken(0);
      // An existing file is never overwritten. This case reports a message but still returns 0,
      // not an error code.
      if ((file = new File(fileName)).exists()) {
        sendMessage("file "+fileName+" already exists", args);
        return 0;
      }
      // create file for writing
      try {
        // Only opening the file can throw here. Later write errors are swallowed by PrintWriter
        // and are caught by checkError at the end.
        writer = new PrintWriter(
                    new BufferedOutputStream(
                    new FileOutputStream(file)
                  ));
      } catch (Exception e) {
        if (Log.verbose) {
          e.printStackTrace();
        }

        sendMessage("couldn't create file "+fileName, args);
        return 1;
      }

      // Every fixed text put into attributes or headings goes through HtmlWriter.escape, so markup
      // characters in it cannot break the page.
      text = "CBIRC";
      final String CLASSIFICATION = HtmlWriter.escape(text)+" commands";
      final String DESCRIPTION    = HtmlWriter.escape(text)+" command list";
      final String KEYWORDS       = HtmlWriter.escape(text)+" command list reference documentation";

      text = "Alex Sample";
      final String AUTHOR = HtmlWriter.escape(text);

      text = "author@irc-client.example";
      final String EMAIL = HtmlWriter.escape(text);

      writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
      writer.println("<html>");
      writer.println("<head>");
      writer.println(" <meta NAME=\"AUTHOR\" CONTENT=\""+AUTHOR+"\">");
      writer.println(" <meta name=\"Classification\" content=\""+CLASSIFICATION+"\">");
      writer.println(" <meta name=\"Description\"    content=\""+DESCRIPTION+"\">");
      writer.println(" <meta name=\"Keywords\"       content=\""+KEYWORDS+"\">");
      writer.println(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
      writer.println(" <title>"+HtmlWriter.escape("CBIRC")+" Commands</title>");
      writer.println(" <style  type=\"text/css\">");
      writer.println("   body");
      writer.println("   {");
      writer.println("     color: black;");
      writer.println("     background-color: white;");
      writer.println("     background-image: url(back.jpg);");
      writer.println("     background-attachment: fixed;");
      writer.println("     font-family: \"Gill Sans MT\", \"Gill Sans\", GillSans, Arial, Helvetica, sans-serif;");
      writer.println("   }");
      writer.println("   h1");
      writer.println("   {");
      writer.println("     color: #0000FF;");
      writer.println("     border-bottom: thin solid;");
      writer.println("     text-align: left;");
      writer.println("   }");
      writer.println("   table {border-collapse:collapse;}");
      writer.println("   th");
      writer.println("   {");
      writer.println("     margin: 5px;");
      writer.println("     padding: 8px;");
      writer.println("     border: 1px solid #336699;");
      writer.println("     background-color: #336699;");
      writer.println("     color: #FFFFFF;");
      writer.println("     font-weight: bold;");
      writer.println("   }");
      writer.println("   td");
      writer.println("   {");
      writer.println("     margin: 5px;");
      writer.println("     padding: 5px;");
      writer.println("     border: 1px solid #336699;");
      writer.println("     background-color: #FFFFFF;");
      writer.println("     color: #000000;");
      writer.println("   }");
      writer.println("   #menu");
      writer.println("   {");
      writer.println("     position: fixed;");
      writer.println("     z-index: 1;");
      writer.println("     bottom: 0px;");
      writer.println("     left: 0px;");
      writer.println("     width: 100%;");
      writer.println("     font-weight: bold;");
      writer.println("     text-align: left;");
      writer.println("     vertical-align: middle;");
      writer.println("     background-color: #F5F5F5;");
      writer.println("     border-top: thin solid #FF0000;");
      writer.println("   }");
      writer.println("   #content");
      writer.println("   {");
      writer.println("     padding-bottom: 3em;");
      writer.println("   }");
      writer.println(" </style>");
      writer.println("</head>");
      writer.println();

      // body start
      writer.println("<body>");
      writer.println();

      // page content start
      writer.println("<div id=\"content\">");

      final String TITLE = HtmlWriter.escape("CBIRC");

      text = " Commands";
      final String TITLE2 = TITLE+text;

      // title
      writer.println("<h1><font color=\"#0000FF\">"+TITLE2+"</font></h1>");
      writer.println();

      writer.print(HtmlWriter.escape("All CBIRC commands start with a slash '/'. Use /? to display a list of all supported commands."));
      writer.println("<p>");

      writer.println("<tt>/command /?</tt> shows the syntax of <tt>command</tt>.");
      writer.println();
      writer.println("<p>");
      writer.println();


      // menu
      writeMenu(writer, commands);

      // table
      writer.println("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\">");
      writer.println(" <tr>");
      writer.println("  <th>Command</th>");
      writer.println("  <th>Syntax</th>");
      writer.println("  <th>Description</th>");
      writer.println(" </tr>");

      Command  cmd;
      // One array is reused for every top-level row.
      String[] parts = new String[3];
      int      cmdCount = 0;

      for (int index = 0;  index < commands.size();  index++) {
        cmd = (Command) commands.elementAt(index);
        // Finished commands are left out of the table. writeMenu skips them too, so each menu
        // option has a matching anchor.
        if (cmd.finished) {
          continue;
        }
        cmd.fillPartsPlain(parts);

        // start row
        writeRowWithAnchor(writer, cmd.name3, parts, cmd.getOptionRows(-1));
        // Only top-level rows are counted, not their child rows, so the total at the end equals
        // the number of commands.
        cmdCount++;

        // Child rows are written only for commands that allow repeats and return a vector.
        if (!cmd.allowsRepeat()) {
          continue;
        }
        Vector vec = cmd.isHidden();
        if (vec == null) {
          continue;
        }

        String[] child = new String[3];
        // The vector holds flat triples of cells. For example, 6 elements give two child rows,
        // which use option rows 0 and 1. The parent row uses -1.
        for (int index2 = 0;  index2 < vec.size();  index2 += 3) {
          child[0] = (String) vec.elementAt(index2);
          child[1] = (String) vec.elementAt(index2+1);
          child[2] = (String) vec.elementAt(index2+2);

          // row
          writeRow(writer, child, cmd.getOptionRows(index2/3));
        }
      }

      // end table
      writer.println("</table>");
      writer.println();
      writer.println("<p>");
      writer.println();


      // nr. of commands
      writer.println(""+cmdCount+" commands listed.");
      writer.println();

      // horizontal rule
      writer.println("<hr>");


      // HTML 4.0 validated
      writer.println("<a href=\"http://validator.w3.org/check/referer\"><img border=\"0\" src=\"../grafiken/valid-html40.gif\" alt=\"Valid HTML 4.0!\" height=\"31\" width=\"88\" align=\"middle\"></a>");
      writer.println();

      // last update
      writer.println("<script language=\"JavaScript\" type=\"text/javascript\">");
      writer.println("<!--");
      writer.println("  document.write(\"<p>Last update: \"+document.lastModified);");
      writer.println("//-->");
      writer.println("</script>");
      writer.println();
      writer.println("<p>");

      // link to main page
      writer.println("<a href=\"http://www.irc-client.example\">CBIRC main page</a>");

      writer.println("<p>");
      writer.println();

      // current year
      Calendar cal = Calendar.getInstance();

      // The end year is taken from the clock when the page is generated.
      writer.println("<b>&copy; 2002-"+cal.get(Calendar.YEAR)+" by <a href=\"mailto:"+EMAIL+"\">"+AUTHOR+"</a></b>");


      // page content end
      writer.println("</div>");
      writer.println();

      // body end
      writer.println("</body>");
      writer.println("</html>");

      // close runs before checkError. checkError reports any error seen so far, including one from
      // the final flush on close.
      writer.close();

      // check for error
      if (writer.checkError()) {
        sendMessage("error while writing "+fileName, args);
        return 1;
      }

      return 0;
    }

    //*****************************************************************************
    private static void writeMenu(PrintWriter writer, Vector commands) {

      // Writes the fixed bottom menu. It has a drop-down of all listed commands that jumps to
      // their anchors, followed by "[X]" links to the first command of each letter that starts at
      // least 3 commands.
      boolean first    = true;
      char    letter   = 0;
      char    letter2  = 0;
      int     counter  = 0;
      String  command  = null;
      String  command2 = null;

      // start div
      writer.println("<div id=\"menu\">");

      // JavaScript function
      writer.println("<script type=\"text/javascript\">");
      writer.println("<!--");
      writer.println("function showCmd(x)");
      writer.println("{");
      // Jumps to the anchor whose name is the selected option value, i.e. the escaped command
      // name.
      writer.println("  location.href = \"#\"+x;");
      writer.println("}");
      writer.println("//-->");
      writer.println("</script>");
      writer.println();


      // list box
      writer.println("<form action=\"\">");
      writer.println(" Commands:");
      writer.println(" <select size=\"1\" name=\"CmdList\" onChange=\"showCmd(this.form.CmdList.options[this.form.CmdList.options.selectedIndex].value)\">");

      for (int i = 0;  i < commands.size();  i++) {
        Command cmd;
        // Commands without a name or already finished get no option, because they would have no
        // anchor to jump to.
        if ((command = (cmd = (Command) commands.elementAt(i)).name3) == null ||
             command.length() == 0 || cmd.finished) {
          continue;
        }
        command = HtmlWriter.escape(command);

        writer.println("  <option value=\""+command+"\">/"+command+"</option>");
      }

      writer.println(" </select>");
      writer.println();

      // i starts at -1 and is incremented in the test, so the body runs for i = 0..h. With an
      // empty vector, h is -1 and the body never runs.
      for (int i = -1, h = commands.size()-1;  i++ < h;) {
        Command cmd;
        command = (cmd = (Command) commands.elementAt(i)).name3;

        // Reset, so a skipped command (no name, or finished) counts as "no letter". It neither
        // extends the current group nor starts a new one.
        letter2 = 0;
        if (command != null && command.length() > 0 && !cmd.finished) {
          if ((letter2 = Character.toUpperCase(command.charAt(0))) == letter) {
            // same letter
            counter++;
          }
        }

        // A group is closed when a new letter appears or the last command is reached. Example:
        // AWAY, ACCESS, ADMIN, BAN. At BAN the counter is 3, so "[A]" linking to #AWAY is written,
        // and B starts a new group with counter 1. If the last command starts a new letter, only
        // the previous group's link is written, since the new group has just 1 command.
        boolean changed = letter2 != letter && letter2 != 0;
        // The link is written before the group state is replaced below, so it uses the previous
        // letter and its first command.
        if (!changed && i != h) {
          // same letter
          continue;
        }

        // different letter or last command
        if (counter >= 3) {
          // add link to the first command of this letter
          if (!first) {
            // add space for separation
            writer.print(" ");
          } else {
            // The first link gets no leading space. Every later one is separated by a single
            // space.
            first = false;
          }
          // command2 is the first command of the group. Its escaped name equals the anchor written
          // by writeRowWithAnchor for that row.
          String temp = HtmlWriter.escape(command2);
          writer.print("["+"<a href=\"#"+temp+"\">"+letter+"</a>"+"]");
        }

        // The new group starts with this command as its first and only member.
        if (changed) {
          letter   = letter2;
          command2 = command;
          counter  = 1;
        }
      }

      // end form
      writer.println("</form>");
      // end div
      writer.println("</div>");
      writer.println();
    }

    //*****************************************************************************
    private void writeRow(PrintWriter writer, String [] cells, String [] [] children) {
      // A row without an anchor, used for child rows.
      writeRowWithAnchor(writer, null, cells, children);
    }

    //*****************************************************************************
    private static void writeRowWithAnchor(PrintWriter writer, String id, String [] cells, String [] [] children) {

      // Writes one table row. The anchor goes only on the first cell, and child rows become a list
      // inside the last cell.
      writer.println(" <tr>");

      String cell;
      for (int index = 0;  index < cells.length;  index++) {
        writer.print("  <td>");
        // Null or empty cells get a non-breaking space, so the cell is never empty.
        if ((cell = cells[index]) == null || cell.length() == 0) {
          cell = "&nbsp;";
        }

        // Only the anchor name is escaped here. The cell text is written as given, so callers must
        // pass text that is already HTML.
        if (index == 0 && id != null && id.length() != 0) {
          // add anchor
          cell = "<a name=\""+HtmlWriter.escape(id)+"\">"+
                 cell+
                 "</a>";
        }
        writer.print(cell);

        // Child entries are appended inside the last cell as list items, before that cell is
        // closed.
        if (index == cells.length-1 && children != null) {
          writer.println("   <ul>");

          String [] row;
          for (int counter = 0;  counter < children.length;  counter++) {
            row = children[counter];
            writer.print("    <li>-"+row[0]);
            // The second column of a child row may be null, as set by IalMarkCommand.fillRows. It
            // is then left out.
            if (row[1] != null) {
              writer.print(row[1]);
            }

            writer.println(" "+row[2]);
          }
          writer.println("   </ul>");
          writer.println("  </td>");
        } else {
          writer.println("</td>");
        }
      }

      writer.println(" </tr>");
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class IalClearCommand extends Command {

    // constructor
    public IalClearCommand() {
      super("IALCLEAR");

      setRange(0, 1, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[nick]");
      parts[2] = connModeValue("Clear the internal access list or remove some items.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      String nick;

      int info;
      // With no argument the whole list is cleared and no message is sent.
      if ((info = args.getTokenCount()) == 0) {
        // clear whole list
        accessList.clear();
      } else {
        // clear some items
        info = accessList.remove(args.getToken(0));
        nick = Lang.formatInteger("irc.cmd.ialClear", new Integer(info));
        sendMessageCommand(nick, args);
      }

      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class IalCommand extends Command {

    // constructor
    public IalCommand() {
      super("IAL");

      setRange(0, 1, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[on|off]");
      parts[2] = connModeValue("Enabled/disable the internal access list.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      String key, value;

      int info;
      // With no argument only the current state is shown. Nothing is changed.
      if ((info = args.getTokenCount()) == 0) {
        // display status
        key   = "irc.disabled";
        value = "irc.enabled";
        key   = Lang.formatOne("irc.cmd.ial", Lang.getStringOrEmpty(accessList.enabled ? value : key));
        sendMessageCommand(key, args);

        return 0;
      }

      // "on" and "off" are matched ignoring case.
      if ((key = args.getToken(0)).equalsIgnoreCase("on")) {
        // enable
        accessList.setEnabled(true);
        return 0;
      } else if (key.equalsIgnoreCase("off")) {
        // disable
        accessList.setEnabled(false);
        return 0;
      }

      // Any other word is reported as a bad parameter, and the command returns 8.
      value = "irc.errParam";
      value = Lang.formatOne(value, key);
      sendMessage(value, args);
      return 8;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class IalMarkCommand extends Command implements Command.RowSource {

    // constructor
    public IalMarkCommand() {
      super("IALMARK", 8);

      setRange(1, -1, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[-s] nick [text]");
      parts[2] = connModeValue("Assign a text to matching internal access list items.");
    }

    //*****************************************************************************
    // returns number of row fillers
    @Override
    public final int countRows(int base) {
      // Exactly one extra row, matching the single rows[0] filled in fillRows for the -s flag.
      return 1;
    }

    //*****************************************************************************
    @Override
    public final void fillRows(String[][] rows, int base) {
      rows[0][0] = "s";
      rows[0][1] = null;
      rows[0][2] = connModeValue("Display matching text values.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      String  text, nick;
      boolean show;
      int     count;


      // -s switches from assigning text to showing the text of matching items.
      if (args.hasFlag('s')) {
        // show text of matching items
        show  = true;
      } else {
        // set text for all matching items
        show  = false;
      }

      nick  = args.getToken(0);
      // With only a nick, text stays null and that null is passed to setSetting.
      if ((count = args.getTokenCount()) <= 1) {
        // no text available
        text = null;
      } else if (show) {
        // error
        text = "irc.cmd.ialMarkErrText";
        sendMessage(Lang.getStringOrEmpty(text), args);

        return 8;
      } else {
        // get text from arguments
        text = args.getTokenRest(1);
      }

      // A failed match only sends a message. Both paths still return 0.
      if (!show) {
        // assign text
        if (accessList.setSetting(nick, text) == 0) {
          text = "irc.cmd.ialMarkErrNoMatch";
          sendMessage(Lang.getStringOrEmpty(text), args);
        }

      } else {
        // display text
        MutableString temp = new MutableString();
        if (!accessList.lookup(nick, temp)) {
          text = "irc.cmd.ialMarkErrNoMatch";
          sendMessage(Lang.getStringOrEmpty(text), args);
        } else {
          nick = Lang.formatTwo("irc.cmd.ialMark", nick, temp.value);
          sendMessageCommand(nick, args);
        }
      }

      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class IgnoreCommand extends Command {

    // constructor
    public IgnoreCommand() {
      super("IGNORE", 1);

      setRange(0, 1, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("[on|off|nick|address]");
      parts[2] = connModeValue("Ignore a user.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      String     addr;
      IgnoreRule entry;

      int info;
      // With no argument the ignore list is shown to args.listener.
      if ((info = args.getTokenCount()) == 0) {
        // display summary
        listIgnores(args.listener);
        return 0;
      }

      // "on" and "off" (any case) toggle ignoring as a whole. Because of this, a nick spelled "on"
      // or "off" cannot be ignored with this command.
      if ((addr = args.getToken(0)).equalsIgnoreCase("on")) {
        // enable ignoring
        settings.ignoresUse = true;
        return 0;
      } else if (addr.equalsIgnoreCase("off")) {
        // disable ignoring
        settings.ignoresUse = false;
        return 0;
      }

      // try to find matching entry
      if ((entry = findIgnore(addr)) != null) {
        // A matching rule is passed to addIgnoreEntry rather than creating a second mask for the
        // same address.
        addIgnoreEntry(entry);
      } else {
        // add new entry
        addIgnoreMask(addr);
      }

      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class InetTimeCommand extends Command {

    // constructor
    public InetTimeCommand() {
      super("INETTIME");
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[2] = connModeValue("Current Swatch internet time.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      String info = Lang.formatOne("irc.cmd.inetTime", StringUtil.currentTimestamp());
      sendMessageCommand(info, args);
      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class InviteCommand extends Command {

    // constructor
    public InviteCommand() {
      super("INVITE", 1);

      setRange(1, 2, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("nick [channel]");
      parts[2] = connModeValue("Invite a user to a channel.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      String nick;

      nick = args.getToken(0);
      // The argument order here is nick, then channel, unlike DEOP where the channel comes first.
      if (args.getTokenCount() == 2) {
        // channel is given
        String channel = args.getToken(1);
        sendLine("INVITE "+nick+" "+channel, 0);
      } else {
        Channel channel;
        // With no channel given, the command must be run from a channel window, or it returns 8.
        if ((channel = args.getChannel()) == null) {
          sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
          return 8;
        }

        sendLine("INVITE "+nick+" "+channel.name, 0);
      }

      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class IUserCommand extends Command {

   // constructor
    public IUserCommand() {
      super("IUSER");

      setRange(1, -1, false);
    }

    //*****************************************************************************
    @Override
    public final void fillParts(String[] parts) {
      super.fillParts(parts);
      parts[1] = addUrl("iuser nick|address [info]");
      parts[2] = connModeValue("Set or remove script event user info.");
    }

    //*****************************************************************************
    @Override
    public final int execute(CommandArgs args) {
      int    num;
      int    info    = args.getTokenCount();
      String address = args.getToken(0);
      String infoStr = null;

      // info available?
      if (info > 1) {
        // yes, get info
        infoStr = args.getTokenRest(1);
      }

      // try to set/remove info
      num = scriptEngine.setUserInfo(address, infoStr, ignoreList);

      infoStr = Lang.formatInteger("irc.cmd.iUser", new Integer(num));
      sendMessageCommand(infoStr, args);

      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class ScriptListCommand extends LogCommand {

    // constructor
    public ScriptListCommand() {
      super(true);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class VoiceCommand extends CommandBase {

    // constructor
    public VoiceCommand() {
      super(true);
    }
  }
}
