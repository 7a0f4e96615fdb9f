package app.irc;

import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.util.StringUtil;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListModel;

/**
 * Holds the per-connection state. The built-in commands are inner classes that act on it through
 * IrcSession.this.
 */
public final class IrcSession implements Runnable, ActionListener {
    public WindowManager server;
    public ConnectionConfig settings;
    public ScriptEngine scriptEngine;
    public IrcCollator ignoreList = new IrcCollator();
    public String host;
    public String server2;
    private String defaultPrefix = Channel.modeGroups[0];
    public String label = Channel.modeGroups[3];
    public AccessList accessList;

    private static Hashtable commandTable;
    private static Vector instances;

    public IrcDocument window;
    private Vector notifyList = null;

    private long lastActivity2 = -1;
    private Vector queue = new Vector();
    private int retryCount = 4;
    private SocketConnector connection = null;
    private BufferedReader reader = null;
    private long lastActivity3;
    private Vector channelList3, channelList2;

    // DCC stuff
    private Vector dccTransfers = null;
    private Object lock = new Object();
    /**
     * Held while dccTransfers is read by the DCC LIST and CLOSE subcommands.
     */
    private Object dccLock = new Object();
    private Object queryLock = new Object();
    private long lastActivity4 = -1;
    private Hashtable keys = null;

    private final class ModeCommand extends Command {
        public ModeCommand() {
            super("MODE", 1);
            setMode(1, true);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("[#channel|nick] [params]");
            ctcp[2] = connModeValue("Change channel, user and server modes.");
        }

        public final int execute(CommandArgs args) {
            String text;
            // Without arguments a bare MODE line is sent.
            if ((text = args.getText()) == null) IrcSession.this.sendLine("MODE", 0);
            else IrcSession.this.sendLine(new StringBuffer().append("MODE ").append(text).toString(), 0);
            return 0;
        }

    }

    private final class InviteCommand extends Command {
        public InviteCommand() {
            super("INVITE", 1);
            setRange(1, 2, false);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("nick [channel]");
            ctcp[2] = connModeValue("Invite a user to a channel.");
        }

        public final int execute(CommandArgs args) {
            String nick = args.unknownMsgIndexOf(0);
            // The nick comes first and the channel is an optional second token, the reverse of
            // DEOP. Without a channel token the current channel is used.
            if (args.getTokenCount() == 2) {
                String channel = args.unknownMsgIndexOf(1);
                IrcSession.this.sendLine(new StringBuffer().append("INVITE ").append(nick).append(" ").append(channel).toString(), 0);
            } else {
                Channel channel;
                if ((channel = args.getCeObject()) == null) {
                    IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
                    return 8;
                }
                IrcSession.this.sendLine(new StringBuffer().append("INVITE ").append(nick).append(" ").append(channel.name).toString(), 0);
            }
            return 0;
        }
    }

    private final class LicenseCommand extends CommandBase2 {
        public LicenseCommand() {
            super(true, false);
        }
    }

    private final class ChannelCommand extends BanCommand {
        public ChannelCommand() {
            super(false);
        }
    }

    private final class AutoOpCommand extends AutoCommand {
        public AutoOpCommand() {
            super("AOP");
        }

        public final String getTextOrEmpty(boolean upperCase) {
            return upperCase ? "Auto op" : "auto op";
        }

        public final boolean isEnabled() {
            // The on/off state lives in settings.autoOpsUse, so this command and anything else
            // reading that field see the same value.
            return IrcSession.this.settings.autoOpsUse;
        }

        public final void setEnabled(boolean enable) {
            IrcSession.this.settings.autoOpsUse = enable;
        }

        public final Vector getEntries() {
            return IrcSession.this.settings.autoOps;
        }

        public final AutoRule findEntry(String mask) {
            return IrcSession.this.findAutoRule(mask);
        }

        public final void addEntry(AutoRule entry) {
            // Entries must be AutoOpList instances. Any other AutoRule fails here with a
            // ClassCastException.
            IrcSession.this.addAutoOpEntry((AutoOpList) entry);
        }

