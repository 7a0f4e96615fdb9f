package app.irc;

import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableInt;
import app.util.MutableString;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One connection's session. The inner command classes read and write its settings, key store and
 * log lists directly, so each command acts only on this connection.
 */
public final class IrcSession implements Runnable, ActionListener {
    public IrcDocument window;
    public WindowManager server;
    public ConnectionConfig settings;
    public String server2;
    public ScriptEngine scriptEngine;
    public IrcCollator ignoreList = new IrcCollator();
    public int accessLevel = 0x09;
    public String label = Channel.modeGroups[3];
    public Hashtable userModes = new Hashtable();
    private static Vector instances;

    private SocketConnector connection = null;
    private PrintWriter logWriter = null;
    private Thread readerThread = null;
    private Vector channelList2;
    private Vector channelList3;
    private Hashtable aliasMap = new Hashtable();
    private Object lock = new Object();
    private Vector pending = null;
    private long lastActivity3;
    private long lastActivity4 = -1;

    private int retryCount = 4;
    private Vector handlers;

    /**
     * Connects the shared auto-command behaviour to the auto-op data. The on/off flag and the
     * entry list live in settings, not in this object, so every instance sees the same state.
     */
    private final class AutoOpCommand extends AutoCommand {
        public AutoOpCommand() {
            super("AOP");
        }

        public final String getTextOrEmpty(boolean isCapital) {
            if (isCapital) {
                return "Auto op";
            }
            return "auto op";
        }

        public final boolean isEnabled() {
            return settings.autoOpsUse;
        }

        public final void setEnabled(boolean t) {
            settings.autoOpsUse = t;
        }

        public final Vector getEntries() {
            return settings.autoOps;
        }

        public final AutoRule findEntry(String s) {
            return findAutoRule(s);
        }

        public final void addEntry(AutoRule ai) {
            // Callers must pass an AutoOpList; any other AutoRule fails the cast.
            addAutoOp((AutoOpList)ai);
        }

        public final void applyEntries(String s, Vector vector, boolean flag) {
            applyAutoEntries(s, vector, flag);
        }
    }

    private final class PlainCommand extends ElementSpecIterator {
        public PlainCommand() {
            super("PLAIN", false, 1);
        }
    }

    private final class ChannelCommand extends Binding {
        public ChannelCommand() {
            super(false);
        }
    }

    private final class MeCommand extends ListListener {
        public MeCommand() {
            super("ME", true);
        }
    }

    private final class MasterKeyCommand extends KeyPassphraseCommand {
        public MasterKeyCommand() {
            super("MASTERKEY");
        }
    }

    private final class InviteCommand extends Command {
        public InviteCommand() {
            super("INVITE", 1);
            setRange(1, 2, false);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("nick [channel]");
            parts[2] = connModeValue("Invite a user to a channel.");
        }

        /**
         * Token order is nick then channel, the same order INVITE uses on the wire. With one token
         * the current channel is used; outside a channel the error is shown, 8 is returned and
         * nothing is sent.
         */
        public final int execute(CommandArgs conVars) {
            String nick = conVars.unknownMsgIndexOf(0);
            if (conVars.getTokenCount() == 2) {
                String cname = conVars.unknownMsgIndexOf(1);
                String cmdLine = "INVITE " + nick + " " + cname;
                sendLine(cmdLine, 0);
            }
            else {
                // no channel name
                Channel chan = conVars.getChannel();
                if (chan == null) {
                    String msg = Lang.getStringOrEmpty("irc.cmd.invErrChan");
                    sendMessage(msg, conVars);
                    return 8;
                }
                String cmdLine = "INVITE " + nick + " " + chan.name;
                sendLine(cmdLine, 0);
            }
            return 0;
        }
    }

    private final class TimeCommand extends Command {
        public TimeCommand() {
            super("TIME");
            setMode(1, false);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[2] = connModeValue("Display the time on the IRC server.");
        }

