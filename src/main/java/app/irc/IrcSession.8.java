package app.irc;

import app.Log;
import app.lang.Lang;
import app.util.MutableBoolean;
import app.util.MutableString;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One connection's state: the outgoing line writer with flood control, the table of slash
 * commands, and the list of pending reply handlers guarded by stateLock.
 */
public final class IrcSession implements Runnable, ActionListener {
    public WindowManager server;
    public ConnectionConfig settings;
    public String nick;
    public IrcCollator ignoreList = new IrcCollator();
    public String host;
    public String encoding;
    public String server2;
    public Vector channels2;
    public int accessLevel = 9;
    private String defaultPrefix = Channel.modeGroups[0];
    private String alternateNick = Channel.modeGroups[1];
    private static Vector instances;
    private Vector notifyList = null;
    // Send times of recent lines, used for flood protection
    private Vector queue = new Vector();
    public Hashtable activeTasks = null;
    private int retryCount = 4;
    private SocketConnector connection = null;
    public IrcServer currentServer = null;
    public int selectedIndex = -1;
    private PrintWriter logWriter = null;
    private long lastActivity3;
    private static InetAddress localAddress = null;
    private Vector channelList2;
    private Vector handlers;
    private boolean connected2 = false;
    private String channelName = null;
    private Hashtable aliases = null;
    private Vector pending = null;
    private Object stateLock = new Object();
    private Vector commands;
    private Hashtable commandsByName;
    private boolean commandsLoaded = false;

    private class DefaultFlags extends CommandBase {
        public DefaultFlags() {
            this(false);
        }

        public DefaultFlags(boolean forced) {
            super(true, forced);
        }
    }

    private final class WhoCommand extends Command {
        public WhoCommand() {
            super("WHO");
            setMinArgs(1, false);
        }

        public final void fillParts(String[] ss) {
            super.fillParts(ss);
            ss[1] = addUrl("#channel|address");
            ss[2] = connModeValue("Display users on a channel or matching nicks.");
        }

        /**
         * Returns 8 when no target is given, and 0 once the WHO line is handed to sendLine. Flag 0
         * means the line is never dropped under flood, only delayed.
         */
        public final int execute(CommandArgs args) {
            String target;
            if ((target = args.getText()) == null) {
                IrcSession.this.sendMessage(Lang.get("irc.errParamMissing"), args);
                return 8;
            }
            IrcSession.this.sendLine(new StringBuffer().append("WHO ").append(target).toString(), 0);
            return 0;
        }
    }

    private final class StyleDemoCommand extends Command {
        public StyleDemoCommand() {
            super("STYLEDEMO");
        }

        public final void fillParts(String[] ss) {
            super.fillParts(ss);
            ss[2] = connModeValue("Display some formatted text with supported CBIRC features.");
        }

        public final int execute(CommandArgs args) {
            IrcSession.this.dispatchMessage(new StyleDemoMessage(), args.listener);
            return 0;
        }
    }

    private final class HelpCommand extends CommandBase4 {
        public HelpCommand() {
            super("HELP");
            setRange(0, -1, false);
        }

        public final void fillParts(String[] ss) {
            super.fillParts(ss);
            ss[1] = addUrl("[command]");
            ss[2] = connModeValue("Show command syntax or list all commands.");
        }

        /**
         * With no names this falls back to the full listing. Names are handled in order, and the
         * first unknown one ends the call with 8, after help for the names before it has already
         * been shown.
         */
        public final int execute(CommandArgs args) {
            int count;
            if ((count = args.getTokenCount()) == 0) {
                return super.execute(args);
            }
            for (int index = 0; index < count; ++index) {
                String name = args.getArg(index);
                Command cmd;
                if ((cmd = IrcSession.this.findCommand(name)) == null) {
                    String message = Lang.formatOne("irc.errCommand", name);
                    IrcSession.this.sendMessage(message, args);
                    return 8;
                }
                IrcSession.this.runCommand(cmd, args);
            }
            return 0;
        }
    }

