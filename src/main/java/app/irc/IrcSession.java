package app.irc;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableString;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.Timer;

public final class IrcSession implements Runnable, ActionListener {

    // Hands the server window, every channel, every open query and every DCC chat to the listener.
    private void forEachMember(ResultListener listener) {
        if (listener == null) {
            return;
        }
        listener.apply(this.window, null);
        synchronized (this.lock) {
            if (this.channels != null) {
                Enumeration i = this.channels.elements();
                while (i.hasMoreElements()) {
                    Channel channel = (Channel) i.nextElement();
                    listener.apply(channel.document, channel);
                }
            }
        }
        synchronized (this.queryLock) {
            if (this.openQueries != null) {
                Enumeration i = this.openQueries.elements();
                while (i.hasMoreElements()) {
                    Binding binding = (Binding) i.nextElement();
                    listener.apply(binding.state, binding);
                }
            }
        }
        synchronized (this.dccLock) {
            if (this.dccTransfers != null) {
                for (int i2 = 0; i2 < this.dccTransfers.size(); i2++) {
                    Object obj;
                    if ((obj = this.dccTransfers.elementAt(i2)) instanceof DccChat) {
                        DccChat chat = (DccChat) obj;
                        listener.apply(chat.messageSink, chat);
                    }
                }
            }
        }
    }

    static class ModeEntry {
        public char key;
        public String name;
        public Character boxedKey;
        public Vector values;

        public ModeEntry(char c, String name) {
            this.key = c;
            this.name = name;
            this.boxedKey = new Character(c);
        }