        public final int execute(CommandArgs conVars) {
            String param;
            // Any text is passed unchanged as the server argument; without it the connected server
            // answers.
            if ((param = conVars.getText()) == null) {
                sendLine("TIME", 0);
            }
            else {
                sendLine("TIME " + param, 0);
            }
            return 0;
        }
    }

    private final class DeopCommand extends Command {
        public DeopCommand() {
            super("DEOP", 1);
            setRange(1, 2, false);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[#channel] nick");
            parts[2] = connModeValue("Remove operator status.");
        }

        public final int execute(CommandArgs conVars) {
            // With two tokens the first is taken as the channel and the second as the nick, with
            // no isChannelName check. "DEOP #c bob" sends "MODE #c -o bob".
            if (conVars.getTokenCount() == 2) {
                // with channel
                String nick = conVars.unknownMsgIndexOf(1);
                String cname = conVars.unknownMsgIndexOf(0);
                String cmdLine = "MODE " + cname + " -o " + nick;
                sendLine(cmdLine, 0);
                return 0;
            }
            else {
                Channel chan = conVars.getChannel();
                if (chan == null) {
                    reportChannelOnly(this, conVars);
                    return 6;
                }
                String nick = conVars.unknownMsgIndexOf(0);
                String cmdLine = "MODE " + chan.name + " -o " + nick;
                sendLine(cmdLine, 0);
                return 0;
            }
        }
    }

    private class PartCommand extends Command {
        public PartCommand() {
            this(true);
        }

        public PartCommand(boolean fGroupCommand) {
            // The no-argument constructor registers this command as LEAVE; passing false gives
            // PART.
            super(fGroupCommand ? "LEAVE" : "PART", 1);
            setRange(0, -1, false);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[#channel] [message]");
            parts[2] = connModeValue("Leave a channel.");
        }

        public final int execute(CommandArgs conVars) {
            int len = conVars.getTokenCount();
            String cname = null;
            String reason = null;

            // Only the first token is tested as a channel name; if it is not one, the whole text
            // becomes the reason. "PART #c bye all" sends "PART #c :bye all", while "PART bye all"
            // leaves the current channel with reason "bye all".
            if (len > 0) {
                String s = conVars.unknownMsgIndexOf(0);
                if (isChannelName(s)) {
                    cname = s;
                    if (len > 1) reason = conVars.getTextFrom(1);
                }
                else reason = conVars.getTextFrom(0);
            }

            // When no channel was named the current one is used; outside a channel nothing is sent
            // and 6 is returned.
            if (cname == null) {
                Channel chan = conVars.getChannel();
                if (chan == null) {
                    reportChannelOnly(this, conVars);
                    return 6;
                }
                cname = chan.name;
            }
            String s = "PART " + cname;
            // The colon makes the reason a trailing IRC parameter, so it may contain spaces.
            if (reason != null) s += " :" + reason;
            sendLine(s, 0);
            return 0;
        }
    }

    private final class KickCommand extends Command {
        public KickCommand() {
            super("KICK", 1);
            setRange(1, -1, false);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[#channel] nick [reason]");
            parts[2] = connModeValue("Kick a user from a channel.");
        }

        public final int execute(CommandArgs conVars) {
            String nick = conVars.unknownMsgIndexOf(0);
            String cname = null;
            String reason = null;

            int cnt;
            // A single token is always the nick, even if it looks like a channel. With more
            // tokens, a leading channel name moves the nick to the second token. "KICK #c bob
            // spam" sends "KICK #c bob :spam", and "KICK bob go away" kicks bob from the current
            // channel with reason "go away".
            if ((cnt = conVars.getTokenCount()) > 1) {
                if (isChannelName(nick)) {
                    cname = nick;
                    nick = conVars.unknownMsgIndexOf(1);
                    if (cnt > 2) reason = conVars.getTextFrom(2);
                }
                else reason = conVars.getTextFrom(1);
            }

            if (cname == null) {
                // no channel name
                Channel chan = conVars.getChannel();
                if (chan == null) {
                    reportChannelOnly(this, conVars);
                    return 6;
                }

                // get name of the current channel and assemble the command
                cname = chan.name;
            }
            if (reason != null) {
                sendLine("KICK " + cname + " " + nick + " :" + reason, 0);
            }
            else {
                sendLine("KICK " + cname + " " + nick, 0);
            }
            return 0;
        }
    }