    private final class ForcedFlags extends DefaultFlags {
        public ForcedFlags() {
            super(true);
        }
    }

    private final class AutoOpCommand extends AutoListCommand {
        public AutoOpCommand() {
            super("AOP");
        }

        public final String getLabel(boolean capitalized) {
            if (capitalized) {
                return "Auto op";
            }
            return "auto op";
        }

        public final boolean isEnabled() {
            return IrcSession.this.settings.autoOp;
        }

        public final void setEnabled(boolean enabled) {
            IrcSession.this.settings.autoOp = enabled;
        }

        public final Vector getEntries() {
            return IrcSession.this.settings.autoOpEntries;
        }

        public final AutoListEntry findEntry(String mask) {
            return IrcSession.this.findOpList(mask);
        }

        /**
         * The cast means every entry handed to this command must be an AutoOpList.
         */
        public final void addEntry(AutoListEntry entry) {
            IrcSession.this.addOpEntry((AutoOpList) entry);
        }

        public final void applyEntries(String target, Vector entries, boolean add) {
            IrcSession.this.applyAutoEntries(target, entries, add);
        }
    }

    private abstract class ResponseHandler {
        private int timeout;
        private long startTime;
        public boolean done = false;

        public ResponseHandler(int timeout) {
            this.timeout = timeout;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Timeouts are in milliseconds, and -1 never expires. With timeout 5000 and a start at t,
         * the handler stays live up to and including t+5000 and is expired after that.
         */
        public final boolean isExpired() {
            if (this.timeout == -1) {
                return false;
            }
            long now;
            if ((now = System.currentTimeMillis()) <= this.startTime + (long) this.timeout) {
                return false;
            }
            return true;
        }

        public final void markDone() {
            this.done = true;
        }

        public abstract void execute();

        public abstract boolean isDuplicate(ResponseHandler other);

        public abstract boolean accepts(int code, Object arg);

        public abstract boolean handle(Object arg, MutableBoolean remove);

        /**
         * Vector removal goes through equals, so removeElement drops the first pending entry for
         * which isDuplicate holds. That need not be the same object.
         */
        public final boolean equals(Object o) {
            return o instanceof ResponseHandler ? this.isDuplicate((ResponseHandler) o) : super.equals(o);
        }

        /**
         * Called when a handler stays registered after an event, so its timeout counts from the
         * last matched event rather than from creation.
         */
        public final void resetStartTime() {
            this.startTime = System.currentTimeMillis();
        }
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
         * The list is created on the first add, so hasValues is true exactly when at least one
         * value was added.
         */
        public final void addValue(String value) {
            if (this.values == null) {
                this.values = new Vector();
            }
            this.values.addElement(value);
        }

        public final boolean hasValues() {
            return this.values == null ? false : true;
        }
    }

    private boolean isNickMatch(String text) {
        if (text == null) {
            return false;
        }
        // Equality follows ignoreList's compare2, not String.equals. Null text is never a match.
        if (this.ignoreList.compare2(text, this.nick) == 0) {
            return true;
        }
        return false;
    }

    public final boolean isNick(String text) {
        // Only the part returned by HostMask2.nickOf is compared with the current nick.
        return this.isNickMatch(HostMask2.nickOf(text));
    }