        public final void applyEntries(String sessionOwner, Vector action, boolean sync) {
            IrcSession.this.applyAutoEntries(sessionOwner, action, sync);
        }
    }

    public final class BanListEntry extends ListHandler {
        public BanListEntry(String listName, int listID) {
            super(listName, listID);
        }

        /**
         * 367 and 368 are the IRC numerics for a ban list entry and the end of a ban list. Other
         * replies are refused before the base class sees them.
         */
        public final boolean accepts(int listID, Object listParam) {
            if (listID == 367 || listID == 368) return super.accepts(listID, listParam);
            else return false;
        }

        public final boolean isEndReply(int listID) {
            if (listID == 368) return true;
            else return false;
        }

        public final DefaultListModel createModel() {
            Channel channel;
            // A ban list for an unknown channel gets a new empty model that belongs to no Channel.
            if ((channel = findChannel(listName)) != null) return channel.getBanList();
            else return new DefaultListModel();
        }

        public final void populate(String sessionRcvrName, DefaultListModel model) {
            notifyBanListChange(sessionRcvrName, model);
        }
    }

    /**
     * One mode letter with its name and an optional list of values.
     */
    static class ModeEntry {
        public ModeEntry(char key, String name) {
            this.key = key;
            this.name = name;
            // The boxed key is created once here, so callers can reuse it instead of boxing key
            // again.
            boxedKey = new Character(key);
        }

        public char key;
        public Character boxedKey;
        public String name;
        public Vector values;

        public final void addValue(String value) {
            // values is created on the first add, so hasValues is true only once a value has been
            // added.
            if (values == null) values = new Vector();
            values.addElement(value);
        }

        public final boolean hasValues() {
            return values != null;
        }
    }

    private class EnableCommand extends Command {
        private boolean disable;

        public EnableCommand() {
            // The no-argument constructor builds DISABLE, not ENABLE.
            this(true);
        }

        public EnableCommand(boolean disable) {
            super(disable ? "DISABLE" : "ENABLE");
            this.disable = disable;
            setRange(1, -1, false);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("command|#group");
            ctcp[2] = connModeValue(new StringBuffer().append(disable ? "Disable" : "Enable").append(" a command or a group.").toString());
        }

        public final int execute(CommandArgs args) {
            int count = args.getTokenCount();
            for (int i = 0; i < count; i++) {
                String name;
                // A leading '#' names a script group, which is toggled through the script engine
                // instead of being looked up as a command.
                if ((name = args.unknownMsgIndexOf(i)).startsWith("#")) {
                    String group = name.substring(1);
                    // The first unknown group or command stops processing. Tokens before it have
                    // already been applied.
                    if (!IrcSession.this.scriptEngine.setGroupEnabled(group, !disable)) {
                        IrcSession.this.sendMessage(Lang.formatOne("irc.cmd.enableErrGroup", group), args);
                        return 1;
                    }
                } else {
                    Command command;
                    if ((command = IrcSession.this.findCommand(name)) == null) {
                        String message = Lang.formatOne("irc.errCommand", name);
                        IrcSession.this.sendMessage(message, args);
                        return 1;
                    }
                    // enabled equals disable only when the command is not yet in the requested
                    // state, so the message appears only on a real change.
                    if (command.enabled == disable) {
                        command.enabled = !disable;
                        String message = Lang.formatOne(disable ? "irc.cmd.disable" : "irc.cmd.enable", name);
                        IrcSession.this.sendMessageCommand(message, args);
                    }
                }
            }
            return 0;
        }
    }

    private final class DescribeCommand extends ActionCommand2 {
        public DescribeCommand() {
            super("DESCRIBE", true);
        }
    }

    private final class DeopCommand extends Command {
        public DeopCommand() {
            super("DEOP", 1);
            setRange(1, 2, false);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("[#channel] nick");
            ctcp[2] = connModeValue("Remove operator status.");
        }