    private final class KeyStatsCommand extends Command {
        public KeyStatsCommand() {
            super("KEYSTATS", 1);
            setRange(0, 1, false);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[#channel]");
            parts[2] = connModeValue("Display key user statistics of a channel.");
        }

        public final int execute(CommandArgs conVars) {
            // Nothing is sent unless authenticate succeeds, yet the command still returns 0.
            if (!authenticate(conVars)) return 0;

            int cnt = conVars.getTokenCount();
            String cname = null;
            if (cnt > 0) {
                // channel as parameter
                cname = conVars.unknownMsgIndexOf(0);
            }
            else {
                Channel chan = conVars.getChannel();
                if (chan == null) {
                    reportChannelOnly(this, conVars);
                    return 6;
                }
                cname = chan.name;
            }

            // look up the key of the channel
            String key = getKey(cname);
            // A channel without a stored key stops here with a message, and nothing goes to the
            // channel.
            if (key == null) {
                String msg = Lang.formatOne("irc.blowfish.errNoKey", cname);
                sendMessage(msg, conVars);
                return 0;
            }

            String fish;
            try {
                BlowfishCipher cipher = new BlowfishCipher(key);
                // The fixed text "meow" is encrypted with the channel key and placed in the line
                // sent below. A cipher failure shows a message and sends nothing.
                fish = cipher.encrypt("meow", false);
            }
            catch (Exception exc) {
                String msg = Lang.getStringOrEmpty("irc.blowfish.meowFailed");
                sendMessage(msg, conVars);
                return 0;
            }

            String cnetM = "mcps meow meow " + nick + " " + "1.12" + " " + fish;
            sendLine("PRIVMSG " + cname + " :" + cnetM, 0);

            String msg = wrapRaw(Lang.formatOne("irc.blowfish.meowStats", cname));
            sendNoticeWithLevel(msg, conVars, 0x38);
            return 0;
        }
    }

    private class KeyPassphraseCommand extends Command {
        public KeyPassphraseCommand(String name) {
            super(name);
            setMode(1, true);
        }

        public KeyPassphraseCommand() {
            this("KEYPASSPHRASE");
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[key]");
            parts[2] = connModeValue("Set the Blowfish master password phrase for the key storage.");
        }

        public final int execute(CommandArgs conVars) {
            // The text is null when no key is given and is passed on as it is.
            String param = conVars.getText();
            authenticateKey(conVars, param, true);
            return 0;
        }
    }

    private final class JoinCommand extends Command {
        public JoinCommand() {
            super("JOIN", 1);
            setMode(1, true);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("#channel [key]");
            parts[2] = connModeValue("Join a channel.");
        }

        public final int execute(CommandArgs conVars) {
            String text;
            // The text is sent verbatim, so IRC's comma form for several channels and keys passes
            // through. Without text, 8 is returned and nothing is sent.
            if ((text = conVars.getText()) == null) return 8;
            String cmdLine = "JOIN " + text;
            sendLine(cmdLine, 0);
            return 0;
        }
    }

    private final class JavaVersionCommand extends Command {
        public JavaVersionCommand() {
            super("JAVAVERSION");
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[2] = connModeValue("Version of the Java runtime.");
        }