    // Writes one line to the server. Flag 1 lets the line be dropped when flooding,
    // flag 2 keeps embedded line breaks.
    private synchronized boolean sendLine(String line, int flags) {
        if (line == null) {
            return false;
        }
        // Flood control. The queue holds send times oldest first. The walk goes from newest back
        // and counts entries within the last maxTime seconds. It stops at the first entry older
        // than that window, or at one later than now because the clock moved back, and removes
        // every entry before that one.
        if (this.settings.floodActive) {
            long currentTimeMillis = System.currentTimeMillis();
            int count = 0;
            int index = this.queue.size() - 1;
            while (index >= 0) {
                long longValue;
                if ((longValue = ((Long) this.queue.elementAt(index)).longValue()) > currentTimeMillis) {
                    for (int k = 0; k < index; ++k) {
                        this.queue.removeElementAt(0);
                    }
                    break;
                }
                if (currentTimeMillis <= longValue + (long) (this.settings.maxTime * 1000)) {
                    ++count;
                    --index;
                    continue;
                }
                for (int k = 0; k < index; ++k) {
                    this.queue.removeElementAt(0);
                }
                break;
            }
            // count covers only earlier lines inside the window. With maxMsgs 5 and maxTime 10, a
            // line is throttled once six or more lines went out in the last 10 seconds. A line
            // with flag 1 is discarded only if canDrop is set, and it is not recorded. Any other
            // throttled line waits floodDelay ms when doDelay is set and is then sent anyway.
            if (count > this.settings.maxMsgs) {
                if (Log.verbose) {
                    Log.log(new StringBuffer().append("Flood!!! dropped=").append((flags & 1) == 1).toString());
                }
                if ((flags & 1) == 1 && this.settings.canDrop) {
                    return false;
                }
                // The sleep happens inside this synchronized method, so every other sender on this
                // session waits as well.
                if (this.settings.doDelay) {
                    try {
                        Thread.sleep(this.settings.floodDelay);
                    } catch (Exception ex) {
                    }
                }
            }
            // The time recorded is the one taken before any delay.
            this.queue.addElement(new Long(currentTimeMillis));
        }
        // CR and LF are each turned into a space, so one call never puts more than one line on the
        // wire: "a\r\nb" becomes "a  b" with two spaces. Flag 2 skips this.
        if ((flags & 2) != 2) {
            StringBuffer buffer = null;
            int start = 0;
            for (int pos = 0; pos < line.length(); ++pos) {
                char charAt;
                if ((charAt = line.charAt(pos)) == '\n' || charAt == '\r') {
                    if (buffer == null) {
                        buffer = new StringBuffer();
                    }
                    buffer.append(line.substring(start, pos));
                    buffer.append(' ');
                    start = pos + 1;
                }
            }
            if (buffer != null) {
                buffer.append(line.substring(start));
                if (Log.verbose) {
                    Log.log("send: removed \\n or \\r");
                }
                line = buffer.toString();
            }
        }
        // The protocol terminator is added here, so callers pass lines without it. PrintWriter
        // does not throw on I/O errors, so checkError is the only sign of a failed write. In that
        // case false is returned and the copies below are not written.
        this.logWriter.print(new StringBuffer().append(line).append("\r\n").toString());
        this.logWriter.flush();
        if (this.logWriter.checkError()) {
            if (Log.verbose) {
                Log.log("Output stream error!");
            }
            return false;
        }
        // Every writer in channelList2 gets the same line, already cleaned but without the
        // terminator.
        if (this.channelList2 != null) {
            int size = this.channelList2.size();
            for (int k = 0; k < size; ++k) {
                LogWriter writer;
                (writer = (LogWriter) this.channelList2.elementAt(k)).writeLine(line);
            }
        }
        return true;
    }

    public static void runQueued(Object o) {
        ChannelListHandler handler;
        (handler = (ChannelListHandler) o).suspend();
    }

    public static void cancelQueued(Object o) {
        ChannelListHandler handler;
        (handler = (ChannelListHandler) o).resume();
    }

    private boolean enqueueHandler(ResponseHandler handler) {
        if (!this.isConnected()) {
            return false;
        }
        // execute runs while stateLock is held and before the handler is added. A reply thread
        // calling findHandler therefore cannot look up handlers until this one is in the list.
        // When not connected, false is returned and execute is never run.
        synchronized (this.stateLock) {
            if (this.pending == null) {
                this.pending = new Vector();
            }
            handler.execute();
            this.pending.addElement(handler);
        }
        return true;
    }