        public final int execute(CommandArgs args) {
            // With two tokens the channel comes first and the nick second. With one token the
            // channel comes from the current context, and the command returns 6 when there is
            // none.
            if (args.getTokenCount() == 2) {
                String nick = args.unknownMsgIndexOf(1);
                String channel = args.unknownMsgIndexOf(0);
                IrcSession.this.sendLine(new StringBuffer().append("MODE ").append(channel).append(" -o ").append(nick).toString(), 0);
            } else {
                Channel ch;
                if ((ch = args.getCeObject()) == null) {
                    IrcSession.this.reportChannelOnly(this, args);
                    return 6;
                }
                String nick = args.unknownMsgIndexOf(0);
                IrcSession.this.sendLine(new StringBuffer().append("MODE ").append(ch.name).append(" -o ").append(nick).toString(), 0);
            }
            return 0;
        }

    }

    private final class DelKeyCommand extends Command {
        public DelKeyCommand() {
            super("DELKEY", 1);
            setRange(0, 1, false);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("[#channel|user]");
            ctcp[2] = connModeValue("Remove a Blowfish channel or user key.");
        }

        public final int execute(CommandArgs args) {
            // If authenticate refuses the call, nothing is removed and the command still returns
            // 0.
            if (!IrcSession.this.authenticate(args)) return 0;
            int count = args.getTokenCount();
            Object unused = null;
            String key;
            if (count > 0) key = args.unknownMsgIndexOf(0);
            else {
                Object source = args.owner;
                // Without an argument the key name comes from the command's source. When there is
                // no source or it has no name, the command returns 10.
                key = IrcSession.this.sourceNameOf(source);
                if (source == null || key == null) {
                    IrcSession.this.reportChanQueryDccOnly(this, args);
                    return 10;
                }
            }
            if (IrcSession.this.removeKey(key)) IrcSession.this.sendNoticeWithLevel(Lang.formatOne("irc.blowfish.remKey", key), args, 56);
            else IrcSession.this.sendMessage(Lang.formatOne("irc.blowfish.errNoKey", key), args);
            return 0;
        }

    }

    private final class ActionCommand extends EchoCommand {
        public ActionCommand() {
            super(false, true);
        }
    }

    private class IncCommand extends Command implements Command.RowSource {
        private boolean increment;

        public IncCommand(boolean increment) {
            super(increment ? "INC" : "DEC", 8);
            this.increment = increment;
            setRange(1, 2, false);
        }

        /**
         * The no-argument constructor builds DEC.
         */
        public IncCommand() {
            this(false);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("%var [-czuN] [value]");
            ctcp[2] = connModeValue(new StringBuffer().append(increment ? "Increment" : "Decrement").append(" a variable.").toString());
        }

        /**
         * Must match the three rows written by fillRows, for every index.
         */
        public final int countRows(int index) {
            return 3;
        }

        public final void fillRows(String[][] rows, int index) {
            rows[0][0] = "c";
            rows[0][1] = null;
            rows[0][2] = connModeValue("Decrement the numeric value every second.");
            rows[1][0] = "z";
            rows[1][1] = null;
            rows[1][2] = connModeValue("Decrement the numeric value after each call till it is zero and remove the variable.");
            rows[2][0] = "u";
            rows[2][1] = addUrl("lifetime");
            rows[2][2] = connModeValue("Lifetime of the variable in seconds.");
        }

        public final int execute(CommandArgs args) {
            int count = args.getTokenCount();
            String name = args.unknownMsgIndexOf(0);
            String value = count == 2 ? args.unknownMsgIndexOf(1) : null;
            // Flag bits: z sets 1, c adds 2, and a positive -u lifetime adds 8. For example "-zc"
            // gives 3, and "-zcu 5" gives 11.
            int flags = 0;
            if (args.hasOption('z')) {
                flags = 1;
            }
            if (args.hasOption('c')) {
                flags |= 2;
            }
            long lifetime;
            // A lifetime of exactly 0 makes the command do nothing. The default -1 means no
            // lifetime.
            if ((lifetime = args.getOptionValue('u', -1)) == 0L) {
                return 0;
            }
            long expiry;
            if (lifetime > 0L) {
                flags |= 8;
                // The lifetime is in seconds: "-u 30" sets expiry 30000 ms after now.
                expiry = System.currentTimeMillis() + lifetime * 1000L;
            } else {
                // Any negative lifetime leaves expiry at 0 with bit 8 unset.
                expiry = 0L;
            }
            String error;
            // A non-null result is an error text, which is shown and turned into return code 1.
            // increment selects INC or DEC behaviour.
            if ((error = IrcSession.this.scriptEngine.changeVariable(args.scope, name, value, flags, expiry, increment)) != null) {
                IrcSession.this.sendMessage(error, args);
                return 1;
            }
            return 0;
        }
    }