        public final int execute(CommandArgs conVars) {
            String properties[] = { "java.vendor", "java.version" }, txt;
            String name;
            txt = System.getProperty(properties[0]);
            name = System.getProperty(properties[1]);
            txt += " " + name;
            sendMessageCommand(txt, conVars);

            // The Web Start line appears only when that property is set.
            if ((name = System.getProperty("javawebstart.version")) != null) {
                txt = "Java WebStart: " + name;
                sendMessageCommand(txt, conVars);
            }
            return 0;
        }
    }

    private final class RepeatCommand extends Command {
        public RepeatCommand() {
            super("");
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[2] = connModeValue("Repeat the last line entered in this window.");
        }

        public final int execute(CommandArgs conVars) {
            MutableString line = new MutableString();
            // With no earlier line for this target an error sound plays instead, and 0 is still
            // returned.
            if (fillFromTarget(line, conVars.owner, false)) repeatLastLine(conVars.owner, conVars.listener, line.value);
            else {
                SoundPlayer.play("error");
            }
            return 0;
        }
    }

    private class ListCommand extends Command {
        private boolean global;

        public ListCommand() {
            this(false);
        }

        public ListCommand(boolean fGlobal) {
            super(fGlobal ? "GLIST" : "LIST", 1);
            global = fGlobal;
            setMode(1, true);
        }

        public final void fillParts(String parts[]) {
            String text = "List all available channels";
            if (global) text += " in a window";
            String description = text + ".";
            super.fillParts(parts);
            parts[1] = addUrl("[params]");
            parts[2] = connModeValue(description);
        }

        public final int execute(CommandArgs conVars) {
            ChannelListHandler handler;
            // Replies are collected by a handler only for GLIST or when settings.listGlist is on;
            // otherwise LIST is just sent.
            String text = conVars.getText();

            // collect the replies in a window when requested or configured
            if (global || settings.listGlist) {
                // handler for LIST handling
                handler = new ChannelListHandler(30000);
                Class handlerClass = handler.getClass();
                ChannelListHandler otherHandler;
                // Only one listing handler of this class runs at a time. If one is already queued,
                // it is notified, the new handler is dropped and no second LIST is sent.
                if ((otherHandler = (ChannelListHandler)findHandlerOfClass(handlerClass)) != null) {
                    // a listing is already running
                    notifyObject(otherHandler);
                    return 0;
                }
                enqueueHandler(handler);
            }

            // send LIST command
            String cmdLine;
            if (text == null) {
                sendLine("LIST", 0);
            }
            else {
                cmdLine = "LIST " + text;
                sendLine(cmdLine, 0);
            }
            return 0;
        }
    }

    private class LogCommand extends Command {
        private boolean glog;

        public LogCommand(boolean group) {
            super(group ? "GLOG" : "LOG");
            glog = group;
            setRange(0, 3, true);
        }

        public LogCommand() {
            this(false);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[input|output] [raw|text|xml] [filename]");
            parts[2] = connModeValue("Log all messages or only messages in this window.");
        }