    private boolean dispatchToHandler(int code, Object arg) {
        ResponseHandler handler;
        if ((handler = this.findHandler(code, arg)) != null) {
            boolean handled;
            synchronized (handler) {
                // The remove flag starts true. A handler that wants further events clears it, and
                // its timeout then restarts.
                MutableBoolean flag = new MutableBoolean(true);
                handled = handler.handle(arg, flag);
                if (flag.value) {
                    this.removeHandler(handler);
                } else {
                    handler.resetStartTime();
                }
            }
            return handled;
        }
        return false;
    }

    private boolean dispatchCommandEvent(String text, boolean first, HostMask2 event) {
        Object[] args = new Object[2];
        event.getNumericCode();
        args[0] = text;
        args[1] = event;
        ResponseHandler handler;
        // -20 handlers are tried only for events that are not first. When one is found, its result
        // is returned and -21 handlers are not consulted, even if it did not handle the event.
        if (!first && (handler = this.findHandler(-20, args)) != null) {
            boolean handled;
            synchronized (handler) {
                MutableBoolean flag = new MutableBoolean(true);
                handled = handler.handle(args, flag);
                if (flag.value) {
                    this.removeHandler(handler);
                } else {
                    handler.resetStartTime();
                }
            }
            return handled;
        }
        ResponseHandler second;
        if ((second = this.findHandler(-21, args)) != null) {
            boolean handled;
            synchronized (second) {
                MutableBoolean flag = new MutableBoolean(true);
                handled = second.handle(args, flag);
                if (flag.value) {
                    this.removeHandler(second);
                } else {
                    second.resetStartTime();
                }
            }
            return handled;
        }
        return false;
    }

    private boolean dispatchEvent(int code, String text, HostMask2 event) {
        Object[] args;
        (args = new Object[2])[0] = text;
        args[1] = event;
        return this.dispatchToHandler(code, args);
    }

    /**
     * Only the contents are cleared; the vector stays and later enqueues reuse it.
     */
    private void clearHandlers() {
        synchronized (this.stateLock) {
            if (this.pending != null) {
                this.pending.removeAllElements();
            }
        }
    }

    // Returns the first live handler accepting the event; expired handlers are dropped on the way.
    private ResponseHandler findHandler(int code, Object arg) {
        // Handlers are scanned in registration order, so the earliest accepting one takes the
        // event.
        synchronized (this.stateLock) {
            if (this.pending == null) {
                return null;
            }
            Vector stale = null;
            for (int index = 0; index < this.pending.size(); ++index) {
                ResponseHandler handler;
                if ((handler = (ResponseHandler) this.pending.elementAt(index)).isExpired()) {
                    if (stale == null) {
                        stale = new Vector();
                    }
                    stale.addElement(handler);
                } else if (handler.accepts(code, arg)) {
                    if (stale != null) {
                        this.pending.removeAll(stale);
                    }
                    return handler;
                }
            }
            if (stale != null) {
                this.pending.removeAll(stale);
            }
            return null;
        }
    }

    private ResponseHandler findHandlerOfClass(Class type) {
        synchronized (this.stateLock) {
            if (this.pending == null) {
                return null;
            }
            Vector stale = null;
            for (int index = 0; index < this.pending.size(); ++index) {
                ResponseHandler handler;
                if ((handler = (ResponseHandler) this.pending.elementAt(index)).isExpired()) {
                    if (stale == null) {
                        stale = new Vector();
                    }
                    stale.addElement(handler);
                } else if (handler.getClass() == type) {
                    if (stale != null) {
                        this.pending.removeAll(stale);
                    }
                    return handler;
                }
            }
            if (stale != null) {
                this.pending.removeAll(stale);
            }
            return null;
        }
    }

    private ResponseHandler findMatchingHandler(ResponseHandler other) {
        synchronized (this.stateLock) {
            if (this.pending == null) {
                return null;
            }
            Vector stale = null;
            for (int index = 0; index < this.pending.size(); ++index) {
                ResponseHandler handler;
                if ((handler = (ResponseHandler) this.pending.elementAt(index)).isExpired()) {
                    if (stale == null) {
                        stale = new Vector();
                    }
                    stale.addElement(handler);
                } else if (handler.isDuplicate(other)) {
                    if (stale != null) {
                        this.pending.removeAll(stale);
                    }
                    return handler;
                }
            }
            if (stale != null) {
                this.pending.removeAll(stale);
            }
            return null;
        }
    }