    private final class DccChatMsgCommand extends CommandBase {
        public DccChatMsgCommand() {
            super("DCCCHATMSG", true, 2);
        }
    }

    private final class DccCommand extends Command {
        private boolean passive;

        private DccCommand(boolean passive) {
            super("DCC", 5);
            setRange(1, -1, true);
            this.passive = passive;
        }

        public DccCommand() {
            // passive is copied from the settings once, when the command is built. Later changes
            // to defuseDcc2 do not reach an existing DccCommand.
            this(IrcSession.this.settings.defuseDcc2);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("command [params]");
            ctcp[2] = connModeValue("Execute a direct client to client command.");
        }

        public final Vector getCeName() {
            String[] ctcp = super.connect();
            Vector results = new Vector();
            // Entries come in pairs of syntax and description. Each pair adds three elements:
            // ctcp[0], the syntax and the description, so the six pairs give 18 elements.
            String[] data = { "[S]CHAT nick", "Open a DCC chat connection.", "[S][T]SEND nick [file1 [file2]]", "Transfer a file.", "[S][T]RSEND nick [file1 [file2]]", "Transfer a file behind a firewall.", "[S][T]GET nick file1 [file2]", "Request a file transfer.", "LIST", "List all DCC connections.", "CLOSE [number|nick]", "Close one or several DCC connections." };
            // Stepping by 2 needs data to have an even length.
            for (int i = 0; i < data.length; i += 2) {
                results.addElement(ctcp[0]);
                results.addElement(addUrl(data[i]));
                results.addElement(connModeValue(data[i + 1]));
            }
            return results;
        }