        public final int execute(CommandArgs conVars) {
            LogWriter writer;
            String param;
            String fileName = null;
            File logFile;
            boolean fAppend = false;
            boolean sinput = false, soutput = false;
            int tlen = conVars.getTokenCount();
            // Default format is text (2); raw sets 1 and xml sets 3. Only window logs receive the
            // mode; input and output writers are built without it.
            int mode = 2;

            if (tlen == 0) {
                if (!glog) {
                    // list all logs
                    listAll(conVars);
                    return 0;
                }
            }
            else {
                int cnt = 0;
                // Position rules: "input" or "output" counts only as the first token, a format
                // word only as the first or second, and any other token becomes the file name. A
                // token after the file name is an error and returns 8. "LOG xml a.log" gives an
                // xml window log, but "LOG xml output" makes "output" the file name because
                // direction words are checked only in first place.
                for (int i = 0; i < tlen; i++) {
                    if (fileName != null) {
                        String msg = Lang.getStringOrEmpty("irc.errWrongParams");
                        sendMessage(msg, conVars);
                        return 8;
                    }

                    param = conVars.unknownMsgIndexOf(i);
                    boolean consumed = false;

                    if (cnt == 0) {
                        if (param.equalsIgnoreCase("input")) {
                            sinput = true;
                            consumed = true;
                        }
                        else if (param.equalsIgnoreCase("output")) {
                            soutput = true;
                            consumed = true;
                        }
                    }

                    if (!consumed && cnt <= 1) {
                        if (param.equalsIgnoreCase("raw")) {
                            mode = 1;
                            consumed = true;
                        }
                        else if (param.equalsIgnoreCase("text")) {
                            mode = 2;
                            consumed = true;
                        }
                        else if (param.equalsIgnoreCase("xml")) {
                            mode = 3;
                            consumed = true;
                        }
                    }

                    if (!consumed) {
                        // param is log file
                        fileName = param;
                    }
                    cnt++;
                }
            }

            // Without a file name, LOG lists the open logs even when input or output was given.
            // Only GLOG falls back to findFile for the owner, and it stops quietly if that yields
            // null.
            if (fileName == null) {
                if (!glog) {
                    listAll(conVars);
                    return 0;
                }
                if ((logFile = findFile(conVars.owner)) == null) return 0;
            }
            else {
                logFile = new File(fileName);
            }

            // Naming a log that is already open closes it, so repeating the same command toggles
            // logging for that file.
            if (sinput || soutput) {
                // input or output log
                if ((writer = findLogFile(logFile, sinput)) != null) {
                    removeLogFile(writer, sinput);
                    String msg = Lang.formatOne("irc.cmd.logClose", fileName);
                    sendMessageCommand(msg, conVars);
                }
                else {
                    if (logFile.exists()) {
                        // For an existing file, state 1 cancels the command, 3 appends, and any
                        // other value leaves fAppend false so the file is overwritten.
                        int state = getSourceName(fileName, conVars.owner);
                        if (state == 1) return 0;
                        fAppend = (state == 3);
                    }

                    // create a new input or output logger
                    try {
                        // A writer that fails to open is never added to the lists, and 1 is
                        // returned.
                        writer = new LogWriter(logFile, fAppend);
                        addLogFile(writer, sinput);
                    }
                    catch (Exception exc) {
                        String msg = Lang.formatOne("irc.cmd.logErrFile", logFile.toString());
                        sendMessage(msg, conVars);
                        return 1;
                    }

                    param = Lang.formatOne("irc.cmd.log", logFile.toString());
                    sendMessageCommand(param, conVars);
                }
            }
            else {
                // window log
                Object owner = conVars.owner;
                IrcDocument listener = conVars.listener;
                // The lookup uses both the file and the window listener.
                if ((writer = findWindowLog(logFile, listener)) != null) {
                    removeWindowLog(writer);
                    String msg = Lang.formatOne("irc.cmd.logClose", fileName);
                    sendMessageCommand(msg, conVars);
                }
                else {
                    if (logFile.exists()) {
                        int state = getSourceName(fileName, conVars.owner);
                        if (state == 1) return 0;
                        fAppend = (state == 3);
                    }
                    try {
                        writer = new LogWriter(logFile, fAppend, mode, owner, listener);
                        addWindowLog(writer);
                    }
                    catch (Exception exc) {
                        String msg = Lang.formatOne("irc.cmd.logErrFile", logFile.toString());
                        sendMessage(msg, conVars);
                        return 1;
                    }

                    param = Lang.formatOne("irc.cmd.log", logFile.toString());
                    sendMessageCommand(param, conVars);
                }
            }
            return 0;
        }