    /**
     * pending is not null-checked. Callers reach this only after a lookup returned a handler,
     * which means the vector exists.
     */
    private void removeHandler(ResponseHandler handler) {
        synchronized (this.stateLock) {
            this.pending.removeElement(handler);
        }
    }

    /**
     * Accepted handlers are only marked done here, not removed. They leave the list when a later
     * scan finds them expired.
     */
    private void notifyHandlers(DnsCommand filter) {
        synchronized (this.stateLock) {
            if (this.pending == null) {
                return;
            }
            Vector stale = null;
            for (int index = 0; index < this.pending.size(); ++index) {
                ResponseHandler handler;
                if ((handler = (ResponseHandler) this.pending.elementAt(index)).isExpired()) {
                    if (stale == null) {
                        stale = new Vector();
                    }
                    stale.addElement(handler);
                } else if (filter.accepts(handler)) {
                    handler.markDone();
                }
            }
            if (stale != null) {
                this.pending.removeAll(stale);
            }
            return;
        }
    }

    private void reportChannelOnly(Command cmd, CommandArgs args) {
        // When getItalicCode is true the message is suppressed. The same check guards every report
        // and send helper below.
        if (!args.getItalicCode()) {
            this.sendChannelOnlyError(cmd.name3, args.listener);
        }
    }

    private void sendChannelOnlyError(String name, IrcDocument doc) {
        this.sendMessageTo(Lang.formatOne("irc.errChanOnly", new StringBuffer().append("/").append(name).toString()), doc);
    }

    private void reportChanQueryOnly(Command cmd, CommandArgs args) {
        if (!args.getItalicCode()) {
            this.sendChanQueryOnlyError(cmd.name3, args.listener);
        }
    }

    private void sendChanQueryOnlyError(String name, IrcDocument doc) {
        this.sendMessageTo(Lang.formatOne("irc.errChanQueryOnly", new StringBuffer().append("/").append(name).toString()), doc);
    }

    private void reportChanQueryDccOnly(Command cmd, CommandArgs args) {
        if (!args.getItalicCode()) {
            this.sendChanQueryDccOnlyError(cmd.name3, args.listener);
        }
    }

    private void sendChanQueryDccOnlyError(String name, IrcDocument doc) {
        this.sendMessageTo(Lang.formatOne("irc.errChanQueryDCCOnly", new StringBuffer().append("/").append(name).toString()), doc);
    }

    public final void sendMessage(String text, CommandArgs args) {
        if (!args.getItalicCode()) {
            this.sendMessageTo(text, args.listener);
        }
    }

    private void sendMessageTo(String text, IrcDocument doc) {
        this.queueMessage(text, null, doc);
    }

    private void queueMessage(String text, String target, IrcDocument doc) {
        this.dispatchMessage(new ServerErrorMessage(-2, target, this, text), doc);
    }

    public final void sendMessageCommand(String text, CommandArgs args) {
        if (!args.getItalicCode()) {
            this.sendTextTo(text, args.listener);
        }
    }

    public final void sendNoticeWithLevel(String text, CommandArgs args, int level) {
        if (!args.getItalicCode()) {
            this.sendTextWithLevel(text, null, args.listener, level);
        }
    }

    private void sendTextTo(String text, IrcDocument doc) {
        this.sendTextWithTarget(text, null, doc);
    }

    private void sendTextWithTarget(String text, String target, IrcDocument doc) {
        this.dispatchMessage(new TextNode(-130, target, this, text), doc);
    }

    private void sendTextWithLevel(String text, String target, IrcDocument doc, int level) {
        this.dispatchMessage(new TextNode(-130, target, this, text, level), doc);
    }

    public final void sendWithFlag(String text, CommandArgs args, boolean flag) {
        if (!args.getItalicCode()) {
            this.sendWithFlagTo(text, args.listener, flag);
        }
    }