        public final void addValue(String value) {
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

    private interface ResultListener {
        void apply(IrcDocument document, Object source);
    }

    public final class BanListEntry extends ListHandler {
        public BanListEntry(String name, int code) {
            super(name, code);
        }

        public final boolean accepts(int code, Object data) {
            switch(code) {
                case 367:
                case 368:
                    return super.accepts(code, data);
                default:
                    return false;
            }
        }

        public final boolean isEndReply(int code) {
            if (code == 368) {
                return true;
            }
            return false;
        }

        public final DefaultListModel createModel() {
            Channel channel;
            if ((channel = IrcSession.this.findChannel(this.listName)) != null) {
                return channel.getBanList();
            }
            return new DefaultListModel();
        }

        public final void populate(String name, DefaultListModel model) {
            IrcSession.this.notifyBanListChange(name, model);
        }
    }

    private final class ChannelTab extends CommandGroup {
        public ChannelTab() {
            super(true, false);
        }
    }

    private final class AccessEntry extends CommandBase2 {
        public AccessEntry() {
            super(true, false);
        }
    }

    private final class DefaultFlags extends DefaultFlagsBase {
        public DefaultFlags() {
            super(true);
        }
    }

    private final class AutoOpCommand extends AutoCommand {
        public AutoOpCommand() {
            super("");
        }

        public final String getTextOrEmpty(boolean capitalized) {
            if (capitalized) {
                return "Auto op";
            }
            return "auto op";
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

        public final AutoRule findEntry(String name) {
            return IrcSession.this.findOpList(name);
        }

        public final void addEntry(AutoRule rule) {
            IrcSession.this.addOpEntry((AutoOpList) rule);
        }

        public final void applyEntries(String name, Vector entries, boolean flag) {
            IrcSession.this.applyOpEntries(name, entries, flag);
        }
    }

    private final class AutoVoiceCommand extends AutoCommand {
        public AutoVoiceCommand() {
            super("AVOICE");
        }

        public final String getTextOrEmpty(boolean capitalized) {
            if (capitalized) {
                return "Auto voice";
            }
            return "auto voice";
        }

        public final boolean isEnabled() {
            return IrcSession.this.settings.autoVoicesUse;
        }

        public final void setEnabled(boolean enabled) {
            IrcSession.this.settings.autoVoicesUse = enabled;
        }

        public final Vector getEntries() {
            return IrcSession.this.settings.autoVoices;
        }

        public final AutoRule findEntry(String name) {
            return IrcSession.this.lookupMode(name);
        }

        public final void addEntry(AutoRule rule) {
            IrcSession.this.addVoiceEntry((AutoVoiceMode) rule);
        }

        public final void applyEntries(String name, Vector entries, boolean flag) {
            IrcSession.this.applyVoiceEntries(name, entries, flag);
        }
    }

    private final class InviteCommand extends Command {
        public InviteCommand() {
            super("INVITE", 1);
            setRange(1, 2, false);
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[1] = formatUsage("nick [channel]");
            parts[2] = formatDescription("Invite a user to a channel.");
        }

        public final int execute(CommandArgs args) {
            String target = args.getArg(0);
            if (args.getTokenCount() == 2) {
                String channelName = args.getArg(1);
                IrcSession.this.sendLine("INVITE " + target + " " + channelName, 0);
            } else {
                Channel channel;
                if ((channel = args.getChannel()) == null) {
                    IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
                    return 8;
                }
                IrcSession.this.sendLine("INVITE " + target + " " + channel.name, 0);
            }
            return 0;
        }
    }

    private final class NoticeCommand2 extends PartCommand {
        public NoticeCommand2() {
            super(false);
        }
    }

    private final class QueryCommand extends Command {
        public QueryCommand() {
            super("QUERY", 1);
            setRange(1, 1, false);
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[1] = formatUsage("nick");
            parts[2] = formatDescription("Open a query window.");
        }

        public final int execute(CommandArgs args) {
            String nick = args.getArg(0);
            IrcSession.this.openQuery(nick);
            return 0;
        }
    }

    private final class AutoSetCommand extends CalcCommand {
        public AutoSetCommand() {
            super(true);
        }
    }

    private final class StyleDemoCommand extends Command {
        public StyleDemoCommand() {
            super("STYLEDEMO");
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[2] = formatDescription("Display some formatted text with supported CBIRC features.");
        }

        public final int execute(CommandArgs args) {
            IrcSession.this.dispatchMessage(new TextMessage(), args.listener);
            return 0;
        }
    }
    public WindowManager server;
    public ConnectionConfig settings;
    public ScriptEngine scriptEngine;
    private String lastMessage;
    public String nick;
    private String realName;
    public IrcCollator ignoreList = new IrcCollator();
    public String host;
    public String networkName;
    public String encoding;
    public String server2;
    public Vector channels2;
    private char[] prefixChars = Channel.prefixModeChars;
    public char[] prefixChars2 = Channel.prefixSymbols;
    public String chanTypes = "";
    public int accessLevel = 9;
    private String defaultPrefix = Channel.modeGroups[0];
    private String alternateNick = Channel.modeGroups[1];
    private String commandLabel = Channel.modeGroups[2];
    public String label = Channel.modeGroups[3];
    public AccessList accessList;
    public Hashtable userModes = new Hashtable();
    private static Hashtable commandTable;
    private static Vector instances;
    public IrcDocument window;
    public IrcDocument activeTarget;

    private Vector notifyList = null;
    private Vector errorCodes = null;
    private boolean reconnecting = false;
    private long lastActivity2 = -1L;
    private long lastActivity = -1L;
    private Vector queue = new Vector();
    private Timer reconnectTimer = null;
    private Vector channelList = null;


    public Hashtable activeTasks = null;
    public Object clientInfo = null;
    private int retryCount = 4;
    private boolean aborted = false;
    private Vector listeners = null;
    private SocketConnector connection = null;
    public IrcServer currentServer = null;
    private boolean connected;
    public int selectedIndex = -1;

    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter logWriter = null;
    private Thread readerThread = null;
    private long lastActivity3;
    private long idleSince;
    private String gatewayHost = null;
    private InetAddress gatewayAddress = null;
    private static InetAddress localAddress = null;
    private Vector channelList3;
    private Vector channelList2;
    private Vector handlers;
    private Hashtable channels = null;
    private Vector dccTransfers = null;
    private Hashtable openQueries = null;
    private Object lock = new Object();
    private Object dccLock = new Object();
    private Object queryLock = new Object();
    private boolean connected2 = false;
    private String channelName = null;
    private long lastActivity4 = -1L;
    private Hashtable keys = null;
    private Hashtable aliases = null;
    private String awayMessage = "";
    private Vector pending = null;
    private Object stateLock = new Object();
    private Vector commands;
    private Hashtable commandsByName;
    private boolean commandsLoaded = false;
    private Hashtable aliasMap = new Hashtable();




    public final IrcDocument createRootState() {
        return new IrcDocument(this.settings.maxLines, this.settings.minRemove, true);
    }

    public final void applyState(IrcDocument document) {
        document.setLimitsAsync(this.settings.maxLines, this.settings.minRemove);
    }

    // A positive index attaches an extra description to a mode that is already registered.
    private static ModeEntry addMode(char c, int index) {
        String s = "" + c;
        if (index > 0) {
            String key = s + Integer.toString(index + 1);
            String described = Lang.getEscapedString(key);
            ModeEntry mode;
            if ((mode = (ModeEntry) IrcSession.commandTable.get(new Character(c))) == null) {
                if (Log.verbose) {
                    Log.log("Invalid mode id!");
                }
                return null;
            }
            mode.addValue(described);
            return mode;
        }
        String key = Lang.getEscapedString(s);
        ModeEntry mode = new ModeEntry(c, key);
        if (IrcSession.commandTable.put(mode.boxedKey, mode) != null && Log.verbose) {
            Log.log("Duplicate user mode!");
        }
        IrcSession.instances.addElement(mode);
        return mode;
    }

    private static void initModes() {
        if (commandTable != null) {
            return;
        }
        commandTable = new Hashtable();
        instances = new Vector();
        addMode('a', 0);
        addMode('A', 0);
        addMode('b', 0);
        addMode('B', 0);
        addMode('c', 0);
        addMode('c', 1);
        addMode('C', 0);
        addMode('d', 0);
        addMode('d', 1);
        addMode('e', 0);
        addMode('E', 0);
        addMode('f', 0);
        addMode('F', 0);
        addMode('F', 1);
        addMode('g', 0);
        addMode('G', 0);
        addMode('h', 0);
        addMode('H', 0);
        addMode('i', 0);
        addMode('I', 0);
        addMode('I', 1);
        addMode('j', 0);
        addMode('k', 0);
        addMode('l', 0);
        addMode('L', 0);
        addMode('m', 0);
        addMode('M', 0);
        addMode('n', 0);
        addMode('n', 1);
        addMode('N', 0);
        addMode('o', 0);
        addMode('O', 0);
        addMode('p', 0);
        addMode('q', 0);
        addMode('q', 1);
        addMode('r', 0);
        addMode('r', 1);
        addMode('R', 0);
        addMode('s', 0);
        addMode('S', 0);
        addMode('S', 1);
        addMode('t', 0);
        addMode('T', 0);
        addMode('u', 0);
        addMode('v', 0);
        addMode('v', 1);
        addMode('w', 0);
        addMode('W', 0);
        addMode('x', 0);
        addMode('x', 1);
        addMode('x', 2);
        addMode('X', 0);
        addMode('y', 0);
        addMode('y', 1);
        addMode('z', 0);
    }

    public static Hashtable getModeTable() {
        initModes();
        return commandTable;
    }

    public static Vector getModeList() {
        initModes();
        return instances;
    }












    public IrcSession(WindowManager server, ConnectionConfig settings) {
        this.server = server;
        this.settings = settings;
        this.scriptEngine = server.getScripts();
        this.accessList = new AccessList(this.ignoreList);
        this.init();
    }

    private void init() {
        this.window = this.createRootState();
        this.activeTarget = this.window;
        this.lastMessage = this.server.password;
        this.nick = this.server.nick;
        this.realName = this.server.realName;
        initModes();
    }

    public final void addListener(WindowManager.ChatWindow listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }

    }

    public final void removeListener(WindowManager.ChatWindow listener) {
        if (this.listeners != null) {
            this.listeners.removeElement(listener);
        }

    }





















































    public final int connect() {
        return this.settings.connect;
    }

    public final int isHidden() {
        return this.settings.timeout;
    }

    public final int getMaxTopicLength() {
        return this.settings.reverseTimeout;
    }

    public final int getMaxNickLength() {
        return this.settings.sendBlockSize;
    }

    public final int getMaxAwayLength() {
        return this.settings.recvBlockSize;
    }

    public final int getMaxKickLength() {
        return this.settings.resumeTimeout;
    }

    public final int getMaxQuitLength() {
        return this.settings.ctcpIoTimeout;
    }

    public final int getItalicCode() {
        return this.settings.chatTimeout;
    }

    public final int getMaxUsers() {
        return this.settings.styles;
    }

    // nick!user@host, without the host part when it is unknown
    public final String getDisplayOptionChars() {
        String hostName = this.getLocalHostName();
        String mask = this.nick + "!" + this.realName;
        if (hostName != null) {
            mask = mask + "@" + hostName;
        }

        return mask;
    }

    public final boolean isOperatorChar(char c) {
        if (this.defaultPrefix == null) {
            return false;
        }
        if (this.defaultPrefix.indexOf(c) != -1) {
            return true;
        }
        return false;
    }

    private String findNetworkValue(String key) {
        if (this.channels2 != null && key != null) {
            for (int i = 0; i < this.channels2.size(); ++i) {
                StringPair pair;
                if ((pair = (StringPair) this.channels2.elementAt(i)).key.equalsIgnoreCase(key)) {
                    return pair.value;
                }
            }

            return null;
        }
        return null;
    }

    public final String getServerName() {
        return this.currentServer != null ? this.currentServer.host : null;
    }

    public final String getHostAddress() {
        InetAddress address;
        return (address = this.getInetAddress()) != null ? address.getHostAddress() : null;
    }

    public final InetAddress getInetAddress() {
        return this.socket == null ? null : this.socket.getInetAddress();
    }

    public final String getNetworkName() {
        return this.getNetworkNameOr(false);
    }

    private String getNetworkNameOr(boolean fallback) {
        if (!this.isConnected()) {
            return null;
        }
        String name;
        if ((name = this.findNetworkValue("NETWORK")) == null && fallback) {
            return this.currentServer.getFirstNetworkName();
        }
        return name;
    }

    public final String isSecret() {
        String value;
        return (value = this.findNetworkValue("PREFIX")) == null ? "" : value;
    }

    public final int getMaxModes() {
        String value;
        if ((value = this.findNetworkValue("MODES")) == null) {
            return 3;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 3;
        }
    }

    public final boolean isChannelName(String name) {
        if (name != null && name.length() != 0) {
            char first = name.charAt(0);
            if (this.chanTypes == null) {
                return false;
            }
            if (this.chanTypes.indexOf(first) != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final String prefixTarget(String name, char prefix) {
        if (this.isChannelName(name)) {
            return name;
        }
        if (this.chanTypes != null && this.chanTypes.indexOf(prefix) == -1) {
            prefix = this.chanTypes.charAt(0);
        }

        return "" + prefix + name;
    }

    public final String stripPrefix2(String name) {
        if (this.prefixChars2 == null) {
            return name;
        }
        char first = name.charAt(0);

        for (int i = 0; i < this.prefixChars2.length; ++i) {
            if (this.prefixChars2[i] == first) {
                return name.substring(1);
            }
        }

        return name;
    }

    public final String getNicksList() {
        synchronized (this.lock) {
            if (this.channels == null || this.channels.size() == 0) {
                return null;
            }
            StringBuffer buffer = new StringBuffer();
            Enumeration e = this.channels.elements();
            boolean first = true;
            while (e.hasMoreElements()) {
                Channel channel = (Channel) e.nextElement();
                if (!first) {
                    buffer.append(",");
                } else {
                    first = false;
                }
                buffer.append(channel.name);
            }
            return buffer.toString();
        }
    }

    public final void fillNickLists(MutableString names, MutableString displayNames) {
        synchronized (this.lock) {
            names.value = null;
            displayNames.value = null;
            if (this.channels == null || this.channels.size() == 0) {
                return;
            }
            StringBuffer nameBuffer = new StringBuffer();
            StringBuffer displayBuffer = new StringBuffer();
            boolean hasDisplayName = false;
            Enumeration e = this.channels.elements();
            boolean first = true;
            while (e.hasMoreElements()) {
                Channel channel = (Channel) e.nextElement();
                if (!first) {
                    nameBuffer.append(",");
                    displayBuffer.append(",");
                } else {
                    first = false;
                }
                nameBuffer.append(channel.name);
                String displayName;
                if ((displayName = channel.displayName) != null) {
                    hasDisplayName = true;
                    displayBuffer.append(displayName);
                }
            }
            names.value = nameBuffer.toString();
            if (hasDisplayName) {
                displayNames.value = displayBuffer.toString();
            }
        }
    }

    public final String getPrefixString() {
        return this.defaultPrefix + "," + this.alternateNick + "," + this.commandLabel + "," + this.label;
    }

    public final char getPrefixSymbol(char c) {
        if (this.prefixChars2 == null) {
            return ' ';
        }
        for (int i = 0; i < this.prefixChars.length; ++i) {
            if (this.prefixChars[i] == c) {
                return this.prefixChars2[i];
            }
        }

        return ' ';
    }

    public final boolean isPrefixSymbol(char c) {
        if (this.prefixChars2 == null) {
            return false;
        }
        for (int i = 0; i < this.prefixChars2.length; ++i) {
            if (this.prefixChars2[i] == c) {
                return true;
            }
        }

        return false;
    }

    // True for the op symbol itself, or, with orHigher, for any symbol ranked above it.
    public final boolean isOpPrefix(char c, boolean orHigher) {
        if (this.prefixChars2 == null) {
            return false;
        }
        if (Log.verbose && !this.isPrefixSymbol(c)) {
            Log.log("Invalid prefix char parameter: " + c + "!");
            Log.log(" prefix=" + (int) c + " all=" + new String(this.prefixChars2));
            Throwable trace;
            (trace = new Throwable()).fillInStackTrace();
            trace.printStackTrace();
        }

        int index = -1;
        for (int i = 0; i < this.prefixChars2.length; i++) {
            char current;
            if ((current = this.prefixChars2[i]) == c) {
                index = i;
            }
            if (this.prefixChars[i] == 'o') {
                if (c == current) {
                    return true;
                }
                if (orHigher && index != -1) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final boolean isDigit(char c) {
        if (this.prefixChars == null) {
            return false;
        }
        for (int i = 0; i < this.prefixChars.length; i++) {
            if (this.prefixChars[i] == c) {
                return true;
            }
        }
        return false;
    }

    private boolean isOpMode(char mode, boolean orHigher) {
        if (this.prefixChars == null) {
            return false;
        }
        if (Log.verbose && !this.isDigit(mode)) {
            Log.log("Invalid prefix mode parameter: " + mode + "!");
        }
        int index = -1;
        for (int i = 0; i < this.prefixChars.length; i++) {
            char current;
            if ((current = this.prefixChars[i]) == mode) {
                index = i;
            }
            if (current == 'o') {
                if (mode == current) {
                    return true;
                }
                if (orHigher && index != -1) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final String getModeString() {
        if (!this.isConnected()) {
            return null;
        }
        int size;
        if ((size = this.userModes.size()) == 0) {
            return "+";
        }
        Enumeration e = this.userModes.elements();
        char[] modes = new char[size];

        for (int i = 0; e.hasMoreElements(); ++i) {
            modes[i] = ((ModeEntry) e.nextElement()).key;
        }

        sortModeChars(modes);
        return "+" + new String(modes);
    }

    // Selection sort ignoring case; on a tie the uppercase letter comes first.
    private static void sortModeChars(char[] modes) {
        for (int i = 0; i < modes.length - 1; ++i) {
            int min = i;
            char minUpper = Character.toUpperCase(modes[i]);

            for (int j = i + 1; j < modes.length; ++j) {
                char upper;
                if ((upper = Character.toUpperCase(modes[j])) < minUpper || upper == minUpper && modes[j] < modes[min]) {
                    min = j;
                    minUpper = upper;
                }
            }

            if (i != min) {
                char swap = modes[i];
                modes[i] = modes[min];
                modes[min] = swap;
            }
        }

    }

    // Sends one MODE line setting the wanted user modes and clearing the others.
    public final void sendModeChanges(Hashtable wanted) {
        if (!this.isConnected()) {
            SoundPlayer.play("errNoConn");
            return;
        }
        String command = new StringBuffer().append("MODE ").append(this.nick).toString();
        int count = 0;
        Enumeration e = commandTable.elements();

        while (e.hasMoreElements()) {
            ModeEntry mode = (ModeEntry) e.nextElement();
            Character key = mode.boxedKey;
            String sign;
            if (wanted != null && wanted.get(key) != null) {
                if (this.userModes.get(key) != null) {
                    continue;
                }
                sign = " +";
            } else {
                if (this.userModes.get(key) == null) {
                    continue;
                }
                sign = " -";
            }
            command = new StringBuffer().append(command).append(sign).append(mode.key).toString();
            ++count;
        }
        if (count > 0) {
            this.sendLine(command, 0);
        }
    }

    public final void sendChannelModes(Channel channel, Hashtable wanted) {
        this.sendChannelModeChanges(channel, wanted, (Hashtable) null);
    }

    // Like sendModeChanges for a channel; when a filter is given, only the modes in it are touched.
    private void sendChannelModeChanges(Channel channel, Hashtable wanted, Hashtable filter) {
        if (!this.isConnected()) {
            SoundPlayer.play("errNoConn");
            return;
        }
        String command = new StringBuffer().append("MODE ").append(channel.name).append(" ").toString();
        Hashtable channelModes = channel.channelModes;
        int count = 0;
        Enumeration e = Channel.getModes().elements();

        while (e.hasMoreElements()) {
            ModeEntry mode = (Channel.ChannelMode) e.nextElement();
            Character key = mode.boxedKey;
            if (filter != null && filter.get(key) == null) {
                continue;
            }
            String sign;
            if (wanted != null && wanted.get(key) != null) {
                if (channelModes.get(key) != null) {
                    continue;
                }
                sign = "+";
            } else {
                if (channelModes.get(key) == null) {
                    continue;
                }
                sign = "-";
            }
            command = new StringBuffer().append(command).append(sign).append(mode.key).toString();
            ++count;
        }
        if (count > 0) {
            this.sendLine(command, 0);
        }
    }

    private void setOnlineState(boolean online, String name) {
        if (this.connected2 == online) {
            return;
        }
        IrcSession session;
        long time;
        if (online) {
            this.connected2 = true;
            this.channelName = name;
            session = this;
            time = System.currentTimeMillis();
        } else {
            this.connected2 = false;
            this.channelName = null;
            session = this;
            time = -1L;
        }
        session.lastActivity4 = time;
    }

    public final String getLocalHostName() {
        if (this.gatewayHost != null) {
            return this.gatewayHost;
        } else if (localAddress != null) {
            return localAddress.getHostName();
        } else {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public final InetAddress getLocalAddress() {
        if (this.gatewayAddress != null) {
            return this.gatewayAddress;
        } else if (localAddress != null) {
            return localAddress;
        } else {
            try {
                return InetAddress.getLocalHost();
            } catch (Exception e) {
                return null;
            }
        }
    }

}