        public final int execute(CommandArgs args) {
            // The first token picks the subcommand and is matched in any case. Send and get forms
            // may carry the S and T prefixes in either order, so STSEND and TSSEND are the same.
            String type = args.unknownMsgIndexOf(0);
            int count = args.getTokenCount();
            // DCC CHAT
            if (!type.equalsIgnoreCase("CHAT") && !type.equalsIgnoreCase("SCHAT")) {
                // DCC SEND
                if (!type.equalsIgnoreCase("SEND") &&
                    !type.equalsIgnoreCase("SSEND") &&
                    !type.equalsIgnoreCase("TSEND") &&
                    !type.equalsIgnoreCase("STSEND") &&
                    !type.equalsIgnoreCase("TSSEND") &&
                    // DCC RSEND
                    !type.equalsIgnoreCase("RSEND") && !type.equalsIgnoreCase("SRSEND") && !type.equalsIgnoreCase("TRSEND") && !type.equalsIgnoreCase("STRSEND") && !type.equalsIgnoreCase("TSRSEND") &&
                    // DCC GET
                    !type.equalsIgnoreCase("GET") && !type.equalsIgnoreCase("SGET") && !type.equalsIgnoreCase("TGET") && !type.equalsIgnoreCase("STGET") && !type.equalsIgnoreCase("TSGET")) {
                    // DCC LIST
                    if (type.equalsIgnoreCase("LIST")) {
                        if (args.getTokenCount() > 1) {
                            IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParamNum"), args);
                            return 8;
                        }
                        // The listing holds dccLock, the same lock the CLOSE branch holds while it
                        // reads dccTransfers.
                        synchronized (dccLock) {
                            ConnectionHandler handler;
                            IrcSession target;
                            String message;
                            // A null vector means no DCC connection exists. A non-null but empty
                            // vector prints nothing and still returns 0.
                            if (dccTransfers != null) {
                                // Chats and transfers are listed with serial number and network,
                                // and transfers also with their direction. Any other handler shows
                                // only its serial number.
                                for (int i = 0; i < dccTransfers.size(); i++) {
                                    if ((handler = (ConnectionHandler) dccTransfers.elementAt(i)) instanceof DccChat) {
                                        DccChat dc = (DccChat) handler;
                                        target = IrcSession.this;
                                        message = Lang.formatTwo("irc.cmd.dccChat", Integer.toString(dc.serialNumber), dc.network);
                                        target.sendMessageCommand(message, args);
                                    } else if (handler instanceof DccTransfer) {
                                        DccTransfer dt = (DccTransfer) handler;
                                        target = IrcSession.this;
                                        message = Lang.formatTwo(dt.isSend() ? "irc.cmd.dccTransTo" : "irc.cmd.dccTransFrom", Integer.toString(dt.serialNumber), dt.network);
                                        target.sendMessageCommand(message, args);
                                    } else {
                                        target = IrcSession.this;
                                        message = Lang.formatOne("irc.cmd.dccConn", Integer.toString(handler.serialNumber));
                                        target.sendMessageCommand(message, args);
                                    }
                                }
                                return 0;
                            }
                            IrcSession.this.sendMessageCommand(Lang.getStringOrEmpty("irc.cmd.dccNoConn"), args);
                        }
                        return 0;
                    // DCC CLOSE
                    } else if (type.equalsIgnoreCase("CLOSE")) {
                        synchronized (dccLock) {
                            if (dccTransfers == null) {
                                IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.dccNoConn"), args);
                                return 1;
                            } else {
                                // count includes the subcommand token, so count 1 is a bare "DCC
                                // CLOSE", which stops every transfer.
                                if (count != 1) {
                                    Vector gt = new Vector();
                                    int paramCount = args.getTokenCount();
                                    for (int p = 1; p < paramCount; p++) {
                                        String text = args.unknownMsgIndexOf(p);
                                        boolean match = false;
                                        ConnectionHandler handler;
                                        int number = 1; // assume number mode
                                        // Each parameter is tried first as a serial number and
                                        // then, whatever that gives, as a network name compared
                                        // through ignoreList. A handler matched both ways is added
                                        // to gt only once.
                                        try { // is it one number?
                                            int handle = Integer.parseInt(text);
                                            for (int i = 0; i < dccTransfers.size(); i++) {
                                                if ((handler = (ConnectionHandler) dccTransfers.elementAt(i)).serialNumber != handle) continue;
                                                match = true;
                                                if (!gt.contains(handler)) gt.addElement(handler);
                                            }
                                        } catch (Exception ex) {
                                            // This flag only picks the error message. Text that
                                            // parses as an integer but matches nothing reports an
                                            // unknown ID; any other text reports an unknown name.
                                            number = 0;
                                        }
                                        for (int i = 0; i < dccTransfers.size(); i++) {
                                            if (IrcSession.this.ignoreList.compare2((handler = (ConnectionHandler) dccTransfers.elementAt(i)).network, text) == 0) {
                                                match = true;
                                                if (!gt.contains(handler)) gt.addElement(handler);
                                            }
                                        }
                                        // One unmatched parameter ends the command before
                                        // closeLogs runs, so handlers matched by earlier
                                        // parameters in the same call are not closed either.
                                        if (match == false) {
                                            String message = Lang.formatOne(number != 0 ? "irc.cmd.dccErrID" : "irc.cmd.dccErrName", text);
                                            IrcSession.this.sendMessage(message, args);
                                            return 1;
                                        }
                                    }
                                    IrcSession.this.closeLogs(gt);
                                } else {
                                    IrcSession.this.stopAllTransfers();
                                    return 0;
                                }
                            }
                        }
                    } else {
                        String message = Lang.formatOne("irc.cmd.dccErrType", type);
                        IrcSession.this.sendMessage(message, args);
                        return 8;
                    }
                } else {
                    String nick;
                    if (count == 1) {
                        IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParamNum"), args);
                        return 8;
                    }
                    boolean tm = false, secure = false, reverse = false;
                    boolean get = false;
                    // A T in the prefix sets tm and an S sets secure. Both the ST and TS spellings
                    // are listed so either order gives the same flags.
                    if (type.equalsIgnoreCase("TSEND") || type.equalsIgnoreCase("STSEND") || type.equalsIgnoreCase("TSSEND") || type.equalsIgnoreCase("TRSEND") || type.equalsIgnoreCase("STRSEND") || type.equalsIgnoreCase("TSRSEND") || type.equalsIgnoreCase("TGET") || type.equalsIgnoreCase("STGET") || type.equalsIgnoreCase("TSGET")) tm = true;
                    if (type.equalsIgnoreCase("SSEND") || type.equalsIgnoreCase("STSEND") || type.equalsIgnoreCase("TSSEND") || type.equalsIgnoreCase("SRSEND") || type.equalsIgnoreCase("STRSEND") || type.equalsIgnoreCase("TSRSEND") || type.equalsIgnoreCase("SGET") || type.equalsIgnoreCase("STGET") || type.equalsIgnoreCase("TSGET")) secure = true;
                    // GET and its prefixed forms request a file from nick instead of offering one.
                    if (type.equalsIgnoreCase("GET") || type.equalsIgnoreCase("SGET") || type.equalsIgnoreCase("STGET") || type.equalsIgnoreCase("TSGET")) get = true;
                    if (Character.toUpperCase(type.charAt(0)) == 'R') reverse = true;
                    nick = args.unknownMsgIndexOf(1);
                    // With only the nick given, a send is queued with no file, while a get needs
                    // at least one file name.
                    if (count < 3) {
                        if (get) {
                            IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.dccErrFileName"), args);
                            return 8;
                        } else {
                            IrcSession.this.queueSend(nick, (File) null, (String) null, tm, secure, reverse, args.listener);
                        }
                    } else {
                        String name;
                        // Every token after the nick is a separate file handled in turn. A missing
                        // file stops the loop, but the files before it are already queued or
                        // requested.
                        for (int p = 2; p < count; p++) {
                            name = args.unknownMsgIndexOf(p);
                            if (get) IrcSession.this.sendGetRequest(nick, name, tm, secure);
                            else {
                                File temp = new File(name);
                                // Directories are refused as well as paths that do not exist.
                                if (!temp.exists() || temp.isDirectory()) {
                                    IrcSession.this.sendMessage(Lang.formatOne("irc.cmd.dccErrFile", name), args);
                                    return 1;
                                }
                                IrcSession.this.queueSend(nick, temp, temp.getName(), tm, secure, reverse, args.listener);
                            }
                        }
                    }
                }
            } else {
                // CHAT and SCHAT take exactly one argument, the nick.
                if (count != 2) {
                    IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParamNum"), args);
                    return 8;
                }
                boolean secure = type.equalsIgnoreCase("SCHAT");
                String nick = args.unknownMsgIndexOf(1);
                String address;
                // The address passed on is the access-list mask for the nick when there is one,
                // otherwise the nick itself.
                if ((address = accessList.getMask(nick)) == null) address = nick;
                IrcSession.this.openDccChat(nick, address, passive, secure, args.listener);
            }
            return 0;
        }
    }

