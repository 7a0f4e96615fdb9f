package app.irc;
import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import sound.SoundPlayer;
import app.util.MutableBoolean;
import app.util.MutableString;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListModel;

public final class IrcSession
        implements Runnable, ActionListener {

    public String nick;
    public ConnectionConfig config;
    public ScriptEngine scriptEngine;
    private String serverPassword;
    public IrcCollator ignoreList = new IrcCollator();
    public String host; 
    public String networkName; 
    public String encoding; 
    public WindowManager server;
    public String server2; 
    public Vector channels2; 
    private char[] prefixChars = Channel.prefixModeChars; 
    public AccessList accessList;
    private String realName;
    private Vector errorCodes = null;
    private Vector channelList = null;
    private int retryCount = 4;
    private boolean aborted = false;

    private SocketConnector connection = null;
    public IrcServer currentServer = null;
    public int selectedIndex = -1;

    private Hashtable channels = null;

    private Vector tempConnections;
    private Vector socketBuffers = null;
    private Object lock = new Object();

    private Hashtable recycledChannels = null;

    private final class AutoSetCommand extends TextMessage {

        public AutoSetCommand() {
            super(true);
        }

    }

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
            String nickName = args.getArg(0);
            Channel channel;
            String channelName;
            // Two arguments are nick then channel. One argument falls back to the current window's
            // channel. With no channel, 8 is returned and nothing is sent.
            if (args.getTokenCount() == 2) {
                channelName = args.getArg(1);
                IrcSession.this.sendLine(new StringBuffer().append("INVITE ").append(nickName).append(" ").
                        append(channelName).toString(), 0);
            } else if ((channel = args.getChannel()) != null) {
                IrcSession.this.sendLine(new StringBuffer().append("INVITE ").append(nickName).append(" ").
                        append(channel.name).toString(), 0);
            } else {
                IrcSession.this.sendMessage(Lang.getStringOrEmpty("irc.cmd.invErrChan"), args);
                return 8;
            }

            return 0;
        }
    }

    private final class BanListCommand extends TextLine {

        public BanListCommand() {
            super("GBAN", 367);
        }

        public final String getListName() {
            return "ban list";
        }

        public final char getDisplayOptionChars() {
            return 98;
        }

        public final DefaultListModel getBanList(String channelName) {
            Channel channel;
            return (channel = IrcSession
                    .this
                    .findChannel(channelName)) != null && channel
                    .hasBanList() ? channel.getBanList() : null;
        }

        public final InputPane createEntry(String name) {
            return new BanListEntry(name, 30000);
        }

        public final boolean acceptsEntry(String name) {
            return IrcSession.this.allowCommand(name);
        }

        public final void saveList(DefaultListModel list, String channelName) {
            IrcSession
                    .this
                    .notifyBanListChange(channelName, list);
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
                nickName = args.getArg(0);
            }

            IrcSession.this.sendAction(nickName, "FINGER", false);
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
            Channel channel;
            String nickName;
            // Argument order differs from INVITE: with two arguments the channel comes first. With
            // one, the current window's channel is used, or 6 is returned.
            if (args.getTokenCount() == 2) {
                nickName = args.getArg(1);
                String channelName = args.getArg(0);
                IrcSession.this.sendLine(new StringBuffer().append("MODE ").append(channelName).append(" -o ").append(nickName).toString(), 0);
            } else {
                if ((channel = args.getChannel()) == null) {
                    IrcSession.this.reportChannelOnly(this, args);
                    return 6;
                }

                nickName = args.getArg(0);
                IrcSession.this.sendLine(new StringBuffer().append("MODE ").append(channel.name).append(" -o ").append(nickName).toString(), 0);
            }

            return 0;
        }
    }

    private final class RepeatCommand extends Command {

        public RepeatCommand() {
            super("");
        }

        public final void fillParts(String[] parts) {
            super.fillParts(parts);
            parts[2] = connModeValue("Repeat the last line entered in this window.");
        }


        public final int execute(CommandArgs args) {
            MutableString holder = new MutableString();
            // Nothing is sent when there is no earlier line to expand. The error sound plays, and
            // 0 is still returned.
            if (IrcSession
                    .this.expandText(holder, args.owner, false)) {
                IrcSession
                        .this.joinChannelWithKeyAndTopic(args.owner, args.listener, holder.value);
            } else {
                SoundPlayer.play("error");
            }

            return 0;
        }
    }

    public final class BanListEntry
            extends InputPane {

        public BanListEntry(String name, int timeout) {
            super(name, timeout);
        }

        /**
         * Only ban-list entries (367) and the end-of-list reply (368) pass on to the base check.
         */
        public final boolean accepts(int code, Object key) {
            if (code != 367) {
                if (code != 368) {
                    return false;
                }

            }
            return super.accepts(code, key);
        }

        public final boolean isEndReply(int code) {
            if (code == 368) {
                return true;
            }

            return false;
        }

        public final DefaultListModel createModel() {
            Channel channel = null;
            // If the channel is known, its live ban list is reused. Otherwise a detached empty
            // model is returned.
            if ((channel = IrcSession
                    .this.findChannel(listName)) != null) {
                return channel.getBanList();
            }

            return new DefaultListModel();
        }

        public final void populate(String channelName, DefaultListModel entries) {
            IrcSession
                    .this.notifyBanListChange(channelName, entries);
        }
    }

    /**
     * Order matters: queries, the channel list, windows, handlers, then the access list.
     */
    private void resetState() {
        closeQueries(true);
        if (channelList != null) {
            channelList.removeAllElements();
        }
        closeWindows(true);
        clearHandlers();
        accessList.clear();
    }

    private void handleDisconnect() {
        // Reconnect logic applies only to a fully connected session with a known server. In any
        // other state the socket is just closed.
        if (retryCount == 2 && currentServer != null) {
            // Server and port are copied first because resetState and the later steps may change
            // currentServer and selectedIndex.
            IrcServer server = currentServer;
            int selected = selectedIndex;
            retryCount = 4;
            String message = Lang.getStringOrEmpty("irc.errConnLost");
            sendServerError(new ServerErrorMessage(-3, null, this, message));
            closeSocket(false);
            if (!config.reconnectAuto) {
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
            if (config.rejoin) {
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
            retryCount = 1;
            int delay;
            if ((delay = config.reconnectDelay) > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            }

            retryCount = 4;
            boolean success;
            // Channels are rejoined only if the reconnect succeeded and the rejoin option had
            // saved a table.
            if ((success = attemptConnection(server, selected)) && config.rejoin && channels != null) {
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
     * retryCount is the connection state: 4 is idle, 1 is connecting and 2 is connected. Every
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
        if (retryCount == 2) {
            disconnect(2);
        } else if (retryCount == 1) {
            disconnectIfConnecting();

            try {
                Thread.sleep(10L);
            } catch (Exception x) {
            }
        }

        if (retryCount != 4) {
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
        retryCount = 1;
        sendTextNode(new TextNode(-110, null, this, message));
        // Per-connection state goes back to defaults here, so nothing from an earlier server leaks
        // into this one before its replies arrive.
        lastActivity3 = 0L;
        monitorLast = 0L;
        welcomed = false;
        userModes.clear();
        queue.removeAllElements();
        if (channelList != null) {
            channelList.removeAllElements();
        }
        host = null;
        networkName = null;
        encoding = null;
        server2 = null;
        channels2 = null;
        prefixChars = Channel.prefixModeChars;
        prefixSymbols = Channel.prefixSymbols;
        chanTypes = "#&+!";
        accessLevel = 9;
        ignoreList.mode = 2;
        defaultPrefix = Channel.modeGroups[0];
        alternateNick = Channel.modeGroups[1];
        commandLabel = Channel.modeGroups[2];
        label = Channel.modeGroups[3];
        connected2 = false;
        channelName = null;
        lastActivity4 = -1L;
        if (this.server.charMode) {
            try {
                // The ident listener exists only when charMode is set. Every exit path after this
                // point must remove it again.
                ident = new IdentRequest(this, InetAddress.getByName(server.host), nick);
                this.server.addThrottleListener(ident);
            } catch (Exception x) {
                say(Lang.getStringOrEmpty("ident.invalidHost"));
            }
        }

        try {
            boolean ssl;
            int timeout;
            if (ssl = server.ssl) {
                timeout = config.sslTimeout;
            } else {
                timeout = config.socketTimeout;
            }

            connection = new SocketConnector(server.host, port, ssl, timeout, config.ioTimeout);
            if (connection.sslError) {
                sendServerError(new ServerErrorMessage(-112, null, this, connection.getErrorMessage()));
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
            retryCount = 4;
            connection = null;
            socket = null;
            if (ident != null) {
                this.server.removeThrottleListener(ident);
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
        codePage = config.codePage;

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

            retryCount = 4;
            socket = null;
            if (ident != null) {
                this.server.removeThrottleListener(ident);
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
            retryCount = 4;
            if (ident != null) {
                this.server.removeThrottleListener(ident);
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
            // IRC requires PASS to come before NICK and USER.
            if (serverPassword != null) {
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
        int requiredTenths = Math.max(config.connectTimeout / 100, 1);
        String originalNick = nick;
        int counter = 0;

        while (++waitedTenths <= requiredTenths && readerThread != null) {
            if (!welcomed) {
                // Before the welcome, a nonzero lastActivity3 ends the handshake. Only 433/436
                // lead to a retry. Any other case closes the socket and reports failure.
                if (lastActivity3 > 0L) {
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
                        // Stale reply codes and the activity mark must be cleared before the
                        // retry, or the next pass would see the old 433 and retry again at once.
                        errorCodes.removeAllElements();
                        lastActivity3 = 0L;
                        sendLine(new StringBuffer().append("NICK ").append(nick).toString(), 0);
                        sendLine(new StringBuffer().append("USER ").append(nick).append(" ").append(localAddress.getHostName()).
                                append(" ").append(server.host).append(" :").append(realName).toString(), 0);
                        continue;
                    }

                    closeSocket(false);
                    retryCount = 4;
                    nick = originalNick;
                    if (ident != null) {
                        this.server.removeThrottleListener(ident);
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
                    this.server.removeThrottleListener(ident);
                }
                // The reader thread clears readerThread when it stops. Seeing the welcome is not
                // enough if the reader has already gone.
                if (readerThread == null) {
                    closeSocket(false);
                    retryCount = 4;
                    nick = originalNick;
                    if (ident != null) {
                        this.server.removeThrottleListener(ident);
                    }
                    message = Lang.getStringOrEmpty("irc.errConnClosed2");
                    reportError(message, new ServerErrorMessage(-111, null, this, message));
                    return false;
                }
                readerThread.setPriority(priority);
                retryCount = 2;
                connectedAt = System.currentTimeMillis();
                lastActivity = connectedAt;
                currentServer = server;
                // selectedIndex holds the port, not a list index. handleDisconnect passes it back
                // as the port when reconnecting.
                selectedIndex = port;
                server.incrementConnects();
                notifyListeners(server, port);
                this.server.addRecentConnection(this, server, port);
                onConnected();
                sendLine(new StringBuffer().append("PRIVMSG ").append(nick).append(" :").
                        append("CBIRC-GETHOSTNAME-THROUGHFIREWALL-CBIRC").toString(), 0);
                if (scriptEngine.hasConnectedHandler()) {
                    scriptEngine.onReady(this);
                }
                return true;
            }
        }

        closeSocket(false);
        retryCount = 4;
        nick = originalNick;
        if (ident != null) {
            this.server.removeThrottleListener(ident);
        }
        message = Lang.getStringOrEmpty("irc.errConnClosed2");
        reportError(message, new ServerErrorMessage(-111, null, this, message));
        return false;
    }

    private void reportError(String message, ServerErrorMessage error) {
        if (scriptEngine.hasErrorHandler()) {
            scriptEngine.onError(this, message, error);
        } else {
            sendServerError(error);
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
                    || retryCount != 1 && retryCount != 2) {
                return;
            }
            // Listeners are called before the null check, so they also receive the null that marks
            // end of stream.
            if (lineListeners != null) {
                int size = lineListeners.size();
                LogWriter listener;
                for (int i = 0; i < size; ++i) {
                    listener = (LogWriter) lineListeners.elementAt(i);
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

        return connected2;
    }


    /**
     * Returns null whenever the session is not online.
     */
    public final String getCurrentTarget() {
        if (isOnline()) {
            return channelName;
        }

        return null;
    }

    /**
     * Returns -1 whenever the session is not online.
     */
    public final long connectedSince() {
        if (isOnline()) {
            return lastActivity4;
        }

        return -1L;
    }

    /**
     * This is empty when hidePrefix is set. Otherwise it is the user@host part in parentheses, or
     * empty if there is none.
     */
    private String formatSource(String source, boolean trailingSpace) {
        return config.hidePrefix ? ""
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



}