        private void listAll(CommandArgs conVars) {
            // One counter runs across all three lists, so the closing total covers input, output
            // and window logs together. A list that is null gets no heading; zero entries overall
            // prints the "none" text instead of a count.
            MutableInt cnt = new MutableInt(0);

            if (channelList3 != null) {
                String msg = Lang.getStringOrEmpty("irc.cmd.logInpTitle");
                msg = wrapRaw(msg);
                sendMessageCommand(msg, conVars);
                sendMessageCommand("", conVars);
                listEntries(channelList3, conVars, cnt);
            }

            if (channelList2 != null) {
                String msg = Lang.getStringOrEmpty("irc.cmd.logOutTitle");
                msg = wrapRaw(msg);
                sendMessageCommand(msg, conVars);
                sendMessageCommand("", conVars);
                listEntries(channelList2, conVars, cnt);
            }

            if (handlers != null) {
                String msg = Lang.getStringOrEmpty("irc.cmd.logWinTitle");
                msg = wrapRaw(msg);
                sendMessageCommand(msg, conVars);
                sendMessageCommand("", conVars);
                listEntries(handlers, conVars, cnt);
            }

            if (cnt.value == 0) {
                String text = Lang.getStringOrEmpty("irc.cmd.logNone");
                sendMessageCommand(text, conVars);
            }
            else {
                sendMessageCommand("", conVars);
                String text = Lang.formatInteger("irc.cmd.logCount", new Integer(cnt.value));
                sendMessageCommand(text, conVars);
            }
        }

        private void listEntries(Vector list, CommandArgs conVars, MutableInt cnt) {
            if (list == null) return;
            for (int i = 0; i < list.size(); i++) {
                String txt;
                LogWriter writer = (LogWriter)list.elementAt(i);
                // Writers with a listener get their source and mode in front; the rest show only
                // the file.
                if (writer.listener != null) {
                    Object owner = writer.owner;
                    txt = describeSource(owner);
                    txt += " - ";
                    txt += writer.getModeName();
                    txt += " - ";
                }
                else {
                    txt = "";
                }
                txt += writer.file;
                sendMessageCommand(txt, conVars);
                cnt.increment();
            }
        }
    }

    private class LoadCommand extends Command {
        private boolean load;

        public LoadCommand(boolean doLoad) {
            super(doLoad ? "LOAD" : "UNLOAD");
            load = doLoad;
            setRange(0, -1, true);
        }

        public LoadCommand() {
            this(true);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[1] = addUrl("[file [file2 ...]]");
            parts[2] = connModeValue((load ? "Load" : "Unload") + " a script file.");
        }

        public final int execute(CommandArgs conVars) {
            String param;
            File f;
            int tlen;
            // With no tokens a file is chosen for the owner; a null from findFileFor ends the
            // command quietly.
            if ((tlen = conVars.getTokenCount()) == 0) {
                // no file given: get one for the owner
                if ((f = findFileFor(conVars.owner)) == null) return 0;
                loadFile(conVars, f);
            }
            else {
                // load the named scripts
                for (int i = 0; i < tlen; i++) {
                    // Each name is handled on its own. A failure reports a message and the loop
                    // goes on with the next name.
                    param = conVars.unknownMsgIndexOf(i);
                    loadNamed(conVars, param);
                }
            }
            return 0;
        }

        private boolean loadNamed(CommandArgs conVars, String scriptName) {
            return loadScript(conVars, scriptName, null);
        }

        private boolean loadFile(CommandArgs conVars, File script) {
            return loadScript(conVars, null, script);
        }