    private class CtcpRequestCommand extends Command {
        private boolean isChat;

        public CtcpRequestCommand(boolean isDccChatRequest) {
            super(isDccChatRequest ? "CREQ" : "SREQ", 1);
            this.isChat = isDccChatRequest;
            setRange(0, 1, false);
        }

        public CtcpRequestCommand() {
            // The no-argument constructor builds CREQ, which handles chat requests.
            this(true);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("[ask|auto|ignore]");
            ctcp[2] = connModeValue(new StringBuffer().append("Default DCC ").append(modeName()).append(" request handling.").toString());
        }

        private String modeName() {
            return describeMode(false);
        }

        private String describeMode(boolean uc) {
            if (uc) return isChat ? "Chat" : "Send";
            else return isChat ? "chat" : "send";
        }

        private int getCurrentMode() {
            return isChat ? IrcSession.this.settings.chatReqMode : IrcSession.this.settings.sendReqMode;
        }

        private void setCurrentMode(int mode) {
            if (isChat) IrcSession.this.settings.chatReqMode = mode;
            else IrcSession.this.settings.sendReqMode = mode;
        }

        public final int execute(CommandArgs args) {
            int currentMode = getCurrentMode();
            if (args.getTokenCount() == 0) {
                String info = ConnectionConfig.reqModeName(currentMode);
                IrcSession.this.sendMessageCommand(Lang.formatTwo("irc.cmd.creq", describeMode(true), info), args);
            } else {
                String text = args.unknownMsgIndexOf(0);
                int index = 0;
                // Names are matched in any case by linear search. reqModeNames and reqModeValues
                // are indexed together, so they must keep the same length and order.
                while (index < ConnectionConfig.reqModeNames.length && !ConnectionConfig.reqModeNames[index].equalsIgnoreCase(text)) {
                    index++;
                }
                // An index equal to the length means no name matched.
                if (index == ConnectionConfig.reqModeNames.length) {
                    IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongMode"), args);
                    return 8;
                }
                // Nothing is reported or stored when the requested mode is already set.
                if (currentMode != ConnectionConfig.reqModeValues[index]) {
                    IrcSession.this.sendMessageCommand(Lang.formatOne("irc.cmd.creqNew", ConnectionConfig.reqModeNames[index]), args);
                    setCurrentMode(ConnectionConfig.reqModeValues[index]);
                }
            }
            return 0;
        }
    }

