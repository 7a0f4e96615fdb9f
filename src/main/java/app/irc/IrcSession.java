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
import app.util.MutableBoolean;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.Date;
import javax.net.ssl.SSLSocket;
import app.util.StringUtil;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import app.util.MutableChar;
import java.text.SimpleDateFormat;
import app.util.MutableInt;
import java.util.Iterator;
import java.util.TreeMap;
import javax.swing.JFrame;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import app.browser.HtmlWriter;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import app.util.ValueHolder;
import java.util.Collections;
import java.util.StringTokenizer;
import javax.swing.SwingUtilities;
import app.filter.level.CommandItem;
import app.filter.level.ContextItem;
import app.filter.level.ScriptFile;
import app.ui.UiUtils;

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
                    QueryModel binding = (QueryModel) i.nextElement();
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
    public WindowManager server;
    public ConnectionConfig settings;
    public ScriptEngine scriptEngine;
    private String lastMessage;
    public String nick;
    private String realName;
    public IrcCollator ignoreList = new IrcCollator();
    public String host;
    public String serverVersion;
    public String userModeChars;
    public String chanModeChars;
    public Vector serverVariables;
    private char[] prefixChars = Channel.prefixModeChars;
    public char[] prefixChars2 = Channel.prefixSymbols;
    public String chanTypes = "#&+!";
    public int accessLevel = 9;
    private String listModes = Channel.modeGroups[0];
    private String paramModes = Channel.modeGroups[1];
    private String setParamModes = Channel.modeGroups[2];
    public String flagModes = Channel.modeGroups[3];
    public AccessList accessList;
    public Hashtable userModes = new Hashtable();
    private static Hashtable commandTable;
    private static Vector instances;
    public IrcDocument window;
    public IrcDocument activeTarget;

    private Vector recentInput = null;
    private Vector errorCodes = null;
    private boolean reconnecting = false;
    private long lastActivity2 = -1L;
    private long lastActivity = -1L;
    private Vector queue = new Vector();
    private Timer reconnectTimer = null;
    private Vector isonBatches = null;


    public Hashtable activeTasks = null;
    public Object clientInfo = null;
    private int connectionState = 4;
    private boolean aborted = false;
    private Vector listeners = null;
    private SocketConnector connection = null;
    public IrcServer currentServer = null;
    private boolean connected;
    public int serverPort = -1;

    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter logWriter = null;
    private Thread readerThread = null;
    private long errorCount;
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
    private boolean away = false;
    private String awayText = null;
    private long awaySince = -1L;
    private Hashtable recycledChannels = null;
    private Hashtable recycledQueries = null;
    private String awayMessage = "";
    private Vector pending = null;
    private Object stateLock = new Object();
    private Vector commands;
    private Hashtable commandsByName;
    private boolean commandsLoaded = false;
    private Hashtable aliasMap = new Hashtable();
    public String hostName;
    private boolean sseCheck = false;
    private Vector waiting = null;
    private Vector dccListeners = null;
    private Object channelLock = new Object();
    private boolean cleanLock = false;
    private String serverPassword;
    private Vector tempConnections;
    private Vector socketBuffers = null;
    private boolean welcomed = false;
    private boolean initialized;
    private long lastActivityTime = -1L;
    private boolean active;
    private long connectTime;
    private long lastInput;
    private Hashtable chatTable = null;
    private Object writeLock = new Object();
    private boolean closing = false;
    private long lastPing = -1L;
    private Hashtable optionTable = null;
    private Vector pendingList;
    private boolean started = false;
    private long timestamp;
    public int             level          = 9;
    private Vector         items;
    private String         lastText       = null;
    private long           lastTime       = -1L;
    private Object         syncLock       = new Object();
    public String serverName;
    private String altNick = Channel.modeGroups[1];
    private Vector channelList1;
    public IrcDocument label4;
    private PrintWriter     lineWriter    = null;
    private Object handlerLock  = new Object();
    private boolean shuttingDown = false;
    private Hashtable extraData = new Hashtable();
    public String port;
    private long connectedAt;
    private long monitorLast;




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

    public final void addListener(WindowManager.FrameOwner listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }

    }

    public final void removeListener(WindowManager.FrameOwner listener) {
        if (this.listeners != null) {
            this.listeners.removeElement(listener);
        }

    }





















































    public final int getServerTimeout() {
        return this.settings.serverTimeout;
    }

    public final int getClientTimeout() {
        return this.settings.clientTimeout;
    }

    public final int getReverseTimeout() {
        return this.settings.reverseTimeout;
    }

    public final int getSendBlockSize() {
        return this.settings.sendBlockSize;
    }

    public final int getRecvBlockSize() {
        return this.settings.recvBlockSize;
    }

    public final int getResumeTimeout() {
        return this.settings.resumeTimeout;
    }

    public final int getCtcpIoTimeout() {
        return this.settings.ctcpIoTimeout;
    }

    public final int getChatTimeout() {
        return this.settings.chatTimeout;
    }

    public final int getStyles() {
        return this.settings.styles;
    }

    // nick!user@host, without the host part when it is unknown
    public final String getOwnMask() {
        String hostName = this.getLocalHostName();
        String mask = this.nick + "!" + this.realName;
        if (hostName != null) {
            mask = mask + "@" + hostName;
        }

        return mask;
    }

    public final boolean isListMode(char c) {
        if (this.listModes == null) {
            return false;
        }
        if (this.listModes.indexOf(c) != -1) {
            return true;
        }
        return false;
    }

    private String findNetworkValue(String key) {
        if (this.serverVariables != null && key != null) {
            for (int i = 0; i < this.serverVariables.size(); ++i) {
                StringPair pair;
                if ((pair = (StringPair) this.serverVariables.elementAt(i)).key.equalsIgnoreCase(key)) {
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

    public final String getChannelNames() {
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

    public final void fillChannelNames(MutableString names, MutableString displayNames) {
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

    public final String getChanModes() {
        return this.listModes + "," + this.paramModes + "," + this.setParamModes + "," + this.flagModes;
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

    public final boolean isPrefixMode(char c) {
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
        if (Log.verbose && !this.isPrefixMode(mode)) {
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
        this.sendChannelModeChanges(channel, wanted, null);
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

    private void setAwayState(boolean away, String text) {
        if (this.away == away) {
            return;
        }
        long time;
        if (away) {
            this.away = true;
            this.awayText = text;
            time = System.currentTimeMillis();
        } else {
            this.away = false;
            this.awayText = null;
            time = -1L;
        }
        this.awaySince = time;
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


    public final NotifyEntry findNotify(String nick) {
        Vector<NotifyEntry> notifies;
        if ((notifies = settings.notifies) == null) return null;

        for (int i = 0; i < notifies.size(); i++) {
            NotifyEntry rule = notifies.elementAt(i);
            if (ignoreList.compare2(rule.nick, nick) == 0) return rule;
        }
        return null;
    }
    public final void addNotifyNick(String nick) { addNotify(nick, false); }
    public final void addNotify(String nick, boolean enabled) {
        // Duplicates, judged by ignoreList.compare2 on the nick, are not added.
        if (findNotify(nick) == null) {
            settings.addNotify(new NotifyEntry(nick, enabled));
            startNotifyTimer();
        }
    }
    public final void removeNotify(String nick) {
        NotifyEntry existing;
        if ((existing = findNotify(nick)) != null) {
            Vector<NotifyEntry> notifies;
            (notifies = settings.notifies).removeElement(existing);
            // The timer stops when the last rule goes, but rule state is left as is because clear
            // is false.
            if (notifies.size() == 0) stopNotifyTimer(false);
        }
    }
    public final void toggleNotify(String nick) {
        if (findNotify(nick) == null)
            addNotifyNick(nick);
        else removeNotify(nick);
    }


    /**
     * The flag is stored even when offline. The timer is only touched while connected. Disabling
     * also resets every rule's state.
     */
    public final void setNotifyEnabled(boolean enabled) {
        settings.notifiesUse = enabled;
        if (!isConnected()) return;
        if (enabled) startNotifyTimer();
        else stopNotifyTimer(true);
    }
    /**
     * If either list is null, the new list is taken as is. Otherwise each new rule copies state
     * from every old rule whose target compares equal, so with duplicates the last old match wins.
     */
    public final void setNotifyEntries(Vector notifies) {
        Vector prev;
        if ((prev = settings.notifies) == null || notifies == null) {
            settings.notifies = notifies;
            return;
        }
        for (int i = 0; i < notifies.size(); i++) {
            NotifyEntry candidate = (NotifyEntry) notifies.elementAt(i);
            for (int j = 0; j < prev.size(); j++) {
                NotifyEntry old = (NotifyEntry) prev.elementAt(j);
                if (ignoreList.compare2(candidate.nick, old.nick) == 0)
                    candidate.copyFrom(old);
            }
        }
        settings.notifies = notifies;
    }
    private void startNotifyTimer() {
        // The timer does not start while notify is disabled or the list is null or empty.
        if (!settings.notifiesUse) return;
        Vector notifies;
        if ((notifies = settings.notifies) == null || notifies.size() == 0)
            return;
        // The timer is built once with the notifyDelay current at that time. Later changes to
        // notifyDelay do not reach an existing timer.
        if (reconnectTimer == null)
            reconnectTimer = new Timer(settings.notifyDelay, this);
        reconnectTimer.start();
    }

    /**
     * Timer tick for the notify list. While an earlier ISON batch is still queued in isonBatches,
     * no new ISON is sent, so at most one batch waits for a reply at a time.
     */
    public final void actionPerformed(ActionEvent ev) {
        Vector<NotifyEntry> _notifies;
        if ((_notifies = settings.notifies) == null) return;
        if (isonBatches != null && isonBatches.size() > 0) return;

        long _now = System.currentTimeMillis();
        Vector batch = null;
        StringBuffer sb = null;
        int gap = settings.notifyInterval;
        for (int i = 0; i < _notifies.size(); i++) {
            NotifyEntry NotifyEntry;
            Date sent;
            // A nick is due if it was never sent or was last sent more than notifyInterval ms ago.
            // It is stamped now, so it will not be due again until that gap has passed.
            if ((sent = (NotifyEntry = _notifies.elementAt(i)).sentAt) == null
                    || (_now - sent.getTime()) > gap) {
                NotifyEntry.stampSent();
                String target = NotifyEntry.nick;
                if (batch == null) {
                    batch = new Vector();
                    sb = new StringBuffer(target);
                } else {
                    sb.append(' ');
                    sb.append(target);
                }
                batch.addElement(NotifyEntry);
            }
        }
        // All due nicks share one line. For example, due nicks alice and bob give "ISON alice
        // bob". The batch of rules is queued in isonBatches in send order, so each reply can be
        // matched to its batch.
        if (sb != null) {
            if (isonBatches == null)
                isonBatches = new Vector();
            isonBatches.addElement(batch);
            sendLine(new StringBuffer("ISON ")
                    .append(sb.toString()).toString(), 0);
        }
    }


    /**
     * Stopping keeps the timer object, so startNotifyTimer reuses it.
     */
    private void stopNotifyTimer(boolean clear) {
        if (reconnectTimer != null)
            reconnectTimer.stop();

        Vector notifies;
        if (clear && (notifies = settings.notifies) != null)
            for (int i = 0; i < notifies.size(); i++) {
                NotifyEntry rule = (NotifyEntry) notifies.elementAt(i);
                rule.reset();
            }
    }
    public static String toUpperKey(String key) {
        // task keys are compared case-insensitively
        return key.toUpperCase();
    }
    private void addTask(ScheduledTask task) {
        if (activeTasks == null)
            activeTasks = new Hashtable();
        else stopTask(findTask(task.taskKey()));

        // put replaces any entry already stored under the same key.
        activeTasks.put(task.taskKey(), task);
        task.start();
    }

    private int forEachTask(String name, boolean wildcard, TaskMatcher matcher) {
        return forEachTask(name, wildcard, matcher, null);
    }

    // Counts the tasks the matcher accepts: the named task, or every task matching the pattern (all if none given).
    private int forEachTask(String name, boolean wildcard, TaskMatcher matcher, Object arg) {
        int total = 0;
        if (activeTasks == null) return 0;

        // For an exact name the matcher is called only when a task has that key.
        if (name != null && !wildcard) {
            ScheduledTask t = findTask(name);
            if (t != null && matcher.accept(t, arg)) total++;
        } else {
            Enumeration elements = activeTasks.elements();
            while (elements.hasMoreElements()) {
                ScheduledTask t = (ScheduledTask) elements.nextElement();
                // With no name, every task is offered to the matcher. With a name, only tasks
                // whose taskName matches the wildcard pattern are offered.
                if (name != null && !ignoreList.matchesOrEquals(t.taskName, name) || !matcher.accept(t, arg)) continue;
                total++;
            }
        }
        return total;
    }

    // Lowest positive number not yet used as a task key.
    private String nextTaskKey() {
        // For example, with keys 1, 2 and 4 in use this returns "3". With no table yet it returns
        // "1".
        int n = 1;
        if (activeTasks == null) return Integer.toString(1);
        while (true) {
            String key = Integer.toString(n);
            if (findTask(key) == null) return key;
            n++;
        }
    }


    private ScheduledTask findTask(String key) {
        if (activeTasks == null) return null;
        return (ScheduledTask) activeTasks.get(toUpperKey(key));
    }
    public final boolean stopTaskNamed(String name) {
        ScheduledTask t = findTask(name);
        return stopTask(t);
    }

    /**
     * Returns false only for a null task.
     */
    private static final boolean stopTask(ScheduledTask time) {
        if (time != null) {
            time.stop(true);
            return true;
        }
        return false;
    }
    /**
     * With savedOnly set, tasks whose enabled2 is false are skipped. Returns how many tasks were
     * stopped and removed.
     */
    private int stopAllTasks(boolean savedOnly) {
        if (activeTasks == null) return 0;

        Enumeration elements = activeTasks.elements();

        int total = 0;

        Vector stopped = null;

        while (elements.hasMoreElements()) {
            ScheduledTask t = (ScheduledTask) elements.nextElement();
            if (savedOnly && !t.enabled2) continue;
            t.stop(false);

            if (stopped == null) stopped = new Vector();
            stopped.addElement(t);
            total++;
        }

        // Tasks are removed only after the walk ends, so the table is not changed while its
        // enumeration is in use.
        if (stopped != null) {
            for (int i = 0; i < stopped.size(); i++) {
                ScheduledTask t = (ScheduledTask) stopped.elementAt(i);
                // Removal uses toUpperKey(taskName), and findTask looks keys up the same way.
                // task.key() must therefore produce that same form, or stopped tasks stay in the
                // table.
                activeTasks.remove(toUpperKey(t.taskName));
            }
        }

        return total;
    }
    private int countDccTransfers() {
        synchronized (dccLock) {
            if (dccTransfers == null) return 0;

            int n = 0;

            for (int i = 0; i < dccTransfers.size(); i++) {
                Object cci;
                if ((cci = dccTransfers.elementAt(i)) instanceof DccTransfer)
                    n++;
            }
            return n;
        }
    }

    private int countDccChats() {
        synchronized (dccLock) {
            if (dccTransfers == null) return 0;

            int n = 0;

            for (int i = 0; i < dccTransfers.size(); i++) {
                Object cci;
                if ((cci = dccTransfers.elementAt(i)) instanceof DccChat)
                    n++;
            }
            return n;
        }
    }
    public final DccChat findDccChat(String nick) {
        return findDccChatMatching(nick, true);
    }
    private DccChat findDccChatMatching(String str, boolean includeOutgoing) {
        synchronized (dccLock) {
            if (dccTransfers == null) return null;

            for (int i = 0; i < dccTransfers.size(); i++) {
                Object cci;
                if ((cci = dccTransfers.elementAt(i)) instanceof DccChat) {
                    DccChat chat = (DccChat) cci;
                    // When includeOutgoing is false, chats with outgoing set are skipped. The
                    // first match in list order is returned.
                    if ((includeOutgoing || chat.isServer())
                            && ignoreList.compare2(chat.network, str) == 0)
                        return chat;
                }
            }
            return null;
        }
    }
    public final void openDccChat(String str, IrcDocument docIrc) {
        startDccChat(str, false, false, docIrc);
    }
    private boolean startDccChat(String dest, boolean bypassSpamCheck, boolean stealth, IrcDocument doc) {
        return startDccChat(dest, null, bypassSpamCheck, stealth, doc);
    }
    public final boolean startDccChat(String target, String label, boolean bypassSpamCheck, boolean stealth, IrcDocument doc) {
        synchronized (dccLock) {
            if (dccTransfers == null) dccTransfers = new Vector();

            // The error -82 is reported to doc and no chat is created. countDccChats takes dccLock
            // again, which is fine because Java monitors are reentrant.
            if (countDccChats() > settings.maxChats) {
                dispatchMessage(new ServerErrorMessage(-82, null, this,
                        Lang.getStringOrEmpty("irc.errMaxDCCChat")), doc);
                return false;
            }

            // The label is the explicit label if given, else the access list mask for the target,
            // else the target itself.
            if (label == null)
                label = accessList.getMask(target);
            if (label == null) label = target;

            // With bypassSpamCheck set, no chat is created or started, yet true is still returned.
            if (!bypassSpamCheck) {
                DccChat nfo = new DccChat(this, listeners, target, label, stealth, null, false);
                dccTransfers.addElement(nfo);
                nfo.start2();
            }
            return true;
        }

    }
    public final boolean offerFile(String nick, Component fileName, IrcDocument doc) {
        return queueDccSendFlags(nick, fileName, settings.defuseTurbo,
                settings.defuseSsl, false, doc);
    }
    private boolean queueDccSendFlags(String dest, Component selected, boolean turbo, boolean addToDatabase, boolean logToDisk, IrcDocument doc) {
        return sendFile(dest, selected, null, null, null, turbo, addToDatabase, logToDisk, doc);
    }
    public final boolean queueDccFile(String target, File localFile, String label, boolean turbo, boolean addToDatabase, boolean logToDisk, IrcDocument doc) {
        return sendFile(target, null, localFile, null, label, turbo, addToDatabase, logToDisk, doc);
    }
    private boolean queueDccUrl(String dest, URL url, String fileName, boolean turbo, boolean addToDatabase, boolean logToDisk, IrcDocument doc) {
        return sendFile(dest, null, null, url, fileName, turbo, addToDatabase, logToDisk, doc);
    }
    /**
     * Returns the first matching entry regardless of ignoresUse.
     */
    public final IgnoreRule findIgnore(String string) {
        Vector patterns;
        if ((patterns = settings.ignores) == null) return null;

        IgnoreRule nfo;
        for (int i = 0; i < patterns.size(); i++)
            if ((nfo = (IgnoreRule) patterns.elementAt(i)).matches(string, ignoreList))
                return nfo;
        return null;
    }
    private void applyIgnores(IrcDocument doc) {
        Vector patterns;
        if ((patterns = settings.ignores) == null) return;

        // Each entry's code is sent to doc in list order.
        for (int i = 0; i < patterns.size(); i++)
            sendTextTo(((IgnoreRule) patterns.elementAt(i)).describeFlags(), doc);

    }
    /**
     * Unlike findIgnore, this honors ignoresUse and also checks the event mask.
     */
    private boolean isIgnored(String origin, int mask) {
        if (!settings.ignoresUse) return false;

        Vector patterns;
        if ((patterns = settings.ignores) == null) return false;

        IgnoreRule ignr;
        for (int i = 0; i < patterns.size(); i++)
            if ((ignr = (IgnoreRule) patterns.elementAt(i)).matches(origin, mask, ignoreList))
                return true;
        return false;
    }
    public final void addIgnore(String string) {
        if (findIgnore(string) == null)
            settings.addIgnore(new IgnoreRule(string));
    }
    public final void removeIgnore(IgnoreRule mask) {
        // A non-null entry is assumed to come from settings.ignores, so that list is not null
        // here.
        if (mask != null) {
            Vector x;
            (x = settings.ignores).removeElement(mask);
        }
    }


    /**
     * Only entries that are inverted, literal and match the old nick are renamed. Every element of
     * each list is cast to HostMask, so all four lists must hold HostMask instances.
     */
    private void renameNickIn(Vector mylist, String fm, String to) {
        if (mylist == null) return;
        HostMask hm;
        for (int i = 0; i < mylist.size(); i++)
            if ((hm = (HostMask) mylist.elementAt(i)).inverted && hm.matches(fm, ignoreList)
                    && hm.isLiteral()) hm.setNick(to);
    }
    private void renameEverywhere(String fm, String to) {
        renameNickIn(settings.ignores, fm, to);
        renameNickIn(settings.autoOps, fm, to);
        renameNickIn(settings.autoVoices, fm, to);
        renameNickIn(settings.notifies, fm, to);
    }
    public final AutoOpList findAutoOp(String md) {
        return findAutoOpFor(md, null);
    }
    public final AutoOpList findAutoOpFor(String md, String channelName) {
        Vector automatic;
        if ((automatic = settings.autoOps) == null) return null;

        AutoOpList nfo;

        // The first entry matching the mask decides. If that entry does not apply to channelName,
        // null is returned without looking at later entries.
        for (int i = 0; i < automatic.size(); i++)
            if ((nfo = (AutoOpList) automatic.elementAt(i)).matches(md, ignoreList)) {
                if (channelName != null && !nfo.appliesTo(channelName, ignoreList))
                    return null;
                return nfo;
            }
        return null;
    }
    public final void addAutoOpEntry(String targetNick, Vector validChan, boolean on) {
        if (findAutoOp(targetNick) == null)
            settings.addAutoOp(new AutoOpList(targetNick, validChan, on));
    }
    public final void removeAutoOp(AutoOpList AutoOpList) {
        // A non-null entry is assumed to come from settings.autoOps, so that list is not null
        // here.
        if (AutoOpList != null) {
            Vector x;
            (x = settings.autoOps).removeElement(AutoOpList);
        }
    }
    private boolean autoOpIfMatches(String tar, String md, Channel where) {
        // Nothing is sent while the list is off or unless we are operator in the channel.
        if (!settings.autoOpsUse || !where.isSelfOperator()) return false;

        AutoOpList nfo;
        // For example, channel #c and nick bob give "MODE #c +o bob".
        if ((nfo = findAutoOp(md)) != null && nfo.appliesTo(where.name, ignoreList)) {
            sendLine(new StringBuffer("MODE ")
                    .append(where.name).append(" +o ")
                    .append(tar).toString(), 0);
            return true;
        }
        return false;
    }
    public final AutoVoiceMode findAutoVoice(String md) {
        return findAutoVoiceFor(md, null);
    }
    public final AutoVoiceMode findAutoVoiceFor(String md, String channelName) {
        Vector automatic;
        if ((automatic = settings.autoVoices) == null) return null;

        AutoVoiceMode nfo;
        // The first matching entry decides, the same way as in findAutoOpFor.
        for (int i = 0; i < automatic.size(); i++)
            if ((nfo = (AutoVoiceMode) automatic.elementAt(i)).matches(md, ignoreList)) {
                if (channelName != null && !nfo.appliesTo(channelName, ignoreList))
                    return null;
                return nfo;
            }
        return null;
    }
    public final void addAutoVoice(String md, Vector mask, boolean bypassSpamCheck) {
        if (findAutoVoice(md) == null)
            settings.addAutoVoice(new AutoVoiceMode(md, mask, bypassSpamCheck));
    }
    public final void removeAutoVoice(AutoVoiceMode a) {
        // A non-null entry is assumed to come from settings.autoVoices, so that list is not null
        // here.
        if (a != null) {
            Vector x;
            (x = settings.autoVoices).removeElement(a);
        }
    }
    private boolean autoVoiceIfMatches(String tar, String md, Channel where) {
        // Nothing is sent while the list is off or unless we are operator in the channel.
        if (!settings.autoVoicesUse || !where.isSelfOperator()) return false;

        AutoVoiceMode nfo;
        if ((nfo = findAutoVoice(md)) != null && nfo.appliesTo(where.name, ignoreList)) {
            sendLine(new StringBuffer("MODE ")
                    .append(where.name).append(" +v ")
                    .append(tar).toString(), 0);
            return true;
        }
        return false;
    }
    public final ProtectEntry findProtect(String md) {
        return findProtectFor(md, null);
    }
    public final ProtectEntry findProtectFor(String md, String channelName) {
        Vector automatic;
        if ((automatic = settings.protects) == null) return null;

        ProtectEntry nfo;

        // The first matching entry decides, the same way as in findAutoOpFor.
        for (int i = 0; i < automatic.size(); i++)
            if ((nfo = (ProtectEntry) automatic.elementAt(i)).matches(md, ignoreList)) {
                if (channelName != null && !nfo.appliesTo(channelName, ignoreList))
                    return null;
                return nfo;
            }
        return null;
    }
    public final void addProtect(String md, Vector mask, boolean bypassSpamCheck) {
        if (findProtect(md) == null)
            settings.addProtect(new ProtectEntry(md, mask, bypassSpamCheck));
    }
    public final void removeProtect(ProtectEntry a) {
        // A non-null entry is assumed to come from settings.protects, so that list is not null
        // here.
        if (a != null) {
            Vector x;
            (x = settings.protects).removeElement(a);
        }
    }
    private boolean applyProtectOne(String tar, String md, Channel where, int fx, MutableBoolean mb) {
        String t[];
        (t = new String[1])[0] = md;
        return applyProtects(tar, t, where, fx, mb);
    }
    // fx 1 re-ops a deopped protected user, fx 2 re-invites a kicked one
    private boolean applyProtects(String tar, String md[], Channel where, int fx, MutableBoolean mb) {
        if (!settings.protectsUse || !where.isSelfOperator()) return false;

        String name = where.name;
        ProtectEntry nfo;
        // A protected target is never deopped or kicked in return.
        if (findProtectFor(tar, name) != null)
            return true;

        for (int i = 0; i < md.length; i++)
            if ((nfo = findProtectFor(md[i], name)) != null)
                switch (fx) {
                    case 1:
                        // fx 1 deops tar once, then re-ops the protected nick md[i].
                        if (!mb.value) {
                            sendLine(new StringBuffer("MODE ")
                                    .append(name).append(" -o ")
                                    .append(tar).toString(), 0);
                        }
                        sendLine(new StringBuffer("MODE ")
                                .append(name).append(" +o ")
                                .append(md[i]).toString(), 0);
                        mb.value = true;
                        break;
                    case 2:
                        // fx 2 kicks tar once with the entry's kick reason, then re-invites md[i].
                        if (!mb.value) {
                            String s = nfo.getKickReason();
                            sendLine(new StringBuffer("KICK ")
                                    .append(name).append(" ")
                                    .append(tar).append(" :")
                                    .append(s).toString(), 0);
                        }

                        sendLine(new StringBuffer("INVITE ")
                                .append(md[i]).append(" ")
                                .append(name).toString(), 0);
                        mb.value = true;
                        break;
                }
        return true;
    }

    /**
     * Parts every channel with a null reason.
     */
    private void partAllChannels(boolean cancelDccChat) {
        partChannels(null, cancelDccChat);
    }
    private void partChannels(String why, boolean cancelDccChat) {
        synchronized (lock) {
            if (channels != null) {
                // Parting works from a copy of the channel values, so the loop does not depend on
                // channels changing while it runs.
                Vector goAway = new Vector(channels.values());
                for (int i = 0; i < goAway.size(); i++)  {
                    partChannelWithReason((Channel) goAway.elementAt(i), why);
                }
            }
        }
        // DCC chats are cancelled after lock is released.
        if (cancelDccChat) cancelChats();
    }

  // Offers a file (or URL) to a nick over DCC SEND; a reverse send only
  // announces the offer and waits for the peer to connect.
  private boolean sendFile(String nick, Component parent, File file, URL url, String description,
                           boolean noAck, boolean secure, boolean reverse, IrcDocument target) {
    synchronized(dccLock) {
      if(dccTransfers == null)
        dccTransfers = new Vector<>();
      if(countDccTransfers() > settings.maxSends) {
        dispatchMessage(new ServerErrorMessage(-84, null, this, Lang.getStringOrEmpty("irc.errMaxDCCSend")), target);
        return false;
      }

      if(url == null && file == null && (file = chooseFile(parent)) == null)
        return false;

      String name;
      String fileName;
      if(file != null) {
        name = file.getName();
        fileName = name;
      } else {
        int lastIndexOf;
        if((fileName = url.getFile()) != null && (lastIndexOf = fileName.lastIndexOf(47)) != -1)
          fileName = fileName.substring(lastIndexOf + 1);
        if(fileName != null && fileName.length() == 0) {
          name = null;
          fileName = name;
        }
      }

      if(fileName == null)
        return false;

      long size;
      if((size = DccTransfer.getSourceSize(file, url)) < 0L)
        return false;

      if(reverse) {
        String command = "RSEND";
        if(noAck)
          command = "T" + command;
        if(secure)
          command = "S" + command;

        if(fileName.indexOf(32) != -1)
          fileName = AttributeParser.quote(fileName);
        if(!sendCtcp(nick, "DCC " + command + " " + fileName + " " + size, true))
          return false;
      }

      String path = fileName;
      String parentDir;
      if(file != null && (parentDir = file.getParent()) != null) {
        if(!parentDir.endsWith(File.separator))
          parentDir = parentDir + File.separator;
        path = parentDir + fileName;
      }

      if(description == null)
        description = fileName;

      String mask;
      if((mask = accessList.getMask(nick)) == null)
        mask = nick;

      String charset = currentServer != null ? settings.codePage : null;
      DccTransfer transfer = new DccTransfer(this, listeners, nick, mask, file, url, size, fileName, description,
                                             path, noAck, secure, reverse, charset, null, false);
      dccTransfers.addElement(transfer);
      if(!reverse)
        transfer.start2();

      return true;
    }
  }

  // Asks the user for a file name and requests it from the nick with DCC GET.
  public final boolean requestFile(String nick, IrcDocument target, Object parent) {
    String input;
    if((input = formatMessage(Lang.getString(""), Lang.getLabel("irc.dccGetFileTitle"), "", parent, false)) == null)
      return false;

    String fileName;
    if((fileName = StringUtil.trimSpaces(input)).length() == 0) {
      sendMessageTo(Lang.getString("irc.errDCCGetFile"), target);
      return false;
    }

    return requestFileByName(nick, fileName);
  }

  private boolean requestFileByName(String nick, String fileName) {
    return sendGetRequest(nick, fileName, settings.defuseTurbo, settings.defuseSsl);
  }

  public final boolean sendGetRequest(String username, String parametersAfterGet,
                                      boolean noAutoAccept, boolean secure) {
    if(parametersAfterGet == null)
      return false;

    String cs = "GET";
    if(noAutoAccept)
      cs = "T" + cs;
    if(secure)
      cs = "S" + cs;

    if(parametersAfterGet.indexOf(32) != -1)
      parametersAfterGet = AttributeParser.quote(parametersAfterGet);
    if(!sendCtcp(username, "DCC " + cs + " " + parametersAfterGet, true))
      return false;

    return true;
  }

  public final void setChannelTopic(Channel channel, String string, int parsedMode) {
    setTopic(channel.name, string, parsedMode);
  }

  public final boolean setTopic(String channel, String newTopic, int settings0) {
    String encoded;
    if(newTopic == null)
      encoded = "";
    else {
      try {
        encoded = decryptMessage(channel, newTopic, settings0, null);
      } catch(Exception ex) {
        return false;
      }
    }

    sendLine("TOPIC " + channel + " :" + encoded, 0);
    return true;
  }

  public final QueryModel findQuery(String target) {
    synchronized(queryLock) {
      if(openQueries == null)
        return null;
      return (QueryModel)openQueries.get(ignoreList.normalize(target));
    }
  }

  // Returns a recycled query for the target, or null if there's none.
  private QueryModel getRecycledQuery(String target, boolean reattach) {
    synchronized(queryLock) {
      if(recycledQueries == null)
        return null;

      QueryModel found;
      if((found = (QueryModel)recycledQueries.get(ignoreList.normalize(target))) != null && reattach) {
        String recycledText = Lang.getStringOrEmpty("irc.recycledText");
        found.setTarget(this);
        found.attach(new TextNode(-18, null, this, recycledText));
      }

      return found;
    }
  }

  public final void openQuery(String target) {
    openQueryInternal(target, null, null);
  }

  public final void openQueryWithText(String target, String text) {
    openQueryInternal(target, text, null);
  }

  private void openQueryInternal(String target, String text, IrcDocument replyTarget) {
    synchronized(queryLock) {
      QueryModel query;
      if((query = findQuery(target)) != null) {
        notifyWindowState(query, false);
        if(text != null)
          sendPrivateMessage(target, text, replyTarget, 2);
        return;
      }

      if(openQueries == null)
        openQueries = new Hashtable<>();
      QueryModel created = getRecycledQuery(target, true);
      String link = ignoreList.normalize(target);

      if(created != null)
        recycledQueries.remove(link);
      else
        created = new QueryModel(this, target);

      openQueries.put(link, created);

      boolean scripted = scriptEngine.isEnabled();
      String nick = null;
      String handle = null;

      if(scripted) {
        if((handle = accessList.getMask(target)) == null)
          handle = target;
        nick = target;

        // Scripts may cancel the opening of the query.
        MutableBoolean cancel = new MutableBoolean(false);
        scriptEngine.notifyQueryOpen(created, nick, handle, cancel);
        if(cancel.value) {
          openQueries.remove(link);
          return;
        }
      }

      notifyWindowState(created, true);
      if(scripted)
        scriptEngine.notifyQueryOpen(created, nick, handle, null);

      if(text != null)
        sendPrivateMessage(target, text, replyTarget, 2);
    }
  }

  public final void closeQuery(QueryModel query) {
    synchronized(queryLock) {
      notifyWindowClosed(query);

      String target = query.label;
      if(scriptEngine.hasQueryCloseListeners()) {
        String actual = target;
        String handle;
        if((handle = accessList.getMask(target)) == null)
          handle = target;

        scriptEngine.notifyQueryClose(query, actual, handle);
      }

      String link = ignoreList.normalize(target);
      openQueries.remove(link);
      if(settings.recycleQueries) {
        if(recycledQueries == null)
          recycledQueries = new Hashtable<>();
        recycledQueries.put(link, query);
      }

      onDocumentClosed(query.state);
    }
  }

  // Tells the peer where to connect for a DCC chat or transfer.
  protected final void sendDccAnnouncement(ConnectionHandler handler, InetAddress address, int port) {
    if(handler instanceof DccChat) {
      long ip = StringUtil.toLong(address);
      if(Log.debug)
        Log.log("DCC chat server: " + address);
      sendCtcp(handler.network, "DCC " + (handler.secure ? "SCHAT" : "CHAT") + " chat " + ip + " " + port, true);
      return;
    }

    if(handler instanceof DccTransfer) {
      DccTransfer transfer = (DccTransfer)handler;
      long ip = StringUtil.toLong(address);
      String file;
      if((file = transfer.fileName).indexOf(32) != -1)
        file = AttributeParser.quote(file);

      int mode;
      if((mode = transfer.mode) == 1) {
        long size = transfer.fileSize;
        String command = "SEND";
        if(transfer.noAck)
          command = "T" + command;
        if(transfer.secure)
          command = "S" + command;
        sendCtcp(handler.network, "DCC " + command + " " + file + " " + ip + " " + port + " " + size, true);
        return;
      }

      if(mode == 4) {
        long position = transfer.resumeOffset;
        String command = "RECV";
        if(transfer.noAck)
          command = "T" + command;
        if(transfer.secure)
          command = "S" + command;
        sendCtcp(handler.network, "DCC " + command + " " + file + " " + ip + " " + port + " " + position, true);
      }
    }
  }

  public final boolean sendDccResume(DccTransfer transfer, long offset) {
    String file = transfer.fileName;
    int port = transfer.port;

    if(file.indexOf(32) != -1)
      file = AttributeParser.quote(file);
    return sendCtcp(transfer.network, "DCC RESUME " + file + " " + port + " " + offset, true);
  }

  private boolean sendDccAccept(DccTransfer transfer, long offset) {
    String file = transfer.fileName;
    int port = transfer.port;

    if(file.indexOf(32) != -1)
      file = AttributeParser.quote(file);
    return sendCtcp(transfer.network, "DCC ACCEPT " + file + " " + port + " " + offset, true);
  }

  protected final void announceDccRejected(ConnectionHandler handler) {
    if(!isConnected())
      return;

    sendCtcpError(handler.network, handler.getProtocol().toUpperCase() + " rejected");
  }

  protected final void dccFailed(ConnectionHandler handler, String reason) {
    IrcSession session;
    ServerErrorMessage message;

    if(handler instanceof DccChat) {
      String note = Lang.formatOne("irc.errDCCChatFailed", reason);
      session = this;
      message = new ServerErrorMessage(-82, null, this, note);
    } else {
      String note = Lang.formatTwo("irc.errDCCFailed", handler.getProtocol(), reason);
      session = this;
      message = new ServerErrorMessage(-90, null, this, note);
    }

    session.sendResponse(message);
  }

  protected final void dccFailed(DccTransfer transfer, String reason) {
    String note = Lang.formatOne("irc.errDCCSendFailed", reason);
    sendResponse(new ServerErrorMessage(-84, null, this, note));
    notifyFileEvent(transfer, reason);
  }

  private static void stopAll(Vector handlers) {
    for(int i = 0; i < handlers.size(); i++)
      ((ConnectionHandler)handlers.elementAt(i)).disconnect();
  }

  public final void stopAllTransfers() {
    synchronized(dccLock) {
      if(dccTransfers == null)
        return;
      Vector duplicate;
      stopAll(duplicate = new Vector<>(dccTransfers));
    }
  }

  private void cancelChats() {
    synchronized(dccLock) {
      if(dccTransfers != null) {
        Vector chats = new Vector<>();
        for(int i = 0; i < dccTransfers.size(); i++) {
          Object obj;
          if((obj = dccTransfers.elementAt(i)) instanceof DccChat)
            chats.addElement(obj);
        }

        for(int i = 0; i < chats.size(); i++)
          ((DccChat)chats.elementAt(i)).disconnect();

        dccTransfers.removeAll(chats);
        closeWindowLogs(chats, true);
      }
    }
  }

  protected final void removeTransfer(ConnectionHandler handler) {
    synchronized(dccLock) {
      if(dccTransfers == null)
        return;

      dccTransfers.removeElement(handler);
      if(handler instanceof DccChat)
        clearWindowLog(((DccChat)handler).messageSink);
    }
  }

  public final void partChannel(Channel channel) {
    sendPart(channel.name, null);
  }

  private void partChannelWithReason(Channel channel, String reason) {
    sendPart(channel.name, reason);
  }

  public final void part(String channelName) {
    sendPart(channelName, null);
  }

  private void sendPart(String channelName, String reason) {
    if(!isConnected())
      return;

    String output = "PART " + channelName;
    if(reason != null)
      output += " :" + reason;

    sendLine(output, 0);
  }

  private void joinChannel(Channel channel) {
    joinChannelWithKeys(channel, null, null);
  }

  private void joinChannelWithKeys(Channel channel, String key, String topic) {
    if(!isConnected())
      return;

    if(topic != null)
      enqueueHandler(new ChannelPartHandler(channel.name, topic, 30000));

    if(key != null) {
      sendLine("JOIN " + channel.name + " " + key, 0);
      return;
    }
    sendLine("JOIN " + channel.name, 0);
  }

  public final void joinChannelByName(String channelName) {
    joinChannelWithKeyAndTopic(channelName, null, null);
  }

  public final void joinChannelWithKey(String channelName, String key) {
    joinChannelWithKeyAndTopic(channelName, key, null);
  }

  public final void joinChannelWithKeyAndTopic(String channelName, String key, String topic) {
    if(!isConnected())
      return;

    if(topic != null)
      enqueueHandler(new ChannelPartHandler(channelName, topic, 20000));

    if(key != null) {
      sendLine("JOIN " + channelName + " " + key, 0);
      return;
    }
    sendLine("JOIN " + channelName, 0);
  }

  // Shuts down and closes the server connection; optionally waits for the
  // reader thread to finish.
  private void closeSocket(boolean wait) {
    Socket live = this.socket;
    BufferedReader input = this.reader;
    PrintWriter output = logWriter;
    if(live != null) {
      try {
        if(!live.isInputShutdown())
          live.shutdownInput();
      } catch(UnsupportedOperationException ex) {
      } catch(Exception ex) {
        if(Log.debug)
          ex.printStackTrace();
      }

      try {
        if(!live.isOutputShutdown())
          live.shutdownOutput();
      } catch(UnsupportedOperationException ex) {
      } catch(Exception ex) {
        if(Log.debug)
          ex.printStackTrace();
      }
    }

    try {
      if(input != null)
        input.close();
    } catch(Exception ex) {
      if(Log.debug)
        ex.printStackTrace();
    }

    if(output != null) {
      output.close();
      if(output.checkError() && Log.debug)
        Log.log("Output stream error!");
    }

    try {
      // While still connecting, the socket is only known to the connection.
      Socket toClose = live;
      if(live == null && connection != null)
        toClose = connection.socket;
      if(toClose != null)
        toClose.close();
    } catch(Exception ex) {
      if(Log.debug)
        ex.printStackTrace();
    }

    try {
      if(wait && (readerThread != null && !Thread.currentThread().equals(readerThread)))
        readerThread.join();
    } catch(Exception ex) {
      if(Log.debug)
        ex.printStackTrace();
    }

    this.socket = null;
    this.reader = null;
    logWriter = null;
    readerThread = null;
    currentServer = null;
    serverPort = -1;
  }

  private void closeChannels(boolean echo) {
    synchronized(channelLock) {
      if(channels == null)
        return;

      if(settings.recycleChannels) {
        if(recycledChannels == null)
          recycledChannels = new Hashtable<>();
        recycledChannels.putAll(channels);
      }

      Enumeration e = channels.elements();
      while(e.hasMoreElements())
        ((Channel)e.nextElement()).reset(echo);

      channels.clear();
      closeChannelLogs();
    }
  }

  public final String getStatus() {
    switch(connectionState) {
    case 1:
      return "connecting";
    case 2:
      return "connected";
    case 3:
      return "disconnecting";
    case 4:
      return "disconnected";
    default:
      if(Log.debug)
        Log.log("Unknown status!");
      return "unknown";
    }
  }

  public final boolean isConnected() {
    if(connectionState == 2)
      return true;
    return false;
  }

  public final boolean isConnectedTo(Server server) {
    if(isConnected())
      return currentServer.hostEquals(server.getName());
    return false;
  }

  public final boolean isSslConnected() {
    if(isConnected() && connected)
      return true;
    return false;
  }

  public final String getSslCipher() {
    if(!isSslConnected())
      return null;
    return SocketConnector.describeCipher((SSLSocket)socket);
  }

  private boolean isChannelOpen(String target) {
    if(findChannel(target) != null)
      return true;
    return false;
  }

  private boolean isChannelJoined(Channel channel, boolean internal) {
    if(internal) {
      boolean joined;
      synchronized(channelLock) {
        joined = channels != null && channels.contains(channel);
      }
      return joined;
    }
    return isChannelOpen(channel.name);
  }

  public final void disconnectIfConnecting() {
    if(connectionState == 1)
      closeSocket(true);
  }

  public final void disconnect(boolean clean) {
    disconnectInternal(1, null, clean);
  }

  private void disconnectNow() {
    disconnectInternal(1, null, false);
  }

  private void disconnectWithMode(int mode) {
    disconnectInternal(mode, null, false);
  }

  private void disconnectWithMessage(int mode, String quitMessage) {
    disconnectInternal(mode, quitMessage, false);
  }

  private void disconnectInternal(int mode, String quitMessage, boolean clean) {
    if(clean)
      clean = true;
    if(connectionState == 1) {
      disconnectIfConnecting();
      return;
    }

    if(connectionState == 2 && readerThread != null) {
      IrcServer server = currentServer;
      int position = serverPort;
      connectionState = 3;
      if(quitMessage != null && quitMessage.length() != 0)
        sendLine("QUIT :" + quitMessage, 0);
      else
        sendLine("QUIT", 0);
      connectionState = 4;

      closeSocket(false);
      sendResponse(new ServerErrorMessage(-4, null, this, Lang.getStringOrEmpty("irc.errConnClosed")));
      closeChannels(clean);
      resetState();
      notifyListenersRange(server, position, mode);
      scriptEngine.onDisconnected(this);
    }
  }

    /**
     * Order matters: queries, the channel list, windows, handlers, then the access list.
     */
    private void resetState() {
        closeQueries(true);
        if (isonBatches != null) {
            isonBatches.removeAllElements();
        }
        closeChannels(true);
        clearHandlers();
        accessList.clear();
    }

    private void handleDisconnect() {
        // Reconnect logic applies only to a fully connected session with a known server. In any
        // other state the socket is just closed.
        if (connectionState == 2 && currentServer != null) {
            // Server and port are copied first because resetState and the later steps may change
            // currentServer and serverPort.
            IrcServer server = currentServer;
            int selected = serverPort;
            connectionState = 4;
            String message = Lang.getStringOrEmpty("irc.errConnLost");
            sendResponse(new ServerErrorMessage(-3, null, this, message));
            closeSocket(false);
            if (!settings.reconnectAuto) {
                closeChannels(false);
                resetState();
                notifyListenersRange(server, selected, 4);
                scriptEngine.onDisconnected(this);
                return;
            }
            Hashtable channels = null;
            // When rejoining, the channel objects move to recycledChannels and a fresh table
            // replaces the live one. That keeps their windows for reuse, and the old table is kept
            // locally for the rejoin loop.
            if (settings.rejoin) {
                synchronized (lock) {
                    if ((channels = this.channels) != null) {
                        this.channels = new Hashtable();
                        if (recycledChannels == null) {
                            recycledChannels = new Hashtable();
                        }

                        recycledChannels.putAll(channels);
                        Enumeration elements = channels.elements();

                        while (elements.hasMoreElements()) {
                            Channel channel;
                            (channel = (Channel) elements.nextElement()).reset(false);
                        }
                    }
                }
            } else {
                closeChannels(false);
            }

            resetState();
            notifyListenersRange(server, selected, 5);
            scriptEngine.onDisconnected(this);
            // The state is held at connecting through the delay. It is then set to 4 because
            // attemptConnection refuses to start from any other state.
            connectionState = 1;
            int delay;
            if ((delay = settings.reconnectDelay) > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            }

            connectionState = 4;
            boolean success;
            // Channels are rejoined only if the reconnect succeeded and the rejoin option had
            // saved a table.
            if ((success = attemptConnection(server, selected)) && settings.rejoin && channels != null) {
                Enumeration elements = channels.elements();
                while (elements.hasMoreElements()) {
                    joinChannel((Channel) elements.nextElement());
                }
            }
        } else {
            closeSocket(false);
        }

    }

    private void connectToServerEntry(IrcServer server) {
        startConnectThread(server, null, null, -1, null);
    }

    private void connectToRequest(Server request) {
        startConnectThread(null, request, null, -1, null);
    }

    private void connectWithPassword(String host, int port, String password) {
        startConnectThread(null, null, host, port, password);
    }

    private void connectHostPort(String host, int port) {
        startConnectThread(null, null, host, port, null);
    }

    private void connectHostPassword(String host, String password) {
        startConnectThread(null, null, host, -1, password);
    }

    private void connectHost(String host) {
        startConnectThread(null, null, host, -1, null);
    }

    /**
     * Exactly one target is used, in this order of precedence: server entry, request, then host. A
     * port of -1 means none was given. The thread is started before it is returned.
     */
    private Thread startConnectThread(final IrcServer server, final Server request,
                                      final String host, final int port, final String password) {
        Thread thread;
        (thread = new Thread() {

            public final void run() {
                if (server != null) {
                    connectToServer(server);
                } else if (request != null) {
                    connectViaRequest(request);
                } else if (host != null) {
                    if (password != null) {
                        if (port != -1) {
                            connectHostPortPassword(host, port, password);
                        } else {
                            connectWithServerPassword(host, password);
                        }
                    } else if (port != -1) {
                        connectHostPortOnly(host, port);
                    } else {
                        connectTo(host);
                    }
                }
            }
        }).start();
        return thread;
    }

    public final boolean connectToNetwork(NetworkConfig entry) {
        return tryNetwork(entry, null, false);
    }

    public final boolean connectToNetworkPassword(NetworkConfig entry, String password) {
        return tryNetwork(entry, password, true);
    }

    private boolean tryNetwork(NetworkConfig entry, String password, boolean applyPassword) {
        if (entry == null) {
            return false;
        }
        Vector servers = entry.servers;

        for (int i = 0; i < servers.size(); ++i) {
            IrcServer server;
            int portCount = (server = (IrcServer) servers.elementAt(i)).countPorts();
            // The password goes on a copy, so the shared network entry keeps its own password.
            if (applyPassword && !server.passwordMatches(password)) {
                (server = server.copy()).password = password;
            }

            for (int p = 0; p < portCount; ++p) {
                // aborted is checked before every port, so a cancel stops the scan between
                // attempts.
                if (aborted) {
                    return false;
                }

                if (attemptConnection(server, server.getPortAt(p))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Elements are Integer reply codes. errorCodes must be non-null, which attemptConnection
     * ensures before the reader starts.
     */
    private boolean hasReplyCode(int code) {
        for (int i = 0; i < errorCodes.size(); ++i) {
            Integer value;
            if ((value = (Integer) errorCodes.elementAt(i)).intValue() == code) {
                return true;
            }
        }

        return false;
    }

    public final boolean connectToServer(IrcServer server) {
        int portCount = server.countPorts();

        for (int i = 0; i < portCount; ++i) {
            if (aborted) {
                return false;
            }

            if (attemptConnection(server, server.getPortAt(i))) {
                return true;
            }
        }

        return false;
    }

    public final boolean connectTo(String host) {
        return connectToServer(new IrcServer(host));
    }

    public final boolean connectWithServerPassword(String host, String password) {
        IrcServer server;
        (server = new IrcServer(host)).password = password;
        return connectToServer(server);
    }

    public final boolean connectHostPortPassword(String host, int port, String password) {
        IrcServer server;
        (server = new IrcServer(host, port)).password = password;
        return connectToServer(server);
    }

    public final boolean connectHostPortOnly(String host, int port) {
        return connectToServer(new IrcServer(host, port));
    }

    public final boolean connectViaRequest(Server request) {
        return attemptConnection(request.connection, request.port);
    }

    /**
     * connectionState: 4 is idle, 1 is connecting and 2 is connected. Every
     * failure path below must set it back to 4. Otherwise later attempts return false and the
     * reader loop keeps running.
     */
    public final boolean attemptConnection(IrcServer server, int port) {
        if (aborted) {
            return false;
        }
        IdentRequest ident;
        // An established connection is dropped, and a pending attempt is cancelled and given 10 ms
        // to wind down. If the state is still not 4 after that, the attempt is refused.
        if (connectionState == 2) {
            disconnectWithMode(2);
        } else if (connectionState == 1) {
            disconnectIfConnecting();

            try {
                Thread.sleep(10L);
            } catch (Exception x) {
            }
        }

        if (connectionState != 4) {
            return false;
        }
        if (server == null) {
            return false;
        }
        ident = null;
        // An empty per-server password falls back to the session-wide one.
        serverPassword = server.password;
        String passwordValue;
        if (serverPassword == null || serverPassword.length() == 0) {
            passwordValue = this.server.password;
            serverPassword = passwordValue;
        }

        nick = this.server.nick;
        realName = this.server.realName;
        String message = Lang.formatOne("irc.connecting", new StringBuffer().append(server.host).append(":").append(port).toString());
        // The state is set to connecting before the reader thread starts, because run() exits
        // unless the state is 1 or 2.
        connectionState = 1;
        sendResponse(new TextNode(-110, null, this, message));
        // Per-connection state goes back to defaults here, so nothing from an earlier server leaks
        // into this one before its replies arrive.
        errorCount = 0L;
        monitorLast = 0L;
        welcomed = false;
        userModes.clear();
        queue.removeAllElements();
        if (isonBatches != null) {
            isonBatches.removeAllElements();
        }
        host = null;
        serverVersion = null;
        userModeChars = null;
        chanModeChars = null;
        serverVariables = null;
        prefixChars = Channel.prefixModeChars;
        prefixChars2 = Channel.prefixSymbols;
        chanTypes = "#&+!";
        accessLevel = 9;
        ignoreList.mode = 2;
        listModes = Channel.modeGroups[0];
        paramModes = Channel.modeGroups[1];
        setParamModes = Channel.modeGroups[2];
        flagModes = Channel.modeGroups[3];
        away = false;
        awayText = null;
        awaySince = -1L;
        if (this.server.useIdent) {
            try {
                // The ident listener exists only when useIdent is set. Every exit path after this
                // point must remove it again.
                ident = new IdentRequest(this, InetAddress.getByName(server.host), nick);
                this.server.addIdentRequest(ident);
            } catch (Exception x) {
                say(Lang.getStringOrEmpty("ident.invalidHost"));
            }
        }

        try {
            boolean ssl;
            int timeout;
            if (ssl = server.ssl) {
                timeout = settings.sslTimeout;
            } else {
                timeout = settings.socketTimeout;
            }

            connection = new SocketConnector(server.host, port, ssl, timeout, settings.ioTimeout);
            if (connection.sslError) {
                sendResponse(new ServerErrorMessage(-112, null, this, connection.getErrorMessage()));
                throw new Exception(Lang.getStringOrEmpty("irc.errSSL"));
            }

            if (connection.timedOut) {
                throw new Exception(Lang.getStringOrEmpty("irc.errTimeout"));
            }

            socket = connection.socket;
            connected = connection.useSsl;
            if (socket == null) {
                Exception x;
                x = connection.error;
                if (Log.verbose && x != null) {
                    Log.log(x.toString());
                    x.printStackTrace();
                }
                if (x != null) {
                    throw x;
                }
                throw new Exception("irc.errNoSocket");
            }
        } catch (Exception x) {
            connectionState = 4;
            connection = null;
            socket = null;
            if (ident != null) {
                this.server.removeIdentRequest(ident);
            }
            String message0;
            if ((message0 = x.getMessage()) != null && message0.length() > 0) {
                message0 = Lang.formatOne("irc.errConnect", message0);
            } else {
                message0 = Lang.getStringOrEmpty("irc.errConnect2");
            }

            reportError(message0, new ServerErrorMessage(-111, null, this, message0));
            return false;
        }
        connection = null;
        InetAddress localAddress = socket.getLocalAddress();
        String codePage;
        codePage = settings.codePage;

        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), codePage));
        } catch (Exception x) {
            try {
                socket.close();
            } catch (Exception e) {
                if (Log.verbose) {
                    e.printStackTrace();
                }
            }

            connectionState = 4;
            socket = null;
            if (ident != null) {
                this.server.removeIdentRequest(ident);
            }
            String s;
            if (x instanceof UnsupportedEncodingException) {
                s = Lang.formatOne("irc.errEncoding", codePage);
            } else {
                s = Lang.getStringOrEmpty("irc.errConnect2");
            }

            reportError(s, new ServerErrorMessage(-111, null, this, s));
            return false;
        }
        try {
            logWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), codePage));
        } catch (Exception x) {
            try {
                socket.close();
            } catch (Exception e) {
                if (Log.verbose) {
                    e.printStackTrace();
                }
            }

            socket = null;

            try {
                reader.close();
            } catch (Exception e) {
                if (Log.verbose) {
                    e.printStackTrace();
                }
            }

            reader = null;
            connectionState = 4;
            if (ident != null) {
                this.server.removeIdentRequest(ident);
            }
            String exception = Lang.getStringOrEmpty("irc.errConnect2");
            reportError(exception, new ServerErrorMessage(-111, null, this, exception));
            return false;
        }
        // errorCodes must exist before the reader thread starts, since hasReplyCode reads it
        // without a null check.
        errorCodes = new Vector();
        readerThread = new Thread(this);
        readerThread.setDaemon(true);
        readerThread.start();
        int priority = readerThread.getPriority();
        // The reader gets the highest priority during the handshake. Its normal priority is
        // restored once the welcome is seen.
        readerThread.setPriority(10);
        boolean scriptEnabled;
        boolean connect = true;
        // A script can set the flag to suppress the PASS/NICK/USER registration. onConnected is
        // still called either way.
        if (scriptEnabled = scriptEngine
                .isEnabled()) {
            MutableBoolean flag = new MutableBoolean(false);
            scriptEngine.onConnecting(this, server, port, socket
                    .getInetAddress(), flag);

            if (flag.value) {
                connect = false;
            }
        }

        if (connect) {
            // IRC requires PASS to come before NICK and USER. An empty password field sends none.
            if (serverPassword != null && serverPassword.length() > 0) {
                sendLine(new StringBuffer().append("PASS ").append(serverPassword).toString(), 0);
            }

            sendLine(new StringBuffer().append("NICK ").append(nick).toString(), 0);
            sendLine(new StringBuffer().append("USER ").append(nick).append(" ").append(localAddress.getHostName()).
                    append(" ").append(server.host).append(" :").append(realName).toString(), 0);
        }

        if (scriptEnabled) {
            scriptEngine.onConnected(this, server, port, socket.getInetAddress());
        }

        int waitedTenths = 0;
        // The loop sleeps 100 ms per pass, so connectTimeout is counted in tenths of a second. For
        // example, 30000 gives 300 passes. Values below 100 still allow one pass.
        int requiredTenths = Math.max(settings.connectTimeout / 100, 1);
        String originalNick = nick;
        int counter = 0;

        while (++waitedTenths <= requiredTenths && readerThread != null) {
            if (!welcomed) {
                // Before the welcome, a nonzero errorCount ends the handshake. Only 433/436
                // lead to a retry. Any other case closes the socket and reports failure.
                if (errorCount > 0L) {
                    // Nick in use (433/436): retry with a numeric suffix, keeping the nick within 9 characters
                    if (hasReplyCode(433) || hasReplyCode(436)) {
                        String newSuffix = Integer.toString(counter);
                        String candidate;
                        // Nick-collision retry with a 9-character cap. Example: with originalNick
                        // "abcdefgh" and counter 0, 8+1 fits, giving "abcdefgh0". With counter 10,
                        // 8+2 is over 9, so it becomes "abcdefg" + "10" = "abcdefg10". Substring
                        // is only reached when the sum exceeds 9, so the cut point is always
                        // inside originalNick.
                        if (newSuffix.length() + originalNick.length() > 9) {
                            candidate = new StringBuffer().append(originalNick.substring(0, 9 - newSuffix.length())).append(newSuffix).toString();
                        } else {
                            candidate = new StringBuffer().append(originalNick).append(newSuffix).toString();
                        }

                        nick = candidate;
                        ++counter;
                        // Stale reply codes and the error count must be cleared before the
                        // retry, or the next pass would see the old 433 and retry again at once.
                        errorCodes.removeAllElements();
                        errorCount = 0L;
                        sendLine(new StringBuffer().append("NICK ").append(nick).toString(), 0);
                        sendLine(new StringBuffer().append("USER ").append(nick).append(" ").append(localAddress.getHostName()).
                                append(" ").append(server.host).append(" :").append(realName).toString(), 0);
                        continue;
                    }

                    closeSocket(false);
                    connectionState = 4;
                    nick = originalNick;
                    if (ident != null) {
                        this.server.removeIdentRequest(ident);
                    }
                    message = Lang.getStringOrEmpty("irc.errConnClosed2");
                    reportError(message, new ServerErrorMessage(-111, null, this, message));
                    return false;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException x) {
                    if (Log.verbose) {
                        x.printStackTrace();
                    }
                }
            } else {
                if (Log.verbose) {
                    Log.log(new StringBuffer().append("Connected in ").append(waitedTenths).append(" seconds").toString());
                }
                if (ident != null) {
                    this.server.removeIdentRequest(ident);
                }
                // The reader thread clears readerThread when it stops. Seeing the welcome is not
                // enough if the reader has already gone.
                if (readerThread == null) {
                    closeSocket(false);
                    connectionState = 4;
                    nick = originalNick;
                    if (ident != null) {
                        this.server.removeIdentRequest(ident);
                    }
                    message = Lang.getStringOrEmpty("irc.errConnClosed2");
                    reportError(message, new ServerErrorMessage(-111, null, this, message));
                    return false;
                }
                readerThread.setPriority(priority);
                connectionState = 2;
                connectedAt = System.currentTimeMillis();
                lastActivity = connectedAt;
                currentServer = server;
                // handleDisconnect passes it back as the port when reconnecting.
                serverPort = port;
                server.incrementConnects();
                notifyListeners(server, port);
                this.server.addRecentConnection(this, server, port);
                notifyOpened();
                sendLine(new StringBuffer().append("PRIVMSG ").append(nick).append(" :").
                        append("CBIRC-GETHOSTNAME-THROUGHFIREWALL-CBIRC").toString(), 0);
                if (scriptEngine.hasConnectedHandler()) {
                    scriptEngine.onReady(this);
                }
                return true;
            }
        }

        closeSocket(false);
        connectionState = 4;
        nick = originalNick;
        if (ident != null) {
            this.server.removeIdentRequest(ident);
        }
        message = Lang.getStringOrEmpty("irc.errConnClosed2");
        reportError(message, new ServerErrorMessage(-111, null, this, message));
        return false;
    }

    private void reportError(String message, ServerErrorMessage error) {
        if (scriptEngine.hasErrorHandler()) {
            scriptEngine.onError(this, message, error);
        } else {
            sendResponse(error);
        }
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        HostMask2 hostmask = new HostMask2();

        while (!Thread.interrupted()) {

            String line;
            try {
                line = reader.readLine();
            } catch (SocketTimeoutException x) {
                if (Log.verbose) {
                    Log.log("Connection timeout");
                }
                handleDisconnect();
                return;
            } catch (Exception x) {
                if (Log.verbose) {
                    Log.log(new StringBuffer().append("Lost connection: ").append(x.toString()).toString());
                }
                handleDisconnect();
                return;
            }
            // A superseded reader thread, or one running after the session went idle, quits
            // without calling handleDisconnect.
            if (readerThread != currentThread
                    || connectionState != 1 && connectionState != 2) {
                return;
            }
            // Listeners are called before the null check, so they also receive the null that marks
            // end of stream.
            if (channelList3 != null) {
                int size = channelList3.size();
                LogWriter listener;
                for (int i = 0; i < size; ++i) {
                    listener = (LogWriter) channelList3.elementAt(i);
                    listener.writeLine(line);
                }
            }

            if (line != null) {
                try {
                    hostmask.parse(line);
                    processLine(hostmask);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else {
                if (Log.verbose) {
                    Log.log("Lost connection: null line.");
                }
                handleDisconnect();
                return;
            }
        }
    }

    public final Channel findChannel(String name) {
        synchronized (lock) {
            // Names are folded with ignoreList.normalize here, while registerChannel keys by
            // getFoldedName(). Both must fold the same way or lookups miss.
            return name == null || channels == null ? null : (Channel) channels.get(ignoreList.normalize(name));
        }
    }

    private Channel recycleChannel(String name, boolean notify) {
        synchronized (lock) {
            Channel channel;
            if (name == null || recycledChannels == null) {
                return null;
            }

            // Entries are not removed from recycledChannels. With notify set, the channel is
            // rebound to this session and gets a notice line.
            if ((channel = (Channel) recycledChannels.get(ignoreList.normalize(name))) != null && notify) {
                String message = Lang.getStringOrEmpty("irc.recycledText");
                channel.setConnection(this);
                channel.appendLine(new TextNode(-18, null, this, message));
            }

            return channel;
        }
    }

    private void registerChannel(Channel channel) {
        synchronized (lock) {
            if (channels == null) {
                channels = new Hashtable();
            }

            channels.put(channel.getFoldedName(), channel);
        }
    }

    public final boolean isOnline() {
        if (!isConnected()) {
            return false;
        }

        return away;
    }


    /**
     * Returns null whenever the session is not online.
     */
    public final String getCurrentTarget() {
        if (isOnline()) {
            return awayText;
        }

        return null;
    }

    /**
     * Returns -1 whenever the session is not online.
     */
    public final long connectedSince() {
        if (isOnline()) {
            return awaySince;
        }

        return -1L;
    }

    /**
     * This is empty when hidePrefix is set. Otherwise it is the user@host part in parentheses, or
     * empty if there is none.
     */
    private String formatSource(String source, boolean trailingSpace) {
        return settings.hidePrefix ? ""
                : wrapParenthesized(HostMask2.userAndHostOf(source), trailingSpace);
    }

    private static String wrapParenthesized(String text, boolean trailingSpace) {
        if (text == null) {
            return "";
        }
        String result;
        if (trailingSpace) {
            result = new StringBuffer().append("(").append(text).append(") ").toString();
        } else {
            result = new StringBuffer().append("(").append(text).append(")").toString();
        }

        return result;
    }

    private String appendFormatted(String target, String source) {
        return appendWithSpace(target, source, true);
    }

    /**
     * Example: with target "Joined", a user@host of "u@h" and newSpace true, the result is "Joined
     * (u@h) ". With the prefix hidden it is "Joined ". With newSpace false and nothing to add,
     * target comes back unchanged.
     */
    private String appendWithSpace(String target, String source, boolean newSpace) {
        String ret = target;
        String msg;
        if ((msg = formatSource(source, newSpace)).length() > 0) {
            ret = new StringBuffer().append(ret).append(" ").
                    append(msg).toString();
        } else if (newSpace) {
            ret = new StringBuffer().append(ret).append(" ").toString();
        }

        return ret;
    }

   private void processLine(HostMask2 line) {
      String command;
      if((command = line.command) == null) {
         if(Log.verbose) {
            Log.log("Empty IRC command!");
         }
         return;
      }

      String raw = line.raw;
      int code;
      if((code = line.getNumericCode()) != -1) {
         Message result = null;
         MutableBoolean hookResult = null;
         boolean handled = false;
         if(this.scriptEngine.isRawHooked()) {
            hookResult = new MutableBoolean(false);
            this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, true);
            if(hookResult.value) {
               handled = true;
            }
         }

         // numeric error replies
         boolean isError = true;
         switch(code) {
         case 401: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new ServerErrorMessage(code, raw, this, target, text);
            break;
         }
         case 402:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 403:
         case 404:
         case 405: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 406: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new ServerErrorMessage(code, raw, this, target, text);
            break;
         }
         case 407:
         case 408:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 409:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 410:
         case 411:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 412:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 413:
         case 414:
         case 415:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 416:
            if(this.dispatchToHandler(code, line)) {
               return;
            }
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 420:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 421:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 422:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 423:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 424:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 425:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 426:
         case 427:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(3), line.getTrailing());
            break;
         case 428:
         case 430:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 431:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 432:
         case 433:
         case 436: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new ServerErrorMessage(code, raw, this, target, text);
            break;
         }
         case 437: {
            String target = line.getLastWord();
            ServerErrorMessage errorMessage;
            if(this.isChannelName(target)) {
               String chan = target;
               errorMessage = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            } else {
               String text = line.getTrailing();
               errorMessage = new ServerErrorMessage(code, raw, this, target, text);
            }
            result = errorMessage;
            break;
         }
         case 438:
         case 439:
         case 440:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 441: {
            String chan = line.getLastWords(0);
            String target = line.getLastWords(1) + " " + chan;
            String text = line.getTrailing();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, target, text);
            break;
         }
         case 442: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 443: {
            String chan = line.getLastWords(0);
            String target = line.getLastWords(1) + " " + chan;
            String text = line.getTrailing();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, target, text);
            break;
         }
         case 444:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 445:
         case 446:
         case 447:
         case 451:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 452:
         case 453:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 455:
         case 457:
            result = new ServerErrorMessage(code, raw, this, line.getParamsFrom(1));
            break;
         case 458:
         case 459:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 460:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 461:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 462:
         case 463:
         case 464:
         case 465:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 466:
            result = new NumericReply(code, raw, this, line.getTrailing());
            break;
         case 467: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 468:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 471: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 472:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 473:
         case 474:
         case 475: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 476:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 477: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 478: {
            String chan = line.getLastWords(1);
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getWordsReplaced(1, ": "));
            break;
         }
         case 481:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 482: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 483:
         case 484:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 485: {
            String chan = line.getWord(1);
            if(this.isChannelName(chan)) {
               result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
               break;
            }
            result = new ServerErrorMessage(code, raw, this, line.getParamsFrom(1));
            break;
         }
         case 486:
         case 491:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 492:
         case 493: {
            String target = line.getLastWord();
            String text = line.getTrailing();
            result = new ServerErrorMessage(code, raw, this, target, text);
            break;
         }
         case 494:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 495:
         case 496:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 501:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 502:
            result = new ServerErrorMessage(code, raw, this, line.getParamsTo(1), line.getTrailing());
            break;
         case 503: {
            String chan = line.getLastWord();
            result = new GroupedItem(code, raw, this, this.findChannel(chan), chan, line.getTrailing());
            break;
         }
         case 505:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         case 511:
         case 512:
            result = new ServerErrorMessage(code, raw, this, line.getLastWord(), line.getTrailing());
            break;
         case 513:
            result = new ServerErrorMessage(code, raw, this, line.getTrailing());
            break;
         default:
            isError = false;
            break;
         }

         if(isError) {
            // the code is recorded before the count that the connect loop waits on
            if(this.connectionState == 1) {
               this.errorCodes.addElement(new Integer(code));
            }
            ++this.errorCount;
            if(result != null && !handled) {
               this.sendResponse(result);
            }

            if(hookResult != null) {
               this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, false);
            }
            return;
         }

         boolean isReply = true;
         switch(code) {
         case 1:
         case 2:
         case 3:
            this.welcomed = true;
            this.connectionState = 2;
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 4: {
            String[] words;
            if((words = line.getParamWords()) != null && words.length >= 5) {
               this.host = words[1];
               this.serverVersion = words[2];
               // the version may span two words when the next one contains a dot
               if(words[3].indexOf('.') != -1 && words.length >= 6) {
                  this.serverVersion = this.serverVersion + " " + words[3];
                  this.userModeChars = words[4];
                  this.chanModeChars = words[5];
               } else {
                  this.userModeChars = words[3];
                  this.chanModeChars = words[4];
               }
            } else if(Log.verbose) {
               Log.log("Unknown RPL_MYINFO: " + line.params);
            }

            this.welcomed = true;
            this.connectionState = 2;
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         }
         case 5: {
            String[] tokens;
            if((tokens = line.getWordsFrom(2)) != null && tokens.length > 1) {
               for(int i = 1; i < tokens.length; ++i) {
                  String name = tokens[i];
                  String value = null;
                  int equalsAt;
                  if((equalsAt = name.indexOf('=')) != -1) {
                     if((value = name.substring(equalsAt + 1)).length() == 0) {
                        value = null;
                     }
                     name = name.substring(0, equalsAt);
                  }

                  if(this.serverVariables == null) {
                     this.serverVariables = new Vector();
                  }
                  this.serverVariables.addElement(new StringPair(name, value));

                  if(name.equals("PREFIX") && value != null && value.charAt(0) == '(') {
                     int closeAt;
                     if((closeAt = value.indexOf(')')) != -1 && value.length() >= closeAt * 2) {
                        this.prefixChars = new char[closeAt - 1];
                        this.prefixChars2 = new char[this.prefixChars.length];
                        for(int j = 1; j < closeAt; ++j) {
                           this.prefixChars[j - 1] = value.charAt(j);
                           this.prefixChars2[j - 1] = value.charAt(closeAt + j);
                        }
                     }
                  } else if(name.equals("CHANTYPES")) {
                     this.chanTypes = value;
                     Log.log("Channel types: " + value);
                  } else if(name.equals("NICKLEN")) {
                     try {
                        this.accessLevel = Integer.parseInt(value);
                     } catch (Exception e) {
                        if(Log.verbose) {
                           Log.log("Wrong NICKLEN!");
                        }
                     }
                  } else if(name.equals("TOPICLEN")) {
                     try {
                        Integer.parseInt(value);
                     } catch (Exception e) {
                        if(Log.verbose) {
                           Log.log("Wrong TOPICLEN!");
                        }
                     }
                  } else if(name.equals("CASEMAPPING") && value != null) {
                     if(value.equalsIgnoreCase("ascii")) {
                        this.ignoreList.mode = 1;
                     } else if(value.equalsIgnoreCase("rfc1459")) {
                        this.ignoreList.mode = 2;
                     } else if(value.equalsIgnoreCase("strict-rfc1459")) {
                        this.ignoreList.mode = 3;
                     } else if(Log.verbose) {
                        Log.log("Unknown CASEMAPPING: " + value);
                     }
                  } else if(name.equals("CHARSET")) {
                     if(Log.verbose) {
                        Log.log("Unknown CHARSET: " + value);
                     }
                  } else if(name.equals("CHANMODES") && value != null) {
                     int firstComma = value.indexOf(',');
                     int secondComma = value.indexOf(',', firstComma + 1);
                     int thirdComma = value.indexOf(',', secondComma + 1);
                     if(firstComma != -1 && secondComma > firstComma && thirdComma > secondComma) {
                        this.listModes = value.substring(0, firstComma);
                        this.paramModes = value.substring(firstComma + 1, secondComma);
                        this.setParamModes = value.substring(secondComma + 1, thirdComma);
                        this.flagModes = value.substring(thirdComma + 1);
                     } else if(Log.verbose) {
                        Log.log("Unknown CHANMODES: " + value);
                     }
                  }
               }
            }

            result = new IgnoreReport(code, raw, this);
            break;
         }
         case 6:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 7:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 8:
            result = new TextNode(code, raw, this, line.getTrailing() + ": " + line.getLastWords(1) + " " + line.getLastWords(0));
            break;
         case 9:
            result = new IgnoreReport(code, raw, this);
            break;
         case 10:
            result = new TextNode(code, raw, this, line.getTrailing() + ": " + line.getLastWords(1) + " " + line.getLastWords(0));
            break;
         case 11:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 14: {
            String text = Lang.formatOne("irc.msgCookie", line.getWord(1));
            result = new TextNode(code, raw, this, text);
            break;
         }
         case 15:
         case 16:
         case 17:
         case 18:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 20:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 42: {
            String text = Lang.formatOne("irc.msgID", line.getWord(1));
            result = new TextNode(code, raw, this, text);
            break;
         }
         case 200:
         case 201:
         case 202:
         case 203:
         case 204:
         case 205:
         case 206:
         case 207:
         case 208:
         case 209:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 210:
            result = new IgnoreReport(code, raw, this);
            break;
         case 211:
         case 212:
         case 213:
         case 214:
         case 215:
         case 216:
         case 217:
         case 218:
         case 219:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 221:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 222:
         case 223:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 231:
         case 233:
         case 316:
         case 361:
         case 384:
            result = new NumericReply(code, raw, this, line.getTrailing());
            break;
         case 232:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 234:
         case 235:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 240:
         case 241:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 242:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 243:
         case 244:
         case 245:
         case 246:
         case 247:
         case 248:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 250:
         case 251:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 252:
         case 253:
         case 254:
            result = new TextNode(code, raw, this, line.getWordsReplaced(1, " "));
            break;
         case 255:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 256:
         case 257:
         case 258:
         case 259:
         case 260:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 261:
         case 262:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 263:
            result = new TextNode(code, raw, this, line.getWordsReplaced(1, ": "));
            break;
         case 265:
         case 266:
         case 267:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 271:
         case 272:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 290:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 292:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 300:
            result = new IgnoreReport(code, raw, this);
            break;
         case 301: {
            String awayNick = line.getLastWord();
            if(this.dispatchCommandEvent(awayNick, false, line)) {
               return;
            }
            int color = this.isNickMatch(awayNick)?5:7;
            String text = Lang.formatTwo("irc.msgAway", awayNick, line.getTrailing());
            result = new TextItem(code, raw, this, awayNick, text, color);
            break;
         }
         case 302:
            if(this.dispatchToHandler(302, line)) {
               return;
            }
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 303:
            // notify list: the oldest pending ISON query is answered by this reply
            if(this.isonBatches != null && this.isonBatches.size() > 0) {
               Vector pendingNotify = (Vector)this.isonBatches.elementAt(0);
               String[] onlineNicks;
               if((onlineNicks = line.getTrailingWords()) != null) {
                  boolean notifyOnHooked = this.scriptEngine.isNotifyOnHooked();
                  for(int i = 0; i < onlineNicks.length; ++i) {
                     int j = 0;
                     while(j < pendingNotify.size()) {
                        NotifyEntry entry = (NotifyEntry)pendingNotify.elementAt(j);
                        if(this.ignoreList.compare2(entry.nick, onlineNicks[i]) != 0) {
                           ++j;
                           continue;
                        }
                        if(!entry.enabled) {
                           entry.enabled = true;
                           entry.stampModified();
                           String text = Lang.formatOne("irc.msgIsOn", onlineNicks[i]);
                           TextItem notifyMessage = new TextItem(code, raw, this, onlineNicks[i], text, 15);
                           if(notifyOnHooked) {
                              this.scriptEngine.fireNotify(this, notifyMessage, onlineNicks[i], true);
                           } else {
                              this.sendResponse(notifyMessage);
                           }
                        }
                        pendingNotify.removeElementAt(j);
                        break;
                     }
                  }
               }

               boolean notifyOffHooked = this.scriptEngine.isNotifyOffHooked();
               for(int i = 0; i < pendingNotify.size(); ++i) {
                  NotifyEntry entry;
                  if((entry = (NotifyEntry)pendingNotify.elementAt(i)).enabled) {
                     entry.enabled = false;
                     entry.stampModified();
                     String offlineNick = entry.nick;
                     String text = Lang.formatOne("irc.msgIsOff", offlineNick);
                     TextItem notifyMessage = new TextItem(code, raw, this, offlineNick, text, 15);
                     if(notifyOffHooked) {
                        this.scriptEngine.fireNotify(this, notifyMessage, offlineNick, false);
                     } else {
                        this.sendResponse(notifyMessage);
                     }
                  }
               }
               this.isonBatches.removeElementAt(0);
               break;
            }
            result = new TextNode(code, raw, this, line.getTrailing(), 15);
            break;
         case 305:
         case 306:
            if(this.isNickMatch(line.getLastWord())) {
               this.setAwayState(code == 306, null);
            }
            result = new ConfigItem(code, raw, this, line.getTrailing(), 7);
            break;
         case 307:
         case 308:
         case 309:
         case 310:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         case 311:
         case 312:
         case 313:
            this.onTargetReply(line, code, raw, handled);
            break;
         case 314:
            this.onFlaggedTargetReply(line, code, raw, handled);
            break;
         case 315: {
            String target = line.getWord(1);
            String text = line.getParamsFrom(1);
            result = new TextItem(code, raw, this, target, text, 24);
            break;
         }
         case 317:
         case 318:
         case 319:
            this.onTargetReply(line, code, raw, handled);
            break;
         case 320:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         case 321:
         case 322:
            if(this.dispatchToHandler(code, line)) {
               return;
            }
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 16);
            break;
         case 323:
            if(this.dispatchToHandler(code, line)) {
               return;
            }
            result = new TextNode(code, raw, this, line.getTrailing(), 16);
            break;
         case 324: {
            String[] words;
            if((words = line.getParamWords()) != null && words.length >= 3) {
               this.onChannelMode(line, code, raw, words, line.getParamsFrom(2));
               break;
            }
            if(Log.verbose) {
               Log.log("Invalid channel mode is message!");
            }
            String chan = line.getWord(1);
            String text = line.getParamsFrom(2);
            Channel channel = this.findChannel(chan);
            result = new ChannelEntry(code, raw, this, channel, chan, text, 31);
            break;
         }
         case 325:
            if(Log.verbose) {
               Log.log("RPL_UNIQOPIS: " + raw);
            }
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 326:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 327:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         case 328: {
            String chan = line.getLastWord();
            if(this.isChannelName(chan)) {
               this.onChannelUrl(code, raw, chan, line.getTrailing(), handled);
               break;
            }
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 25);
            break;
         }
         case 329: {
            String chan = line.getWord(1);
            String created = line.getWord(2);
            Channel channel = this.findChannel(chan);
            String text = Lang.formatTwo("irc.msgChanCreated", chan, created != null?this.formatTopicTime(created):line.getParamsFrom(2));
            result = new ChannelEntry(code, raw, this, channel, chan, text, 31);
            break;
         }
         case 330: {
            String chan = line.getWord(1);
            if(this.isChannelName(chan)) {
               this.onChannelUrl(code, raw, chan, line.getWord(2), handled);
               break;
            }
            this.onTargetReply(line, code, raw, handled);
            break;
         }
         case 331:
            this.onTopic(line, 331, raw, handled);
            break;
         case 332:
            this.onTopic(line, 332, raw, handled);
            break;
         case 333:
            this.onTopic(line, 333, raw, handled);
            break;
         case 334:
         case 335:
         case 336:
         case 337:
         case 338:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 341: {
            String invited = line.getWord(1);
            String chan = line.getWord(2);
            Channel channel = this.findChannel(chan);
            String text = Lang.formatTwo("irc.msgInviting", invited, chan);
            result = new ChannelEntry(code, raw, this, channel, chan, text, 13);
            break;
         }
         case 342: {
            String target = line.getLastWord();
            String text = line.getParamsFrom(1);
            result = new TextItem(code, raw, this, target, text);
            break;
         }
         case 343:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 55);
            break;
         case 346: {
            String chan = line.getWord(1);
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getParamsFrom(1), 14);
            }
            break;
         }
         case 347: {
            String chan = line.getLastWord();
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getLastWord() + ": " + line.getTrailing(), 14);
            }
            break;
         }
         case 348: {
            String chan = line.getWord(1);
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getParamsFrom(1), 11);
            }
            break;
         }
         case 349: {
            String chan = line.getLastWord();
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getLastWord() + ": " + line.getTrailing(), 11);
            }
            break;
         }
         case 351:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 352:
            result = new TextNode(code, raw, this, line.getParamsFrom(1), 24);
            break;
         case 353: {
            String chan = line.getLastWord();
            Channel channel;
            if((channel = this.findChannel(chan)) != null) {
               String[] names = line.getTrailingWords();
               if(channel.addNickList(names)) {
                  this.notifyChannelEvent(channel, names.length);
               }
               break;
            }
            String text = Lang.formatTwo("irc.msgNames", chan, line.getTrailing());
            result = new TextNode(code, raw, this, text);
            break;
         }
         case 354:
         case 355:
         case 356:
         case 357:
         case 362:
         case 363:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 364:
         case 365:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 366:
            result = new IgnoreReport(code, raw, this);
            break;
         case 367: {
            String chan = line.getWord(1);
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getParamsFrom(1), 8);
            }
            break;
         }
         case 368: {
            String chan = line.getLastWord();
            if(!this.handleListReply(code, chan, line)) {
               result = new ChannelEntry(code, raw, this, this.findChannel(chan), chan, line.getLastWord() + ": " + line.getTrailing(), 8);
            }
            break;
         }
         case 369:
            this.onFlaggedTargetReply(line, code, raw, handled);
            break;
         case 371:
         case 373:
         case 374:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 372:
         case 375:
         case 376:
         case 377:
         case 378:
            result = new TextNode(code, raw, this, line.getTrailing(), 18);
            break;
         case 381:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 382:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 383:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         case 385:
         case 386:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 391:
            result = new TextNode(code, raw, this, line.getParamsFrom(1));
            break;
         case 392:
         case 393:
         case 394:
         case 395:
            result = new TextNode(code, raw, this, line.getTrailing());
            break;
         default:
            isReply = false;
            break;
         }

         if(isReply) {
            ++this.idleSince;
            if(result != null && !handled) {
               this.sendResponse(result);
            }

            if(hookResult != null) {
               this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, false);
            }
            return;
         }

         if(!handled) {
            this.sendResponse(new MessageLine(code, raw, this, line.getTrailing()));
         }

         if(Log.verbose) {
            Log.log("Unknown numeric command: " + code);
            Log.log(line.raw);
         }

         if(hookResult != null) {
            this.scriptEngine.fireRaw(command, raw, this, line.prefix, line.params, hookResult, false);
         }
         return;
      }

      Message result = null;
      boolean known = true;
      if(command.equalsIgnoreCase("PING")) {
         String params = line.params;
         String senderNick = line.getNick();
         String prefix = line.prefix;
         String reply = "PONG";
         if(params != null) {
            reply = reply + " " + params;
         }

         this.sendLine(reply, 0);
         Message pingMessage = null;
         if(senderNick != null) {
            String text = this.appendFormatted(senderNick, prefix) + "PING";
            pingMessage = new TextItem(-5, raw, this, senderNick, text, 22);
         } else if(this.settings.serverPings) {
            String text = "Ping";
            if(params != null) {
               text = text + " " + params;
            }
            pingMessage = new TextNode(-5, raw, this, text, 22);
         }

         if(this.scriptEngine.isPingHooked()) {
            this.scriptEngine.firePing(command, raw, pingMessage, this, prefix, params);
         } else if(pingMessage != null) {
            this.sendResponse(pingMessage);
         }
      } else if(command.equalsIgnoreCase("PONG")) {
         String params = line.params;
         String senderNick = line.getNick();
         String prefix = line.prefix;
         String text = this.appendFormatted(senderNick, prefix) + "PONG";
         if(params != null) {
            text = text + " " + params;
         }

         TextItem pongMessage = new TextItem(-6, raw, this, senderNick, text, 22);
         if(this.scriptEngine.isPongHooked()) {
            this.scriptEngine.firePong(command, raw, pongMessage, this, prefix, params);
         } else {
            this.sendResponse(pongMessage);
         }
      } else if(command.equalsIgnoreCase("JOIN")) {
         String[] joinedChannels = line.getListParam(0);
         String[] channelKeys = line.getListParam(1);
         String senderNick = line.getNick();
         boolean self = this.isNickMatch(senderNick);
         String prefix = line.prefix;
         if(joinedChannels != null) {
            for(int i = 0; i < joinedChannels.length; ++i) {
               String key = null;
               if(channelKeys != null && i < channelKeys.length) {
                  key = channelKeys[i];
               }

               Channel channel = this.findChannel(joinedChannels[i]);
               ChannelEntry joinMessage = null;
               if(channel == null) {
                  if(self) {
                     if((channel = this.recycleChannel(joinedChannels[i], true)) != null) {
                        this.recycledChannels.remove(channel.getFoldedName());
                        channel.displayName = key;
                     } else {
                        channel = new Channel(this, joinedChannels[i], key);
                     }

                     this.registerChannel(channel);
                     this.server.addServer(joinedChannels[i], key);
                     this.accessList.addToGroup(prefix, channel);
                     this.notifyChannelListeners(channel, true);
                     this.sendLine("MODE " + joinedChannels[i], 0);
                     String joinMsg;
                     if(this.settings.sendJoinMsg && (joinMsg = this.settings.joinMsg) != null && joinMsg.length() > 0) {
                        this.sendToChannel(channel, joinMsg);
                     }

                     this.dispatchToHandler(-7, channel);
                  } else if(Log.verbose) {
                     Log.log("Unknown channel [2]: " + joinedChannels[i]);
                  }
               } else if(self) {
                  this.notifyChannelListeners(channel, false);
               } else {
                  if(channel.addNickSafely(senderNick)) {
                     this.accessList.addToGroup(prefix, channel);
                     this.notifyChannelEvent(channel, 1);
                     if(!this.isIgnored(prefix, 1)) {
                        String text = Lang.formatOne("irc.msgJoin", this.appendWithSpace(senderNick, prefix, false));
                        joinMessage = new ChannelEntry(-7, raw, this, channel, channel.name, text, 29);
                     }
                  }

                  if(!this.autoOpIfMatches(senderNick, prefix, channel)) {
                     this.autoVoiceIfMatches(senderNick, prefix, channel);
                  }
               }

               if(channel != null && this.scriptEngine.isJoinHooked()) {
                  this.scriptEngine.fireJoin(command, line.raw, joinMessage, channel, prefix);
               } else if(joinMessage != null) {
                  this.sendResponse(joinMessage);
               }
            }
         }
      } else if(command.equalsIgnoreCase("ERROR")) {
         ++this.errorCount;
         if(this.connectionState == 1) {
            this.errorCodes.addElement(new Integer(-2));
         }

         String text = line.getTrailing();
         ServerErrorMessage errorMessage = new ServerErrorMessage(-2, raw, this, text);
         if(this.scriptEngine.isErrorHooked()) {
            this.scriptEngine.fireError(command, line.raw, this, text, errorMessage);
         } else {
            this.sendResponse(errorMessage);
         }
      } else if(command.equalsIgnoreCase("QUIT")) {
         String senderNick = line.getNick();
         String prefix = line.prefix;
         if(this.isNickMatch(senderNick)) {
            this.disconnectWithMode(3);
         } else {
            boolean shown = false;
            boolean suppressed = this.isIgnored(prefix, 2048);
            String reason;
            if((reason = line.getTrailing()) != null && reason.length() == 0) {
               reason = null;
            }

            String text = reason != null?Lang.formatTwo("irc.msgQuit", this.appendWithSpace(senderNick, prefix, false), reason):Lang.formatOne("irc.msgQuit2", this.appendWithSpace(senderNick, prefix, false));
            synchronized(this.lock) {
               if(this.channels != null) {
                  Enumeration elements = this.channels.elements();
                  while(elements.hasMoreElements()) {
                     Channel channel;
                     if((channel = (Channel)elements.nextElement()).removeNickSafely(senderNick)) {
                        this.accessList.removeFromGroup(prefix, channel);
                        this.notifyChannelEvent(channel, -1);
                        ChannelEntry quitMessage = null;
                        if(!suppressed) {
                           quitMessage = new ChannelEntry(-13, raw, this, channel, channel.name, text, 34);
                           shown = true;
                        }

                        if(this.scriptEngine.isQuitHooked()) {
                           this.scriptEngine.fireQuit(command, line.raw, quitMessage, channel, prefix, reason);
                        } else if(quitMessage != null) {
                           this.sendResponse(quitMessage);
                        }
                     }
                  }
               }
            }

            if(!shown && !suppressed) {
               result = new TextNode(-13, raw, this, text, 34);
            }
         }
      } else if(!command.equalsIgnoreCase("PRIVMSG") && !command.equalsIgnoreCase("NOTICE")) {
         if(command.equalsIgnoreCase("PART")) {
            String[] partedChannels = line.getListParam(0);
            String senderNick = line.getNick();
            boolean self = this.isNickMatch(senderNick);
            String prefix = line.prefix;
            String reason;
            if((reason = line.getTrailing()) != null && reason.length() == 0) {
               reason = null;
            }

            if(partedChannels != null) {
               for(int i = 0; i < partedChannels.length; ++i) {
                  Channel channel = this.findChannel(partedChannels[i]);
                  ChannelEntry partMessage = null;
                  if(channel == null) {
                     if(Log.verbose) {
                        Log.log("Unknown channel [3]: " + partedChannels[i]);
                     }

                     String text = reason != null?Lang.formatThree("irc.msgPart", this.appendWithSpace(senderNick, prefix, false), partedChannels[i], reason):Lang.formatTwo("irc.msgPart2", this.appendWithSpace(senderNick, prefix, false), partedChannels[i]);
                     partMessage = new ChannelEntry(-8, raw, this, null, partedChannels[i], text, 30);
                  } else if(self) {
                     synchronized(this.lock) {
                        this.accessList.removeGroup(channel);
                        this.channels.remove(channel.getFoldedName());
                        if(this.settings.recycleChannels) {
                           if(this.recycledChannels == null) {
                              this.recycledChannels = new Hashtable();
                           }

                           this.recycledChannels.put(channel.getFoldedName(), channel);
                        }

                        this.notifyChannelEvent(channel, false);
                        channel.reset(false);
                     }

                     String text = reason != null?Lang.formatThree("irc.msgPart", this.appendWithSpace(senderNick, prefix, false), channel.name, reason):Lang.formatTwo("irc.msgPart2", this.appendWithSpace(senderNick, prefix, false), partedChannels[i]);
                     partMessage = new ChannelEntry(-8, raw, this, channel, channel.name, text, 30);
                     this.writeEllipsis(channel.document);
                  } else {
                     this.accessList.removeFromGroup(prefix, channel);
                     if(channel.removeNickSafely(senderNick)) {
                        if(!this.isIgnored(prefix, 2)) {
                           String text = reason != null?Lang.formatTwo("irc.msgPart3", this.appendWithSpace(senderNick, prefix, false), reason):Lang.formatOne("irc.msgPart4", this.appendWithSpace(senderNick, prefix, false));
                           partMessage = new ChannelEntry(-8, raw, this, channel, channel.name, text, 30);
                        }

                        this.notifyChannelEvent(channel, -1);
                     }
                  }

                  if(channel != null && this.scriptEngine.isPartHooked()) {
                     this.scriptEngine.firePart(command, raw, partMessage, channel, prefix, reason);
                  } else if(partMessage != null) {
                     this.sendResponse(partMessage);
                  }
               }
            }
         } else if(command.equalsIgnoreCase("NICK")) {
            String oldNick = line.getNick();
            String prefix = line.prefix;
            String newNick = line.getTrailing();
            boolean self;
            if(self = this.isNickMatch(oldNick)) {
               this.nick = newNick;
            }

            boolean shown = false;
            synchronized(this.lock) {
               if(this.channels != null) {
                  Enumeration elements = this.channels.elements();
                  while(elements.hasMoreElements()) {
                     Channel channel;
                     if((channel = (Channel)elements.nextElement()).changeNick(oldNick, newNick, prefix)) {
                        ChannelEntry nickMessage = null;
                        this.accessList.rename(prefix, newNick);
                        this.notifyChannelEvent(channel, 0);
                        if(!this.isIgnored(prefix, 64)) {
                           String text = Lang.formatTwo("irc.msgNick", oldNick, newNick);
                           nickMessage = new ChannelEntry(-11, raw, this, channel, channel.name, text, 21);
                        }

                        shown = true;
                        if(this.scriptEngine.isNickHooked()) {
                           this.scriptEngine.fireNickChange(command, raw, nickMessage, channel, prefix, newNick);
                        } else if(nickMessage != null) {
                           this.sendResponse(nickMessage);
                        }
                     }
                  }
               }
            }

            this.renameEverywhere(prefix, newNick);
            if(self) {
               this.notifyOpened();
               String text = Lang.formatTwo("irc.msgNick2", oldNick, newNick);
               result = new TextNode(-11, raw, this, text, 21);
            } else if(!shown && !this.isIgnored(prefix, 64)) {
               String text = Lang.formatTwo("irc.msgNick", oldNick, newNick);
               result = new TextNode(-11, raw, this, text, 21);
            }
         } else if(command.equalsIgnoreCase("KICK")) {
            String[] kickChannels = line.getListParam(0);
            String kicked = line.getWord(1);
            String[] kickedNicks = line.getListParam(1);
            String reason = line.getTrailing();
            String kicker = line.getNick();
            String prefix = line.prefix;
            boolean kickerIsSelf = this.isNickMatch(kicker);
            boolean selfKicked = false;
            MutableBoolean kickResult = null;
            if(kickChannels != null && kickedNicks != null) {
               if(kickerIsSelf) {
                  kicker = this.nick;
               }

               for(int i = 0; i < kickedNicks.length; ++i) {
                  if(this.isNickMatch(kickedNicks[i])) {
                     selfKicked = true;
                     break;
                  }
               }

               for(int i = 0; i < kickChannels.length; ++i) {
                  Channel channel;
                  if((channel = this.findChannel(kickChannels[i])) != null) {
                     TextNode kickMessage = null;
                     this.accessList.removeAllFromGroup(kickedNicks, channel);
                     if(selfKicked) {
                        synchronized(this.lock) {
                           this.channels.remove(channel.getFoldedName());
                           if(this.settings.recycleChannels) {
                              if(this.recycledChannels == null) {
                                 this.recycledChannels = new Hashtable();
                              }

                              this.recycledChannels.put(channel.getFoldedName(), channel);
                           }

                           channel.reset(false);
                        }

                        this.notifyChannelEvent(channel, true);
                        String text = Lang.formatFour("irc.msgKick", kicked, channel.name, kicker, reason);
                        kickMessage = new TextNode(-12, raw, this, text, 33);
                        this.writeEllipsis(channel.document);
                        if(this.settings.kickRejoin) {
                           this.joinChannelWithKey(channel.name, channel.displayName);
                        }
                     } else {
                        channel.removeNicks(kickedNicks);
                        if(!this.isIgnored(prefix, 4)) {
                           String text = Lang.formatThree("irc.msgKick2", kicked, kicker, reason);
                           kickMessage = new ChannelEntry(-12, raw, this, channel, channel.name, text, 33);
                        }
                     }

                     if(this.scriptEngine.isKickHooked()) {
                        for(int j = 0; j < kickedNicks.length; ++j) {
                           this.scriptEngine.fireKick(command, raw, kickMessage, channel, prefix, kickedNicks[j], reason);
                        }
                     } else if(kickMessage != null) {
                        this.sendResponse(kickMessage);
                     }
                  } else if(Log.verbose) {
                     Log.log("Unknown channel [4]: " + kickChannels[i]);
                  }

                  if(!selfKicked) {
                     if(kickResult == null) {
                        kickResult = new MutableBoolean(false);
                     }

                     this.applyProtects(kicker, kickedNicks, channel, 2, kickResult);
                  }
               }
            }
         } else if(command.equalsIgnoreCase("MODE")) {
            String[] words;
            if((words = line.getParamWords()) != null && words.length >= 2) {
               if(this.isChannelName(words[0])) {
                  this.onChannelMode(line, -16, raw, words, line.getParamsFrom(1));
               } else {
                  this.accessList.addEntry(line.prefix);
                  if(words.length > 2 && Log.verbose) {
                     Log.log("More than 2 parameters: " + line.raw);
                  }

                  this.isNickMatch(words[0]);
                  boolean adding = true;
                  Hashtable previousModes = new Hashtable();
                  previousModes.putAll(this.userModes);
                  boolean changed = false;

                  for(int i = 0; i < words[1].length(); ++i) {
                     char modeChar;
                     if((modeChar = words[1].charAt(i)) == '+') {
                        adding = true;
                     } else if(modeChar == '-') {
                        adding = false;
                     } else {
                        Character boxedMode = new Character(modeChar);
                        ModeEntry entry;
                        if((entry = (ModeEntry)commandTable.get(boxedMode)) != null) {
                           if(adding) {
                              if(this.userModes.put(entry.boxedKey, entry) == null) {
                                 changed = true;
                              }
                           } else if(this.userModes.remove(entry.boxedKey) != null) {
                              changed = true;
                           }
                        } else if(Log.verbose) {
                           Log.log("Unknown user mode: " + modeChar + " (" + line.raw + ")");
                        }
                     }
                  }

                  if(changed) {
                     String setter = line.getNick();
                     ConfigItem modeMessage = null;
                     if(!this.isIgnored(line.prefix, 256)) {
                        String modes;
                        if((modes = this.getModeString()) == null || modes.equals("+")) {
                           modes = Lang.getStringOrEmpty("irc.msgModeNo");
                        }

                        String text = Lang.formatThree("irc.msgMode", words[1], setter, modes);
                        modeMessage = new ConfigItem(-16, raw, this, text, 17);
                     }

                     this.notifyTableUpdate(previousModes);
                     if(this.scriptEngine.isModeHooked()) {
                        this.scriptEngine.fireMode(command, raw, modeMessage, this, this.getOwnMask(), this.getModeString());
                     } else if(modeMessage != null) {
                        this.sendResponse(modeMessage);
                     }
                  }
               }
            } else {
               result = new MessageLine(-16, raw, this, line.getTrailing());
            }
         } else if(command.equalsIgnoreCase("TOPIC")) {
            this.onTopic(line, -15, raw, false);
         } else if(command.equalsIgnoreCase("INVITE")) {
            String prefix = line.prefix;
            this.accessList.addEntry(prefix);
            if(!this.isIgnored(prefix, 512)) {
               this.onInvite(line, -19, raw, prefix, line.getNick(), line.getLastWord());
            }
         } else if(command.equalsIgnoreCase("WALLOPS")) {
            String prefix = line.prefix;
            String sender = line.getNick();
            String text = line.getTrailing();
            TextEntry wallopsMessage = new TextEntry(-22, raw, this, sender, text, 20);
            if(this.scriptEngine.isWallopsHooked()) {
               this.scriptEngine.fireWallops(command, raw, wallopsMessage, this, prefix, text);
            } else {
               this.sendResponse(wallopsMessage);
            }
         } else {
            known = false;
            MessageLine unknownMessage = new MessageLine(-1, raw, this, line.getTrailing());
            if(this.scriptEngine.isRawHooked()) {
               this.scriptEngine.fireUnknown(command, raw, unknownMessage, this, line.prefix, line.params);
            } else {
               this.sendResponse(unknownMessage);
            }
         }
      } else {
         String text = line.getTrailing();
         boolean isNotice = command.equalsIgnoreCase("NOTICE");
         // CTCP requests are delimited by \u0001; the text around them is kept as plain text
         int ctcpStart = text.indexOf(1);
         boolean hasText = true;
         String plainText;
         if(ctcpStart != -1) {
            int position = 0;
            plainText = "";
            while(true) {
               if(ctcpStart > position) {
                  plainText = plainText + text.substring(position, ctcpStart);
               }

               ++ctcpStart;
               int ctcpEnd;
               String ctcp = (ctcpEnd = text.indexOf(1, ctcpStart)) == -1?text.substring(ctcpStart):text.substring(ctcpStart, ctcpEnd);
               String sender = line.getNick();
               String prefix = line.prefix;
               String target = line.getWord(0);
               if(!this.isIgnored(prefix, 8)) {
                  this.handleCtcp(line, sender, prefix, target, isNotice, ctcp, raw);
               }

               if(ctcpEnd != -1) {
                  position = ctcpEnd + 1;
                  if((ctcpStart = text.indexOf(1, position)) != -1) {
                     continue;
                  }

                  if(position < text.length()) {
                     plainText = plainText + text.substring(position);
                  }
               }

               if(plainText.length() == 0) {
                  plainText = null;
                  hasText = false;
               }
               break;
            }
         } else {
            plainText = text;
         }

         if(hasText) {
            String target = line.getWord(0);
            String decrypted;
            try {
               decrypted = this.decryptIncoming(this.isChannelName(target) ? target : line.getNick(), plainText);
            } catch (MeowException failure) {
               IrcDocument document = null;
               Channel channel;
               if((channel = this.findChannel(target)) != null) {
                  document = channel.document;
               }

               failure.respond(raw, line.getNick(), document);
               return;
            }

            String encryptedText = null;
            if(decrypted != null) {
               encryptedText = plainText;
               plainText = decrypted;
            }

            if(this.isChannelName(target)) {
               Channel channel = this.findChannel(target);
               String sender = line.getNick();
               String prefix = line.prefix;
               this.accessList.addToGroup(prefix, channel);
               if(!this.isIgnored(prefix, 16)) {
                  int color = this.isNickMatch(sender)?4:32;
                  IrcMessage message = new IrcMessage(-9, raw, this, isNotice, channel, target, sender, plainText, color);
                  if(encryptedText != null) {
                     message.extra = encryptedText;
                  }

                  boolean hooked = false;
                  if(channel != null) {
                     if(isNotice) {
                        if(this.scriptEngine.isNoticeHooked()) {
                           this.scriptEngine.fireNoticeChannel(command, line.raw, message, channel, line.prefix, target, plainText);
                           hooked = true;
                        }
                     } else if(this.scriptEngine.isPrivmsgHooked()) {
                        this.scriptEngine.firePrivmsgChannel(command, line.raw, message, channel, line.prefix, target, plainText);
                        hooked = true;
                     }
                  }

                  if(!hooked) {
                     this.sendResponse(message);
                  }
               }
            } else {
               String sender = line.getNick();
               String prefix = line.prefix;
               boolean self = this.isNickMatch(sender);
               this.accessList.addEntry(prefix);
               // a message sent to ourselves reveals the address the server sees
               if(self && plainText != null && plainText.equals("CBIRC-GETHOSTNAME-THROUGHFIREWALL-CBIRC")) {
                  this.gatewayHost = line.getHost();
                  this.gatewayAddress = null;
                  if(this.gatewayHost != null) {
                     try {
                        this.gatewayAddress = InetAddress.getByName(this.gatewayHost);
                        if(localAddress == null) {
                           localAddress = this.gatewayAddress;
                        }
                     } catch (Exception e) {
                        this.gatewayHost = null;
                        this.gatewayAddress = null;
                     }
                  }
                  return;
               }

               if(!this.isIgnored(prefix, 32)) {
                  this.playPrivMsgSound();
                  int color = self?4:19;
                  NoticeOrPrivmsgLine message = new NoticeOrPrivmsgLine(-10, raw, this, isNotice, sender, plainText, color);
                  if(encryptedText != null) {
                     message.account = encryptedText;
                  }

                  boolean hooked = false;
                  if(isNotice) {
                     if(this.scriptEngine.isNoticeHooked()) {
                        this.scriptEngine.fireNoticeUser(command, raw, message, this, line.prefix, target, plainText);
                        hooked = true;
                     }
                  } else if(this.scriptEngine.isPrivmsgHooked()) {
                     this.scriptEngine.firePrivmsgUser(command, raw, message, this, line.prefix, target, plainText);
                     hooked = true;
                  }

                  if(!hooked) {
                     this.sendResponse(message);
                  }
               }
            }
         }
      }

      if(known) {
         ++this.idleSince;
      }

      if(result != null) {
         this.sendResponse(result);
      }
   }

    private void playPrivMsgSound() {
        if (settings.beepOnPrivmsg) {
            SoundPlayer.play("privMsg");
        }
    }

    // Formats a topic time given in seconds; returns null if it is not a number.
    private static String formatTopicTime(String seconds) {
        long unusedTime = 0L;
        long parseLong;
        try {
            parseLong = Long.parseLong(seconds);
        } catch (Exception ex) {
            return null;
        }
        long time = parseLong * 1000L;
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(time);
        SimpleDateFormat format;
        String text = (format = new SimpleDateFormat()).format(date);
        if (currentTimeMillis > time) {
            text = Lang.formatTwo("irc.msgTimeRel", text, StringUtil.formatDuration(currentTimeMillis - time, 3));
        }
        return text;
    }

    private void onTopic(HostMask2 message, int code, String line, boolean quiet) {
        if (code == 333) {
            String[] params;
            if ((params = message.params()) != null && params.length == 4) {
                String channelName = params[1];
                String setter = HostMask2.nickOf(params[2]);
                String time;
                String text = (time = formatTopicTime(params[3])) == null ? Lang.formatOne("irc.msgTopic", setter)
                        : Lang.formatTwo("irc.msgTopic2", setter, time);
                Channel channel = findChannel(channelName);
                ChannelEntry event = new ChannelEntry(code, line, this, channel, channelName, text, 27);
                if (channel == null || !scriptEngine.hasTopicInfoHook()) {
                    if (!quiet) {
                        sendResponse(event);
                    }
                    return;
                }
                scriptEngine.onTopicInfo(message.origin, line, event, channel, message.prefix);
            } else if (!quiet) {
                sendResponse(new IgnoreReport(code, line, this));
            }
            return;
        }
        String channelName = message.target();
        Channel channel;
        if ((channel = findChannel(channelName)) != null) {
            boolean joining = code > 0 || channel.isNamesRecent();
            String topic = code == 331 ? null : message.trailing();
            boolean decrypted = false;
            if (topic != null) {
                String plain;
                try {
                    plain = decryptIncoming(channelName, topic);
                } catch (MeowException ex) {
                    plain = null;
                }
                if (plain != null) {
                    topic = plain;
                    decrypted = true;
                }
            }
            notifyChannelMessage(channel, topic, message.nick(), decrypted);
            notifyChannelChange(channel);
            ChannelEntry event = null;
            ChannelEntry created;
            if (joining) {
                String text = code == 331 ? Lang.getString("irc.msgNoTopic") : Lang.formatOne("irc.msgTopicIs", topic);
                created = new ChannelEntry(code, line, this, channel, channelName, text, 27);
                event = created;
            } else {
                String nick = message.nick();
                String prefix = message.prefix;
                accessList.addToGroup(prefix, channel);
                if (!isIgnored(prefix, 1024)) {
                    String text = code == 331 ? Lang.getString("irc.msgNoTopic") : Lang.formatTwo("irc.msgTopicChange", nick, topic);
                    created = new ChannelEntry(code, line, this, channel, channelName, text, 27);
                    event = created;
                }
            }
            if (!scriptEngine.hasTopicHook()) {
                if (event != null) {
                    sendResponse(event);
                }
                return;
            }
            scriptEngine.onTopic(message.origin, line, event, channel, message.prefix, topic);
        } else {
            if (Log.verbose) {
                Log.log(new StringBuffer().append("Unknown channel [6] ").append(channelName).toString());
            }
            String topic = message.trailing();
            String text = code == 331 ? Lang.formatOne("irc.msgNoTopic2", channelName) : Lang.formatTwo("irc.msgTopicIs2", channelName, topic);
            sendResponse(new ChannelEntry(code, line, this, channel, channelName, text, 27));
        }
    }

    private void onTargetReply(HostMask2 message, int code, String line, boolean quiet) {
        handleTargetReply(message, code, line, false, quiet);
    }

    private void onFlaggedTargetReply(HostMask2 message, int code, String line, boolean quiet) {
        handleTargetReply(message, code, line, true, quiet);
    }

    private void handleTargetReply(HostMask2 message, int code, String line, boolean flagged, boolean quiet) {
        String target = message.param(1);
        if (dispatchCommandEvent(target, flagged, message)) {
            return;
        }
        if (!quiet) {
            int type = flagged ? 26 : 25;
            String text = message.paramsFrom(1);
            sendResponse(new TextItem(code, line, this, target, text, type));
        }
    }

    private void onChannelMode(HostMask2 message, int code, String line, String[] params, String modeText) {
        int isModeReply;
        int offset = (isModeReply = code == 324 ? 1 : 0) != 0 ? 1 : 0;
        String channelName = params[offset];
        String modes = params[offset + 1];
        Channel channel;
        if ((channel = findChannel(channelName)) != null) {
            accessList.addToGroup(message.prefix, channel);
            Hashtable modeTable = Channel.getModes();
            boolean adding = true;
            boolean usersChanged = false;
            int modesChanged = 0;
            int paramIndex = offset + 2;
            MutableBoolean accumulator = null;
            Hashtable currentModes = channel.channelModes;
            Hashtable previousModes = new Hashtable<>();
            Hashtable addedModes = null;
            Hashtable removedModes = null;
            previousModes.putAll(currentModes);
            if (isModeReply != 0) {
                currentModes.clear();
            }
            StringBuffer modeChars = null;
            StringBuffer modeSigns = null;
            Vector modeParams = null;
            boolean perModeHook;
            if (perModeHook = scriptEngine.hasModeHook()) {
                modeChars = new StringBuffer();
                modeSigns = new StringBuffer();
            }
            for (int i = 0; i < modes.length(); i++) {
                char mode;
                if ((mode = modes.charAt(i)) == '+') {
                    adding = true;
                } else if (mode == '-') {
                    adding = false;
                } else if (isPrefixMode(mode)) {
                    if (params.length > paramIndex) {
                        String nick = params[paramIndex];
                        if (perModeHook) {
                            modeChars.append(mode);
                            modeSigns.append(adding ? '+' : '-');
                            if (modeParams == null) {
                                modeParams = new Vector<>();
                            }
                            modeParams.addElement(nick);
                        }
                        MutableChar prefix = new MutableChar();
                        boolean changed = channel.setNickMode(nick, mode, adding, prefix);
                        usersChanged |= changed;
                        char prefixChar;
                        if (changed && !isNick(nick) && (prefixChar = prefix.value) != ' ' && isOpPrefix(prefixChar, true)
                                && (!adding || !isOpMode(mode, true))) {
                            if (accumulator == null) {
                                accumulator = new MutableBoolean(false);
                            }
                            applyProtectOne(message.nick(), nick, channel, 1, accumulator);
                        }
                    } else if (Log.verbose) {
                        Log.log(new StringBuffer().append("User mode name is missing: ").append(message.raw).toString());
                    }
                    paramIndex++;
                } else {
                    // 0: no parameter, 1: always a parameter, 2: a parameter only when set
                    int paramKind = 0;
                    int known = 0;
                    if (listModes.indexOf(mode) != -1) {
                        paramKind = 1;
                        known = 1;
                    }
                    if (paramModes.indexOf(mode) != -1) {
                        paramKind = 1;
                        known = 1;
                    }
                    if (setParamModes.indexOf(mode) != -1) {
                        paramKind = 2;
                        known = 1;
                    }
                    if (paramKind == 0) {
                        ModeEntry spec;
                        if ((spec = (Channel.ChannelMode) modeTable.get(new Character(mode))) != null) {
                            if (adding) {
                                currentModes.put(spec.key, spec);
                                if (addedModes == null) {
                                    addedModes = new Hashtable<>();
                                }
                                addedModes.put(spec.key, spec);
                            } else {
                                currentModes.remove(spec.key);
                                if (removedModes == null) {
                                    removedModes = new Hashtable<>();
                                }
                                removedModes.put(spec.key, spec);
                            }
                            modesChanged = 1;
                        } else if (Log.verbose) {
                            Log.log(new StringBuffer().append("Unknown channel mode: ").append(mode).toString());
                        }
                    } else {
                        StringBuffer logText;
                        String detail;
                        switch (mode) {
                            case 'I':
                                if (paramKind == 1 && params.length > paramIndex) {
                                    if (channel.hasInviteList()) {
                                        channel.setInvite(params[paramIndex], adding);
                                    }
                                    break;
                                }
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Invite list error: ").append(message.raw).toString());
                                }
                                break;
                            case 'b':
                                if (paramKind == 1 && params.length > paramIndex) {
                                    if (channel.hasBanList()) {
                                        String mask = params[paramIndex];
                                        if (perModeHook) {
                                            modeChars.append("b");
                                            modeSigns.append(adding ? '+' : '-');
                                            if (modeParams == null) {
                                                modeParams = new Vector<>();
                                            }
                                            modeParams.addElement(mask);
                                        }
                                        channel.setBan(mask, adding);
                                    }
                                    break;
                                }
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Ban list error: ").append(message.raw).toString());
                                }
                                break;
                            case 'e':
                                if (paramKind == 1 && params.length > paramIndex) {
                                    if (channel.hasExceptList()) {
                                        String mask = params[paramIndex];
                                        if (perModeHook) {
                                            modeChars.append("e");
                                            modeSigns.append(adding ? '+' : '-');
                                            if (modeParams == null) {
                                                modeParams = new Vector<>();
                                            }
                                            modeParams.addElement(mask);
                                        }
                                        channel.setExcept(mask, adding);
                                    }
                                    break;
                                }
                                if (Log.verbose) {
                                    Log.log(new StringBuffer().append("Exception list error: ").append(message.raw)
                                            .toString());
                                }
                                break;
                            case 'k':
                                if (paramKind == 2 && (!adding || adding && params.length > paramIndex) || !Log.verbose) {
                                    break;
                                }
                                Log.log(new StringBuffer().append("Channel password without password: ").append(message.raw)
                                        .toString());
                                break;
                            case 'l':
                                if (paramKind == 2 && (!adding || adding && params.length > paramIndex)) {
                                    if (!adding) {
                                        break;
                                    }
                                    try {
                                        Integer.parseInt(params[paramIndex]);
                                        int limitOk = 0;
                                        break;
                                    } catch (Exception ex) {
                                        if (Log.verbose) {
                                            Log.log(new StringBuffer().append("Wrong user limit: ").append(params[paramIndex])
                                                    .toString());
                                        }
                                        break;
                                    }
                                }
                                if (Log.verbose) {
                                    logText = new StringBuffer().append("User limit without limit: ");
                                    detail = message.raw;
                                    Log.log(logText.append(detail).toString());
                                }
                                break;
                            default:
                                if (known == 0 && Log.verbose) {
                                    logText = new StringBuffer().append("Unknown channel mode: ").append(mode)
                                            .append(" ");
                                    detail = modes;
                                    Log.log(logText.append(detail).toString());
                                }
                                break;
                        }
                        if (paramKind == 1 || paramKind == 2 && adding) {
                            paramIndex++;
                        }
                    }
                }
            }
            if (perModeHook) {
                int length = modeChars.length();
                String allModes = modeChars.toString();
                String allSigns = modeSigns.toString();
                for (int i = 0; i < length; i++) {
                    char mode = modeChars.charAt(i);
                    boolean set = modeSigns.charAt(i) == '+';
                    String param = (String) modeParams.elementAt(i);
                    scriptEngine.onMode(channel, mode, set, message.prefix, param, allModes, modeParams, allSigns, i == 0, i == length - 1, i);
                }
            }
            ChannelEntry event = null;
            ChannelEntry created;
            if (isModeReply != 0) {
                String text = Lang.formatTwo("irc.msgChanMode", channelName, message.paramsFrom(offset + 1));
                created = new ChannelEntry(code, line, this, channel, channelName, text, 31);
                event = created;
            } else {
                String nick = message.nick();
                if (!isIgnored(message.prefix, 128)) {
                    String text = Lang.formatTwo("irc.msgChanMode2", nick, message.paramsFrom(offset + 1));
                    created = new ChannelEntry(-16, line, this, channel, channel.name, text, 31);
                    event = created;
                }
            }
            boolean modesHook = scriptEngine.hasModesHook();
            boolean rawModesHook = scriptEngine.hasRawModesHook();
            if (!modesHook && !rawModesHook) {
                if (event != null) {
                    sendResponse(event);
                }
            } else {
                String hookModes = null;
                Vector hookParams = null;
                String hookSigns = null;
                if (modeChars != null && modeChars.length() > 0) {
                    hookModes = modeChars.toString();
                    hookParams = modeParams;
                    hookSigns = modeSigns.toString();
                }
                scriptEngine.onModes(channel, message.prefix, modeText, event, hookModes, hookParams, hookSigns, modesHook, rawModesHook);
            }
            if (usersChanged) {
                notifyChannelEvent(channel, 0);
            }
            if (modesChanged != 0) {
                notifyChannelTables(channel, previousModes, addedModes, removedModes);
            }
            return;
        }
        if (isModeReply != 0) {
            String text = Lang.formatTwo("irc.msgChanMode", channelName, message.paramsFrom(2));
            sendResponse(new ChannelEntry(code, line, this, channel, channelName, text, 31));
            return;
        }
        if (Log.verbose) {
            Log.log(new StringBuffer().append("Unknown channel [5]: ").append(channelName).toString());
        }
    }

    private void onChannelUrl(int code, String line, String channelName, String url, boolean quiet) {
        Channel channel;
        if ((channel = findChannel(channelName)) != null) {
            notifyChannelChange(channel);
            if (!quiet) {
                String text = Lang.formatOne("irc.msgChanURL", url);
                sendResponse(new ChannelEntry(code, line, this, channel, channelName, text, 28));
                return;
            }
        } else if (Log.verbose) {
            Log.log(new StringBuffer().append("Unknown channel [1]").append(channelName).toString());
        }
    }

    private void onInvite(HostMask2 message, int code, String line, String prefix, String inviter, String invited) {
        String channelName = message.trailing();
        if (!isNick(invited)) {
            String text = Lang.formatThree("irc.msgInvite", inviter, invited, channelName);
            sendResponse(new TextItem(code, line, this, inviter, text, 13));
            return;
        }
        String text = Lang.formatTwo("irc.msgInviteMe", inviter, channelName);
        TextItem event = new TextItem(code, line, this, inviter, text, 13);
        if (scriptEngine.hasInviteHook()) {
            scriptEngine.onInvite(message.origin, line, event, this, channelName, prefix);
        } else {
            sendResponse(event);
        }
        int inviteMode;
        switch (inviteMode = settings.inviteMode) {
            case 1:
                return;
            case 2:
                if (handleInput(channelName, inviter)) {
                    break;
                }
                return;
            case 3:
                break;
            default:
                return;
        }
        joinChannelByName(channelName);
    }

    private boolean sendCtcp(String target, String request, boolean trailingSpace) {
        return sendLine(new StringBuffer().append("PRIVMSG ").append(target).append(" :\u0001").append(request)
                .append(trailingSpace ? " " : "").append("\u0001").toString(), 0);
    }

    private boolean sendCtcpPing(String target) {
        return sendCtcp(target, new StringBuffer().append("PING ").append(System.currentTimeMillis()).toString(), true);
    }

    private boolean sendCtcpReply(String target, String reply) {
        return sendLine(new StringBuffer().append("NOTICE ").append(target).append(" :\u0001").append(reply).append("\u0001")
                .toString(), 1);
    }

    private boolean sendCtcpError(String target, String error) {
        return sendCtcpReply(target, new StringBuffer().append("ERRMSG ").append(error).toString());
    }

    private boolean sendDcc2CannotAccept(String target, String sessionId, String errorTokens, String errorMessage) {
        String text = new StringBuffer().append("CannotAccept SID=").append(AttributeParser.quote(sessionId)).append(" ErrorTokens=")
                .append(errorTokens).toString();
        if (errorMessage != null) {
            text = new StringBuffer().append(text).append(" ErrorMessage=").append(AttributeParser.quote(errorMessage)).toString();
        }
        return sendDcc2(target, text);
    }

    private boolean sendDcc2Refused(String target, String sessionId, String errorMessage) {
        String text = new StringBuffer().append("Refused SID=").append(AttributeParser.quote(sessionId)).toString();
        if (errorMessage != null) {
            text = new StringBuffer().append(text).append(" ErrorMessage=").append(AttributeParser.quote(errorMessage)).toString();
        }
        return sendDcc2(target, text);
    }

    private boolean sendDcc2(String target, String text) {
        return sendCtcp(target, new StringBuffer().append("DCC2 ").append(text).toString(), true);
    }

    private static boolean contains(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    // Splits on spaces, honouring double quotes for the listed argument indexes
    // (or all of them). Returns the offset where the second argument starts, or -1.
    public static int tokenize(String text, Vector args, Vector offsets, int[] quotedArgs, boolean quoteAll) {
        if (text == null) {
            return -1;
        }
        int pos = 0;
        int count = 0;
        int secondStart = -1;
        while (true) {
            if (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
                continue;
            }
            int start = pos;
            if (pos >= text.length()) {
                return secondStart;
            }
            if (args.size() == 1) {
                secondStart = start;
            }
            if ((quoteAll || contains(quotedArgs, count)) && text.charAt(start) == '"') {
                start++;
                int end;
                if ((end = text.indexOf(34, start)) != -1) {
                    args.addElement(text.substring(start, end));
                    count++;
                    if (offsets != null) {
                        offsets.addElement(new Integer(start - 1));
                    }
                    pos = end + 1;
                    continue;
                }
            }
            for (; pos < text.length() && text.charAt(pos) != ' '; pos++) {}
            args.addElement(text.substring(start, pos));
            count++;
            if (offsets != null) {
                offsets.addElement(new Integer(start));
            }
        }
    }

    // Collects leading "-option" words (upper-cased) and returns the remaining text.
    public static String parseOptions(String text, Vector options) {
        if (options != null) {
            options.removeAllElements();
        }
        if (text == null) {
            return null;
        }
        int pos = 0;
        int length = text.length();
        while (true) {
            if (pos < length && text.charAt(pos) == ' ') {
                pos++;
                continue;
            }
            if (pos == length || text.charAt(pos) != '-' || ++pos == length) {
                if (pos == length) {
                    return null;
                }
                return text.substring(pos);
            }
            int start = pos;
            for (; pos < length && text.charAt(pos) != ' '; pos++) {}
            if (pos > start && options != null) {
                options.addElement(text.substring(start, pos).toUpperCase());
            }
        }
    }

  // Handles an incoming CTCP request, or a CTCP reply when isReply is set.
  private void handleCtcp(HostMask2 parsed, String nick, String host, String target, boolean isReply, String text, String rawLine)
  {
    if (!settings.ctcpUse) {
      return;
    }

    Vector parts = new Vector();
    int spaceIndex = tokenize(text, parts, new Vector(), null, true);
    if (parts.size() == 0) {
      String errText = Lang.getStringOrEmpty("");
      sendResponse(new ServerErrorMessage(-50, rawLine, this, errText));
      return;
    }

    if (!isReply) {
      String command = (String)parts.elementAt(0);
      boolean hookSuppressed = false;
      if (scriptEngine.hasRequestHooks()) {
        MutableBoolean stopFlag = new MutableBoolean(false);
        MutableBoolean suppressFlag = new MutableBoolean(false);
        Object runner = null;
        if (isChannelName(target))
          runner = findChannel(target);
        if (runner == null) runner = this;
        scriptEngine.runRequestHook(parsed.command, parsed.raw, runner, host, target, text, command, stopFlag, suppressFlag);
        if (stopFlag.value) return;
        hookSuppressed = suppressFlag.value;
      }
      if (command.equalsIgnoreCase("VERSION")) {
        String osInfo =
          new StringBuffer(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" ").append(System.getProperty("os.arch")).toString();
        String versionText =
          new StringBuffer().append("").append(osInfo).append(" ").append("").toString();

        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-51, rawLine, this, nick, prefix, 9));

        sendCtcpReply(nick, new StringBuffer().append("VERSION ").append(versionText).toString());
      }
      else if (command.equalsIgnoreCase("PING")) {
        String pingText = "PING";
        if (spaceIndex != -1)
          pingText = pingText + " " + text.substring(spaceIndex);
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-54, rawLine, this, nick, prefix, 9));

        sendCtcpReply(nick, pingText);
      }
      else if (command.equalsIgnoreCase("USERINFO")) {
        String userInfo = new StringBuffer().append("USERINFO ").append(awayMessage).toString();
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-56, rawLine, this, nick, prefix, 9));

        sendCtcpReply(nick, userInfo);
      }
      else if (command.equalsIgnoreCase("CLIENTINFO")) {
        String clientInfo = new StringBuffer().append("CLIENTINFO").append(" supported commands: VERSION PING USERINFO CLIENTINFO FINGER SOURCE ACTION TIME DCC DCC2").toString();
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-58, rawLine, this, nick, prefix, 9));

        sendCtcpReply(nick, clientInfo);
      }
      else if (command.equalsIgnoreCase("ACTION")) {
        String actionText;
        if (spaceIndex != -1)
          actionText = text.substring(spaceIndex);
        else
          actionText = "";
        String decrypted;
        try { decrypted = decryptIncoming(isChannelName(target) ? target : nick, actionText); }
        catch (MeowException ex) {
          decrypted = null;
        }
        String plainText = null;
        if (decrypted != null) {
          plainText = actionText;
          actionText = decrypted;
        }
        if (!isChannelName(target)) {
          ActionMessage action = new ActionMessage(-59, rawLine, this, nick, target, actionText);
          if (plainText != null) action.extra = plainText;
          int hooked = 0;
          if (scriptEngine.hasActionHooks()) {
            scriptEngine.runActionHook(parsed.command, parsed.raw, action, this, host, target, actionText);
            hooked = 1;
          }
          if (hooked == 0) sendResponse(action);
          return;
        }
        Channel channel = findChannel(target);
        ActionMessage action = new ActionMessage(-59, rawLine, this, channel, target, nick, actionText);
        if (plainText != null) action.extra = plainText;
        int hooked = 0;
        if (channel != null) {
          if (scriptEngine.hasActionHooks()) {
            scriptEngine.runChannelActionHook(parsed.command, parsed.raw, action, channel, host, target, actionText);
            hooked = 1;
          }
        }
        if (hooked == 0) sendResponse(action);
      }
      else if (command.equalsIgnoreCase("FINGER")) {
        String idle = StringUtil.formatDuration(getUptime(), 8);
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-63, rawLine, this, nick, prefix, 9));

        sendCtcpReply(nick,
                    new StringBuffer().append("FINGER ").append(realName).append(", idle time: ").append(idle).toString());
      }
      else if (command.equalsIgnoreCase("SOURCE")) {
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-61, rawLine, this, nick, prefix, 9));

        sendCtcpReply(nick, "SOURCE");
      }
      else if (command.equalsIgnoreCase("TIME")) {
        SimpleDateFormat dateFormat;
        String time = (dateFormat = new SimpleDateFormat("yyyy.MM." + "dd 'at' HH:mm:ss z")).format(new Date());
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), command.toLowerCase());
        sendResponse(new TextItem(-65, rawLine, this, nick, prefix, 9));

        sendCtcpReply(nick, new StringBuffer().append("TIME ").append(time).toString());
      }
      else if (command.equalsIgnoreCase("DCC")) {
        if (!settings.ctcpDccUse) return;
        if (parts.size() < 2) {
          String userPrefix = appendWithSpace(nick, host, false);
          String errText = Lang.formatOne("", text);
          sendResponse(new NamedOption(-80, rawLine, this, nick, userPrefix, errText));

          sendCtcpError(nick, new StringBuffer().append("unknown DCC request: ").append(text).toString());
          return;
        }
        String dccType = (String)parts.elementAt(1);
        String prefix = Lang.formatTwo("", appendWithSpace(nick, host, false), dccType);
        sendResponse(new TextItem(-65, rawLine, this, nick, prefix, 10));

        if ((dccType.equalsIgnoreCase("CHAT")) || (dccType.equalsIgnoreCase("SCHAT"))) {
          if (settings.chatReqMode == 3) return;
          if (parts.size() >= 5) {
            boolean secure = dccType.equalsIgnoreCase("SCHAT");
            InetAddress address;
            int port;
            try
            {
              long unusedValue = 0L;
              long size;
              try {
                size = Long.parseLong((String)parts.elementAt(3));
              }
              catch (Exception ex) {
                size = -1L;
              }

              address = InetAddress.getByName(size > 0L ? StringUtil.formatIp(size) : (String)parts.elementAt(3));

              port = Integer.parseInt((String)parts.elementAt(4));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("").append(dccType.toUpperCase()).append(" error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", dccType.toUpperCase());
              sendResponse(new NamedOption(-81, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, new StringBuffer().append("wrong DCC ").append(dccType.toUpperCase()).append(" port or address").toString());
              return;
            }
            synchronized (dccLock) {
              if (dccTransfers == null)
                dccTransfers = new Vector();
              if (countDccChats() > settings.maxChats) {
                String userPrefix = appendWithSpace(nick, host, false);
                String errText = Lang.formatOne("", dccType.toUpperCase());
                sendResponse(new NamedOption(-81, rawLine, this, nick, userPrefix, errText));

                sendCtcpError(nick, new StringBuffer().append("too many DCC ").append(dccType.toUpperCase()).append(" connections").toString());
                return;
              }

              DccChat chat = new DccChat(this, listeners, nick, host, address, port, secure, settings.chatReqMode == 1, null, false);
              dccTransfers.addElement(chat);
              chat.start2();
            }
          }
          else
          {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", dccType.toUpperCase());
            sendResponse(new NamedOption(-81, rawLine, this, nick, userPrefix, errText));

            sendCtcpError(nick, new StringBuffer().append("wrong DCC ").append(dccType.toUpperCase()).append(" request").toString());
          }
        }
        else if ((dccType.equalsIgnoreCase("SEND")) || (dccType.equalsIgnoreCase("SSEND")) || (dccType.equalsIgnoreCase("TSEND")) || (dccType.equalsIgnoreCase("TSSEND")) || (dccType.equalsIgnoreCase("STSEND")))
        {
          if (settings.sendReqMode == 3) return;
          if (parts.size() >= 6) {
            boolean turbo = (dccType.equalsIgnoreCase("TSEND")) || (dccType.equalsIgnoreCase("TSSEND")) || (dccType.equalsIgnoreCase("STSEND"));

            boolean secure = (dccType.equalsIgnoreCase("SSEND")) || (dccType.equalsIgnoreCase("TSSEND")) || (dccType.equalsIgnoreCase("STSEND"));

            String fileName;
            String remoteUrl = fileName = (String)parts.elementAt(2);
            InetAddress address;
            int port;
            long size;
            try {
              long unusedValue = 0L;
              long numericAddress;
              try {
                numericAddress = Long.parseLong((String)parts.elementAt(3));
              }
              catch (Exception ex) {
                numericAddress = -1L;
              }

              address = InetAddress.getByName(numericAddress > 0L ? StringUtil.formatIp(numericAddress) : (String)parts.elementAt(3));

              port = Integer.parseInt((String)parts.elementAt(4));
              size = Long.parseLong((String)parts.elementAt(5));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC SEND error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "SEND");
              sendResponse(new NamedOption(-83, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "wrong DCC SEND port or address");
              return;
            }
            synchronized (dccLock) {
              if (dccTransfers == null)
                dccTransfers = new Vector();
              if (countDccTransfers() > settings.maxSends) {
                String userPrefix = appendWithSpace(nick, host, false);
                String errText = Lang.getStringOrEmpty("irc.errMaxDCCSend");
                sendResponse(new NamedOption(-83, rawLine, this, nick, userPrefix, errText));

                sendCtcpError(nick, "too many DCC SEND connections");
                return;
              }
              String localAddress = currentServer != null ? currentServer.host : null;
              DccTransfer transfer = new DccTransfer(this, listeners, nick, host, fileName, remoteUrl, size, address, port, turbo, secure, localAddress, settings.sendReqMode == 1, null, false);

              dccTransfers.addElement(transfer);
              transfer.start2();
            }
          }
          else
          {
            String userPrefix = appendFormatted(nick, host);
            String errText = Lang.formatOne("", "SEND");
            sendResponse(new NamedOption(-83, rawLine, this, nick, userPrefix, errText));

            sendCtcpError(nick, "wrong DCC SEND request");
          }
        }
        else if ((dccType.equalsIgnoreCase("RSEND")) || (dccType.equalsIgnoreCase("SRSEND")) || (dccType.equalsIgnoreCase("TRSEND")) || (dccType.equalsIgnoreCase("STRSEND")) || (dccType.equalsIgnoreCase("TSRSEND")))
        {
          if (settings.sendReqMode == 3) return;
          if (parts.size() >= 4) {
            boolean turbo = (dccType.equalsIgnoreCase("TRSEND")) || (dccType.equalsIgnoreCase("TSRSEND")) || (dccType.equalsIgnoreCase("STRSEND"));

            boolean secure = (dccType.equalsIgnoreCase("SRSEND")) || (dccType.equalsIgnoreCase("TSRSEND")) || (dccType.equalsIgnoreCase("STRSEND"));

            String remoteUrl;
            String fileName = remoteUrl = (String)parts.elementAt(2);
            long size;
            try {
              size = Long.parseLong((String)parts.elementAt(3));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC RSEND error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RSEND");
              sendResponse(new NamedOption(-87, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "wrong DCC RSEND port or address");
              return;
            }
            synchronized (dccLock) {
              if (dccTransfers == null)
                dccTransfers = new Vector();
              if (countDccTransfers() > settings.maxSends) {
                String userPrefix = appendWithSpace(nick, host, false);
                String errText = Lang.getStringOrEmpty("irc.errMaxDCCSend");
                sendResponse(new NamedOption(-87, rawLine, this, nick, userPrefix, errText));

                sendCtcpError(nick, "too many DCC SEND connections");
                return;
              }
              String localAddress = currentServer != null ? currentServer.host : null;
              DccTransfer transfer = new DccTransfer(this, listeners, nick, host, fileName, remoteUrl, size, turbo, secure, localAddress, settings.sendReqMode == 1, null, false);

              dccTransfers.addElement(transfer);
              transfer.start2();
            }
          }
          else
          {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "RSEND");
            sendResponse(new NamedOption(-87, rawLine, this, nick, userPrefix, errText));

            sendCtcpError(nick, "wrong DCC RSEND request");
          }
        }
        else if ((dccType.equalsIgnoreCase("RECV")) || (dccType.equalsIgnoreCase("SRECV")) || (dccType.equalsIgnoreCase("TRECV")) || (dccType.equalsIgnoreCase("STRECV")) || (dccType.equalsIgnoreCase("TSRECV")))
        {
          if (parts.size() >= 6) {
            boolean turbo = (dccType.equalsIgnoreCase("TRECV")) || (dccType.equalsIgnoreCase("TSRECV")) || (dccType.equalsIgnoreCase("STRECV"));

            boolean secure = (dccType.equalsIgnoreCase("SRECV")) || (dccType.equalsIgnoreCase("TSRECV")) || (dccType.equalsIgnoreCase("STRECV"));

            String fileName = (String)parts.elementAt(2);
            InetAddress address;
            int port;
            long size;
            try {
              long unusedValue = 0L;
              long numericAddress;
              try {
                numericAddress = Long.parseLong((String)parts.elementAt(3));
              }
              catch (Exception ex) {
                numericAddress = -1L;
              }

              address = InetAddress.getByName(numericAddress > 0L ? StringUtil.formatIp(numericAddress) : (String)parts.elementAt(3));

              port = Integer.parseInt((String)parts.elementAt(4));
              size = Long.parseLong((String)parts.elementAt(5));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC RECV error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RECV");
              sendResponse(new NamedOption(-88, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "wrong DCC RECV port or address");
              return;
            }
            DccTransfer transfer = null;
            synchronized (dccLock) {
              if (dccTransfers != null)
                for (int i = 0; i < dccTransfers.size(); i++) {
                  Object item = dccTransfers.elementAt(i);
                  if ((item instanceof DccTransfer)) {
                    DccTransfer candidate = (DccTransfer)item;
                    if ((candidate.transferMode == 2) && (fileName.equals(candidate.fileName))) {
                      if (ignoreList.compare2(nick, candidate.network) == 0) {
                        transfer = candidate;
                        break;
                      }
                    }
                  }
                }
            }
            if ((transfer == null) || (!transfer.connectTo(address, port, size, secure, turbo))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RECV");
              sendResponse(new NamedOption(-88, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "unknown DCC RECV transfer");
            }
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "RECV");
            sendResponse(new NamedOption(-88, rawLine, this, nick, userPrefix, errText));

            sendCtcpError(nick, "wrong DCC RECV request");
          }
        }
        else if ((dccType.equalsIgnoreCase("GET")) || (dccType.equalsIgnoreCase("SGET")) || (dccType.equalsIgnoreCase("TGET")) || (dccType.equalsIgnoreCase("STGET")) || (dccType.equalsIgnoreCase("TSGET")))
        {
          if (parts.size() >= 3) {
            boolean turbo = (dccType.equalsIgnoreCase("TGET")) || (dccType.equalsIgnoreCase("TSGET")) || (dccType.equalsIgnoreCase("STGET"));

            boolean secure = (dccType.equalsIgnoreCase("SGET")) || (dccType.equalsIgnoreCase("TSGET")) || (dccType.equalsIgnoreCase("STGET"));

            String fileName = (String)parts.elementAt(2);

            FileOffer offer = null;
            Vector offers;
            if ((server.useOffers) && ((offers = server.dccOffers) != null)) {
              for (int i = 0; i < offers.size(); i++) {
                FileOffer candidateOffer = (FileOffer)offers.elementAt(i);
                if (candidateOffer.isAllowed(fileName, host, ignoreList, settings.id)) {
                  offer = candidateOffer;
                  break;
                }
              }
            }
            if ((offer == null) || (!queueDccUrl(nick, offer.url, fileName, turbo, secure, false, null))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "GET");
              sendResponse(new NamedOption(-89, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "wrong DCC GET request");
            }
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "GET");
            sendResponse(new NamedOption(-89, rawLine, this, nick, userPrefix, errText));

            sendCtcpError(nick, "wrong DCC GET request");
          }
        }
        else if (dccType.equalsIgnoreCase("ACCEPT"))
        {
          if (parts.size() >= 5) {
            String fileName = (String)parts.elementAt(2);
            int port;
            long size;
            try {
              port = Integer.parseInt((String)parts.elementAt(3));
              size = Long.parseLong((String)parts.elementAt(4));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC ACCEPT error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.getStringOrEmpty("irc.errDCCAccept");
              sendResponse(new NamedOption(-85, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "wrong DCC ACCEPT port or file size");
              return;
            }
            DccTransfer transfer = null;
            synchronized (dccLock) {
              if (dccTransfers != null)
                for (int i = 0; i < dccTransfers.size(); i++) {
                  Object item = dccTransfers.elementAt(i);
                  if ((item instanceof DccTransfer)) {
                    DccTransfer candidate = (DccTransfer)item;
                    long size2 = candidate.transferMode;
                    if ((size2 == 3) && (fileName.equals(candidate.fileName))) {
                      if ((candidate.awaitingResume) && ((port == candidate.port) || (ignoreList.compare2(nick, candidate.network) == 0))) {
                        transfer = candidate;
                        break;
                      }
                    }
                  }
                }
            }
            if ((transfer == null) || (!transfer.acceptResume(port, size))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.getStringOrDefault("", "ACCEPT");
              sendResponse(new NamedOption(-85, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "unknown DCC ACCEPT transfer");
            }
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "ACCEPT");
            sendResponse(new NamedOption(-85, rawLine, this, nick, userPrefix, errText));

            sendCtcpError(nick, "wrong DCC ACCEPT request");
          }
        }
        else if (dccType.equalsIgnoreCase("RESUME")) {
          if (parts.size() >= 5) {
            String fileName = (String)parts.elementAt(2);
            int port;
            long size;
            try {
              port = Integer.parseInt((String)parts.elementAt(3));
              size = Long.parseLong((String)parts.elementAt(4));
            } catch (Exception ex) {
              if (Log.verbose) {
                ex.printStackTrace();
                Log.log(new StringBuffer().append("DCC RESUME error: ").append(text).toString());
              }

              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.getStringOrEmpty("irc.errDCCResume");
              sendResponse(new NamedOption(-86, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "wrong DCC RESUME port or file size");
              return;
            }
            DccTransfer transfer = null;
            synchronized (dccLock) {
              if (dccTransfers != null)
                for (int i = 0; i < dccTransfers.size(); i++) {
                  Object item = dccTransfers.elementAt(i);
                  if ((item instanceof DccTransfer)) {
                    DccTransfer candidate = (DccTransfer)item;
                    long size2 = candidate.transferMode;
                    if ((size2 == 1) && (fileName.equals(candidate.fileName)))
                    {
                      if ((port == candidate.port) && (ignoreList.compare2(nick, candidate.network) == 0))
                      {
                        transfer = candidate;
                        break;
                      }
                    }
                  }
                }
            }
            if ((transfer == null) || (!transfer.setResumeOffset(size))) {
              String userPrefix = appendWithSpace(nick, host, false);
              String errText = Lang.formatOne("", "RESUME");
              sendResponse(new NamedOption(-86, rawLine, this, nick, userPrefix, errText));

              sendCtcpError(nick, "unknown DCC RESUME transfer");
              return;
            }
            sendDccAccept(transfer, size);
          }
          else {
            String userPrefix = appendWithSpace(nick, host, false);
            String errText = Lang.formatOne("", "RESUME");
            sendResponse(new NamedOption(-86, rawLine, this, nick, userPrefix, errText));

            sendCtcpError(nick, "wrong DCC RESUME request");
          }
        }
        else {
          String userPrefix = appendWithSpace(nick, host, false);
          String errText = Lang.formatOne("", dccType);
          sendResponse(new NamedOption(-80, rawLine, this, nick, userPrefix, errText));

          sendCtcpError(nick, new StringBuffer().append("unknown DCC request: ").append(dccType).toString());
          return;
        }
      }
      else if (command.equalsIgnoreCase("DCC2")) {
        if (!settings.ctcpDccUse) return;
        String attrText = spaceIndex != -1 ? text.substring(spaceIndex) : null;
        AttributeParser attrs = new AttributeParser(attrText);
        String sid;
        if ((sid = attrs.getSid()) == null) {
          sendDcc2CannotAccept(nick, "", "", "Missing SID!");
          return;
        }
        if (attrs.isIrcChat()) {
          if (settings.chatReqMode == 3) return;

          attrs.getTransportSecurity();
          Object transfer = null;
          int count = 0;

          int networkFlags;
          if ((networkFlags = attrs.getNetworkFlags()) == 0) {
            sendDcc2CannotAccept(nick, sid, "Network", "Unknown network!");
            return;
          }
          attrs.getTransportFlags();
          int transportCount = 0;
          attrs.hasNat();
        }
        else if (!attrs.isIrcFile() && !attrs.hasAccept() && !attrs.hasCannotAccept() && !attrs.isRefused())
        {
          attrs.getApplication();
          Object transfer = null;
          sendDcc2Refused(nick, sid, "Unknown request.");
          return;
        }
      }
      else {
        if (((command.equalsIgnoreCase("SLOTS")) ||
            (command.equalsIgnoreCase(""))) && (settings.ctcpIgnoreSlotsMp3))
          return;
        if (hookSuppressed) return;
        String userPrefix = appendWithSpace(nick, host, false);
        String errText = Lang.formatOne("", command);
        sendResponse(new NamedOption(-50, rawLine, this, nick, userPrefix, errText));

        if (settings.ctcpAnswerUnknown)
          sendCtcpError(nick, new StringBuffer().append("unknown request: ").append(command).toString());
      }
    } else {
      String command = (String)parts.elementAt(0);
      boolean hookSuppressed = false;
      if (scriptEngine.hasReplyHooks()) {
        MutableBoolean stopFlag = new MutableBoolean(false);
        MutableBoolean suppressFlag = new MutableBoolean(false);
        scriptEngine.runReplyHook(parsed.command, parsed.raw, this, host, target, text, command, stopFlag, suppressFlag);
        if (stopFlag.value) return;
        hookSuppressed = suppressFlag.value;
      }
      if (command.equalsIgnoreCase("VERSION")) {
        String detail = "version: ";
        if (spaceIndex != -1)
          detail = detail + text.substring(spaceIndex);
        String replyText = appendFormatted(nick, host) + detail;
        sendResponse(new TextItem(-52, rawLine, this, nick, replyText, 9));
      } else {
        Message message;
        if (command.equalsIgnoreCase("PING")) {
          long sentTime = -1L;
          if (parts.size() >= 2) {
            String sentText = (String)parts.elementAt(1);
            try {
              sentTime = Long.parseLong(sentText);
            } catch (Exception ex) {
              sentTime = -1L;
            }
          }
          String pingLabel = "ping: ";
          String pingResult;
          if (sentTime < 0L) {
            pingResult = new StringBuffer().append(pingLabel).append(Lang.getStringOrEmpty("")).toString();
          }
          else {
            String duration = StringUtil.formatDuration(System.currentTimeMillis() - sentTime);
            pingResult = new StringBuffer().append(pingLabel).append(duration).toString();
          }
          String pingReply = appendFormatted(nick, host) + pingResult;
          message = new TextItem(-53, rawLine, this, nick, pingReply, 9);
        }
        else if (command.equalsIgnoreCase("USERINFO")) {
          String userInfo = appendFormatted(nick, host) + "user info: " + (spaceIndex == -1 ? new StringBuffer().append("(").append(Lang.getStringOrEmpty("")).append(")").toString() : text.substring(spaceIndex));

          message = new TextItem(-55, rawLine, this, nick, userInfo, 9);
        }
        else if (command.equalsIgnoreCase("CLIENTINFO")) {
          if (spaceIndex != -1) {
            String clientText = Lang.formatTwo("", appendWithSpace(nick, host, false), text.substring(spaceIndex));
            message = new TextItem(-57, rawLine, this, nick, clientText, 9);
          }
          else
          {
            String clientText = Lang.formatOne("", appendWithSpace(nick, host, false));
            message = new TextItem(-57, rawLine, this, nick, clientText, 9);
          }
        }
        else if (command.equalsIgnoreCase("FINGER")) {
          String fingerLabel = "finger: ";
          if (spaceIndex != -1) {
            fingerLabel = fingerLabel + text.substring(spaceIndex);
          }
          String fingerReply = appendFormatted(nick, host) + fingerLabel;
          message = new TextItem(-62, rawLine, this, nick, fingerReply, 9);
        }
        else if (command.equalsIgnoreCase("SOURCE")) {
          String sourceLabel = "source: ";
          String sourceResult;
          sourceResult = spaceIndex != -1 ? sourceLabel + text.substring(spaceIndex) : new StringBuffer().append(sourceLabel).append(Lang.getStringOrEmpty("")).toString();

          String sourceReply = appendFormatted(nick, host) + sourceResult;
          message = new TextItem(-60, rawLine, this, nick, sourceReply, 9);
        }
        else if (command.equalsIgnoreCase("TIME")) {
          String timeLabel = "time: ";
          if (spaceIndex != -1) {
            timeLabel = timeLabel + text.substring(spaceIndex);
          }
          String timeReply = appendFormatted(nick, host) + timeLabel;
          message = new TextItem(-64, rawLine, this, nick, timeReply, 9);
        }
        else if (command.equalsIgnoreCase("ERRMSG")) {
          String errorText = spaceIndex != -1 ? text.substring(spaceIndex) : "";

          String userPrefix = appendWithSpace(nick, host, false);
          String errorReply = new StringBuffer().append("").append(errorText).toString();
          message = new NamedOption(-50, rawLine, this, nick, userPrefix, errorReply);
        }
        else {
          if (hookSuppressed) return;
          String userPrefix = appendWithSpace(nick, host, false);
          String errText = Lang.formatOne("", command);
          message = new NamedOption(-50, rawLine, this, nick, userPrefix, errText);
        }

        sendResponse(message);
      }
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
            // line is throttled once five or more lines went out in the last 10 seconds. A line
            // with flag 1 is discarded only if canDrop is set, and it is not recorded. Any other
            // throttled line waits floodDelay ms when doDelay is set and is then sent anyway.
            if (count >= this.settings.maxMsgs) {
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
        this.addCommand(new RepeatLastCommand());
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
        this.addCommand(new UserLevelCommand());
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
        this.addCommand(new IncCommand());
        this.addCommand(new ActionCommand());
        this.addCommand(new DelKeyCommand());
        this.addCommand(new DeopCommand());
        this.addCommand(new DescribeCommand());
        this.addCommand(new EnableCommand());
        this.addCommand(new KeyToggleCommand());
        this.addCommand(new DisconnectCommand());
        this.addCommand(new DisplayKeyCommand());
        this.addCommand(new DLevelCommand());
        this.addCommand((Command) new DnsCommand());
        if (Log.verbose) {
            this.addCommandFresh(new DumpCommand());
        }
        this.addCommand(new EchoCommand());
        this.addCommand(new MessageEncryptedCommand());
        this.addCommand(new DisableCommand2());
        this.addCommand(new EnableKeyCommand());
        this.addCommand(new ChannelTab());
        this.addCommand(new NoticeEncryptedCommand());
        this.addCommand(new SayEncryptedCommand());
        this.addCommand(new ChannelHelpCommand());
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
        this.addCommand(new GlobalTopicCommand());
        this.addCommand(new GuserCommand());
        this.addCommand(new VoiceCommand());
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
        this.addCommand(new TopicCommand());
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
            this.sendTextTo(Command.formatArgs(rows[index]), doc);
        }
    }

    private void sendCommandHelp(Command cmd, IrcDocument doc) {
        this.sendTextTo(cmd.summarize(new String[3]), doc);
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
                    this.sendTextTo(Command.joinParts(row), doc);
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
            Object source, IrcDocument window, String name, String args, int depth, MutableString buffer, Object data, int flags) {
        return this.routeCommand(source, window, name, args, depth, buffer, false, data, flags);
    }

    public final int sendCommandSimple(Object source, IrcDocument window, String name) {
        return this.routeCommand(source, window, name, null, 0, null, false, null, 8);
    }

    public final int sendCommandToTarget(String channelName, String command, String args) {
        Channel channel;
        IrcDocument document = (channel = this.findChannel(channelName)) != null ? channel.document : null;
        return this.sendCommandWithTarget(channel, document, command, args);
    }

    public final int sendCommandWithTarget(Object source, IrcDocument window, String name, String args) {
        return this.routeCommand(source, window, name, args, 0, null, false, null, 16);
    }

    public final int sendCommandForced(Object source, IrcDocument window, String name, String args) {
        return this.routeCommand(source, window, name, args, 0, null, true, null, 32);
    }

  // Leading '.' sets flag 2, '/' hands the line to the script engine, '!' skips alias lookup
  private int routeCommand(Object paramObject1, IrcDocument paramIrcDocument, String paramString1, String paramString2, int paramInt1, MutableString paramMutableString, boolean paramBoolean1, Object paramObject2, int paramInt2)
  {
    boolean bool;
    // Bit 0 always reflects the live connection, whatever the caller passed. For example, 4
    // becomes 5 when connected and 4 becomes 4 when not.
    int k = (bool = isConnected()) ? paramInt2 | 0x1 : paramInt2 & 0xFFFFFFFE;
    // Cleared up front so a caller never reads a stale label. Only the built-in command path below
    // sets it again.
    if (paramMutableString != null) {
      paramMutableString.value = null;
    }
    Object localObject = null;
    int n = 0;
    int m = 0;
    // The prefixes are stripped in the fixed order '.', '/', '!'. So "./!x" loses all three, but
    // "!/x" loses only the '!'.
    if ((paramString1.length() > 0) && (paramString1.charAt(0) == '.'))
    {
      k |= 2;
      paramString1 = paramString1.substring(1);
    }
    if ((paramString1.length() > 0) && (paramString1.charAt(0) == '/'))
    {
      n = 1;
      paramString1 = paramString1.substring(1);
    }
    if ((paramString1.length() > 0) && (paramString1.charAt(0) == '!'))
    {
      m = 1;
      paramString1 = paramString1.substring(1);
    }
    // Script input skips the allowAction check and the alias and command lookups. The arguments
    // are rejoined with one space before the engine sees them.
    if (n != 0) {
      if (paramString2 != null) paramString1 = paramString1 + " " + paramString2;
      localObject = new CommandArgs(this, paramObject1, paramIrcDocument, k);
      if (paramObject2 != null) ((CommandArgs)localObject).data = paramObject2;
      return scriptEngine.runCommand(paramString1, (CommandArgs)localObject, paramInt1, paramMutableString, paramInt1 == 0);
    }
    if (!allowAction(paramObject1, paramString1, paramString2, bool))
    {
      String str1 = Lang.formatOne("irc.errNotAllowed", new StringBuffer().append("/").append(paramString1).toString());
      sendMessageTo(str1, paramIrcDocument);
      return 4;
    }
    Alias localAlias;
    // Aliases take precedence over built-in commands with the same name, unless the input began
    // with '!'.
    if ((m == 0) && ((localAlias = scriptEngine.findAlias(paramObject2, paramString1, true)) != null))
    {
      localObject = new CommandArgs(this, paramObject1, paramIrcDocument, paramString2, k);
      if (paramObject2 != null) ((CommandArgs)localObject).data = paramObject2;
      ((CommandArgs)localObject).parse(localAlias);
      int result = localAlias.runAt((CommandArgs)localObject, paramInt1, paramMutableString, paramInt1 == 0); return result;
    }
    ensureLoaded();
    Command localCommand = null; TimerCommand localTimerCommand = null; String str3 = null;
    // Any name starting with "timer" in any case goes to the timer command, and the rest becomes
    // its suffix. "timer5" gives "5", and "TIMERx" gives "x". The registered "timer" command must
    // be a TimerCommand, or the cast throws.
    if ((paramString1.length() >= 5) && (paramString1.substring(0, 5).equalsIgnoreCase("timer")))
    {
      localTimerCommand = (TimerCommand)(localCommand = findCommand("timer"));
      if (paramString1.length() > 5) str3 = paramString1.substring(5);
    }
    else
    {
      localCommand = findCommand(paramString1);
    }
    if (localCommand != null)
    {
      if (!localCommand.active)
        return 4;
      if ((localCommand.needsConnection()) && (!bool))
      {
        String str2 = Lang.formatOne("irc.errNeedsConn", localCommand.name3);
        sendMessageTo(str2, paramIrcDocument);
        return 5;
      }
      // "/?" is checked before parsing, so help still works when the arguments would not parse.
      if ((paramString2 != null) && (StringUtil.trimSpaces(paramString2).equals("/?"))) {
        sendCommandHelp(localCommand, paramIrcDocument);
        return 0;
      }
      CommandArgs localCommandArgs;
      if (!(localCommandArgs = new CommandArgs(this, paramObject1, paramIrcDocument, paramString2, k)).parse(localCommand))
      {
        String str4 = Lang.formatOne("irc.errWrongParam2", paramString1);
        sendMessage(str4, localCommandArgs);
        str4 = Lang.formatOne("irc.syntax", localCommand.getSummary());
        sendMessageCommand(str4, localCommandArgs);
        return 8;
      }
      if (paramObject2 != null) localCommandArgs.data = paramObject2;
      int i = localTimerCommand != null ? localTimerCommand.executeTimer(localCommandArgs, str3) : localCommand.execute(localCommandArgs);
      if (paramMutableString != null) paramMutableString.value = localCommandArgs.label;
      return i;
    }

    // Unknown names are sent to the server raw as "name args". This needs a connection, and
    // paramString2 must be non-null, or the word "null" is sent. submitInput always passes a
    // non-null substring.
    if (paramBoolean1) {
      if (!bool) {
        SoundPlayer.play("errNoConn");
        return 5;
      }
      paramString1 = paramString1 + " " + paramString2;
      sendLine(paramString1, 0);
      return 0;
    }
    return 1;
  }

  public final int submit(Object paramObject, IrcDocument paramIrcDocument, String paramString){
    // Logs the line and uses flag 2 for outgoing text.
    return submitWithFlags(paramObject, paramIrcDocument, paramString, 2);
  }

  private int submitWithFlags(Object paramObject, IrcDocument paramIrcDocument, String paramString, int paramInt){
    return submitInput(paramObject, paramIrcDocument, paramString, 0, true, paramInt);
  }

  public final int submitOptional(Object paramObject, IrcDocument paramIrcDocument, String paramString, boolean paramBoolean, int paramInt){
    return submitInput(paramObject, paramIrcDocument, paramString, 0, paramBoolean, paramInt);
  }

  public final int submitInput(Object source, IrcDocument paramIrcDocument, String line, int paramInt1, boolean paramBoolean, int paramInt2)
  {
    DccChat localDccChat;
    boolean bool;
    // Only input typed while connected refreshes lastActivity, which getUptime measures from.
    if (bool = isConnected()) this.lastActivity = System.currentTimeMillis();
    boolean idChar = (line == null) || (line.length() == 0);
    if (idChar) return 0;
    if (line == null) line = "";
    char firstChar = line.charAt(0);
    // Plain text is logged before the DCC and connection checks, so it is recorded even when
    // sending then fails.
    if (firstChar != '/' || paramInt1 < 0)
    {
      String cmdName;

      if (paramBoolean)
        logLine(line, source, false);
      // DCC chats are served before the server connection test, because they do not use the server
      // link.
      if ((source instanceof DccChat))
      {
        (localDccChat = (DccChat)source).sendMessage(line, paramInt2);
        return 0;
      }

      if (!bool)
      {
        cmdName = Lang.getStringOrEmpty("irc.errNotConn");
        sendMessageTo(cmdName, paramIrcDocument);
        SoundPlayer.play("errNoConn");
        return 5;
      }

      if ((source instanceof QueryModel))
      {
        cmdName = ((QueryModel)source).label;
        sendPrivateMessage(cmdName, line, paramIrcDocument, paramInt2);
        return 0;
      }

      if ((source instanceof Channel))
      {
        Channel localChannel = (Channel)source;
        sendToChannelFull(localChannel, line, null, paramInt2);
        return 0;
      }

      // With no source, the text goes to the server as a raw line.
      if (source == null)
      {
        sendLine(line, 0);
        return 0;
      }

      String str1 = Lang.formatOne("irc.errCommand", line);
      sendMessageTo(str1, paramIrcDocument);
      return 1;
    }
    // Splits at the first run of spaces. "/msg  bob hi" gives name "msg" and args "bob hi". "/"
    // alone gives an empty name and empty args. "//x" gives name "/x", which routeCommand then
    // hands to the script engine.
    int i = 1;
    while ((i < line.length()) && (line.charAt(i) != ' ')) i++;
    int j = i;
    while ((j < line.length()) && (line.charAt(j) == ' ')) j++;
    String cmdName = line.substring(1, i);
    String str3 = line.substring(j);
    // The four special names run here before logging, so they never enter the recent-input
    // history.
    Integer returnVal = tryBuiltinCommand(source, paramIrcDocument, cmdName, str3);
    if (returnVal != null) return returnVal.intValue();
    if (paramBoolean) logLine(line, source, true);
    return routeCommand(source, paramIrcDocument, cmdName, str3, paramInt1, null, true, null, 4);
  }

  public final long getIdleTime(){
    if (isConnected()) {
      long l;
      // Clamped to zero if the system clock moves backwards. Disconnected sessions always report
      // 0.
      if ( (l = System.currentTimeMillis() - this.lastActivity) < 0L) l = 0L;
      return l;
    }
    return 0L;
  }

  public final long getUptime(){
    if (this.lastActivity == -1L) return 0L;
    long l;
    if ((l = System.currentTimeMillis() - this.lastActivity) < 0L) l = 0L;
    return l;
  }

  private boolean sendTextMessage(ListListener paramListListener, String paramString1, String paramString2, String paramString3, int paramInt1, IrcDocument paramIrcDocument, int paramInt2)
  {
    // Without text, only the prefix is sent. For example, "PRIVMSG bob :" goes out as it is.
    if (paramString2 == null) {
      dispatchMessage((Message)paramListListener, paramIrcDocument);
      sendLine(paramString1, paramInt1);
      return true;
    }
    String str1 = paramString1;
    String str3 = null;
    try
    {
      // Bit 0x10 is added on top of the caller's flags for this call.
      str3 = decryptMessage(paramString3, paramString2, paramInt2 | 0x10, paramIrcDocument);
    }
    catch (EncryptionException localEncryptionException) {
      str3 = null;
      paramString2 = localEncryptionException.message;
      paramListListener.removeItem(paramString2);
    }
    catch (Exception localException)
    {
      // Any other failure sends nothing, and neither the message nor the line is dispatched.
      return false;
    }
    if (str3 != null) {
      paramListListener.addItem(str3);
      str1 = str1 + str3;
    }
    else if (paramString2 != null) {
      str1 = str1 + paramString2;
    }
    dispatchMessage((Message)paramListListener, paramIrcDocument);
    sendLine(str1, paramInt1);
    return true;
  }

  private void sendPrivateMessage(String paramString1, String paramString2, IrcDocument paramIrcDocument, int paramInt)
  {
    // Each line of multi-line text becomes its own PRIVMSG.
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++) {
      String str1 = "PRIVMSG " + paramString1 + " :";
      PrivateMessage localPrivateMessage = new PrivateMessage(-10, null, this, false, this.nick, paramString1, arrayOfString[j], 4);
      sendTextMessage(localPrivateMessage, str1, arrayOfString[j], paramString1, 0, paramIrcDocument, paramInt);
    }
  }

  private void sendNotice(String paramString1, String paramString2, IrcDocument paramIrcDocument, int paramInt) {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++) {
      String str1 = "NOTICE " + paramString1 + " :";
      PrivateMessage localPrivateMessage = new PrivateMessage(-10, null, this, true, this.nick, paramString1, arrayOfString[j], 4);
      sendTextMessage(localPrivateMessage, str1, arrayOfString[j], paramString1, 0, paramIrcDocument, paramInt);
    }
  }

  private void sendToChannel(Channel paramChannel, String paramString){
    sendToChannelFull(paramChannel, paramString, null, 2);
  }

  private void sendToChannelFull(Channel paramChannel, String paramString1, IrcDocument paramIrcDocument, int paramInt)
  {
    String str1 = paramChannel.name;
    String[] arrayOfString = StringUtil.splitLines(paramString1, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      IrcMessage localIrcMessage = new IrcMessage(-14, null, this, false, paramChannel, str1, this.nick, arrayOfString[j], 4);
      String str2 = "PRIVMSG " + str1 + " :";
      sendTextMessage(localIrcMessage, str2, arrayOfString[j], str1, 0, paramIrcDocument, paramInt);
    }
  }

  private void sendTo(String paramString1, String paramString2){
    sendToNick(paramString1, paramString2, 2);
  }

  private void sendToNick(String paramString1, String paramString2, int paramInt)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      Channel localChannel = findChannel(paramString1);
      IrcMessage localIrcMessage = new IrcMessage(-14, null, this, false, localChannel, paramString1, this.nick, paramString2, 4);
      String str1 = "PRIVMSG " + paramString1 + " :";
      sendTextMessage(localIrcMessage, str1, arrayOfString[j], paramString1, 0, null, paramInt);
    }
  }

  private void sendPlainMessage(String paramString1, String paramString2)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      IrcMessage localIrcMessage = new IrcMessage(-9, null, this, false, paramString1, this.nick, paramString2, 4);
      sendResponse(localIrcMessage);

      String str1 = "PRIVMSG " + paramString1 + " :";
      if (arrayOfString[j] != null) str1 = str1 + arrayOfString[j];
      sendLine(str1, 0);
    }
  }

  private void sendToChannelMembers(Channel paramChannel, String paramString, boolean paramBoolean, IrcDocument paramIrcDocument)
  {
    String str1 = paramChannel.name;
    Vector localVector;
    // Nothing is sent when the channel has no active nicks.
    if ((localVector = paramChannel.getActiveNicks()).size() > 0) {
      String[] arrayOfString = StringUtil.splitLines(paramString, false);
      for (int j = 0; j < arrayOfString.length; j++)
      {
        ChanOpsMessage localChanOpsMessage = new ChanOpsMessage(-10, null, this, paramBoolean, this.nick, localVector, str1, paramString, 4);
        dispatchMessage(localChanOpsMessage, paramIrcDocument);

        // One line goes to each nick individually. For example, 3 active nicks and 2 lines make 6
        // server lines. The boolean picks NOTICE over PRIVMSG.
        for (int k = 0; k < localVector.size(); k++) {
          String str2 = (String)localVector.elementAt(k);
          String str3 = "PRIVMSG ";
          if (paramBoolean) str3 = "NOTICE ";
          str3 = str3 + str2 + " :";
          if (arrayOfString[j] != null) str3 = str3 + arrayOfString[j];
          sendLine(str3, 0);
        }
      }
    }
  }

  private boolean sendAction(String paramString1, ListListener paramListListener, String paramString2, IrcDocument paramIrcDocument, int paramInt)
  {
    // Text is only transformed when present. With a null text the CTCP body is just "ACTION".
    if (paramString2 != null) {
      String str1 = null;
      try {
        str1 = decryptMessage(paramString1, paramString2, paramInt | 0x10, paramIrcDocument);
      }
      catch (EncryptionException localEncryptionException) {
        str1 = null;
        paramString2 = localEncryptionException.message;
        paramListListener.removeItem(paramString2);
      }
      catch (Exception localException) {
        return false;
      }
      if (str1 != null) {
        paramListListener.addItem(str1);
        paramString2 = str1;
      }
    }

    dispatchMessage((Message)paramListListener, paramIrcDocument);
    // The CTCP body is "ACTION" plus a space and the text. For example, "waves" becomes "ACTION
    // waves".
    paramString2 = "ACTION" + (paramString2 != null ? " " + paramString2 : "");
    sendCtcp(paramString1, paramString2, false);
    return true;
  }

  private void sendEmote(String paramString1, String paramString2)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      Channel localChannel = findChannel(paramString1);
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, localChannel, paramString1, this.nick, paramString2);
      sendAction(paramString1, localActionMessage, paramString2, null, 2);
    }
  }

  private void sendChannelEmote(Channel paramChannel, String paramString)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString, false);
    String str1 = paramChannel.name;
    for (int j = 0; j < arrayOfString.length; j++) {
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, paramChannel, str1, this.nick, paramString);
      sendAction(str1, localActionMessage, paramString, null, 2);
    }
  }

  private void sendQueryMessage(QueryModel paramBinding, String paramString)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString, false);
    String str1 = paramBinding.label;
    for (int j = 0; j < arrayOfString.length; j++) {
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, paramBinding, this.nick, paramBinding.label, paramString);
      sendAction(str1, localActionMessage, paramString, null, 2);
    }
  }

  private void sendQueryAction(String paramString1, String paramString2)
  {
    String[] arrayOfString = StringUtil.splitLines(paramString2, false);
    for (int j = 0; j < arrayOfString.length; j++)
    {
      ActionMessage localActionMessage = new ActionMessage(-59, null, this, this.nick, arrayOfString[j]);
      localActionMessage.target = paramString1;
      sendResponse(localActionMessage);

      String str1 = "ACTION";
      if (arrayOfString[j] != null) str1 = str1 + " " + arrayOfString[j];
      sendCtcp(paramString1, str1, false);
    }
  }

  private Integer tryBuiltinCommand(Object paramObject, IrcDocument paramIrcDocument, String paramString1, String paramString2)
  {
    Command localCommand = null;
    IrcSession localIrcSession;
    String str1;
    String str2;
    // Only the names "", "/", "!" and "!!" are looked up here. Any other name, or one with no
    // registered command, returns null so the caller falls through to routeCommand.
    if ((paramString1 == null) || (paramString1.length() == 0)) {
      ensureLoaded(); localIrcSession = this; str1 = "";
      localCommand = localIrcSession.findCommand(str1);
    }
    else if (paramString1.equals("/")) {
      ensureLoaded(); localIrcSession = this; str1 = "/";
      localCommand = localIrcSession.findCommand(str1);
    }
    else if (paramString1.equals("!")) {
      ensureLoaded(); localIrcSession = this; str1 = "!";
      localCommand = localIrcSession.findCommand(str1);
    }
    else if (paramString1.equals("!!")) {
      ensureLoaded(); localIrcSession = this; str1 = "!!";
      localCommand = localIrcSession.findCommand(str1);
    }


    if (localCommand != null) {
      if ((paramString2 != null) && (StringUtil.trimSpaces(paramString2).equals("/?"))) {
        sendTextTo(localCommand.getSummary(), paramIrcDocument);
        return new Integer(0);
      }

      CommandArgs localCommandArgs;
      int i = 4;
      // Flags are 4, plus bit 0 when connected.
      if (isConnected()) i = 5;
      // A parse failure here returns 0 rather than 8, after showing the error and the syntax.
      if (!(localCommandArgs = new CommandArgs(this, paramObject, paramIrcDocument, paramString2, i)).parse(localCommand)) {
        str2 = Lang.formatOne("irc.errWrongParam2", paramString1);
        sendMessageTo(str2, paramIrcDocument);
        str2 = Lang.formatOne("irc.syntax", localCommand.getSummary());
        sendTextTo(str2, paramIrcDocument);
        return new Integer(0);
      }

      return new Integer(localCommand.execute(localCommandArgs));
    }

    return null;
  }
  
  private IrcDocument getSourceRouter(Object paramObject){
    IrcDocument localIrcDocument;
    // A null source means the session's own window. An unrecognised source type gives null, and
    // the line is then kept only in the recent-input history.
    if (paramObject == null) {
      localIrcDocument = this.window;
    }
    else if ((paramObject instanceof Channel))
      localIrcDocument = ((Channel)paramObject).document;
    else if ((paramObject instanceof DccChat))
      localIrcDocument = ((DccChat)paramObject).messageSink;
    else if ((paramObject instanceof QueryModel))
      localIrcDocument = ((QueryModel)paramObject).state;
    else {
      localIrcDocument = null;
      if (Log.verbose) Log.log("Wrong source document!");
    }
    return localIrcDocument;
  }

  private static String getSourceName(Object paramObject) {
    String str = null;
    if ((paramObject instanceof Channel))
      str = ((Channel)paramObject).name;
    else if ((paramObject instanceof DccChat))
      str = ((DccChat)paramObject).network;
    else if ((paramObject instanceof QueryModel))
      str = ((QueryModel)paramObject).label;
    else {
      if (Log.verbose) Log.log("Wrong source document!");
      return null;
    }
    return str;
  }

  public static String describeSource(Object paramObject){
    String str;
    if ((paramObject instanceof Channel))
      str = "channel " + ((Channel)paramObject).name;
    else if ((paramObject instanceof DccChat))
      str = "DCC chat " + ((DccChat)paramObject).network;
    else if ((paramObject instanceof QueryModel))
      str = "query " + ((QueryModel)paramObject).label;
    else {
      if (Log.verbose) Log.log("Wrong source document!");
      return null;
    }
    return str;
  }
  private void logLine(String line, Object paramObject, boolean paramBoolean){
    IrcDocument localIrcDocument;
    TextFlag localTextFlag;
    if ((localIrcDocument = getSourceRouter(paramObject)) != null) {
      localTextFlag = new TextFlag(line, paramBoolean);
      localIrcDocument.pushLine(localTextFlag);
    }
    // The history entry keeps the source even when no document was found.
    localTextFlag = new TextFlag(line, paramBoolean, paramObject);
    if (this.recentInput == null) this.recentInput = new Vector();
    // The newest entry is at index 0.
    this.recentInput.insertElementAt(localTextFlag, 0);
    // keeps only the five most recent lines
    while (this.recentInput.size() > 5)
      this.recentInput.removeElementAt(this.recentInput.size() - 1);
  }

  public final boolean searchLogFor(MutableString paramMutableString, Object paramObject, boolean paramBoolean){
    IrcDocument localIrcDocument;
    if ((localIrcDocument = getSourceRouter(paramObject)) == null) return false;
    return localIrcDocument.lookupRecent(paramMutableString, paramBoolean);
  }

  /**
   * Returns the newest entry whose flag matches. True marks slash-command input and false marks
   * plain text, as logged by submitInput.
   */
  public final boolean findLogEntry(MutableString paramMutableString, boolean paramBoolean){
    if (this.recentInput == null) return false;
    for (int j = 0; j < this.recentInput.size(); j++) {
      TextFlag localTextFlag;
      if ((localTextFlag = (TextFlag)this.recentInput.elementAt(j)).flag == paramBoolean) {
        paramMutableString.value = localTextFlag.text;
        return true;
      }
    }
    return false;
  }

  private void notifyListeners(IrcServer paramIrcServer, int paramInt){
    // Stays null until a listener is added, so the null case is no listeners.
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.FrameOwner localObject;
      (localObject = (WindowManager.FrameOwner)this.listeners.elementAt(j)).notifyUserEvent(this, paramIrcServer, paramInt);
    }
  }
  
  private void notifyListenersRange(IrcServer paramIrcServer, int paramInt1, int paramInt2){
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.FrameOwner localObject;
      (localObject = (WindowManager.FrameOwner)this.listeners.elementAt(j)).notifyUserEvent2(this, paramIrcServer, paramInt1, paramInt2);
    }
  }
  
  private void notifyChannelListeners(Channel paramChannel, boolean paramBoolean){
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.FrameOwner localChatWindow;
      (localChatWindow = (WindowManager.FrameOwner)this.listeners.elementAt(j)).notifyChannelOpen(this, paramChannel, paramBoolean);
    }
  }
  
  private void notifyChannelEvent(Channel paramChannel, boolean paramBoolean){
    if (this.listeners == null) return;
    for (int j = 0; j < this.listeners.size(); j++) {
      WindowManager.FrameOwner localChatWindow;
      (localChatWindow = (WindowManager.FrameOwner)this.listeners.elementAt(j)).notifyChannelChange(this, paramChannel, paramBoolean);
    }
  }
  
  public final void say(String paramString){
    if (Log.verbose) Log.log(paramString);
    TextNode localTextNode = new TextNode(-100, null, this, paramString);
    sendResponse(localTextNode);
  }
  
  public final void sendToSource(Message paramMessage){
    Object localObject;
    // DCC messages are queued on their own chat. Everything else is dispatched with no target
    // document.
    if ((localObject = paramMessage.source) instanceof DccChat) {
      DccChat localDccChat;
      (localDccChat = (DccChat)localObject).enqueue(paramMessage);
    }
    else {
      sendResponse(paramMessage);
    }
  }
  private void sendResponse(Message paramMessage) {
    dispatchMessage(paramMessage, null);
  }

    /**
     * A null message is ignored. If any listener reports isNotifiable, the message is not routed
     * at all, not even to doc.
     */
    private void dispatchMessage(Message message, IrcDocument doc) {
        if (message == null) return;
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (win.isNotifiable()) return;
            }
        }
        this.routeMessage(message, doc);
    }

    private void notifyOpened() {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyClose(this);
            }
        }
    }

    private void notifyChannelChange(Channel ch) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyChannelMessage(this, ch);
            }
        }
    }

    private void notifyChannelEvent(Channel ch, int type) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyChannelStat(this, ch, type);
            }
        }
    }

    private void notifyTableUpdate(Hashtable table) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                this.listeners.elementAt(i);
            }
        }
    }

    private void notifyChannelTables(Channel ch, Hashtable first, Hashtable second, Hashtable third) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyChannelTables(this, ch, first, second, third);
            }
        }
    }

    private void touchChannel(Channel ch) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                this.listeners.elementAt(i);
            }
        }
    }

    /**
     * True when there are no listeners; otherwise every listener must be a private window.
     */
    private boolean allowAction(Object owner, String first, String second, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (!win.isPrivateWindow()) return false;
            }
        }
        return true;
    }

    private void notifyWindowState(QueryModel model, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyUserChange(this, model, flag);
            }
        }
    }

    private void notifyWindowClosed(QueryModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyUserLeave(this, model);
            }
        }
    }

    private void notifyNamesList(Vector list, String topic, boolean update) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyVectorUpdate(this, list, topic, update);
            }
        }
    }

    private void notifyListChange(Vector list, Object item, boolean added, boolean secondary) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyObjectUpdate(this, list, item, added, secondary);
            }
        }
    }

    private void notifyObject(Object obj) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyObject(this, obj);
            }
        }
    }

    private void notifyChannelMessage(Channel ch, String topic, String address, boolean action) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyChannelText(this, ch, topic, address, action);
            }
        }
    }

    private void notifyModeChange(String name, String text) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.updateTitleText(this, name, text);
            }
        }
    }

    private void notifyBanListChange(String channel, DefaultListModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.setListModel(this, channel, model);
            }
        }
    }

    /**
     * Every listener can veto; with no listeners the command is allowed.
     */
    private boolean allowCommand(String name) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (!win.askUser(this, name)) return false;
            }
        }
        return true;
    }

    private void notifyListUpdate(String channel, DefaultListModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.updateListModel(this, channel, model);
            }
        }
    }

    /**
     * Every listener must confirm; with no listeners the nick is allowed.
     */
    private boolean allowNick(String name) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (!win.confirmAction(this, name)) return false;
            }
        }
        return true;
    }

    private void notifyMaskList(String channel, DefaultListModel model) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.addToListModel(this, channel, model);
            }
        }
    }

    /**
     * Every listener must confirm; with no listeners the mask is allowed.
     */
    private boolean allowMask(String name) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (!win.confirmQuit(this, name)) return false;
            }
        }
        return true;
    }

    /**
     * Listeners are asked in order and the first non-null file wins; null means no listener chose
     * one.
     */
    private File chooseFile(Component parent) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                File f = win.chooseFile(this, parent);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void notifyFileEvent(DccTransfer transfer, String text) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyTargetText(this, transfer, text);
            }
        }
    }

    private void notifyRefresh() {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                win.notifyNew(this);
            }
        }
    }

    private File findFile(Object source) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                File f = win.chooseSaveFile(this, source);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Only the first listener that is the default owner is asked. With none, 1 is returned.
     */
    private int resolveAction(String text, Object source) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.askWithObject(this, text, source);
            }
        }
        return 1;
    }

    /**
     * True only when the prompt writes 2 into out. If no listener is the default owner, out keeps
     * its initial value.
     */
    private boolean isConfirmed(String title, String message, Object owner) {
        MutableInt out = new MutableInt();
        renderText(owner, message, 72, title, null, null, out, false);
        return out.value == 2;
    }

    private String formatMessage(String message, String title, String value, Object owner, boolean flag) {
        int flags = flag ? 1 : 2049;
        return renderText(owner, message, flags, title, null, value, null, false);
    }

    private boolean handleInput(String first, String second) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                // The first listener that accepts the invite ends the search; false when none
                // accept or there are no listeners.
                if (win.confirmInvite(this, first, second)) return true;
            }
        }
        return false;
    }

    public final File findFileFor(Object source) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                File f = win.chooseOpenFile(this, source);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Only the first default-owner listener renders the prompt; null is returned when there is
     * none, and result is left untouched.
     */
    public final String renderText(Object owner, String message, int flags, String title, String text, String value, MutableInt result, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.askWithPrompt(this, owner, message, flags, title, text, value, result, flag);
            }
        }
        return null;
    }

    public final Object queryObject(Object target, int command, Object arg) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.dispatchWindowCommand(this, target, command, arg);
            }
        }
        return null;
    }

    /**
     * Only the first default-owner listener is told; later ones are skipped.
     */
    public final void selectTimeText(boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) { win.showChannelWindow(this, flag); return; }
            }
        }
    }

    public final void setStringFlag(String text, boolean flag) {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) { win.notifyStringFlag(this, text, flag); return; }
            }
        }
    }

    public final String getDescription() {
        return lookupBrowserUrl();
    }

    private String lookupBrowserUrl() {
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); ++i) {
                WindowManager.FrameOwner win = (WindowManager.FrameOwner) this.listeners.elementAt(i);
                if (win.isDefaultOwner()) return win.getBrowserUrl(this);
            }
        }
        return null;
    }

    /**
     * Routes one message to every document that should show it. The map is emptied on entry and
     * before each return, so the dedupe only ever covers the current message. The early returns
     * above the query step happen while the map is still empty.
     */
    private void routeMessage(Message msg, IrcDocument explicitDoc) {
        this.aliasMap.clear();

        // Ignore reports are dropped before any document sees them when skipIgnored is set, even
        // if a caller named an explicit document.
        if (msg instanceof IgnoreReport && this.settings.skipIgnored) return;

        // Unrecognised lines are always logged in verbose mode. Mode 1 hides only lines without
        // text, mode 3 hides all of them, and any other mode shows them. Verbose mode overrides
        // both hiding modes.
        if (msg instanceof MessageLine) {
            if (Log.verbose) {
                Log.log("Unknown message: " + msg.getRawText());
            }
            MessageLine lm = (MessageLine) msg;
            switch (this.settings.unknownMsgs) {
                case 1:
                    if (!lm.hasText() && !Log.verbose) return;
                    break;
                case 3:
                    if (!Log.verbose) return;
                    break;
                default:
                    break;
            }
        }

        QueryModel query = null;
        if (msg instanceof NoticeOrPrivmsgLine) {
            String id = ((NoticeOrPrivmsgLine) msg).target;
            query = this.findQuery(id);
        } else if (msg instanceof PrivateMessage) {
            PrivateMessage pm = (PrivateMessage) msg;
            query = this.findQuery(pm.target);
        } else if (msg instanceof ActionMessage) {
            ActionMessage am = (ActionMessage) msg;
            query = am.sender;
        }

        // The query's own document receives the message first. With skipQueries set, only that
        // document and the explicit one are updated; channels, the main window and the fallback
        // are skipped.
        if (query != null) {
            IrcDocument queryDoc = query.state;
            if (this.aliasMap.get(queryDoc) == null) {
                query.attach(msg);
                this.aliasMap.put(queryDoc, queryDoc);
            }
            if (this.settings.skipQueries) {
                if (explicitDoc != null && this.aliasMap.get(explicitDoc) == null) {
                    explicitDoc.applyUpdate(msg);
                }
                this.aliasMap.clear();
                return;
            }
        }

        int messageId = msg.messageId;
        // Only messageId -3 and -4 take the broadcast branch below. Every other id is matched by
        // type, and ids with no matching type reach only the fallback document.
        if (messageId != -3 && messageId != -4) {
            if (msg instanceof ConnectionInfo) {
                ConnectionInfo ci = (ConnectionInfo) msg;
                if (ci.isOpen()) {
                    // A ready connection event goes to every channel and to the explicit document,
                    // then returns, so the active target and main window fallback are not used.
                    if (ci.isReady()) {
                        // The channel table is read under this lock. The explicit and fallback
                        // document updates run outside it.
                        synchronized (this.lock) {
                            if (this.channels != null) {
                                Enumeration e2 = this.channels.elements();
                                while (e2.hasMoreElements()) {
                                    Channel ch2 = (Channel) e2.nextElement();
                                    IrcDocument doc = ch2.document;
                                    if (this.aliasMap.get(doc) != null) continue;
                                    ch2.appendLine(msg);
                                    this.aliasMap.put(doc, doc);
                                }
                            }
                        }
                        if (explicitDoc != null && this.aliasMap.get(explicitDoc) == null) {
                            explicitDoc.applyUpdate(msg);
                        }
                        this.aliasMap.clear();
                        return;
                    } else if (ci.isOpen()) {
                        Channel ch3 = ci.getSession();
                        // A channel event reaches only its own channel, and only if that channel
                        // is still joined. Otherwise it is logged in verbose mode and falls
                        // through to the fallback document.
                        if (ch3 != null && this.isChannelJoined(ch3, false)) {
                            IrcDocument doc = ch3.document;
                            if (this.aliasMap.get(doc) == null) {
                                ch3.appendLine(msg);
                                this.aliasMap.put(doc, doc);
                            }
                            if (explicitDoc != null && this.aliasMap.get(explicitDoc) == null) {
                                explicitDoc.applyUpdate(msg);
                            }
                            this.aliasMap.clear();
                            return;
                        }
                        if (Log.verbose) {
                            Log.log("Unknown channel [7]: " + (ch3 != null ? ch3.name : null));
                            Log.log(" Message: " + msg.getRawText());
                        }
                    }
                }
            } else if (msg instanceof Labeled) {
                Labeled labeled = (Labeled) msg;
                if (labeled.getCeObject()) {
                    synchronized (this.lock) {
                        // With forwardNicks set, a labelled event is copied to each channel whose
                        // nick list holds that label. A document shared by several channels still
                        // gets one copy.
                        if (this.settings.forwardNicks && this.channels != null) {
                            String target2 = labeled.getLabel();
                            Enumeration e3 = this.channels.elements();
                            while (e3.hasMoreElements()) {
                                Channel ch4 = (Channel) e3.nextElement();
                                IrcDocument doc = ch4.document;
                                if (this.aliasMap.get(doc) != null) continue;
                                if (!ch4.hasNick(target2)) continue;
                                ch4.appendLine(msg);
                                this.aliasMap.put(doc, doc);
                            }
                        }
                    }
                }
            }
        } else {
            // these messages go to every channel and to the main window
            synchronized (this.lock) {
                if (this.channels != null) {
                    Enumeration e = this.channels.elements();
                    while (e.hasMoreElements()) {
                        Channel ch = (Channel) e.nextElement();
                        IrcDocument doc = ch.document;
                        if (this.aliasMap.get(doc) != null) continue;
                        ch.appendLine(msg);
                        this.aliasMap.put(doc, doc);
                    }
                }
            }
            if (this.aliasMap.get(this.window) == null) {
                this.window.applyUpdate(msg);
                this.aliasMap.put(this.window, this.window);
            }
        }

        // The fallback is the explicit document, else the active target when forwardDefDoc is set,
        // else the main window. It is skipped if it already received the message above.
        IrcDocument fallback;
        if (explicitDoc != null) {
            fallback = explicitDoc;
        } else {
            fallback = this.settings.forwardDefDoc ? this.activeTarget : null;
            if (fallback == null) fallback = this.window;
        }
        if (this.aliasMap.get(fallback) == null) {
            fallback.applyUpdate(msg);
        }
        this.aliasMap.clear();
    }

    private boolean authenticate(CommandArgs ctx) {
        // Never forces a reset, so an already unlocked store returns true without prompting.
        return this.authenticateKey(ctx, null, false);
    }

    /**
     * Unlocks the Blowfish settings. The key is taken from masterKey if it is non-empty, then from
     * the server's stored key, then from a prompt. It returns whether the settings end up
     * unlocked.
     */
    private boolean authenticateKey(CommandArgs ctx, String masterKey, boolean forceReset) {
        boolean ok;
        BlowfishSettings bf = this.server.getSettings();
        if (bf == null) {
            this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errInit"), ctx);
            return false;
        }
        boolean wasUnlocked = bf.isUnlocked();
        // Without forceReset, an unlocked store returns true at once and no key is asked for.
        if (wasUnlocked && !forceReset) {
            return true;
        }
        String key = masterKey;
        if (key == null || key.length() == 0) {
            key = this.server.masterKey;
            if (key == null) {
                key = this.promptForKey(bf, ctx);
            }
            // A cancelled prompt is not an error; the current state is returned, which is true
            // only under forceReset on an already unlocked store.
            if (key == null) {
                return bf.isUnlocked();
            }
        }

        // When the store is already unlocked, setKey acts as a master key change. A failure leaves
        // it unlocked and is reported only as a message.
        if (bf.isUnlocked()) {
            if (!bf.setKey(key)) {
                this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errKey2"), ctx);
            } else {
                this.sendNoticeWithLevel(Lang.getStringOrEmpty("irc.blowfish.mkChanged"), ctx, 56);
            }
        } else if (!bf.setKey(key)) {
            // After too many failed tries the user must confirm. The store is then locked and one
            // fresh key is asked for, with no further retry if that key also fails.
            if (bf.isLockedOut()) {
                if (!this.isConfirmed(Lang.getDecodedString("irc.blowfish.mkTitle"), Lang.getStringOrEmpty("irc.blowfish.errTries"), ctx.owner)) {
                    return false;
                }
                bf.lock();
                key = this.promptForKey(bf, ctx);
                if (key == null) {
                    return false;
                }
                if (!bf.setKey(key)) {
                    this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errKey2"), ctx);
                }
            } else {
                this.sendMessage(Lang.getStringOrEmpty("irc.blowfish.errMKey"), ctx);
            }
        } else {
            this.sendNoticeWithLevel(Lang.getStringOrEmpty("irc.blowfish.unlocked"), ctx, 56);
        }
        // Tabs are stopped only on a locked-to-unlocked change, not when a key is re-set on a
        // store that was already open.
        if ((ok = bf.isUnlocked()) && !wasUnlocked) {
            this.server.repaintFrames();
        }
        return ok;
    }

    // Close all log files and set var to null.
    public final void closeAllLogs() {
        // Each field is cleared before its writers are closed, so findLogFile and addLogFile see
        // no list while the closing runs.
        if (channelList3 != null) {
            final Vector temp = channelList3;
            channelList3 = null;
            closeLogs(temp);
        }
        if (channelList2 != null) {
            final Vector temp = channelList2;
            channelList2 = null;
            closeLogs(temp);
        }
        // closeLogs never touches handlers, so handlers is iterated safely here and dropped only
        // afterwards.
        if (handlers != null) {
            closeLogs(handlers);
            handlers = null;
        }

    }

    private void closeLogs(final Vector v) {
        closeWindowLogs(v, false);
    }

    /**
     * When removeFromMembers is true, v must be a different Vector from handlers and handlers must
     * be non-null. Removing from the Vector being iterated would shift the indices and skip every
     * other writer.
     */
    private void closeWindowLogs(final Vector v, final boolean removeFromMembers) {
        for (int i = 0; i < v.size(); i++) {
            final LogWriter w = (LogWriter) v.elementAt(i);
            w.close();
            if (removeFromMembers) {
                handlers.remove(w);
            }
        }
    }

    private void clearWindowLog(final IrcDocument doc) {
        // The handlers will also be removed from handlers by closeWindowLogs().
        final Vector v = doc.observers;
        if (v == null) {
            return;
        }
        // The observers are detached first, so a second call for the same document returns early
        // instead of closing the writers twice.
        doc.observers = null;
        closeWindowLogs(v, true);
        // This assumes every writer in doc.observers is also listed in handlers, so handlers is
        // non-null here.
        if (handlers.size() == 0) {
            handlers = null;
        }
    }

    private void onDocumentClosed(final IrcDocument doc) {
        clearWindowLog(doc);
    }

    // Re-announces the current key for the source of every window.
    public final void refreshAllKeys() {
        forEachMember(new ResultListener() {
            public final void apply(final IrcDocument w, final Object value) {
                // Windows without a value are skipped.
                if (value == null) {
                    return;
                }
                final String n;
                if ((n = getSourceName(value)) != null) {
                    final String key = getKey(n);
                    notifyModeChange(n, key);
                }
            }
        });
    }

    private String promptForKey(final BlowfishSettings bs, final CommandArgs ca) {
        final String prompt = Lang.getStringOrEmpty("irc.blowfish.keyPrompt");
        final String title = Lang.getDecodedString("irc.blowfish.mkTitle");
        String fieldLabel = null;
        int flags = 2114;
        // Without a master key, or while the settings are locked, the dialog uses other flags and
        // shows a key field label.
        if (!bs.hasMasterKey() || !bs.isUnlocked()) {
            flags = 3138;
            fieldLabel = Lang.getString("irc.blowfish.key") + ": ";
        }
        final MutableInt result = new MutableInt();
        final String key = renderText(ca.owner, prompt, flags, title, fieldLabel, "", result, false);
        // Any non-zero dialog result yields null rather than the entered text.
        if (result.value != 0) {
            return null;
        }
        return key;
    }

    /**
     * Returns true if key added.
     */
    final private boolean setKey(final String n, final String keyPass) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        // Listeners are notified only when addKey reports success, so a rejected key leaves
        // windows unchanged.
        final boolean r = bs.addKey(settings, n, keyPass);
        if (r) {
            notifyModeChange(n, keyPass);
        }
        return r;
    }

    public final String getKey(final String n) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return null;
        }
        return bs.getKey(settings, n);
    }

    /**
     * Remove key.
     */
    final private boolean removeKey(final String n) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        final boolean r = bs.removeKey(settings, n);
        if (r) {
            notifyModeChange(n, null);
        }
        return r;
    }

    /**
     * Returns total keys removed.
     */
    private int removeAllKeys() {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return 0;
        }
        int i = 0;
        // Only successful removals are counted. No settings or no enumerator gives 0.
        final KeyStore.KeyEnumerator e = bs.getKeySnapshot(settings);
        if (e != null) {
            while (e.hasMoreElements()) {
                if (removeKey(e.nextEntry().getName())) {
                    i++;
                }
            }
        }
        return i;
    }

    private boolean renewKey(final String user, final boolean shared) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        final MutableBoolean e = new MutableBoolean();
        final MutableBoolean o = new MutableBoolean();
        final String src = bs.getKeyWithFlags(settings, user, shared, e, o);
        if (src == null) {
            return false;
        }
        // Listeners are told only when o is set and e differs from shared. The key is passed when
        // shared is true, and null otherwise.
        if (o.value && !e.matchesValue(shared)) {
            notifyModeChange(user, shared ? src : null);
        }
        return true;
    }

    private boolean applyKeyOptions(final String user, MutableBoolean e) {
        final BlowfishSettings bs = server.getSettings();
        if (bs == null) {
            return false;
        }
        // Callers may pass null when they don't need the status back.
        if (e == null) {
            e = new MutableBoolean();
        }
        final MutableBoolean changed = new MutableBoolean();
        final String src = bs.getKeyWithStatus(settings, user, e, changed);
        if (src == null) {
            return false;
        }
        if (changed.value) {
            notifyModeChange(user, e.value ? src : null);
        }
        return true;
    }

    /**
     * Returns encrypted text, or the original text where it is sent unencrypted.
     * Bit 0 of security sends the text unencrypted, bit 4 reports unencrypted text
     * by throwing EncryptionException; security 4, with or without bit 4, fails when no key is
     * usable.
     */
    public final String decryptMessage(final String recipient, final String text, final int security, final Object refToGetOwnerTarget) throws Exception {
        // Bit 0 is tested before the null check, so null text with bit 0 set comes back as null,
        // or is thrown inside an EncryptionException when bit 4 is set.
        if ((security & 1) == 1) {
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
        if (text == null) {
            return null;
        }
        // A leading backtick forces plain text and the backtick is dropped, e.g. "`hi" is sent as
        // "hi". Bit 4 still turns this into an EncryptionException carrying "hi".
        if (text.length() > 0 && text.charAt(0) == '`') {
            final String s = text.substring(1);
            if ((security & 0x10) == 16) {
                throw new EncryptionException(s);
            }
            return s;
        }
        if (recipient == null) {
            // Only security 4, with or without bit 4, takes the failing path. A value with bit 2
            // and other bits set falls through to the bit 4 check.
            if ((security & ~0x10) == 4) {
                reportKeyError(recipient, text, true, refToGetOwnerTarget);
                throw new Exception("No key!");
            }
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
        final KeyStore cc = settings.listener;
        if (cc == null) {
            if ((security & ~0x10) == 4) {
                reportKeyError(recipient, text, true, refToGetOwnerTarget);
                throw new Exception("No key!");
            }
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
        try {
            final String encrypted = cc.encrypt(recipient, text);
            if (encrypted != null || (security & ~0x10) != 4) return encrypted;
        } catch (final Exception e) {
            // With security 4 the error is reported and the original exception is rethrown, so the
            // caller sends nothing.
            if ((security & ~0x10) == 4) {
                reportKeyError(recipient, text, false, refToGetOwnerTarget);
                throw e;
            }
            if ((security & 0x10) == 16) {
                throw new EncryptionException(text);
            }
            return text;
        }
        // No usable key for the recipient in the store: security 4 fails here too.
        reportKeyError(recipient, text, true, refToGetOwnerTarget);
        throw new Exception("No key!");
    }

    /**
     * Returns decrypted text or null.
     */
    public final String decryptIncoming(final String nametarget, final String message) throws MeowException {
        // Returns null for lines that are not Blowfish messages and when no key store is set; meow
        // requests and replies are raised as MeowException rather than decrypted.
        if (!BlowfishCipher.isBlowfishMessage(message)) {
            return null;
        }
        if (message.startsWith("mcps meow meowreply")) {
            throw new MeowException(nametarget, message, true);
        }
        // "mcps meow meowreply" is tested before "mcps meow meow" because the request prefix is
        // also a prefix of the reply, so swapping the two checks would turn every reply into a
        // request.
        if (message.startsWith("mcps meow meow")) {
            throw new MeowException(nametarget, message, false);
        }
        final KeyStore cc = settings.listener;
        if (cc == null) {
            return null;
        }
        return cc.decrypt(nametarget, message);
    }

    private void reportKeyError(final String nametarget, final String message, final boolean fKey, final Object refToGetOwnerTarget) {
        // With fKey the report names the target, otherwise it quotes the message.
        final String k = fKey ? "irc.blowfish.errNoKey" : "irc.blowfish.errEncrypt";
        final String a = fKey ? nametarget : message;
        final String s = Lang.formatOne(k, a);
        // A null target is passed on as a null document. Other unknown types are only logged when
        // verbose.
        if (refToGetOwnerTarget == null || refToGetOwnerTarget instanceof IrcDocument) {
            sendMessageTo(s, (IrcDocument) refToGetOwnerTarget);
        } else if (refToGetOwnerTarget instanceof DccChat) {
            sendMessageTo(s, ((DccChat) refToGetOwnerTarget).messageSink);
        } else if (refToGetOwnerTarget instanceof CommandArgs) {
            sendMessage(s, (CommandArgs) refToGetOwnerTarget);
        } else {
            if (Log.verbose) {
                Log.log("Invalid target: " + refToGetOwnerTarget);
            }
        }
    }

    public final LogWriter findLogFile(final File file, final boolean fMainLog) {
        // fMainLog selects channelList3, otherwise channelList2. A null list means there are no
        // writers of that kind.
        if (fMainLog) {
            if (channelList3 == null) {
                return null;
            }
            for (int i = 0; i < channelList3.size(); i++) {
                final LogWriter w = (LogWriter) channelList3.elementAt(i);
                if (w.file.equals(file)) {
                    return w;
                }
            }
        } else {
            if (channelList2 == null) {
                return null;
            }
            for (int i = 0; i < channelList2.size(); i++) {
                final LogWriter w = (LogWriter) channelList2.elementAt(i);
                if (w.file.equals(file)) {
                    return w;
                }

            }
        }
        return null;
    }

    public final void addLogFile(final LogWriter lw, final boolean fMainLog) {
        // The header is written before the writer is listed. The lists are created on first use.
        lw.writeHeader();
        Vector list;
        if (fMainLog) {
            if (channelList3 == null) {
                channelList3 = new Vector();
            }
            list = channelList3;
        } else {
            if (channelList2 == null) {
                channelList2 = new Vector();
            }
            list = channelList2;
        }
        list.addElement(lw);
    }

    public final void removeLogFile(final LogWriter lw, final boolean fMainLog) {
        // The list must exist. It is set back to null once empty, so null keeps meaning "none".
        if (fMainLog) {
            channelList3.remove(lw);
            if (channelList3.size() == 0) {
                channelList3 = null;
            }
        } else {
            channelList2.remove(lw);
            if (channelList2.size() == 0) {
                channelList2 = null;
            }
        }
        lw.close();
    }

    public final LogWriter findWindowLog(final File file, final IrcDocument doc) {
        if (handlers == null) {
            return null;
        }
        for (int i = 0; i < handlers.size(); i++) {
            final LogWriter w = (LogWriter) handlers.elementAt(i);
            // Both the document and the file must match, so one file can be attached to several
            // windows.
            if (w.listener == doc && w.file.equals(file)) {
                return w;
            }
        }
        return null;
    }

    public final void addWindowLog(final LogWriter lw) {
        if (handlers == null) {
            handlers = new Vector();
        }
        handlers.addElement(lw);
        lw.writeHeader();
    }

    public final void removeWindowLog(final LogWriter lw) {
        // handlers must be non-null here. It returns to null once the last window writer is gone.
        handlers.remove(lw);
        lw.close();
        if (handlers.size() == 0) {
            handlers = null;
        }
    }

    /**
     * Channel writers are first gathered into a separate Vector, because closeWindowLogs removes
     * each one from handlers while it loops.
     */
    private void closeChannelLogs() {
        if (handlers == null) {
            return;
        }
        Vector v = null;
        for (int i = 0; i < handlers.size(); i++) {
            final LogWriter w = (LogWriter) handlers.elementAt(i);
            if (w.owner instanceof Channel) {
                if (v == null) {
                    v = new Vector();
                }
                v.addElement(w);
            }
        }
        if (v != null) {
            closeWindowLogs(v, true);
            if (handlers.size() == 0) {
                handlers = null;

            }
        }
    }

    // Closes every open query; closeQuery keeps each one for reuse when recycleQueries is set.
    private void closeQueries(boolean all) {
        Vector open = new Vector();
        synchronized (queryLock) {
            if (openQueries == null) return;
            open.addAll(openQueries.values());
        }
        for (int i = 0; i < open.size(); i++)
            closeQuery((QueryModel) open.elementAt(i));
    }

    // A list reply (invite 346/347, except 348/349, ban 367/368) that a pending list handler of
    // that channel takes is not shown.
    private boolean handleListReply(int code, String chan, HostMask2 line) {
        Object[] reply = new Object[2];
        reply[0] = chan;
        reply[1] = line;
        return dispatchToHandler(code, reply);
    }

    // The window of a channel that was left stays open; a "..." line marks where its talk ended.
    private void writeEllipsis(IrcDocument doc) {
        doc.applyUpdate(new TextNode(-8, null, this, "..."));
    }

    // /GTOPIC: the topic dialog for the channel; a confirmed topic is sent as /TOPIC sends it.
    private void editTopic(Channel channel, String channelName, String topic, boolean encrypt) {
        TopicDialog dialog = new TopicDialog(null, this, channelName, topic, encrypt);
        dialog.setVisible(true);
        if (dialog.confirmed)
            setTopic(channelName, dialog.getTopic(), dialog.isEncrypted() ? 2 : 1);
    }

    // Colours of the text in messages from this session (Message reads them when it is made).
    public final int getDisplayFlags() {
        return getStyles();
    }

    // Away state kept by setAwayState, for the script identifiers.
    public final boolean isAway() {
        return away;
    }

    public final String getAwayMessage() {
        return awayText;
    }

    public final long getAwayTime() {
        return away ? awaySince : 0L;
    }

  // A CTCP ACTION (/me) line: in a channel, in a query, or sent to a list of channels.
  static final class ActionMessage extends Message implements ConnectionInfo, ListListener {
    private Channel channel;
    private boolean toAll;
    public QueryModel sender;
    private String nick;
    private String target;
    private String text;
    public String extra;

    // from nick in a query
    public ActionMessage(int id, String raw, Object owner, String nick, String target, String text) {
      super(id, raw, owner);
      this.nick = nick;
      this.target = target;
      this.text = text;
      if (owner instanceof IrcSession)
        this.sender = ((IrcSession) owner).findQuery(nick);
    }

    // from nick in a channel
    public ActionMessage(int id, String raw, Object owner, Channel channel, String target, String nick, String text) {
      super(id, raw, owner);
      this.channel = channel;
      this.nick = nick;
      this.target = target;
      this.text = text;
    }

    // own action in a query
    public ActionMessage(int id, String raw, Object owner, QueryModel query, String nick, String target, String text) {
      super(id, raw, owner);
      this.sender = query;
      this.nick = nick;
      this.target = target;
      this.text = text;
    }

    // own action sent to a list of channels: shown in every channel
    public ActionMessage(int id, String raw, Object owner, String nick, String text) {
      super(id, raw, owner);
      this.toAll = true;
      this.nick = nick;
      this.text = text;
    }

    public final boolean isOpen() {
      return channel != null || toAll;
    }

    public final Channel getSession() {
      return channel;
    }

    public final boolean isReady() {
      return toAll;
    }

    // the encrypted form of the text
    public final void addItem(String item) {
      extra = item;
    }

    public final void removeItem(String item) {
      text = item;
    }

    public final void writeContent(IrcDocument doc) {
      writeAction(doc, nick, extra != null);
      if (text != null)
        writeText(doc, text);
      writeEnd(doc);
    }

    public final boolean writeLine(PrintWriter pw, int mode) {
      if (writeLogLine(pw, mode))
        return true;
      if (mode != 2)
        return false;
      writeStarMessage(pw, nick, extra != null);
      if (text != null)
        pw.print(text);
      pw.println();
      return true;
    }

    // An own action has no raw line: ":nick PRIVMSG target :\001ACTION text\001" is rebuilt.
    public final String getRawText() {
      String raw = super.getRawText();
      if (raw != null || target == null)
        return raw;
      return ":" + nick + " PRIVMSG " + target + " :\u0001ACTION" + (text != null ? " " + text : "") + "\u0001";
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

  // -----------------------------------------------------------
  // { Defs }
  // -----------------------------------------------------------

  private interface ResultListener {
    /**
     * Called once for each document visited by forEachMember.
     */
    void apply(IrcDocument doc, Object printer);
  }
    private interface TaskMatcher {
        /**
         * @return true if the task is counted.
         */
        boolean accept(ScheduledTask task, Object _secondParm);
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
        info.server = reply.getWord(2);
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
            info.addChannel(tokens.nextToken());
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
        guser.runScript((String)this.hostmasks[0], this.secure, this.authFormat, this.authEmail, this.commandArgs);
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

      IrcSession.this.joinChannelWithKey(this.channelName, this.channelKey);
      return true; } 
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
      return IrcSession.toUpperKey(this.taskName);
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

    public final int runTask() {
      IrcDocument document = IrcSession.this.window;
      return runAt(new ContextItem(IrcSession.this, this, null, document), 0, null, true);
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
          runTask();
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

	public final class ChannelUserList extends ListHandler {

   public ChannelUserList(String channel, int timeout) {
      super(channel, timeout);
   }

   /**
    * Only the entry numeric 346 and the end numeric 347 are passed on to the base check; every
    * other reply is refused here.
    */
   public final boolean accepts(int reply, Object p2) {
   	if (reply != 346 && reply != 347) return false;
   	return super.accepts(reply, p2);
   }

   public final boolean isEndReply(int reply) {
   	return (reply == 347) ? true : false;
   }

   public final DefaultListModel createModel() {
      // A channel that is not found gets a fresh model that no channel holds, so its entries are
      // not kept with any channel.
      Channel chan = findChannel(listName);
      return (chan != null) ? chan.getInviteList() : new DefaultListModel();
   }

   public final void populate(String channel, DefaultListModel model) {
     notifyMaskList(channel, model);
  }

}

	public final class ExceptListEntry extends ListHandler {

		public ExceptListEntry(String listName, int replies) {
			super(listName, replies);
		}

		public final boolean accepts(int reply, Object param) {
			if ((reply != 348) && (reply != 349)) return false;
			return super.accepts(reply, param);
		}

		public final boolean isEndReply(int reply) {
			// 349 :End channel Exception List
			return (reply == 349);
		}

		public final DefaultListModel createModel() {
			final Channel channel;
			if ((channel = findChannel(listName)) != null) {
				return channel.getExceptList();
			}

			return new DefaultListModel();
		}

		public final void populate(String param, DefaultListModel exceptList) {
			notifyListUpdate(param, exceptList);
		}
	}

    public final class EncryptionException extends Exception {
        /**
         * The text that was not encrypted, with any leading backtick already removed.
         */
        public String message;

        public EncryptionException(final String s) {
            super("Not encrypted!");
            message = s;
        }
    }

    public final class MeowException extends Exception {
        private String target;
        private String line;
        private boolean isReply;

        public MeowException(final String nt, final String line, final boolean reply) {
            super("Meow request.");
            target = nt;
            this.line = line;
            isReply = reply;
        }

        public final void respond(final String source, final String name, final IrcDocument doc) {
            final BlowfishSettings bs = server.getSettings();
            // Meow lines are ignored entirely when there are no Blowfish settings or handleMeow is
            // off.
            if (bs == null || !bs.handleMeow) {
                return;
            }
            String msg;
            final String[] toks;
            if (isReply) {
                // A reply has the form built below: "mcps meow meowreply <id> <target> [<ver>]
                // <nick> -> <status>". Token 4 is the target, and the status is everything after
                // "->".
                if ((toks = line.split("\\s+")) == null || toks.length < 5) {
                    return;
                }
                final String peer = toks[4];
                final int i;
                if ((i = line.indexOf('[')) == -1) {
                    return;
                }
                final int j;
                if ((j = line.indexOf(']', i + 1)) == -1) {
                    return;
                }
                line.substring(i + 1, j);
                final int k;
                if ((k = line.indexOf("->", j + 1)) == -1) {
                    return;
                }
                final String status = line.substring(k + 2).trim();

                msg = " " + Lang.formatThree("irc.blowfish.meowAns", name, peer, status);
                dispatchMessage(new TextItem(-121, source, this, name, msg, 56), doc);
            } else {
                // The request is shown before its tokens are checked, so even malformed requests
                // appear in the window.
                msg = Lang.formatTwo("irc.blowfish.meowReq", name, target);
                dispatchMessage(new TextItem(-120, source, this, name, msg, 56), doc);

                if ((toks = line.split("\\s+")) == null || toks.length < 6) {
                    return;
                }
                // Token 3 is the request id that gets echoed back. Token 5 is the encrypted probe,
                // which gets "mcps " put back in front so it decrypts like a normal message.
                final String reqid = toks[3];
                final String meowMsg = "mcps " + toks[5];
                String decMeow;
                // A probe that itself looks like a meow line throws MeowException here. It is
                // treated like a missing key.
                try {
                    decMeow = decryptIncoming(target, meowMsg);
                } catch (final MeowException e2) {
                    if (Log.verbose) {
                        e2.printStackTrace();
                    }
                    decMeow = null;
                }
                // Only a probe that decrypts to exactly "meow" counts as success. Any other result
                // means the key is present but wrong.
                final String status = decMeow == null ? "no key set or encryption deactivated" : (!decMeow.equals("meow") ? "key set but decryption fails" : "successful decryption");

                msg = "mcps meow meowreply " + reqid + " " + target + " [" + "1.12" + "] " + nick + " -> " + status;
                sendLine(new StringBuffer().append("NOTICE ").append(name).append(" :").append(msg).toString(), 0);
            }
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
        // A key that matches an existing entry must stand alone. The entry is taken out of the
        // list and the deactivation message is shown.
        if(entry != null) {
          if(tokenCount != 1) {
            String text;
            text = Lang.getStringOrEmpty("irc.errOneParam");
            sendMessage(text, args);
            return 8;
          }
          getEntries().removeElement(entry);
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
          channel = args.getCeObject();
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
      if(args.getCeObject() != null)
        chan = args.getCeObject().name;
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
          int at = 1;
          if(isChannelName(nick)) {
            chan = nick;
            nick = args.getToken(1);
            at = 2;
          }
          if(args.getTokenCount() > at)
            reason2 = args.getTokenRest(at);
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

   private class EchoCommand extends Command {
		private boolean encrypted;
		private boolean decrypted;
		public EchoCommand() {
			this(false, false);
		}

		/**
		 * The decrypting variant is registered as "DECRYPTECHO" (between DEC and DELKEY in the table),
		 * so that it does not replace "ECHO".
		 */
		public EchoCommand(boolean createEncrypted, final boolean createDecrypted) {
         	super(createEncrypted ? "ENCRYPTECHO" : createDecrypted ? "DECRYPTECHO" : "ECHO");
			encrypted = createEncrypted;
			decrypted = createDecrypted;
         	setMode(1, false);
		}

      	public final void fillParts(String[] parts) {
         	super.fillParts(parts);
         	parts[1] = addUrl("text");
         	String s = "Display a";
         	if (encrypted) s += "n encrypted";
         	else if (decrypted) s += " decrypted";
         	parts[2] = connModeValue(s + " text in this window. Nothing is sent.");
      	}

      /**
       * If there is no source name, or if decrypting throws or gives null, the text is echoed
       * unchanged by the last step. Exceptions are swallowed on purpose so that the echo still
       * happens.
       */
      public final int execute(CommandArgs args) {
			String echoText = args.getTextOrEmpty(false);
			if (encrypted) {
				String key = getSourceName(args.owner);
				if (key != null) {
					try {
						echoText = decryptMessage(key, echoText, 18, args);
						// Level 56 is the notice level used by all the key and encrypted-echo
						// output in this class.
						sendNoticeWithLevel(echoText, args, 56);
						return 0;
					}
					catch(Exception ex) {
					}
				}
			}
			else if (decrypted) {
				String key = getSourceName(args.owner);
				if(key != null) {
					try {
						String newMsg = decryptIncoming(key, echoText);
						if(newMsg != null) {
							sendNoticeWithLevel(newMsg, args, 56);
							return 0;
						}
					}
					catch(Exception ex) {
					}
				}
			}
			sendMessageCommand(echoText, args);
			return 0;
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
                if ((name = args.getToken(i)).startsWith("#")) {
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
                    if (command.active == disable) {
                        command.active = !disable;
                        String message = Lang.formatOne(disable ? "irc.cmd.disable" : "irc.cmd.enable", name);
                        IrcSession.this.sendMessageCommand(message, args);
                    }
                }
            }
            return 0;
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
            String name = args.getToken(0);
            String value = count == 2 ? args.getToken(1) : null;
            // Flag bits: z sets 1, c adds 2, and a positive -u lifetime adds 8. For example "-zc"
            // gives 3, and "-zcu 5" gives 11.
            int flags = 0;
            if (args.hasFlag('z')) {
                flags = 1;
            }
            if (args.hasFlag('c')) {
                flags |= 2;
            }
            long lifetime;
            // A lifetime of exactly 0 makes the command do nothing. The default -1 means no
            // lifetime.
            if ((lifetime = args.getFlagValue('u', -1)) == 0L) {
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
            if ((error = IrcSession.this.scriptEngine.changeVariable(args.data, name, value, flags, expiry, increment)) != null) {
                IrcSession.this.sendMessage(error, args);
                return 1;
            }
            return 0;
        }
    }

	private class KeyToggleCommand extends Command {

	   boolean enable;

   	public KeyToggleCommand(boolean enableKey) {
   		super(enableKey ? "ENABLEKEY" : "DISABLEKEY", 1);
   		enable = enableKey;
         setRange(0, 1, false);
   	}

   	public KeyToggleCommand() {
   		this(false);
   	}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[#channel|user]");
         String s = (enable) ? "Enable" : "Disable";
   		parts[2] = connModeValue(s + " Blowfish key.");
      }

      /**
       * A failed authenticate ends the command with 0 and no message. Without an argument, the
       * target is the name of the window's owner, and both must be non-null or the command fails
       * with 10.
       */
      public final int execute(CommandArgs args) {
         if (!authenticate(args)) return 0;
         Object source = null;
         String target;
		   if(args.getTokenCount() > 0) {
            target = args.getToken(0);
         }
         else {
		   	source = args.owner;
			   target = getSourceName(source);
			   if(source == null || target == null) {
  				   reportChanQueryDccOnly(this, args);
				   return 10;
            }
         }
         // A missing key is reported to the user, but the command still returns 0.
         boolean found = renewKey(target, enable);
         if (!found) {
             sendMessage(Lang.formatOne("irc.blowfish.errNoKey", target), args);
             return 0;
		   }
			sendNoticeWithLevel(Lang.formatOne(enable ?
               "irc.blowfish.enableKey" : "irc.blowfish.disableKey", target), args, 56);
			return 0;
      }
   }

	private class ActionCommand2 extends Command {
		private boolean hasTarget;

		public ActionCommand2() {
			this("ACTION", false);
		}

		public ActionCommand2(String command, boolean hasTarget) {
			super(command, 1);
			this.hasTarget = hasTarget;
			setRange(-1, -1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl((hasTarget) ? "" : "");
			args[2] = connModeValue("Send an action text to the channel or query.");
		}

		public final int execute(CommandArgs args) {
			String text = null;
			String target = null;
			Channel channel = null;
			QueryModel mpWindow = null;

			int tokens = args.getTokenCount();

			if (hasTarget && (tokens > 0)) {
				target = args.getToken(0);
				if (isChannelName(target)) {
					if (tokens > 1) text = args.getTokenRest(1);
				} else {
					target = null;
					text = args.getTokenRest(0);
				}
			} else if (tokens > 0) {
				text = args.getTokenRest(0);
			}

			if (target == null) {
				channel = args.getCeObject();
				mpWindow = args.getCnObject();
				if ((channel == null) && (mpWindow == null)) {
					reportChanQueryOnly(this, args);
					return 6;
				}
			}
			if (text == null) text = "";

			if (target != null) {
				sendEmote(target, text);
			} else if (channel != null) {
				sendChannelEmote(channel, text);
			} else if (mpWindow != null) {
				sendQueryMessage(mpWindow, text);
			}

			return 0;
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

    private class CommandBase extends Command {
        private boolean whowas;
        private boolean gui;

        public CommandBase() {
            this(false, false);
        }

        public CommandBase(final boolean gui) {
            this(false, gui);
        }

        public CommandBase(final boolean whowas, final boolean gui) {
            // The flags pick the command name: whowas=true with gui=false gives "WHOWAS", and both
            // true give "GWHOWAS".
            super(whowas ? (gui ? "GWHOWAS" : "WHOWAS") : (gui ? "GWHOIS" : "WHOIS"));
            this.gui = gui;
            this.whowas = whowas;
            setMode(1, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            String sh = "Display information about a user";
            if (whowas) {
                sh += " who left IRC";
            }
            if (gui) {
                sh += "in a GUI window";
            }
            sh += ".";

            super.fillParts(parts);
            parts[1] = addUrl("nick");
            parts[2] = connModeValue(sh);
        }

        @Override
        public final int execute(final CommandArgs ca) {
            String str;
            if ((str = ca.getText()) == null) {
                sendMessage(Lang.getStringOrEmpty("irc.errParamMissing"), ca);
                return 8;
            }
            if (gui) {
                final int timeout = 30000;

                // Trim nickname first.
                {
                    str = StringUtil.trimSpaces(str);
                    // The GUI variant accepts exactly one nick. Empty text or text with inner
                    // spaces is rejected with code 8.
                    if (str.length() == 0 || str.indexOf(' ') != -1) {
                        sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), ca);
                        return 8;
                    }
                    // If a matching handler is already waiting, the command returns 0 without
                    // sending a second request, so repeated GWHOIS calls within the 30000 timeout
                    // give one server query.
                    final WhoisHandler wh = new WhoisHandler(str, !whowas, timeout);
                    final WhoisHandler other = (WhoisHandler) findMatchingHandler(wh);
                    if (other != null) {
                        return 0;
                    }
                    enqueueHandler(wh);
                }
            }
            final String cmd = whowas ? "WHOWAS" : "WHOIS";
            sendLine(cmd + " " + str, 0);
            return 0;
        }
    }

	private abstract class ListCommand extends Command {

   	private int modeValue;

   	public ListCommand(String name, int value) {
   		super(name, 1);
   		modeValue = value;
         setRange(0, 1, false);
   	}

   	public abstract String getListName();
   	public abstract char getModeChar();

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[#channel]");
   		parts[2] = connModeValue("Manage the " + getListName() + " of a channel.");
      }

   	/** Creates the handler that collects the list from the server replies */
   	public abstract ListHandler createEntry(String p1);
   	/** Returns the list already received for the channel, or null */
   	public abstract DefaultListModel getBanList(String p1);
   	public abstract void saveList(DefaultListModel model, String channel);
   	public abstract boolean acceptsEntry(String p1);

      /**
       * Only one request per list type and channel is sent. A list that is already held is shown
       * from memory, and a second call made while a request is pending sends nothing.
       */
      public final int execute(CommandArgs args) {
         String chan;
         if(args.getTokenCount() > 0) {
            chan = args.getToken(0);
         }
         else {
            Channel channel = args.getCeObject();
            if(channel == null) {
               reportChannelOnly(this, args);
               return 6;
            }
            chan = channel.name;
         }
         String p1 = chan;
    	   // When acceptsEntry is true the command ends here with 0: it shows no list and sends no
    	   // MODE query.
    	   if (acceptsEntry(p1)) {
            return 0;
         }
    		DefaultListModel model = getBanList(p1);
    		if (model != null) {
    			saveList(model, p1);
    			return 0;
    		}

    		// The handler is built before the pending check, so it is dropped unused when a
    		// request for this channel is already queued.
    		ListHandler handler = createEntry(p1);
         // modeValue is the first reply numeric of the list (346, 367 or 348), which is the key
         // for finding a pending handler.
         ListHandler existing = (ListHandler)findHandler(modeValue, p1);
         // a request for this list is already pending
	      if (existing != null) {
            return 0;
         }
         // The handler must be queued before the MODE line goes out so that it is in place when
         // the server's list replies arrive.
         enqueueHandler(handler);
	  		sendLine("MODE " + chan + " +" + getModeChar(), 0);

			return 0;
   	}

	}
//end class

//------------------------------------------------------------------------
public class ModeDelayCommand extends Command
{
    private char modeChar;

//------------------------------------------------------------------------
public ModeDelayCommand(String name, char modeChar)
{
    super(name, 1);
    this.modeChar = modeChar;
    setRange(2, 3, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);

    // Example: the 'o' subclass shows "Delay a +o mode change several seconds."
    String value = new StringBuffer("Delay a +").append(modeChar).
        append(" mode change several seconds.").toString();

    parts[1] = addUrl("delay [#channel] nick");
    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String parameter, channelName, userName;
    Channel schannel;
    int parcount = args.getTokenCount();
    int delay;
    double idelay;

    try
    {
        parameter = args.getToken(0);
        // The delay is given in seconds and may have a fraction; anything Double.parseDouble
        // rejects lands in the catch below and returns 8, like a negative value.
        idelay = Double.parseDouble(parameter);

        if (idelay < 0)
            throw new Exception("delay < 0");

        // delay is given in seconds, stored in milliseconds
        delay = (int) (idelay * 1000);
    }
    catch (Exception e)
    {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.pOpErrDelay"), args);
        return 8;
    }

    // With three parameters the channel must be one findChannel knows; with two, the active
    // channel is used, and lacking one the command reports channel-only and returns 6.
    if (parcount == 3)
    {
        channelName = args.getToken(1);
        if ((schannel = findChannel(channelName)) == null)
        {
            sendMessage(Lang.getStringOrEmpty("irc.cmd.pOpErrChan"), args);
            return 8;
        }
    }
    else
        if ((schannel = args.getCeObject()) == null)
        {
            reportChannelOnly(this, args);
            return 6;
        }

    // The nick is always the last parameter, so one lookup covers both the two-parameter form
    // "delay nick" and the three-parameter form "delay #channel nick".
    userName = args.getToken(parcount - 1);

    // startModeTimer gets the delay in milliseconds (2.5 s becomes 2500) and the mode letter of
    // this subclass; a false result is reported as a nick error and returns 1.
    if (!schannel.startModeTimer(userName, delay, modeChar, true))
    {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.pOpErrNick"), args);
        return 1;
    }

    return 0;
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

	/**
	 * Repeats the last line entered.
	 */
	private final class RepeatLineCommand extends Command {

		public RepeatLineCommand() {
			super("/");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Repeat the last line entered.");
		}

		public final int execute(CommandArgs args) {
			final MutableString resultBuffer = new MutableString();
			if (findLogEntry(resultBuffer, false)) {
				submit(args.owner, args.listener, resultBuffer.value);
			} else {
				SoundPlayer.play("error");
			}
			return 0;
		}
	}

	/**
	 * Repeats the last command entered.
	 */
	private final class RepeatCommand extends Command {

		public RepeatCommand() {
			super("!");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Repeat the last command entered.");
		}

		public final int execute(CommandArgs args) {
			final MutableString resultBuffer = new MutableString();
			if (findLogEntry(resultBuffer, true)) {
				submit(args.owner, args.listener, resultBuffer.value);
			} else {
				SoundPlayer.play("error");
			}
			return 0;
		}
	}

	/**
	 * Repeats the last command entered in the window of the caller.
	 */
	private final class RepeatAllCommand extends Command {

		public RepeatAllCommand() {
			super("!!");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Repeat the last command entered in this window.");
		}

		public final int execute(CommandArgs args) {
			final MutableString resultBuffer = new MutableString();
			if (searchLogFor(resultBuffer, args.owner, true)) {
				submit(args.owner, args.listener, resultBuffer.value);
			} else {
				SoundPlayer.play("error");
			}
			return 0;
		}
	}

	private final class ActShortCommand extends ActionCommand2 {

		public ActShortCommand() {
			super("ACT", false);
		}
	}

	private final class AutoInviteCommand extends Command {

		public AutoInviteCommand() {
			super("AJINVITE");
			setRange(0, 1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("");
			args[2] = connModeValue("Set the default auto invite handling.");
		}

		public final int execute(CommandArgs args) {
			if (args.getTokenCount() == 0) {
				String report = Lang.formatEscapedOne("irc.cmd.ajInvite", levelName(settings.inviteMode));
				sendMessageCommand(report, args);
				return 0;
			}

			String level = args.getToken(0);

			if (level.equalsIgnoreCase(levelName(3))) {
				settings.inviteMode = 3;
			} else if (level.equalsIgnoreCase(levelName(2))) {
				settings.inviteMode = 2;
			} else if (level.equalsIgnoreCase("off")) {
				settings.inviteMode = 1;
			} else return 8;
			return 0;
		}

		private static String levelName(int mode) {
			switch (mode) {
			case 1:
				return "off";
			case 2:
			case 3:
				// the names the settings file gives these modes
				return ConnectionConfig.inviteModeNames[ConnectionConfig.inviteModeIndex(mode)];
			}

			return "unknown";
		}
	}

	private final class AliasCommand extends Command {

		public AliasCommand() {
			super("ALIAS");
			setRange(1, -1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("command [code]");
			args[2] = connModeValue("Add an alias script.");
		}

		public final int execute(CommandArgs args) {
			String command;
			if ((command = args.getToken(0)).length() == 0) {
				sendMessage(Lang.getStringOrEmpty("irc.cmd.aliasEmpty"), args);
				return 8;
			}
			if (command.charAt(0) == '/') command = command.substring(1);

			String code = null;
			if (args.getTokenCount() > 1) code = args.getTokenRest(1);

			String text;
			if (code == null) {
				if (scriptEngine.removeAlias(command)) {
					text = Lang.formatOne("irc.cmd.aliasRemoved", args.getToken(0));
					sendMessageCommand(text, args);
					return 0;
				}

				text = Lang.getStringOrEmpty("irc.cmd.aliasNoCode");
			} else {
				ValueHolder resultReference = new ValueHolder();
				if (scriptEngine.defineAlias(command, code, 1, 0, resultReference)) {
					final Alias alias = (Alias)resultReference.value;
					text = Lang.formatOne((alias == null) ? "irc.cmd.aliasAdded" : "irc.cmd.aliasReplaced", args.getToken(0));
					sendMessageCommand(text, args);
					return 0;
				}

				text = Lang.getStringOrEmpty("irc.cmd.aliasInvName");
			}

			sendMessage(text, args);
			return 0;
		}
	}

	private final class AliasCheckCommand extends Command {

		private boolean checked = false;

		public AliasCheckCommand() {
			super("ALIASCHECK");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Check the alias command.");
		}

		public final int execute(CommandArgs args) {
			// if we didn't test this command yet, enter a couple
			// of demo aliases for testing purposes
			if (!checked) {
				checked = true;

				String[][] additional = Alias.getDemoScripts();
				for (int i = 0; i < additional.length; i++) {
					scriptEngine.addAlias(additional[i][0], additional[i][1], 4);
				}
			}

			// insert the /democode command
			submitInput(args.owner, args.listener, "/democode", 0, false, 2);

			return 0;
		}
	}

	/* --- nested classes --- nested classes --- nested classes --- nested classes --- */

	private final class AllChannelsActionCommand extends Command {

		public AllChannelsActionCommand() {
			super("AME", 1);
			setMode(1, true);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("text");
			args[2] = connModeValue("Send the action text to all active channels.");
		}

		public final int execute(CommandArgs args) {
			String text = args.getTextOrEmpty(false);

			String target;
			if ((target = getChannelNames()) == null) {
				sendMessage(Lang.getStringOrEmpty("irc.errNoChans"), args);
				return 6;
			}

			sendQueryAction(target, text);

			return 0;
		}
	}

	private final class AllChannelsMessageCommand extends Command {

		public AllChannelsMessageCommand() {
			super("AMSG", 1);
			setMode(1, true);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl("text");
			args[2] = connModeValue("Send the message to all active channels.");
		}

		public final int execute(CommandArgs args) {
			String text = args.getTextOrEmpty(false);

			String target;
			if ((target = getChannelNames()) == null) {
				sendMessage(Lang.getStringOrEmpty("irc.errNoChans"), args);
				return 6;
			}

			sendPlainMessage(target, text);

			return 0;
		}
	}

	private class UserLevelCommand extends Command implements Command.RowSource {

		private boolean guser;

		public UserLevelCommand() {
			this(false);
		}

		public UserLevelCommand(boolean guser) {
			super((guser) ? "GUSER" : "AUSER", 8);
			this.guser = guser;
			setRange(2, -1, false);
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[1] = addUrl((guser) ? "" : "");
			args[2] = connModeValue("Add a user level for script event handling.");
		}

		public final int countRows(int element) {
			return 1;
		}

		public final void fillRows(String[][] rows, int element) {
			rows[0][0] = "";
			rows[0][1] = null;
			rows[0][2] = connModeValue("Append an additional level.");
		}

		public final int execute(CommandArgs args) {
			int tokens = args.getTokenCount();

			boolean ignoreCoverage = args.hasFlag('a');

			String event = args.getToken(0);

			String userLevel;
			String command = null;
			if (guser) {
				userLevel = args.getToken(1);
				final String hostMask = accessList.getMask(userLevel);
				String levelStr = (tokens > 2) ? args.getToken(2) : null;

				boolean ok = false;
				int level = -1;
				if (levelStr != null) {
					try {
						level = Integer.parseInt(levelStr);
						ok = true;
					} catch (Exception ex) {}

					if (!ok) {
						command = args.getTokenRest(2);
					} else if (tokens > 3) {
						command = args.getTokenRest(3);
					}
				}
				if (!ok) level = 6;

				if (hostMask == null) {
					if (!isConnected()) {
						// the host mask has to be asked from the server
						sendMessage(Lang.getStringOrEmpty(""), args);
							return 5;
					}

					enqueueHandler(new UserhostHandler(userLevel, args, 30000, ignoreCoverage, event, command));
					return 0;
				}

				userLevel = HostMask2.formatMask(hostMask, level);
				if (userLevel == null) {
					sendMessage(Lang.getStringOrEmpty("irc.errType"), args);
					return 8;
				}
			} else {
				userLevel = args.getToken(1);
				if (tokens > 2) command = args.getTokenRest(2);
			}

			return scriptEngine.addUserLevel(IrcSession.this, args, ignoreCoverage, event, userLevel, command);
		}

		public final void runScript(String identifier, boolean plural, String command,
													String subject, CommandArgs args) {
			scriptEngine.addUserLevel(IrcSession.this, args, plural, command, identifier, subject);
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
      return findAutoOp(mask);
    }

    //*****************************************************************************
    @Override
    public final void addEntry(AutoRule entry) {
      // The cast means only OpEntry objects may be passed here; any other AutoRule throws
      // ClassCastException.
      settings.addAutoOp((AutoOpList) entry);
    }

    //*****************************************************************************
    @Override
    public final void applyEntries(String channelName, Vector nicks, boolean addColon) {
      addAutoOpEntry(channelName, nicks, addColon);
    }
  }

  private final class AutoVoiceCommand extends IrcSession.AutoCommand
  {
    public AutoVoiceCommand()
    {
      super("AVOICE");
    }
    /**
     * True gives the capitalised form for the start of a sentence.
     */
    public final String getTextOrEmpty(boolean paramBoolean) {
      return paramBoolean ? "Auto voice" : "auto voice";
    }
    public final boolean isEnabled() {
      return IrcSession.this.settings.autoVoicesUse;
    }
    public final void setEnabled(boolean paramBoolean) {
      IrcSession.this.settings.autoVoicesUse = paramBoolean;
    }
    public final Vector getEntries()
    {
      return IrcSession.this.settings.autoVoices;
    }
    public final AutoRule findEntry(String paramString)
    {
      return IrcSession.this.findAutoVoice(paramString);
    }
    public final void addEntry(AutoRule paramAutoRule)
    {
      IrcSession.this.settings.addAutoVoice((AutoVoiceMode)paramAutoRule);
    }
    public final void applyEntries(String paramString, Vector paramVector, boolean paramBoolean) {
      IrcSession.this.addAutoVoice(paramString, paramVector, paramBoolean);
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

        sendLine("AWAY :"+text, 0);
        state = text;
        isAway = true;
      }
      setAwayState(isAway, state);
      return 0;
    }
  }

  private final class ChannelCommand extends IrcSession.BanCommand
  {
    public ChannelCommand()
    {
      super(false);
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
        doc.applyUpdate(tm1);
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
        doc.applyUpdate(tm2);
      }
      endTime = System.currentTimeMillis();
      double time2 = (double)(endTime-startTime)/1000.0;
      double mpst2 = 100.0/time2;

      TextMessage tm9;
      tm9 = new TextMessage();

      startTime = System.currentTimeMillis();
      for(int i = 0; i < 100; ++i) {
        doc.applyUpdate(tm9);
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
            String target = args.getToken(0);
            String text;
            // A CTCP whose first word is PING, in any case, goes to sendPing instead of sendCtcp.
            // Any text after PING is not used.
            if ((text = args.getTokenRest(1)) != null && StringUtil.firstToken(text).equalsIgnoreCase("ping")) {
                IrcSession.this.sendCtcpPing(target);
                return 0;
            }
            IrcSession.this.sendCtcp(target, text, false);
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
                String message = Lang.getStringOrEmpty(IrcSession.this.settings.ctcpUse ? "irc.cmd.ctcpsOn" : "irc.cmd.ctcpsOff");
                IrcSession.this.sendMessageCommand(message, args);
            } else {
                String value;
                if ((value = args.getToken(0)).equalsIgnoreCase("on")) {
                    if (!IrcSession.this.settings.ctcpUse) {
                        IrcSession.this.sendMessageCommand(Lang.getStringOrEmpty("irc.cmd.ctcpsOn"), args);
                    }
                    IrcSession.this.settings.ctcpUse = true;
                } else {
                    // Anything other than on or off is rejected. A message appears only when the
                    // setting actually changes, but the value is assigned every time.
                    if (!value.equalsIgnoreCase("off")) {
                        IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
                        return 8;
                    }
                    if (IrcSession.this.settings.ctcpUse) {
                        IrcSession.this.sendMessageCommand(Lang.getStringOrEmpty("irc.cmd.ctcpsOff"), args);
                    }
                    IrcSession.this.settings.ctcpUse = false;
                }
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
                String text = args.getToken(0);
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
            String type = args.getToken(0);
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
                                        String text = args.getToken(p);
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
                    if (type.equalsIgnoreCase("GET") || type.equalsIgnoreCase("SGET") || type.equalsIgnoreCase("TGET") || type.equalsIgnoreCase("STGET") || type.equalsIgnoreCase("TSGET")) get = true;
                    if (type.toUpperCase().endsWith("RSEND")) reverse = true;
                    nick = args.getToken(1);
                    // With only the nick given, a send is queued with no file, while a get needs
                    // at least one file name.
                    if (count < 3) {
                        if (get) {
                            IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.dccErrFileName"), args);
                            return 8;
                        } else {
                            IrcSession.this.queueDccFile(nick, null, null, tm, secure, reverse, args.listener);
                        }
                    } else {
                        String name;
                        // Every token after the nick is a separate file handled in turn. A missing
                        // file stops the loop, but the files before it are already queued or
                        // requested.
                        for (int p = 2; p < count; p++) {
                            name = args.getToken(p);
                            if (get) IrcSession.this.sendGetRequest(nick, name, tm, secure);
                            else {
                                File temp = new File(name);
                                // Directories are refused as well as paths that do not exist.
                                if (!temp.exists() || temp.isDirectory()) {
                                    IrcSession.this.sendMessage(Lang.formatOne("irc.cmd.dccErrFile", name), args);
                                    return 1;
                                }
                                IrcSession.this.queueDccFile(nick, temp, temp.getName(), tm, secure, reverse, args.listener);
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
                String nick = args.getToken(1);
                String address;
                // The address passed on is the access-list mask for the nick when there is one,
                // otherwise the nick itself.
                if ((address = accessList.getMask(nick)) == null) address = nick;
                IrcSession.this.startDccChat(nick, address, passive, secure, args.listener);
            }
            return 0;
        }
    }
//end class

//------------------------------------------------------------------------
private class SayCommand extends Command
{
    boolean dcc;
    int encryption;

//------------------------------------------------------------------------
public SayCommand(String name, boolean dcc, int encryption)
{
    super(name);
    this.dcc = dcc;
    this.encryption = encryption;

    // A DCC variant needs at least the nick; the others take the rest of the line as text, which
    // may be empty.
    if (dcc)
        setRange(1, -1, false);
    else
        setMode(1, false);
}

//------------------------------------------------------------------------
public SayCommand()
{
    // SAY uses encryption mode 2; PLAIN passes 1, matching the "not encrypted" help text in
    // fillParts.
    this("SAY", false, 2);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);

    String value;

    if (dcc)
    {
        parts[1] = addUrl("nick [text]");
        value = "Send a DCC chat message. A connection has to exist.";
    }
    else
    {
        parts[1] = addUrl("[text]");

        // Only modes 1 and 4 get their own help text; any other mode, including the 2 of SAY,
        // shows the generic one.
        switch (encryption)
        {
            case 1:
                value = "Send a not encrypted message in the active window.";
                break;
            case 4:
                value = "Send a encrypted message in the active window.";
                break;
            default:
                value = "Send a message in the active window.";
                break;
        }
    }

    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    DccChat chat;
    String nick, text;

    if (dcc)
    {
        int parcount = args.getTokenCount();

        nick = args.getToken(0);

        // The DCC chat must already exist; it is not opened here.
        if ((chat = findDccChatMatching(nick, true)) == null)
        {
            sendMessage(Lang.getStringOrEmpty("irc.cmd.sayErrChat"), args);
            return 0;
        }

        // With only the nick given, an empty text is submitted to the chat.
        text = (parcount == 1) ? "" : args.getTokenRest(1);
        submitOptional(chat, chat.messageSink, text, false, encryption);
    }
    else
    {
        // A missing text becomes an empty string so submitOptional never receives null.
        if ((text = args.getText()) == null)
            text = "";

        // Non-DCC text goes to the window the command came from, through that command's listener.
        // depth -1: the text goes out as text even when it starts with '/'
        submitInput(args.owner, args.listener, text, -1, false, encryption);
    }

    return 0;
}

}

    private final class DccChatMsgCommand extends SayCommand {
        public DccChatMsgCommand() {
            super("DCCCHATMSG", true, 2);
        }
    }

    private final class ActionCommand extends EchoCommand {
        public ActionCommand() {
            super(false, true);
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
            if (count > 0) key = args.getToken(0);
            else {
                Object source = args.owner;
                // Without an argument the key name comes from the command's source. When there is
                // no source or it has no name, the command returns 10.
                key = IrcSession.this.getSourceName(source);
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
      if ((channel = args.getCeObject()) == null) {
        reportChannelOnly(this, args);
        return 6;
      }

      nickName = args.getToken(0);
      sendLine("MODE "+channel.name+" -o "+nickName, 0);
      return 0;
    }
  }

    private final class DescribeCommand extends ActionCommand2 {
        public DescribeCommand() {
            super("DESCRIBE", true);
        }
    }

	private final class DisconnectCommand extends Command {
		public DisconnectCommand() {
			super("DISCONNECT", 1);
		}

		public final void fillParts(String[] parts) {
         		super.fillParts(parts);
   			parts[2] = connModeValue("Close the connect to this server.");
      	}

	   	public final int execute(CommandArgs args) {
	   		disconnectNow();
			return 0;
		}
	}

	private final class DisplayKeyCommand extends Command {
		public DisplayKeyCommand() {
			super("DISPLAYKEY", 1);
			setRange(0, 1, false);
		}

      	public final void fillParts(String[] parts) {
         	super.fillParts(parts);
   			parts[1] = addUrl("[#channel|user]");
   			parts[2] = connModeValue("Display Blowfish key.");
      	}

	   	/**
	   	 * The same rules apply here as for ENABLEKEY/DISABLEKEY: silent 0 on failed
	   	 * authentication, the owner's name as the default target, and 10 when there is none.
	   	 */
	   	public final int execute(CommandArgs args) {
			if (!authenticate(args)) return 0;
			String target;
			String key;
			if (args.getTokenCount() > 0) {
            	target = args.getToken(0);
        	} else {
		   		Object source = args.owner;
		   		target = getSourceName(source);
		   		if (source == null || target == null) {
                    reportChanQueryDccOnly(this, args);
                    return 10;
                }
         	}
         	key = getKey(target);
         	if (key == null) {
            	sendMessage(Lang.formatOne("irc.blowfish.errNoKey", target), args);
			} else {
		   		sendNoticeWithLevel(Lang.formatTwo("irc.blowfish.showKey", target, key), args, 56);
			}
			return 0;
   	}

	}

   private final class DLevelCommand extends Command {
      public DLevelCommand() {
         super("DLEVEL");
         setRange(0, 1, false);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[level]");
   		parts[2] = connModeValue("Set the default user level for script events.");
      }

      /**
       * A level that is not a number gives errExpNumber. A number that setDefaultLevel refuses
       * gives errWrongParam. Both return 8.
       */
      public final int execute(CommandArgs p1) {
         if (p1.getTokenCount() == 0) {
         	String level = Integer.toString(scriptEngine.getDefaultLevel());
  				sendMessageCommand(Lang.formatOne("irc.cmd.dLevel", level), p1);
  				return 0;
      	}
         String p2 = p1.getToken(0);
         try {
		   	int level = Integer.parseInt(p2);
		   	if(scriptEngine.setDefaultLevel(level)) return 0;
            sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), p1);
            return 8;
		   }
         catch (Exception ex) {
   	   	sendMessage(Lang.getStringOrEmpty("irc.errExpNumber"), p1);
		   	return 8;
		   }
   	}

   }

	private final class DnsCommand extends Command implements Command.RowSource {

		public DnsCommand() {
			super("DNS", 8);
			setRange(1, -1, false);
		}

		public final void fillParts(String[] params) {
			super.fillParts(params);
			params[1] = addUrl("[-ch] nick|IP|host");
			params[2] = connModeValue("Execute a DNS look-up.");
		}

		public final int countRows(int element) {
			return 2;
		}

		public final void fillRows(String[][] rows, int element) {
			rows[0][0] = "";
			rows[0][1] = null;
			rows[0][2] = connModeValue("Clear previous DNS look-ups.");
			rows[1][0] = "";
			rows[1][1] = null;
			rows[1][2] = connModeValue("The parameter is a host name.");
		}

		public final int execute(CommandArgs args) {
			int tokens = args.getTokenCount();

			boolean notify;
			if (notify = args.hasFlag('c')) {
				// drop earlier look-ups that still wait for a reply
				notifyHandlers(this);
			}
			boolean usego = args.hasFlag('h');

			String[] inputs = new String[tokens];
			Object[] output      = new Object[tokens];
			int valid   = 0;
			for (int i = 0; i < tokens; i++) {
				String input = args.getToken(i);
				inputs[i] = input;
				if (usego || (input.indexOf('.') != -1)) {
					try {
						output[i] = InetAddress.getByName(input);
						valid++;
					} catch (Exception ex) {}
				}
			}

			// not all resolved: ask the server for the remaining nicks
			if (!usego && (valid != tokens)) {
				if (!isConnected()) {
					sendMessage(Lang.getStringOrEmpty(""), args);

					reportResults(inputs, output, args);

					return 5;
				}

				enqueueHandler(new UserhostHandler(inputs, output, args, 30000));

				return 0;
			}

			// all known?
			reportResults(inputs, output, args);

			return 0;
		}

		public final boolean accepts(ResponseHandler toq) {
			return toq instanceof UserhostHandler;
		}

		public final void reportResults(String[] nicks, Object[] inetAddress2s, CommandArgs args) {
			for (int i = 0; i < nicks.length; i++) {
				String s;
				Object o;
				if ((o = inetAddress2s[i]) == null) {
					s = Lang.getStringOrEmpty("irc.cmd.dnsErrNick");
					sendMessage((nicks[i] + ": " + s), args);
				} else if (o instanceof InetAddress) {
					sendMessageCommand((nicks[i] + ": " + (InetAddress)o), args);
				} else {
					s = HostMask2.hostOf((String)o);
					try {
						InetAddress address = InetAddress.getByName(s);
						sendMessageCommand((nicks[i] + ": " + address), args);
					} catch (Exception ex) {
						sendMessageCommand((nicks[i] + ": " + s), args);
					}
				}
			}

			if (scriptEngine.hasDnsListeners()) {
				scriptEngine.fireDnsResult(IrcSession.this, nicks, inetAddress2s);
			}
		}
	}

	private final class DumpCommand extends Command {
		public DumpCommand() {
			super("DUMP");
		}
      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = connModeValue("Dump.");
      }

      public final int execute(CommandArgs args) {
			// Without a listener the command does nothing and still returns 0.
			IrcDocument doc = args.listener;
			if (doc != null) {
            doc.dump();
         }
			return 0;
		}
	}
//end class

//------------------------------------------------------------------------
private class MessageCommand extends Command
{
    private boolean encrypted;

//------------------------------------------------------------------------
public MessageCommand(boolean encrypted)
{
    super(encrypted ? "EMSG" : "MSG", 1);
    this.encrypted = encrypted;
    setRange(1, -1, false);
}

//------------------------------------------------------------------------
public MessageCommand()
{
    this(false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nick [text]");
    parts[2] = connModeValue(encrypted ? "Send an encrypted private message." :
        "Send a private message.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String target = args.getToken(0), text = "";

    if (args.getTokenCount() > 1)
        text = args.getTokenRest(1);

    // The target decides the route: a channel name goes to sendToNick, anything else to
    // sendPrivateMessage; mode 2 marks the encrypted EMSG and 1 the plain MSG.
    if (isChannelName(target))
        sendToNick(target, text, encrypted ? 2 : 1);
    else
        sendPrivateMessage(target, text, args.listener, encrypted ? 2 : 1);

    return 0;
}

}

   private final class MessageEncryptedCommand extends MessageCommand {
	  public MessageEncryptedCommand() {
		  super(true);
	  }
   }

	private final class DisableCommand2 extends EnableCommand {
		public DisableCommand2() {
			super(false);
		}
	}

	private final class EnableKeyCommand extends KeyToggleCommand {
		public EnableKeyCommand() {
			super(true);
		}
	}

	private final class ChannelTab extends EchoCommand {
		public ChannelTab() {
			super(true, false);
		}
	}

   private class NoticeCommand extends Command {
      private boolean encrypted;

      public NoticeCommand(boolean encrypted) {
         super(encrypted?"ENOTICE":"NOTICE", 1);
         this.encrypted = encrypted;
         this.setRange(1, -1, false);
      }

      public NoticeCommand() {
         this(false);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = this.addUrl("#channel|nick message");
         parts[2] = this.connModeValue("Send a" + (this.encrypted?"n encrypted":"") + " notice to another user or channel.");
      }

      public final int execute(CommandArgs args) {
         IrcSession.this.sendNotice(args.getToken(0), args.getTokenCount() > 1?args.getTokenRest(1):"", args.listener, this.encrypted?2:1);
         return 0;
      }
   }

	private final class NoticeEncryptedCommand extends NoticeCommand {
		public NoticeEncryptedCommand() {
			super(true);
		}
	}

	private final class SayEncryptedCommand extends SayCommand {
		public SayEncryptedCommand() {
			super("ETEXT", false, 4);
		}
	}
	
	private class TopicCommand extends Command
	{
		private boolean global;
		private boolean encrypted;
		
		public TopicCommand(boolean global, boolean encrypted) {
			super(global ? "GTOPIC" : encrypted ? "ETOPIC" : "TOPIC", 1);
			this.global = global;
			this.encrypted = encrypted;
			setRange(0, -1, false);
		}
		
		public TopicCommand() {
			this(false, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = addUrl(global ? "[#channel] [text]" : "[#channel] text");
			parts[2] = connModeValue("Change the " + (encrypted ? "encrypted " : "") + "topic of a channel.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			int length = args.getTokenCount();
			String channelName = null;
			String value = null;
			if (length > 0) {
				channelName = args.getToken(0);
				if (!IrcSession.this.isChannelName(channelName)) {
					channelName = null;
					if (length > 0)
						value = args.getTokenRest(0);
				} else if (length > 1)
					value = args.getTokenRest(1);
			}
			if (channelName == null) {
				Channel channel;
				if ((channel = args.getCeObject()) == null) {
					IrcSession.this.reportChannelOnly(this, args);
					return 6;
				}
				channelName = channel.name;
			}
			if (global) {
				Channel channel = IrcSession.this.findChannel(channelName);
				String key = IrcSession.this.getKey(channelName);
				IrcSession.this.editTopic(channel, channelName, value, key != null);
			} else {
				if (value == null)
					IrcSession.this.sendLine("TOPIC " + channelName, 0);
				else
					IrcSession.this.setTopic(channelName, value, encrypted ? 2 : 1);
			}
			return 0;
		}
	}

	private final class ChannelHelpCommand extends TopicCommand {
		public ChannelHelpCommand() {
			super(false, true);
		}

	}

	private final class EventsCommand extends Command {
		public EventsCommand() {
			super("EVENTS");
			setRange(0, 1, false);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[on|off]");
   		parts[2] = connModeValue("Activate/deactivate script event handling.");
      }

      /**
       * With no argument the command only reports the current state; "on" and "off" are matched
       * without regard to case.
       */
      public final int execute(CommandArgs args) {
         if (args.getTokenCount() == 0) {
         	String msg = scriptEngine.enabled ? "irc.cmd.eventsOn" : "irc.cmd.eventsOff";
   			sendMessageCommand(Lang.getStringOrEmpty(msg), args);
      	   return 0;
      	}
         String p1 = args.getToken(0);
         if(p1.equalsIgnoreCase("on")) {
            scriptEngine.enable();
         }
         else if(p1.equalsIgnoreCase("off")) {
            scriptEngine.disable();
         }
         else {
         	sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
         	return 8;
         }
         return 0;
      }
   }

   private final class ExitCommand extends Command {
		public ExitCommand() {
			super("EXIT");
		}

		public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[2] = connModeValue("Exit CBIRC.");
      }

      public final int execute(CommandArgs p1) {
         notifyRefresh();
  	      return 0;
  	   }
	}

    private final class FingerCommand extends Command {

        public FingerCommand() {
            super("FINGER", 1);
            setRange(0, 1, false);
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[1] = addUrl("[nick]");
            parts[2] = connModeValue("Get CTCP finger information.");
        }

        public final int execute(CommandArgs args) {
            String nickName;
            // With no argument, the request goes to the session's own nick.
            if (args.getTokenCount() == 0) {
                nickName = IrcSession.this.nick;
            } else {
                nickName = args.getToken(0);
            }

            IrcSession.this.sendCtcp(nickName, "FINGER", false);
            return 0;
        }
    }

	private final class FloodCommand extends Command {
		public FloodCommand() {
			super("FLOOD");
			setRange(0, 3, false);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
   		parts[1] = addUrl("[messages time delay]");
   		parts[2] = connModeValue("Change the flood protection parameters ([time] = s, [delay] = ms).");
      }

      /**
       * Every given value is parsed and checked before any setting is written, so one bad value
       * leaves all settings unchanged. The message count and time must be above 0 and the delay at
       * least 0. For example, "FLOOD 5 10 500" sets maxMsgs 5, maxTime 10 and floodDelay 500, and
       * turns doDelay on.
       */
      public final int execute(CommandArgs args) {
         int tokens;
      	if((tokens = args.getTokenCount()) == 0) {
   			sendMessageCommand(currentSettings(), args);
      	}
         else {
         	int nw = -1;
         	int minutes = -1;
         	int d = -1;
         	if(tokens >= 1) {
	  	   		try {
			   	   nw = Integer.parseInt(args.getToken(0));
						// A value out of range and a value that is not a number both reach the
						// same catch and give the same message.
						if (nw <= 0) throw new Exception();
		   		}
         		catch(Exception  ex) {
	      	   	sendMessage(Lang.getStringOrEmpty("irc.cmd.floodErrNr"), args);
      		   	return 8;
            	}
         	}

  	   		try {
	   	      if(tokens >= 2) {
   	   		   minutes = Integer.parseInt(args.getToken(1));
						if (minutes <= 0) throw new Exception();
	   		   }
   		   }
	         catch (Exception ex) {
   	   	   sendMessage(Lang.getStringOrEmpty("irc.cmd.floodErrTime"), args);
      	   	return 8;
      		}

    		   try {
	      	   if(tokens >= 3) {
   	   	   	d = Integer.parseInt(args.getToken(2));
						if (d < 0) throw new Exception();
	   			}
   			}
	   		catch (Exception ex) {
   	   		sendMessage(Lang.getStringOrEmpty("irc.cmd.floodErrDelay"), args);
      	   	return 8;
      		}
      		if(tokens >= 1) settings.maxMsgs = nw;
      		if(tokens >= 2) settings.maxTime = minutes;
      		// Giving a delay always turns doDelay on; this command never turns it off again.
      		if(tokens >= 3) {
           		settings.doDelay = true;
        	  		settings.floodDelay = d;
      		}
  	    		sendMessageCommand(currentSettings(), args);
         }
	      return 0;
  	   }

      /**
       * The delay part is added only while doDelay is set.
       */
      private String currentSettings() {
			String result =  Lang.formatTwo("irc.cmd.flood", Integer.toString(settings.maxMsgs),
   		         Integer.toString(settings.maxTime));

   		if (settings.doDelay) {
				result += ", " + Lang.formatOne("irc.cmd.flood2", Integer.toString(settings.floodDelay));
			}
   		return result;
   	}
	}

	private final class FloodFlushCommand extends Command {
		public FloodFlushCommand() {
			super("FLUSH", 8);
			setMode(1,true);
		}

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = addUrl("[-lf] [levels]");
   		parts[2] = connModeValue("Remove unknown nicks with these levels (params: l = only remove levels, f = force to this connection).");
      }

      /**
       * The script engine decides the return code and reads the flags and levels itself.
       */
      public final int execute(CommandArgs p1) {
         return scriptEngine.flushUnknownNicks(IrcSession.this, p1);
      }
   }

   private final class DccSendCommand extends Command {
      public DccSendCommand() {
         super("FSEND");
         setRange(0, 1, false);
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[1] = addUrl("[on|off]");
         parts[2] = connModeValue("Set default DCC turbo send mode.");
      }

      /**
       * Without an argument the current mode is only reported. "on" and "off" are matched without
       * regard to case, and any other word fails with 8 and leaves the setting unchanged.
       */
      public final int execute(CommandArgs args) {
         boolean turbo = settings.defuseTurbo;
         if (args.getTokenCount() == 0) {
            String val = (turbo) ? "irc.enabled" : "irc.disabled";
       		String fsend = Lang.formatOne("irc.cmd.fSend", Lang.getString(val));
       		sendMessageCommand(fsend, args);
      	} else {
            String p1 = args.getToken(0);
            if (p1.equalsIgnoreCase("on")) {
                settings.defuseTurbo = true;
            }
            else if(p1.equalsIgnoreCase("off")) {
               settings.defuseTurbo = false;
            }
            else {
        		sendMessage(Lang.formatOne("irc.errMode", p1), args);
         		return 8;
            }
      	}
         return 0;
      }
   }

	private final class BanListCommand extends ListCommand {
		public BanListCommand() {
			super("GBAN", 367);
		}

   	public final String getListName() {
         return "ban list";
      }

   	public final char getModeChar() {
 	      return 'b';
    	}

   	public final DefaultListModel getBanList(String p1) {
   		Channel chan = findChannel(p1);
   		return (chan != null && chan.hasBanList()) ? chan.getBanList() : null;
   	}

   	public final ListHandler createEntry(String p1) {
   		return new BanListEntry(p1, 30000);
   	}

   	public final boolean acceptsEntry(String p1) {
         return allowCommand(p1);
    	}

      public final void saveList(DefaultListModel model, String channel) {
         notifyBanListChange(channel, model);
      }
	}

   private final class GcCommand extends Command {
      public GcCommand() {
         super("GC");
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = connModeValue("Run Java garbage collector.");
      }

      /**
       * The memory dump goes to standard output only when Log.verbose is set; the confirmation
       * message is always sent.
       */
      public final int execute(CommandArgs p1) {
         System.gc();
  	      if(Log.verbose) {
   			UiUtils.dumpDiagnostics(System.out);
         }
    		sendMessageCommand(Lang.getStringOrEmpty("irc.cmd.gcDone"), p1);
         return 0;
   	}
	}

   // repeatedly joins and parts a channel, then collects garbage
   private final class GcTestCommand extends Command {
      public GcTestCommand() {
         super("GCTEST");
      }

      public final void fillParts(String[] parts) {
         super.fillParts(parts);
         parts[2] = connModeValue("Run garbage collection checks.");
      }

      /**
       * The first collection clears older garbage, so the final dump mostly shows what is left
       * after ten join and part cycles on one channel. The dump is printed only in verbose mode.
       */
      public final int execute(CommandArgs p1) {
         System.gc();
         for (int i = 0; i < 10; i++) {
            joinChannelByName("#CBIRC");
            part("#CBIRC");
         }
         System.gc();
  	      if(Log.verbose) {
   			UiUtils.dumpDiagnostics(System.out);
         }
         return 0;
   	}

	}

	private final class ExceptListCommand extends ListCommand {
		public ExceptListCommand() {
			super("GEXCEPT", 348);
		}

   	public final String getListName() {
         return "exception list";
      }

   	public final char getModeChar() {
 	      return 'e';
    	}

   	public final DefaultListModel getBanList(String channel) {
   		Channel chan = findChannel(channel);
   		return (chan != null && chan.hasExceptList()) ? chan.getExceptList() : null;
   	}

   	public final ListHandler createEntry(String p1) {
   		return new ExceptListEntry(p1, 30000);
   	}

   	public final boolean acceptsEntry(String e) {
         return allowNick(e);
    	}

   	public final void saveList(DefaultListModel model, String channel) {
         notifyListUpdate(channel, model);
      }
	}

	private final class InviteListCommand extends ListCommand {
		public InviteListCommand() {
			super("GINVITE", 346);
		}

   	public final String getListName() {
         return "invite list";
      }

   	public final char getModeChar() {
 	      return 'I';
    	}

   	public final DefaultListModel getBanList(String p1) {
   		Channel chan = findChannel(p1);
   		return (chan != null && chan.hasInviteList()) ? chan.getInviteList() : null;
   	}

	public final ListHandler createEntry(String channel) {
         // All three list commands create their handlers with the same 30000 timeout.
         return new ChannelUserList(channel, 30000);
   	}

   	public final boolean acceptsEntry(String p1) {
         return allowMask(p1);
    	}

   	public final void saveList(DefaultListModel model, String channel) {
         notifyMaskList(channel, model);
      }

	}

    private class ListCommand2 extends Command {
        private boolean global;

        public ListCommand2() {
            this(false);
        }

        public ListCommand2(boolean fGlobal) {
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

	private final class WhoCommand2 extends ListCommand2 {
		public WhoCommand2() {
			super(true);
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

                    param = conVars.getToken(i);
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
                        int state = resolveAction(fileName, conVars.owner);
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
                        int state = resolveAction(fileName, conVars.owner);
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

  ///////////////////////////////////////////////////////////////////////////////////

  private final class ScriptListCommand extends LogCommand {

    // constructor
    public ScriptListCommand() {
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
	
	private final class GlobalTopicCommand extends TopicCommand
	{
		public GlobalTopicCommand() {
			super(true, false);
		}
	}

  private final class GuserCommand extends IrcSession.UserLevelCommand
  {
    public GuserCommand()
    {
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
        writeRowWithAnchor(writer, cmd.name3, parts, cmd.unknownMsgIndexOf(-1));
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
          writeRow(writer, child, cmd.unknownMsgIndexOf(index2/3));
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
        applyIgnores(args.listener);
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
        // A matching rule is removed rather than creating a second mask for the same address, so
        // a second /IGNORE of an address undoes the first.
        removeIgnore(entry);
      } else {
        // add new entry
        addIgnore(addr);
      }

      return 0;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////

  private final class AccessUserCommand extends IncCommand {

    // constructor
    public AccessUserCommand() {
      super(true);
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
        if ((channel = args.getCeObject()) == null) {
          sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
          return 8;
        }

        sendLine("INVITE "+nick+" "+channel.name, 0);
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

  private final class JoinCommand extends Command
  {
    public JoinCommand()
    {
      super("JOIN", 1);
      setMode(1, true);
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[1] =
        addUrl("#channel [key]");
      help[2] =
        connModeValue("Join a channel.");
    }

    public final int execute(CommandArgs args)
    {
      String text;
      if ((text = args.getText()) == null) return 8;
      sendLine(new StringBuffer("JOIN ").append(text).toString(), 0);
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
                cname = conVars.getToken(0);
            }
            else {
                Channel chan = conVars.getCeObject();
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
            String nick = conVars.getToken(0);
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
                    nick = conVars.getToken(1);
                    if (cnt > 2) reason = conVars.getTokenRest(2);
                }
                else reason = conVars.getTokenRest(1);
            }

            if (cname == null) {
                // no channel name
                Channel chan = conVars.getCeObject();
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
                String s = conVars.getToken(0);
                if (isChannelName(s)) {
                    cname = s;
                    if (len > 1) reason = conVars.getTokenRest(1);
                }
                else reason = conVars.getTokenRest(0);
            }

            // When no channel was named the current one is used; outside a channel nothing is sent
            // and 6 is returned.
            if (cname == null) {
                Channel chan = conVars.getCeObject();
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
                    param = conVars.getToken(i);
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

    private final class MasterKeyCommand extends KeyPassphraseCommand {
        public MasterKeyCommand() {
            super("MASTERKEY");
        }
    }

    private final class MeCommand extends ActionCommand2 {
        public MeCommand() {
            super("ME", true);
        }
    }
//end class

//------------------------------------------------------------------------
private final class MigrateKeyCommand extends Command
{

//------------------------------------------------------------------------
public MigrateKeyCommand()
{
    super("MIGRATEKEY", 1);
    setRange(1, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[#channel|user]");
    parts[2] = connModeValue("Copy an existing key from the given channel.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Nothing is read or changed unless authenticate passes, and the command still returns 0 when
    // it does not.
    if (!authenticate(args))
        return 0;

    // The key is read from the named source before the destination is checked, so a missing key is
    // reported even when the destination check then fails.
    String source = args.getToken(0);
    String key = getKey(source);

    if (key == null)
        sendMessage(Lang.formatOne("irc.blowfish.errNoKey", source), args);

    Object origin = args.owner;
    // The destination is whatever window the command came from; a null origin or one without a
    // name gets return code 10 after the channel/query/DCC-only report.
    String name = getSourceName(origin);

    if (origin == null || name == null)
    {
        reportChanQueryDccOnly(this, args);
        return 10;
    }

    // Success is shown as a notice with level 56, the same level RemoveKeysCommand uses; failure
    // is a plain message.
    if (setKey(name, key))
        sendNoticeWithLevel(Lang.formatOne("irc.blowfish.keySet", name),
            args, 56);
    else
        sendMessage(Lang.formatOne("irc.blowfish.errKey", name), args);

    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class ModeCommand extends Command
{

//------------------------------------------------------------------------
public ModeCommand()
{
    super("MODE", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[#channel|nick] [params]");
    parts[2] = connModeValue("Change channel, user and server modes.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String parameter;

    // Without parameters a bare MODE line is sent; otherwise the text is appended as typed.
    if ((parameter = args.getText()) == null)
        sendLine("MODE", 0);
    else
        sendLine("MODE " + parameter, 0);

    return 0;
}

}

	private final class NamesCommand extends Command {

		public NamesCommand() {
			super("NAMES", 1);
			setRange(0, 1, false);
		}

		public final void fillParts(String[] params) {
			super.fillParts(params);
			params[1] = addUrl("[#channel]");
			params[2] = connModeValue("List users in a channel.");
		}

		public final int execute(CommandArgs args) {
			String channelNames = null;

			if (args.getTokenCount() == 1) {
				channelNames = args.getToken(0);
			} else {
				final Channel channel;
				if ((channel = args.getCeObject()) != null) channelNames = channel.name;
			}

			if (channelNames == null) {
				reportChannelOnly(this, args);
				return 6;
			}

			sendLine("NAMES " + channelNames, 0);
			return 0;
		}
	}
//end class

//------------------------------------------------------------------------
private final class NickCommand extends Command
{
//------------------------------------------------------------------------
public NickCommand()
{
    super("NICK", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nickname");
    parts[2] = connModeValue("Change your nick name.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String newNick;

    // The whole remaining text becomes the new nick; only its absence is rejected here, and the
    // server decides whether it is valid.
    if ((newNick = args.getText()) == null)
    {
        sendMessage(Lang.getStringOrEmpty("irc.errNick"), args);
        return 8;
    }

    sendLine("NICK " + newNick, 0);
    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class NotifyCommand extends Command
{
//------------------------------------------------------------------------
public NotifyCommand()
{
    super("NOTIFY", 1);
    setRange(1, -1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("on|off|nick");
    parts[2] = connModeValue("Notify if nick connects/disconnects to this" +
        " network.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    int parcount;
    String command;

    command = args.getToken(0);
    parcount = args.getTokenCount();

    // ON and OFF are matched case-insensitively. Alone they switch notification for everyone;
    // followed by nicks they add or remove just those nicks.
    if (command.equalsIgnoreCase("ON"))
    {
        if (parcount == 1)
            setNotifyEnabled(true);
        else
            for (int i = 1; i < parcount; i++)
                addNotifyNick(args.getToken(i));
    }
    else
        if (command.equalsIgnoreCase("OFF"))
        {
            if (parcount == 1)
                setNotifyEnabled(false);
            else
                for (int i = 1; i < parcount; i++)
                    removeNotify(args.getToken(i));
        }
        else
        {
            // Any other first word is itself a nick, so every parameter, the first included, goes
            // to changeNotifyNick.
            toggleNotify(command);
            for (int i = 1; i < parcount; i++)
                toggleNotify(args.getToken(i));
        }

    return 0;
}

}
//end class

//------------------------------------------------------------------------
private class NoticeOpsCommand extends Command
{
    private boolean notice;

//------------------------------------------------------------------------
public NoticeOpsCommand(boolean notice)
{
    super(notice ? "ONOTICE" : "OMSG", 1);
    this.notice = notice;
    setRange(1, -1, false);
}

//------------------------------------------------------------------------
public NoticeOpsCommand()
{
    this(true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    String value = new StringBuffer().append("Send a ").
        append(notice ? "notice" : "message").
        append(" to all channel operators.").toString();

    super.fillParts(parts);
    parts[1] = addUrl("[#channel] message");
    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String query, text = "";
    Channel schannel;

    query = args.getToken(0);
    // The first parameter is taken as a channel only if findChannel knows it. A message whose
    // first word matches a known channel name therefore loses that word to the channel choice.
    schannel = findChannel(query);

    if (schannel != null)
    {
        // A known channel with no further parameters sends an empty text.
        if (args.getTokenCount() > 1)
            text = args.getTokenRest(1);
    }
    else
    {
        // the first parameter is no channel, so it belongs to the text
        if ((schannel = args.getCeObject()) == null)
        {
            reportChannelOnly(this, args);
            return 6;
        }
        else
            text = args.getTokenRest(0);
    }

    // The notice flag picks between notice and message; ONOTICE comes from the no-argument
    // constructor and OMSG from NoticeOpsSecureCommand.
    sendToChannelMembers(schannel, text, notice, args.listener);
    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class NoticeOpsSecureCommand extends NoticeOpsCommand
{
//------------------------------------------------------------------------
public NoticeOpsSecureCommand()
{
    // false selects the OMSG name and message sending instead of notices.
    super(false);
}

}
//end class

//------------------------------------------------------------------------
private final class OpCommand extends Command
{

//------------------------------------------------------------------------
public OpCommand()
{
    super("OP", 1);
    setRange(1, 2, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[#channel] nick");
    parts[2] = connModeValue("Add a new operator.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String nick;
    String channel;
    Channel schannel;

    // With two parameters the channel comes first and the nick second; the channel is used as
    // typed, not looked up.
    if (args.getTokenCount() == 2)
    {
        channel = args.getToken(0);
        nick = args.getToken(1);
        sendLine("MODE " + channel + " +o " + nick, 0);
    }
    else
    {
        // With one parameter the active channel is required; without it the command returns 6.
        if ((schannel = args.getCeObject()) == null)
        {
            reportChannelOnly(this, args);
            return 6;
        }

        nick = args.getToken(0);
        sendLine("MODE " + schannel.name + " +o " + nick, 0);
    }

    return 0;
}

}
//end class

//------------------------------------------------------------------------
private class OutputCommand extends Command
{
    private boolean pureText;

//------------------------------------------------------------------------
public OutputCommand(boolean pureText)
{
    // pureText picks both the command name, OUTP or OUT, and the flag passed to sendWithFlag.
    super(pureText ? "OUTP" : "OUT");
    this.pureText = pureText;
    setMode(1, false);
}

//------------------------------------------------------------------------
public OutputCommand()
{
    this(false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);

    String kind = pureText ? "pure, unparsed " : "";

    parts[1] = addUrl("text");

    String value = new StringBuffer().append("Output a ").append(kind).
        append("text line in this window. Nothing is sent.").toString();

    parts[2] = connModeValue(value);
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Output stays in the local window; sendWithFlag is given the text and the flag, and nothing
    // here sends it to the server.
    String text = args.getTextOrEmpty(false);

    sendWithFlag(text, args, pureText);
    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class AwayCommand2 extends OutputCommand
{

//------------------------------------------------------------------------
public AwayCommand2()
{
    // This subclass registers the OUTP variant of OutputCommand.
    super(true);
}

}

    private final class NoticeCommand2 extends PartCommand {
        public NoticeCommand2() {
            super(false);
        }
    }
//end class

//------------------------------------------------------------------------
private final class PartAllCommand extends Command
{
//------------------------------------------------------------------------
public PartAllCommand()
{
    super("PARTALL", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[message]");
    parts[2] = connModeValue("Leave all joined channels.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String message;

    // An empty message counts as none, so partAllChannels is used instead of parting with an empty
    // reason.
    if ((message = args.getText()) != null && message.length() > 0)
        partChannels(message, false);
    else
        partAllChannels(false);

    return 0;
}

}
//end class

//------------------------------------------------------------------------
public final class PlainHalfOpCommand extends ModeDelayCommand
{
//------------------------------------------------------------------------
public PlainHalfOpCommand()
{
    // PHOP delays +h.
    super("PHOP", 'h');
}

}
//end class

//------------------------------------------------------------------------
private final class PingCommand extends Command
{
//------------------------------------------------------------------------
public PingCommand()
{
    super("PING", 1);
    setRange(0, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nick");
    parts[2] = connModeValue("Ping a user.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // without a parameter the own nick is pinged
    String target = args.getTokenCount() == 1 ? args.getToken(0) : nick;

    sendCtcpPing(target);
    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class PlainCommand extends SayCommand
{

//------------------------------------------------------------------------
public PlainCommand()
{
    // PLAIN differs from SAY only in its name and encryption mode 1.
    super("PLAIN", false, 1);
}

}
//end class

//------------------------------------------------------------------------
public final class PopCommand extends ModeDelayCommand
{
//------------------------------------------------------------------------
public PopCommand()
{
    // POP delays +o.
    super("POP", 'o');
}

}
//end class

//------------------------------------------------------------------------
private final class ProtectCommand extends AutoCommand
{

//------------------------------------------------------------------------
public ProtectCommand()
{
    super("PROTECT");
}

//------------------------------------------------------------------------
public final String getTextOrEmpty(boolean upper)
{
    return upper ? "Protect" : "protect";
}

//------------------------------------------------------------------------
public final boolean isEnabled()
{
    // Enabled state and entries live in settings, so each session's ConnectionConfig holds its own
    // protect rules.
    return settings.protectsUse;
}

//------------------------------------------------------------------------
public final void setEnabled(boolean enable)
{
    settings.protectsUse = enable;
}

//------------------------------------------------------------------------
public final Vector getEntries()
{
    return settings.protects;
}

//------------------------------------------------------------------------
public final AutoRule findEntry(String userMask)
{
    return findProtect(userMask);
}

//------------------------------------------------------------------------
public final void addEntry(AutoRule rule)
{
    // The cast requires a ProtectEntry; a rule of any other AutoRule type throws
    // ClassCastException.
    settings.addProtect((ProtectEntry) rule);
}

//------------------------------------------------------------------------
public final void applyEntries(String channel, Vector entries,
    boolean simulate)
{
    addProtect(channel, entries, simulate);
}

}
//end class

//------------------------------------------------------------------------
public final class PlainVoiceCommand extends ModeDelayCommand
{
//------------------------------------------------------------------------
public PlainVoiceCommand()
{
    // PVOICE delays +v.
    super("PVOICE", 'v');
}

}
//end class

//------------------------------------------------------------------------
private final class QueryCommand extends Command
{
//------------------------------------------------------------------------
public QueryCommand()
{
    super("QUERY", 1);
    // Exactly one nick; openQuery gets it as typed.
    setRange(1, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("nick");
    parts[2] = connModeValue("Open a query window.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String nick = args.getToken(0);

    openQuery(nick);
    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class QuitCommand extends Command
{
//------------------------------------------------------------------------
public QuitCommand()
{
    super("QUIT", 1);
    setMode(1, true);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[reason]");
    parts[2] = connModeValue("Disconnect from the IRC server and close the " +
        "tab/window.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String reason;

    // Both paths pass 3 as the disconnect code; only the quit reason differs.
    if ((reason = args.getText()) != null)
        disconnectWithMessage(3, reason);
    else
        disconnectWithMode(3);

    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class RawCommand extends Command
{
//------------------------------------------------------------------------
public RawCommand()
{
    super("RAW", 1);
    setMode(1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("command");
    parts[2] = connModeValue("Send a command directly to the server.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String command;

    if ((command = args.getText()) == null)
        command = "";

    // The text goes to the server unchanged, with no prefix; without text an empty line is sent.
    sendLine(command, 0);
    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class RawEventsCommand extends Command
{
//------------------------------------------------------------------------
public RawEventsCommand()
{
    super("RAWEVENTS");
    setRange(0, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[on|off]");
    parts[2] = connModeValue("Activate/deactivate script raw event handling.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Without a parameter the raw event state is only reported and nothing changes.
    if (args.getTokenCount() == 0)
    {
        sendMessageCommand(Lang.formatOne("irc.cmd.rawEvents",
            Lang.getStringOrEmpty(scriptEngine.rawEvents ?
            "irc.enabled" : "irc.disabled")), args);

        return 0;
    }

    String status = args.getToken(0);

    // Raw events switch through ScriptEngine methods rather than a field, unlike SCRIPT, which
    // sets scriptEngine.enabled directly.
    if (status.equalsIgnoreCase("on"))
        scriptEngine.enableRawEvents();
    else
        if (status.equalsIgnoreCase("off"))
            scriptEngine.disableRawEvents();
        else
        {
            sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
            return 8;
        }

    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class RemoveKeysCommand extends Command
{

//------------------------------------------------------------------------
public RemoveKeysCommand()
{
    super("REMOVEKEYS", 1);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[2] = connModeValue("Remove all Blowfish keys.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // All keys are removed only after authenticate passes; a failed check returns 0 without any
    // output here.
    if (!authenticate(args))
        return 0;

    removeAllKeys();
    sendNoticeWithLevel(wrapRaw(Lang.getStringOrEmpty("irc.blowfish.remAll")),
        args, 56);

    return 0;
}

}

  private final class AutoSetCommand extends IrcSession.CalcCommand
  {
    public AutoSetCommand()
    {
      super(true);
    }
  }
//end class

//------------------------------------------------------------------------
private final class RunCommand extends Command
{
//------------------------------------------------------------------------
public RunCommand()
{
    super("RUN");
    setMode(1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("program [parameters]");
    parts[2] = connModeValue("Execute a program.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    String program;
    
    if ((program = args.getText()) == null)
    {
        sendMessage(Lang.getStringOrEmpty("irc.cmd.runErrProg"), args);
        return 8;
    }
    
    try
    {
        // The text is passed to Runtime.exec as one string, so the runtime, not a shell, splits it
        // into program and arguments.
        Runtime.getRuntime().exec(program);
    }
    catch (Exception e)
    {
        sendMessage(Lang.formatOne("irc.cmd.runErr", program), args);
    }
    return 0;
}

}
//end class

//------------------------------------------------------------------------
private final class ScriptCommand extends Command
{
//------------------------------------------------------------------------
public ScriptCommand()
{
    super("SCRIPT");
    setRange(0, 1, false);
}

//------------------------------------------------------------------------
public final void fillParts(String[] parts)
{
    super.fillParts(parts);
    parts[1] = addUrl("[on|off]");
    parts[2] = connModeValue("Activate/deactivate general script handling.");
}

//------------------------------------------------------------------------
public final int execute(CommandArgs args)
{
    // Without a parameter the current script state is only reported and nothing changes.
    if (args.getTokenCount() == 0)
    {
        sendMessageCommand(Lang.formatOne("irc.cmd.script",
            Lang.getStringOrEmpty(scriptEngine.enabled ? "irc.enabled" :
            "irc.disabled")), args);

        return 0;
    }

    String status = args.getToken(0);

    // on/off are case-insensitive; any other word is rejected with 8 and leaves the state as it
    // was.
    if (status.equalsIgnoreCase("on"))
        scriptEngine.enabled = true;
    else
        if (status.equalsIgnoreCase("off"))
            scriptEngine.enabled = false;
        else
        {
            sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
            return 8;
        }

    return 0;
}

}
	private final class ServerCommand extends Command
	{
		public ServerCommand() {
			super("SERVER");
			setRange(0, 3, true);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = addUrl("[address [port] [password]]");
			parts[2] = connModeValue("Reconnect to the previous server or connect to a new server.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			int tokenCount = args.getTokenCount();
			if (tokenCount == 0) {
				if (IrcSession.this.isConnected()) {
					IrcSession.this.connectToServerEntry(IrcSession.this.currentServer);
				} else {
					Server entry = IrcSession.this.settings.server;
					if (entry == null) {
						IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.serverErrHost"), args);
						return 8;
					}
					IrcSession.this.connectToRequest(entry);
				}
			} else {
				String address = args.getToken(0);
				int port = -1;
				String fallbackPassword = null;
				if (tokenCount > 1) {
					try {
						port = Integer.parseInt(args.getToken(1));
					} catch (Exception exn1) {
						// a second token that is no port is taken as the password
						fallbackPassword = args.getToken(1);
						if (tokenCount != 2) {
							IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.serverErrPort"), args);
							return 8;
						}
					}
					if (tokenCount > 2)
						fallbackPassword = args.getToken(2);
				}
				if (port != -1) {
					if (fallbackPassword != null)
						IrcSession.this.connectWithPassword(address, port, fallbackPassword);
					else
						IrcSession.this.connectHostPort(address, port);
				} else if (fallbackPassword != null)
					IrcSession.this.connectHostPassword(address, fallbackPassword);
				else
					IrcSession.this.connectHost(address);
			}
			return 0;
		}
	}
	
	private final class SetVariableCommand extends Command
	implements Command.RowSource
	{
		public SetVariableCommand() {
			super("SET", 8);
			setRange(1, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = addUrl("%variable [-znuN] [value]");
			parts[2] = connModeValue("Set a variable.");
		}
		
		@Override
		public final int countRows(int rows) {
			return 3;
		}
		
		@Override
		public final void fillRows(String[][] parts, int row) {
			parts[0][0] = "";
			parts[0][1] = null;
			parts[0][2] = connModeValue("Decrease the variable after each call until its value is zero.");
			parts[1][0] = "";
			parts[1][1] = null;
			parts[1][2] = connModeValue("Force a plain text variable.");
			parts[2][0] = "";
			parts[2][1] = addUrl("lifetime");
			parts[2][2] = connModeValue("Lifetime of the variable in seconds.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String name = args.getToken(0);
			String value = null;
			if (args.getTokenCount() > 1)
				value = args.getTokenRest(1);
			int type = 0;
			if (args.hasFlag('z'))
				type = 1;
			if (args.hasFlag('n'))
				type |= 4;
			long lifeTime = args.getFlagValue('u', -1);
			if (lifeTime != 0L) {
				long finishTime = 0L;
				if (lifeTime > 0L) {
					type |= 8;
					finishTime = System.currentTimeMillis() + lifeTime * 1000L;
				}
				String errMsg
				= IrcSession.this.scriptEngine.setVariable(args.data, name, value, type, finishTime);
				if (errMsg != null) {
					IrcSession.this.sendMessage(Lang.formatTwo("irc.cmd.setErr", name, errMsg), args);
					return 1;
				}
			}
			return 0;
		}
	}
	
	private class SetKeyCommand extends Command
	{
		private boolean channel;
		
		public SetKeyCommand(boolean isChannel) {
			super(isChannel ? "SETNAMEKEY" : "SETKEY", 1);
			channel = isChannel;
			if (isChannel)
				setRange(1, -1, false);
			else
				setMode(1, true);
		}
		
		public SetKeyCommand() {
			this(false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = addUrl(((channel ? "#channel|user" : "")) + "[key]");
			parts[2] = connModeValue("Set the Blowfish key for " + (channel ? "" : "the current") + " channel, query or DCC chat.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String target = null;
			if (channel)
				target = args.getToken(0);
			else {
				Object source = args.owner;
				target = IrcSession.this.getSourceName(source);
				if (source == null || target == null) {
					IrcSession.this.reportChanQueryDccOnly(this, args);
					return 10;
				}
			}
			if (!IrcSession.this.authenticate(args))
				return 0;
			String key = null;
			if (channel) {
				if (args.getTokenCount() > 1 &&
				(key = args.getTokenRest(1).trim()).length() == 0)
					key = null;
			} else
				key = args.getText();
			if (key == null || key.length() == 0) {
				String text = Lang.getStringOrEmpty("irc.blowfish.askKey");
				String title = Lang.getDecodedString("irc.blowfish.askKeyTitle");
				if ((key = IrcSession.this.formatMessage(text, title, "", args.owner, false)) == null || key.length() == 0)
					return 0;
			}
			if (IrcSession.this.setKey(target, key))
				IrcSession.this.sendNoticeWithLevel(Lang.formatOne("irc.blowfish.keySet", target), args, 56);
			else
				IrcSession.this.sendMessage(Lang.formatOne("irc.blowfish.errKey", target), args);
			return 0;
		}
	}
	
	private final class SetNameKeyCommand extends SetKeyCommand
	{
		public SetNameKeyCommand() {
			super(true);
		}
	}

	private final class ShowQuitCommentCommand extends Command {

		public ShowQuitCommentCommand() {
			super("SHOWQUITCOMMENT");
		}

		public final void fillParts(String[] args) {
			super.fillParts(args);
			args[2] = connModeValue("Show the comment sent on quit.");
		}

		public final int execute(CommandArgs args) {
			sendMessageCommand("", args);
			return 0;
		}
	}
	
	private final class SignalCommand extends Command
	{
		public SignalCommand() {
			super("SIGNAL");
			setRange(1, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = addUrl("name [parameters]");
			parts[2] = connModeValue("Fire a script event signal.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			String name = args.getToken(0);
			String data = null;
			if (args.getTokenCount() > 1)
				data = args.getTokenRest(1);
			if (IrcSession.this.scriptEngine.isSignalHooked())
				IrcSession.this.scriptEngine
				.raiseSignal(IrcSession.this, args.owner, args.listener, name, data);
			return 0;
		}
	}
	
	private final class QuietCommand extends CtcpRequestCommand
	{
		public QuietCommand() {
			super(false);
		}
	}
  private final class StopCommand extends Command
  {
    public StopCommand()
    {
      super("STOP");
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[2] =
        connModeValue("Stop all running scripts.");
    }
    public final int execute(CommandArgs args)
    {
      scriptEngine.stopAll();
      return 0;
    }
  }

  private final class StyleDemoCommand extends Command
  {
    public StyleDemoCommand()
    {
      super("STYLEDEMO");
    }
    public final void fillParts(String[] paramArrayOfString) {
      super.fillParts(paramArrayOfString);
      paramArrayOfString[2] = connModeValue("Display some formatted text with supported CBIRC features.");
    }
    /**
     * Takes no arguments and always returns 0. The formatted sample goes to the router of the
     * invoking context.
     */
    public final int execute(CommandArgs paramCommandArgs) {
      TextMessage localTextMessage = new TextMessage();
      IrcSession.this.dispatchMessage(localTextMessage, paramCommandArgs.listener);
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
	
	private final class TimerCommand extends Command
	implements Command.RowSource
	{
		public TimerCommand() {
			super("TIMER", 12);
			setRange(0, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			new StringBuffer().append(isSecret()).append(wrapText("[name]")).toString();
			parts[0] = isSecret();
			parts[1] = addUrl("[-omh] [time] count interval command [| command]");
			parts[2] = connModeValue("Add a new timer.");
		}
		
		@Override
		public final Vector getCeName() {
			Vector names = new Vector();
			String[] nameArray = { "", "Execute, pause or resume the matching timers.", "off", "Remove all matching timers." };
			for (int i = 0; i < nameArray.length; i += 2) {
				new StringBuffer().append(isSecret()).append(wrapText("[name]")).toString();
				names.addElement(isSecret());
				names.addElement(addUrl(nameArray[i]));
				names.addElement(connModeValue(nameArray[i + 1]));
			}
			return names;
		}
		
		@Override
		public final int countRows(int group) {
			switch (group) {
			case -1:
				return 3;
			case 0:
				return 3;
			default:
				return 0;
			}
		}
		
		@Override
		public final void fillRows(String[][] parts, int group) {
			switch (group) {
			case -1:
				parts[0][0] = "";
				parts[0][1] = null;
				parts[0][2] = connModeValue("Start an offline timer.");
				parts[1][0] = "";
				parts[1][1] = null;
				parts[1][2] = connModeValue("Time in milliseconds.");
				parts[2][0] = "";
				parts[2][1] = null;
				parts[2][2]
				= connModeValue("High resolution timer in milliseconds.");
				break;
			case 0:
				parts[0][0] = "";
				parts[0][1] = null;
				parts[0][2] = connModeValue("Execute the timer event.");
				parts[1][0] = "";
				parts[1][1] = null;
				parts[1][2] = connModeValue("Pause the timer.");
				parts[2][0] = "";
				parts[2][1] = null;
				parts[2][2] = connModeValue("Resume the timer.");
			}
		}
		
		@Override
		public final int execute(CommandArgs args) {
			return executeTimer(args, null);
		}
		
		public final int executeTimer(CommandArgs args, String name) {
			int length = args.getTokenCount();
			boolean wildcard = ScriptEngine.isWildcard(name);
			boolean execute = args.hasFlag('e');
			boolean pause = args.hasFlag('p');
			boolean resume = args.hasFlag('r');
			int found;
			int hour;
			int minute;
			int count;
			int interval;
			String commands;
			int ref;
			if (execute || pause || resume) {
				if (length != 0) {
					IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
					return 8;
				}
				if (execute) {
					IrcSession.this.forEachTask(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							task.runTask();
							return true;
						}
					});
				} else if (pause) {
					IrcSession.this.forEachTask(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							task.cancel();
							return true;
						}
					});
				} else if (resume) {
					IrcSession.this.forEachTask(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							task.restart();
							return true;
						}
					});
				}
				return 0;
			}
			if (length == 1) {
				String arg;
				if ((arg = args.getToken(0)).equalsIgnoreCase("off")) {
					Vector timers = new Vector();
					found = IrcSession.this.forEachTask(name, wildcard, new TaskMatcher() {
						@Override
						public boolean accept(ScheduledTask task, Object userData) {
							((Vector)userData).addElement(task);
							return true;
						}
					}, timers);
					for (int i = 0; i < timers.size(); i++)
						((ScheduledTask)timers.elementAt(i)).stop(true);
					IrcSession.this.sendMessageCommand(Lang.formatInteger("irc.cmd.timerStopped2", new Integer(found)), args);
				} else {
					IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
					return 8;
				}
			} else if (length == 0) {
				TreeMap timers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
				found = IrcSession.this.forEachTask(name, wildcard, new TaskMatcher() {
					@Override
					public boolean accept(ScheduledTask task, Object userData) {
						((TreeMap)userData).put(task.taskName, task);
						return true;
					}
				}, timers);
				if (found > 0) {
					IrcSession.this.sendMessageCommand(wrapRaw(Lang.getStringOrEmpty("irc.cmd.timerList")), args);
					for (Iterator iter = timers.values().iterator(); iter.hasNext();) {
						ScheduledTask task = (ScheduledTask)iter.next();
						IrcSession.this.sendMessageCommand(" " + task.taskName, args);
					}
				}
			} else {
				hour = -1;
				minute = -1;
				commands = null;
				try {
					if (wildcard)
						throw new Exception();
					ref = 0;
					String value = args.getToken(ref);
					// an optional leading time is given as two numbers joined by a colon
					int n = value.indexOf(':');
					if (n != -1) {
						hour = Integer.parseInt(value.substring(0, n));
						minute = Integer.parseInt(value.substring(n + 1));
						ref++;
						value = args.getToken(ref);
						if (ref >= length)
							throw new Exception();
					}
					count = Integer.parseInt(value);
					ref++;
					if (ref >= length)
						throw new Exception();
					interval = Integer.parseInt(args.getToken(ref));
					if (interval < 0)
						throw new Exception();
					ref++;
					if (ref < length)
						commands = args.getTokenRest(ref);
				} catch (Exception exn) {
					IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errWrongParam"), args);
					return 8;
				}
				boolean active = IrcSession.this.isConnected() && !args.hasFlag('o');
				// the interval is given in seconds unless -m or -h asks for milliseconds
				boolean milliseconds = args.hasFlag('m') || args.hasFlag('h');
				if (!milliseconds)
					interval *= 1000;
				if (name != null && IrcSession.this.findTask(name) != null)
					IrcSession.this.sendMessageCommand(Lang.formatOne("irc.cmd.timerStopped", name), args);
				if (name == null)
					name = IrcSession.this.nextTaskKey();
				Object data = args.data;
				IrcSession.this.addTask(new ScheduledTask(name, hour, minute, count, interval, commands, IrcSession.this.scriptEngine, active, ScriptEngine.contextOf(data)));
				IrcSession.this.sendMessageCommand(Lang.formatOne("irc.cmd.timerStarted", name), args);
				ScriptEngine.logEvent(data, "timer", (Object) name);
			}
			return 0;
		}
	}
	
	private final class TitlebarCommand extends Command
	{
		public TitlebarCommand() {
			super("TITLEBAR");
			setRange(0, -1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = addUrl("[@window] text");
			parts[2] = connModeValue("Set main window title.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			int length = args.getTokenCount();
			String targetName = null;
			String value = null;
			if (length > 0) {
				targetName = args.getToken(0);
				if (!ScriptEngine.isWindowName(targetName)) {
					targetName = null;
					if (length > 0)
						value = args.getTokenRest(0);
				} else if (length > 1)
					value = args.getTokenRest(1);
			}
			Object result;
			if (targetName != null) {
				JFrame frame;
				if ((frame = ScriptEngine.findFrame(targetName)) == null) {
					IrcSession.this.sendMessage(Lang.formatOne("irc.cmd.titlebarErrWin", targetName), args);
					return 1;
				}
			} else if ((result
			= IrcSession.this.queryObject(null, 4, value)) == null) {
				IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.titlebarErr"), args);
				return 1;
			}
			return 0;
		}
	}
	
	private final class ToggleKeyCommand extends Command
	{
		public ToggleKeyCommand() {
			super("TOGGLEKEY", 1);
			setRange(0, 1, false);
		}
		
		@Override
		public final void fillParts(String[] parts) {
			super.fillParts(parts);
			parts[1] = addUrl("[#channel|user]");
			parts[2] = connModeValue("Toggle a Blowfish key.");
		}
		
		@Override
		public final int execute(CommandArgs args) {
			if (!IrcSession.this.authenticate(args))
				return 0;
			int length = args.getTokenCount();
			String target;
			if (length > 0)
				target = args.getToken(0);
			else {
				Object source = args.owner;
				target = IrcSession.this.getSourceName(source);
				if (source == null || target == null) {
					IrcSession.this.reportChanQueryDccOnly(this, args);
					return 10;
				}
			}
			MutableBoolean out = new MutableBoolean();
			if (!IrcSession.this.applyKeyOptions(target, out))
				IrcSession.this.sendMessage(Lang.formatOne("irc.blowfish.errNoKey", target), args);
			else
				IrcSession.this.sendNoticeWithLevel(Lang.formatOne(out.value ? "irc.blowfish.enableKey" : "irc.blowfish.disableKey", target), args, 56);
			return 0;
		}
	}

    private final class DefaultFlagCommand extends LoadCommand {
        public DefaultFlagCommand() {
            super(false);
        }
    }

    private final class UnsetCommand extends Command {
        public UnsetCommand() {
            super("UNSET", 8);
            setRange(1, -1, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = addUrl("%var [%var]");
            parts[2] = connModeValue("Remove variable(s).");
        }

        public final int execute(final CommandArgs ca) {
            final Object data = ca.data;
            final int count = ca.getTokenCount();
            // This stops at the first name that cannot be unset and returns 1. Names earlier in
            // the list stay removed.
            for (int i = 0; i < count; i++) {
                final String name = ca.getToken(i);
                if (!scriptEngine.unsetVariable(data, name)) {
                    sendMessage(Lang.formatOne("irc.cmd.unsetErrVar", name), ca);
                    return 1;
                }
            }
            return 0;
        }
    }

    private final class UnsetAllCommand extends Command {
        public UnsetAllCommand() {
            super("UNSETALL", 8);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[2] = connModeValue("Remove all variables.");
        }

        @Override
        public final int execute(final CommandArgs ca) {
            scriptEngine.clearVariables(ca.data);
            return 0;
        }
    }

  private final class UrlCommand extends Command
  {
    public UrlCommand()
    {
      super("URL");
      setMode(1, true);
    }
    public final void fillParts(String[] help)
    {
      super.fillParts(help);
      help[1] = addUrl("[show|hide|address]");
      help[2] =
        connModeValue("Open a url in a browser window or show/hide the window.");
    }

    public final int execute(CommandArgs args)
    {
      String text;
      if ((text = args.getText()) != null) {
        if (text.equalsIgnoreCase("show")) {
          selectTimeText(true);
          return 0;
        }

        if (text.equalsIgnoreCase("hide")) {
          selectTimeText(false);
          return 0;
        }
      }
      setStringFlag(text, false);
      return 0;
    }
  }

    private final class VersionCommand extends Command {
        public VersionCommand() {
            super("VERSION", 1);
            setRange(0, 1, false);
        }

        @Override
        public final void fillParts(final String[] parts) {
            super.fillParts(parts);
            parts[1] = addUrl("nick");
            parts[2] = connModeValue("Get the client version.");
        }

        public final int execute(final CommandArgs ca) {
            int count;
            // With no argument the request goes to the session's own nick.
            final String to = (count = ca.getTokenCount()) == 1 ? ca.getToken(0) : nick;
            sendCtcp(to, "VERSION", false);
            return 0;
        }
    }

    private final class WhoCommand extends Command {
        public WhoCommand() {
            super("WHO");
            setMode(1, false);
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
                IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.errParamMissing"), args);
                return 8;
            }
            IrcSession.this.sendLine(new StringBuffer().append("WHO ").append(target).toString(), 0);
            return 0;
        }
    }
}