        private boolean loadScript(CommandArgs conVars, String scriptName, File script) {
            String name = script != null ? script.toString() : scriptName;
            URL url;
            try {
                if (script != null) {
                    url = script.toURL();
                }
                else {
                    // A name that does not parse as a URL is retried as a local path, so both URLs
                    // and plain paths are accepted. Only a failure of the path conversion reaches
                    // the outer catch.
                    try {
                        url = new URL(scriptName);
                    }
                    catch (Exception exc) {
                        url = new File(scriptName).toURL();
                    }
                }
            }
            catch (Exception exc) {
                String err = Lang.formatOne(load ? "irc.cmd.loadErr" : "irc.cmd.unloadErr", name);
                sendMessage(err, conVars);
                return false;
            }

            if (load) {
                MutableString line = new MutableString();
                if (!scriptEngine.load(conVars, url, line)) {
                    String msg = line.value;
                    // The engine may leave the reason unset, and a fixed text is used then.
                    if (msg == null) msg = "init error";
                    msg = Lang.formatTwo("irc.cmd.loadFailed", name, msg);
                    sendMessage(msg, conVars);
                    return false;
                }
                else {
                    String msg = Lang.formatOne("irc.cmd.load", name);
                    sendMessageCommand(msg, conVars);
                    return true;
                }
            }
            else {
                if (!scriptEngine.unload(conVars, url)) {
                    String msg = Lang.formatOne("irc.cmd.unloadFailed", name);
                    sendMessage(msg, conVars);
                    return false;
                }
                else {
                    String msg = Lang.formatOne("irc.cmd.unload", name);
                    sendMessageCommand(msg, conVars);
                    return true;
                }
            }
        }
    }

    private final class ListKeysCommand extends Command {
        public ListKeysCommand() {
            super("LISTKEYS", 1);
        }

        public final void fillParts(String parts[]) {
            super.fillParts(parts);
            parts[2] = connModeValue("List all Blowfish keys.");
        }

        public final int execute(CommandArgs conVars) {
            if (!authenticate(conVars)) return 0;

            // first retrieve filtered list
            IrcCollator.ComparatorAdapter comparator = ignoreList.getComparator();
            // Both maps sort by the ignore list's comparator. Names it treats as equal collapse
            // into one entry, with the later one kept.
            TreeMap cmap = new TreeMap(comparator), omap = new TreeMap(comparator);
            BlowfishSettings ivars = server.getSettings();
            // A null snapshot still prints the heading and the master key line, with no sections.
            KeyStore.KeyEnumerator keys = ivars.getKeySnapshot(settings);
            if (keys != null) {
                while (keys.hasMoreElements()) {
                    KeyStore.KeyEntry entry = keys.nextEntry();
                    if (isChannelName(entry.getName())) cmap.put(entry.getName(), entry);
                    else omap.put(entry.getName(), entry);
                }
            }

            String msg = Lang.getStringOrEmpty("irc.blowfish.list");
            msg = wrapRaw(msg);
            sendNoticeWithLevel(msg, conVars, 0x38);
            msg = " " + Lang.formatOne("irc.blowfish.listMaster", ivars.key);
            sendNoticeWithLevel(msg, conVars, 0x38);

            KeyStore.KeyEntry entry;
            // Each section heading is printed only when its map has entries.
            if (cmap.size() > 0) {
                msg = Lang.getStringOrEmpty("irc.blowfish.listChans");
                msg = " " + msg;
                sendNoticeWithLevel(msg, conVars, 0x38);
                Iterator iter = cmap.values().iterator();
                while (iter.hasNext()) {
                    entry = (KeyStore.KeyEntry)iter.next();
                    msg = Lang.formatTwo("irc.blowfish.listKey", entry.getName(), entry.getValue());
                    msg = "  " + msg;
                    sendNoticeWithLevel(msg, conVars, 0x38);
                }
            }

            if (omap.size() > 0) {
                msg = Lang.getStringOrEmpty("irc.blowfish.listNicks");
                msg = " " + msg;
                sendNoticeWithLevel(msg, conVars, 0x38);
                Iterator iter = omap.values().iterator();
                while (iter.hasNext()) {
                    entry = (KeyStore.KeyEntry)iter.next();
                    msg = Lang.formatTwo("irc.blowfish.listKey", entry.getName(), entry.getValue());
                    msg = "  " + msg;
                    sendNoticeWithLevel(msg, conVars, 0x38);
                }
            }
            return 0;
        }
    }
}