    private final class CtcpsCommand extends Command {
        public CtcpsCommand() {
            super("CTCPS", 1);
            setRange(0, 1, false);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("[on|off]");
            ctcp[2] = connModeValue("Enable/disable CTCP handling or check status.");
        }

        public final int execute(CommandArgs args) {
            if (args.getTokenCount() == 0) {
                String message = Lang.formatOne("managerSettings.getUseCTCP()",
                        Lang.getStringOrEmpty(IrcSession.this.settings.useCtcp ? "irc.enabled" : "irc.disabled"));
                IrcSession.this.sendMessageCommand(message, args);
            } else {
                String value;
                if ((value = args.unknownMsgIndexOf(0)).equalsIgnoreCase("on")) {
                    if (!IrcSession.this.settings.useCtcp) {
                        IrcSession.this.sendMessageCommand(Lang.getStringOrEmpty("irc.cmd.ctcpsOn"), args);
                    }
                    IrcSession.this.settings.useCtcp = true;
                } else {
                    // Anything other than on or off is rejected. A message appears only when the
                    // setting actually changes, but the value is assigned every time.
                    if (!value.equalsIgnoreCase("off")) {
                        IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
                        return 8;
                    }
                    if (IrcSession.this.settings.useCtcp) {
                        IrcSession.this.sendMessageCommand(Lang.getStringOrEmpty("irc.cmd.ctcpsOff"), args);
                    }
                    IrcSession.this.settings.useCtcp = false;
                }
            }
            return 0;
        }
    }

    private final class CtcpCommand extends Command {
        public CtcpCommand() {
            super("CTCP", 1);
            setRange(2, -1, false);
        }

        public final void fillParts(String[] ctcp) {
            super.fillParts(ctcp);
            ctcp[1] = addUrl("nick|channel command [params]");
            ctcp[2] = connModeValue("Send a CTCP command.");
        }

        public final int execute(CommandArgs args) {
            String target = args.unknownMsgIndexOf(0);
            String text;
            // A CTCP whose first word is PING, in any case, goes to sendPing instead of sendCtcp.
            // Any text after PING is not used.
            if ((text = args.getTextFrom(1)) != null && StringUtil.firstToken(text).equalsIgnoreCase("ping")) {
                IrcSession.this.sendPing(target);
                return 0;
            }
            IrcSession.this.sendCtcp(target, text, false);
            return 0;
        }
    }

}