    private void sendWithFlagTo(String text, IrcDocument doc, boolean flag) {
        this.dispatchMessage(new TextLine(-131, this, text, flag), doc);
    }

    private boolean addCommand(Command cmd) {
        return this.registerCommand(cmd, false);
    }

    private boolean addCommandFresh(Command cmd) {
        cmd.markDone();
        return this.registerCommand(cmd, false);
    }

    /**
     * All callers pass checkDup false. A later command with the same key therefore replaces the
     * earlier one in commandsByName, while both stay in commands, so registration order decides
     * which one lookup finds.
     */
    private boolean registerCommand(Command cmd, boolean checkDup) {
        if (checkDup && this.findCommand(cmd.name3) != null) {
            return false;
        }
        this.commands.addElement(cmd);
        this.commandsByName.put(cmd.getCeObject(), cmd);
        return true;
    }

    private Command findCommand(String name) {
        // Lookup upper-cases the name, so a command is found only if getCeObject gives an
        // upper-case key. commandsByName exists only after ensureLoaded, and name must not be
        // null.
        return (Command) this.commandsByName.get(name.toUpperCase());
    }

    public final Vector getCommands() {
        this.ensureLoaded();
        return this.commands;
    }

    private void ensureLoaded() {
        if (this.commandsLoaded) {
            return;
        }
        // The flag is set before the table is built, so any later call returns at once.
        this.commandsLoaded = true;
        this.commands = new Vector();
        this.commandsByName = new Hashtable();
        this.addCommand(new CommandBase4());
        this.addCommand(new RepeatCommand2());
        this.addCommand(new RepeatLineCommand());
        this.addCommand(new RepeatCommand());
        this.addCommand(new RepeatAllCommand());
        this.addCommand(new ActShortCommand());
        this.addCommand(new ActionCommand2());
        this.addCommand(new AutoInviteCommand());
        this.addCommand(new AliasCommand());
        // Debug-only commands are registered only when Log.verbose is set, and addCommandFresh
        // marks them done first.
        if (Log.verbose) {
            this.addCommandFresh(new AliasCheckCommand());
        }
        this.addCommand(new AllChannelsActionCommand());
        this.addCommand(new AllChannelsMessageCommand());
        this.addCommand(new CommandBase3());
        this.addCommand(new AutoOpCommand());
        this.addCommand(new AutoVoiceCommand());
        this.addCommand(new AwayCommand());
        this.addCommand(new BanCommand());
        this.addCommand(new ChannelCommand());
        this.addCommand(new BeepCommand());
        this.addCommand(new BenchmarkCommand());
        this.addCommand(new CalcCommand());
        this.addCommand(new ClearCommand());
        this.addCommand(new ClearAllCommand());
        this.addCommand(new ClipboardCommand());
        this.addCommand(new CloseMsgCommand());
        this.addCommand(new CopyCommand());
        this.addCommand(new CtcpCommand());
        this.addCommand(new CtcpsCommand());
        this.addCommand(new CtcpRequestCommand());
        this.addCommand(new DccCommand());
        this.addCommand(new DccChatMsgCommand());
        this.addCommand(new IncDecCommand());
        this.addCommand(new ActionCommand());
        this.addCommand(new DelKeyCommand());
        this.addCommand(new DeopCommand());
        this.addCommand(new DescribeCommand());
        this.addCommand(new DisableCommand());
        this.addCommand(new KeyToggleCommand());
        this.addCommand(new DisconnectCommand());
        this.addCommand(new DisplayKeyCommand());
        this.addCommand(new DLevelCommand());
        this.addCommand((Command) new DnsCommand());
        if (Log.verbose) {
            this.addCommandFresh(new DumpCommand());
        }
        this.addCommand(new EchoCommand());
        this.addCommand(new ExtraCommandA());
        this.addCommand(new ExtraCommandB());
        this.addCommand(new ExtraCommandC());
        this.addCommand(new ChannelTab());
        this.addCommand(new ExtraCommandD());
        this.addCommand(new ExtraCommandE());
        this.addCommand(new ExtraCommandF());
        this.addCommand(new EventsCommand());
        this.addCommand(new ExitCommand());
        this.addCommand(new FingerCommand());
        this.addCommand(new FloodCommand());
        this.addCommand(new FloodFlushCommand());
        this.addCommand(new DccSendCommand());
        this.addCommand(new BanListCommand());
        this.addCommand(new GcCommand());
        if (Log.verbose) {
            this.addCommandFresh(new GcTestCommand());
        }
        this.addCommand(new ExceptListCommand());
        this.addCommand(new InviteListCommand());
        this.addCommand(new WhoCommand2());
        this.addCommand(new ScriptListCommand());
        this.addCommand(new GroupsCommand());
        this.addCommand(new AccessEntry());
        this.addCommand(new GuserCommand());
        this.addCommand(new VoiceUser());
        this.addCommand(new ForcedFlags());
        this.addCommand(new HelpCommand());
        if (Log.verbose) {
            this.addCommandFresh(new HtmlListCommand());
        }
        this.addCommand(new IalCommand());
        this.addCommand(new IalClearCommand());
        this.addCommand(new IalMarkCommand());
        this.addCommand(new IgnoreCommand());
        this.addCommand(new AccessUserCommand());
        this.addCommand(new InviteCommand());
        this.addCommand(new InetTimeCommand());
        this.addCommand(new IUserCommand());
        this.addCommand(new JavaVersionCommand());
        this.addCommand(new JoinCommand());
        this.addCommand(new KeyPassphraseCommand());
        this.addCommand(new KeyStatsCommand());
        this.addCommand(new KickCommand());
        this.addCommand(new PartCommand());
        this.addCommand(new LoadCommand());
        this.addCommand(new ListCommand2());
        this.addCommand(new ListKeysCommand());
        this.addCommand(new LogCommand());
        this.addCommand(new MasterKeyCommand());
        this.addCommand(new MeCommand());
        this.addCommand(new MigrateKeyCommand());
        this.addCommand(new ModeCommand());
        this.addCommand(new MessageCommand());
        this.addCommand(new NamesCommand());
        this.addCommand(new NickCommand());
        this.addCommand(new NoticeCommand());
        this.addCommand(new NotifyCommand());
        this.addCommand(new NoticeOpsCommand());
        this.addCommand(new NoticeOpsSecureCommand());
        this.addCommand(new OpCommand());
        this.addCommand(new OutputCommand());
        this.addCommand(new AwayCommand2());
        this.addCommand(new NoticeCommand2());
        this.addCommand(new PartAllCommand());
        this.addCommand(new PlainHalfOpCommand());
        this.addCommand(new PingCommand());
        this.addCommand(new PlainCommand());
        this.addCommand(new PopCommand());
        this.addCommand(new ProtectCommand());
        this.addCommand(new PlainVoiceCommand());
        this.addCommand(new QueryCommand());
        this.addCommand(new QuitCommand());
        this.addCommand(new RawCommand());
        this.addCommand(new RawEventsCommand());
        this.addCommand(new RemoveKeysCommand());
        this.addCommand(new AutoSetCommand());
        this.addCommand(new RunCommand());
        this.addCommand(new SayCommand());
        this.addCommand(new ScriptCommand());
        this.addCommand(new ServerCommand());
        this.addCommand(new SetVariableCommand());
        this.addCommand(new SetKeyCommand());
        this.addCommand(new SetNameKeyCommand());
        this.addCommand(new ShowQuitCommentCommand());
        this.addCommand(new SignalCommand());
        this.addCommand(new QuietCommand());
        this.addCommand(new StopCommand());
        this.addCommand(new StyleDemoCommand());
        this.addCommand(new TimeCommand());
        this.addCommand(new TimerCommand());
        this.addCommand(new TitlebarCommand());
        this.addCommand(new ToggleKeyCommand());
        this.addCommand(new CommandBase2());
        this.addCommand(new DefaultFlagCommand());
        this.addCommand(new UnsetCommand());
        this.addCommand(new UnsetAllCommand());
        this.addCommand(new UrlCommand());
        this.addCommand(new VersionCommand());
        this.addCommand(new WhoCommand());
        this.addCommand(new CommandBase());
        this.addCommand(new DefaultFlags());
    }

    private void runCommand(Command cmd, CommandArgs args) {
        if (!args.getItalicCode()) {
            this.sendCommandHelp(cmd, args.listener);
        }
    }

    private void sendUsageLines(Command cmd, String[][] rows, IrcDocument doc) {
        for (int index = 0; index < rows.length; ++index) {
            this.dispatchMessage(Command.formatArgs(rows[index]), doc);
        }
    }

    private void sendCommandHelp(Command cmd, IrcDocument doc) {
        this.dispatchMessage(cmd.summarize(new String[3]), doc);
        String[][] rows;
        // fetchRows(-1) gives the rows for the command itself. fetchRows(n) gives the rows for the
        // n-th triple of getCeName.
        if ((rows = cmd.fetchRows(-1)) != null) {
            this.sendUsageLines(cmd, rows, doc);
        }
        if (cmd.allowsRepeat()) {
            Vector vector = cmd.getCeName();
            String[] row = new String[3];
            if (vector != null) {
                // getCeName holds flat triples, so its size must be a multiple of three. Index 6
                // starts the third triple and fetches rows with 6 / 3 = 2.
                for (int index = 0; index < vector.size(); index += 3) {
                    row[0] = (String) vector.elementAt(index);
                    row[1] = (String) vector.elementAt(index + 1);
                    row[2] = (String) vector.elementAt(index + 2);
                    this.dispatchMessage(Command.joinParts(row), doc);
                    String[][] formatArgs;
                    if ((formatArgs = cmd.fetchRows(index / 3)) != null) {
                        this.sendUsageLines(cmd, formatArgs, doc);
                    }
                }
            }
        }
    }

    // Length of the command prefix: "/" optionally followed by ".", "/" and "!" in that order;
    // -1 when the text does not start with "/".
    public static int getPrefixLength(String text) {
        if (text == null) {
            return -1;
        }
        int length;
        if ((length = text.length()) >= 1 && text.charAt(0) == '/') {
            // "/join" gives 1, "/!x" gives 2, "/./!x" gives 4, "/" gives 1, and "x" gives -1.
            int end = 1;
            if (length > 1 && text.charAt(1) == '.') {
                ++end;
            }
            if (length > end && text.charAt(end) == '/') {
                ++end;
            }
            if (length > end && text.charAt(end) == '!') {
                ++end;
            }
            return end;
        }
        return -1;
    }

    public static String stripPrefix(String text) {
        int prefix;
        // Returns null when the text has no prefix. "/" alone yields an empty string.
        if ((prefix = getPrefixLength(text)) == -1) {
            return null;
        }
        return prefix == 0 ? text : text.substring(prefix);
    }

    public final int sendCommand(
            Object source, IrcDocument window, String name, String args, int flags, MutableString buffer, Object extra, int level) {
        return this.routeCommand(source, window, name, args, flags, buffer, false, extra, level);
    }

    public final int sendCommandSimple(Object source, IrcDocument window, String name) {
        return this.routeCommand(source, window, name, null, 0, null, false, null, 8);
    }

    public final int sendCommandToTarget(String name, String args, String target) {
        Channel channel;
        IrcDocument document = (channel = this.findChannel(name)) != null ? channel.document : null;
        return this.sendCommandWithTarget(channel, document, args, target);
    }

    public final int sendCommandWithTarget(Object source, IrcDocument window, String name, String args) {
        return this.routeCommand(source, window, name, args, 0, null, false, null, 16);
    }

    public final int sendCommandForced(Object source, IrcDocument window, String name, String args) {
        return this.routeCommand(source, window, name, args, 0, null, true, null, 32);
    }
}
