/*
 * Holds the settings of one IRC connection, loads them from a parsed XML element, writes them back
 * as XML, and starts connections according to a connect mode. The XML constructor walks the child
 * elements of a connection element, fills fields by tag name, and then creates the IrcSession with
 * this object. writeXml emits the tag and attribute names that constructor reads. Mode fields are
 * stored as ints, and parallel static value and name arrays turn them into the names used in XML
 * and into positions in lazily built, localized label arrays. connect() picks a server from the
 * connect mode and hands it to a background thread that connects and then joins the saved
 * channels.
 */
package app.irc;

import app.lang.Lang;
import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Vector;

public class ConnectionConfig {
	/**
	 * Session that carries the live connection. Both constructors create it last and pass this
	 * config to it, and every connect, disconnect and join call in this class goes through it.
	 */
	public IrcSession manager;
	/**
	 * Written as the id attribute. The XML constructor falls back to randomId() when the attribute
	 * is absent, and it never checks that the id is unique.
	 */
	public int id;
	public KeyStore listener;
	// Connection
	/** character encoding (code page) */
	public String codePage = "ISO-8859-1";
	/** socket timeout */
	public int socketTimeout = 5000;
	/** socket SSL timeout */
	public int sslTimeout = 15000;
	/** socket IO timeout */
	public int ioTimeout = 300000;
	/** connection timeout */
	public int connectTimeout = 30000;
	
	/** connect behaviour */
	public boolean joinChannels = true;
	/**
	 * Channel list and matching keys handed to joinChannelWithKey after a connect when
	 * joinChannels is set. They are set by setChannels or by the connect element, and writeXml
	 * saves each one only when it is non-null.
	 */
	private String channels = null;
	private String keys = null;
	/**
	 * Server that connect, shouldConnect and getServerName actually use for modes 1 and 2. Only
	 * the XML constructor assigns it, copying server, so assigning the public server field later
	 * does not change which server those methods pick.
	 */
	private Server currentServer = null;
	/**
	 * Loaded from the connect element's server child and saved by writeXml; connecting reads its
	 * copy in currentServer, not this field.
	 */
	public Server server = null;
	/**
	 * Saved connection state. Only mode 2 (laststate) reads it, and it must be true before that
	 * mode reconnects to currentServer.
	 */
	public boolean connected = false;
	/**
	 * Used only by mode 3. It is loaded from the defaultserver child and written before server
	 * inside the connect element.
	 */
	public Server defaultServer = null;
	/**
	 * One of connModeValues; the default 1 is lastserver. A value outside 0 to 3 makes
	 * shouldConnect return false, makes connect do nothing, and gives a null name in connModeName.
	 */
	public int connMode = 1;
	/**
	 * Parallel to connModeNames, so entry i of each describes the same mode. The values match the
	 * switch cases in shouldConnect, getServerName and connect.
	 */
	public static final int[] connModeValues = {0, 1, 2, 3};
	public static final String[] connModeNames = {
		"none", "lastserver", "laststate", "defserver"
	};
	/**
	 * Built on the first call to getConnModeLabels in connModeNames order, then cached for all
	 * instances.
	 */
	private static String[] connModeLabels = null;
	
	/** flooding behaviour */
	public boolean floodActive = true;
	/** maximum number of messages */
	public int maxMsgs = 9;
	/** maximum timespan for flood messages */
	public int maxTime = 3;
	public boolean canDrop = true;
	public boolean doDelay = true;
	public int floodDelay = 100;
	
	/** auto-op */
	public Vector autoOps = null;
	public boolean autoOpsUse = true;
	/** auto-voice */
	public Vector autoVoices = null;
	public boolean autoVoicesUse = true;
	/** auto-protect */
	public Vector protects = null;
	public boolean protectsUse = true;
	/** notify */
	public Vector notifies = null;
	public boolean notifiesUse = true;
	public int notifyInterval = 40000;
	public int notifyDelay = 1000;
	
	/** ignore */
	public Vector ignores = null;
	public boolean ignoresUse = true;
	
	/** CTCP behaviour */
	public boolean ctcpUse = true;
	public boolean ctcpDccUse = true;
	public boolean ctcpAnswerUnknown = false;
	public boolean ctcpIgnoreSlotsMp3 = true;
	/**
	 * DCC chat and send request handling, each one of reqModeValues; the default 1 means ask. Both
	 * are saved by name and read back through reqModeValue.
	 */
	public int chatReqMode = 1;
	public int sendReqMode = 1;
	public int maxChats = 5;
	public int maxSends = 10;
	public boolean defuseTurbo = false;
	public boolean defuseSsl = false;
	public boolean defuseDcc2 = false;
	public int clientTimeout = 5000;
	public int serverTimeout = 60000;
	/** IO timeout for data transfers */
	public int ctcpIoTimeout = 300000;
	public int chatTimeout = 0;
	/** socket write block size */
	public int sendBlockSize = 8192;
	/** socket read block size */
	public int recvBlockSize = 4096;
	public int resumeTimeout = 30000;
	public int reverseTimeout = 30000;
	/**
	 * Parallel to reqModeNames and to the labels from getDccReqLabels. reqModeIndex turns a stored
	 * value into its list position; for example, 3 (ignore) gives index 2.
	 */
	public static final int[] reqModeValues = {
		1, 2, 3
	};
	public static final String[] reqModeNames = {
		"ask", "auto", "ignore"
	};
	private static String[] reqModeLabels = null;
	
	/** output / display */
	public int styles = 0xFF;
	public int maxLines = 256;
	public int minRemove = 10;
	public boolean hidePrefix = false;
	public boolean recycleChannels = true;
	public boolean recycleQueries = true;
	public boolean serverPings = false;
	
	/** reconnect */
	public boolean reconnectAuto = true;
	public int reconnectDelay = 3000;
	public boolean rejoin = true;
	
	/** channels */
	public boolean kickRejoin = false;
	public boolean sendJoinMsg = false;
	public String joinMsg = null;
	/**
	 * One of inviteModeValues; the default 1 means ignore. It is read and written by name through
	 * the invitemode attribute.
	 */
	public int inviteMode = 1;
	public static final int[] inviteModeValues = {
		1, 2, 3
	};
	public static final String[] inviteModeNames = {
		"ignore", "ask", "join"
	};
	private static String[] inviteModeLabels = null;
	
	/** message behaviour */
	public boolean beepOnPrivmsg = true;
	public boolean skipIgnored = true;
	/**
	 * One of unknownMsgValues (1 text, 2 all, 3 skip). Unlike the other modes it is stored in XML
	 * as the raw number, so unknownMsgNames serve only to build label keys.
	 */
	public int unknownMsgs = 1;
	public boolean skipQueries = true;
	public boolean forwardNicks = true;
	public boolean forwardDefDoc = false;
	public static final int[] unknownMsgValues = {
		1, 2, 3
	};
	public static final String[] unknownMsgNames = {
		"text", "all", "skip"
	};
	private static String[] unknownMsgLabels = null;
	
	/** '/commands' */
	public boolean listGlist = true;

	/**
	 * Creates a config for a connection without saved settings, keeping every field at its
	 * initializer value.
	 */
	public ConnectionConfig(WindowManager wm, int id) {
		this.id = id;
		this.manager = new IrcSession(wm, this);
	}
	
	public ConnectionConfig(XmlParser parser, ParentElement el, WindowManager wm) {
		// randomId() is evaluated on every load, even when the id attribute exists, but its result
		// is used only as the fallback.
		this.id = parser.getIntAttributeOr(el, "id", randomId());
		this.codePage = parser.getAttributeValue(el, "codepage");
		// An absent or empty codepage attribute falls back to the same default as the field
		// initializer.
		if (this.codePage == null || this.codePage.length() == 0)
			this.codePage = "ISO-8859-1";
		// Each default here repeats the field initializer, so a setting missing from the file
		// keeps the value a fresh config would have. Change both places together.
		this.socketTimeout = parser.getIntAttributeOr(el, "sockettimeout", 5000);
		this.sslTimeout = parser.getIntAttributeOr(el, "ssltimeout", 15000);
		this.ioTimeout = parser.getIntAttributeOr(el, "iotimeout", 300000);
		this.connectTimeout = parser.getIntAttributeOr(el, "connecttimeout", 30000);
		
		Vector v, v2; ParentElement pel;
		// Only element children are examined and others are skipped. An unknown tag falls through
		// every branch and is ignored. A repeated tag overwrites the scalar fields again, while
		// list entries keep accumulating.
		if ((v = el.children) != null) { for (int i = 0; i < v.size(); i++) {
			Element2 el2 = (Element2)v.elementAt(i);
			if (!el2.isParent())
				continue;
			pel = (ParentElement)el2;
			String s;
			if ((s = pel.tagName).equals("connect")) {
				// A missing or unrecognized mode name yields 1 (lastserver).
				this.connMode = connModeValue(parser.getAttributeValue(pel, "mode"));
				this.connected = parser.getBoolAttributeOr(pel, "connected", false);
				this.joinChannels = parser.getBoolAttributeOr(pel, "joinchannels", true);
				this.channels = parser.getAttributeValue(pel, "channels");
				this.keys = parser.getAttributeValue(pel, "chankeys");
				if ((v2 = pel.children) != null) { for (int i2 = 0; i2 < v2.size(); i2++) {
					Element2 el3 = (Element2)v2.elementAt(i2);
					if (!el3.isParent())
						continue;
					ParentElement pel2 = (ParentElement)el3;
					String s2;
					if ((s2 = pel2.tagName).equals("server")) {
						this.server = Server.load(parser, pel2);
						// The loaded server is also copied to currentServer, the field the connect
						// logic reads. If several server children exist, the last one wins.
						this.currentServer = this.server;
					} else if (s2.equals("defaultserver")) {
						this.defaultServer = Server.load(parser, pel2);
					}
				} }
			} else if (s.equals("flood")) {
				this.floodActive = parser.getBoolAttributeOr(pel, "active", true);
				this.maxMsgs = parser.getIntAttributeOr(pel, "maxmsgs", 9);
				this.maxTime = parser.getIntAttributeOr(pel, "maxtime", 3);
				this.canDrop = parser.getBoolAttributeOr(pel, "candrop", true);
				this.doDelay = parser.getBoolAttributeOr(pel, "dodelay", true);
				this.floodDelay = parser.getIntAttributeOr(pel, "delay", 100);
			} else if (s.equals("autoops")) {
				this.autoOpsUse = parser.getBoolAttributeOr(pel, "use", true);
				if ((v2 = pel.children) != null) { for (int i2 = 0; i2 < v2.size(); i2++) {
					Element2 el3 = (Element2)v2.elementAt(i2);
					if (!el3.nameEquals("autoop"))
						continue;
					ParentElement pel2 = (ParentElement)el3;
					// The list is created only when the first entry is found, so a section without
					// entries leaves the field null rather than empty. The other list sections
					// below follow the same rule.
					if (this.autoOps == null)
						this.autoOps = new Vector();
					this.autoOps.addElement(AutoOpList.load(parser, pel2));
				} }
			} else if (s.equals("autovoices")) {
				this.autoVoicesUse = parser.getBoolAttributeOr(pel, "use", true);
				if ((v2 = pel.children) != null) { for (int i2 = 0; i2 < v2.size(); i2++) {
					Element2 el3 = (Element2)v2.elementAt(i2);
					if (!el3.nameEquals("autovoice"))
						continue;
					ParentElement pel2 = (ParentElement)el3;
					if (this.autoVoices == null)
						this.autoVoices = new Vector();
					this.autoVoices.addElement(AutoVoiceMode.load(parser, pel2));
				} }
			} else if (s.equals("protects")) {
				this.protectsUse = parser.getBoolAttributeOr(pel, "use", true);
				if ((v2 = pel.children) != null) { for (int i2 = 0; i2 < v2.size(); i2++) {
					Element2 el3 = (Element2)v2.elementAt(i2);
					if (!el3.nameEquals("protect"))
						continue;
					ParentElement pel2 = (ParentElement)el3;
					if (this.protects == null)
						this.protects = new Vector();
					this.protects.addElement(ProtectEntry.load(parser, pel2));
				} }
			} else if (s.equals("notifies")) {
				this.notifiesUse = parser.getBoolAttributeOr(pel, "use", true);
				this.notifyInterval = parser.getIntAttributeOr(pel, "interval", 40000);
				this.notifyDelay = parser.getIntAttributeOr(pel, "delay", 1000);
				if ((v2 = pel.children) != null) { for (int i2 = 0; i2 < v2.size(); i2++) {
					Element2 el3 = (Element2)v2.elementAt(i2);
					if (!el3.nameEquals("notify"))
						continue;
					ParentElement pel2 = (ParentElement)el3;
					if (this.notifies == null)
						this.notifies = new Vector();
					this.notifies.addElement(NotifyEntry.parse(parser, pel2));
				} }
			} else if (s.equals("ignores")) {
				this.ignoresUse = parser.getBoolAttributeOr(pel, "use", true);
				if ((v2 = pel.children) != null) { for (int i2 = 0; i2 < v2.size(); i2++) {
					Element2 el3 = (Element2)v2.elementAt(i2);
					if (!el3.nameEquals("ignore"))
						continue;
					ParentElement pel2 = (ParentElement)el3;
					if (this.ignores == null)
						this.ignores = new Vector();
					this.ignores.addElement(IgnoreRule.load(parser, pel2));
				} }
			} else if (s.equals("ctcp")) {
				this.ctcpUse = parser.getBoolAttributeOr(pel, "use", true);
				this.ctcpDccUse = parser.getBoolAttributeOr(pel, "usedcc", true);
				this.ctcpAnswerUnknown = parser.getBoolAttributeOr(pel, "answerunknown", false);
				this.ctcpIgnoreSlotsMp3 = parser.getBoolAttributeOr(pel, "ignoreslotsmp3", true);
				// Names go through reqModeValue, so missing or unknown names become 1 (ask).
				this.chatReqMode = reqModeValue(parser.getAttributeValue(pel, "chatreqmode"));
				this.sendReqMode = reqModeValue(parser.getAttributeValue(pel, "sendreqmode"));
				this.maxChats = parser.getIntAttributeOr(pel, "maxchats", 5);
				this.maxSends = parser.getIntAttributeOr(pel, "maxsends", 10);
				this.defuseTurbo = parser.getBoolAttributeOr(pel, "defuseturbo", false);
				this.defuseSsl = parser.getBoolAttributeOr(pel, "defusessl", false);
				this.defuseDcc2 = parser.getBoolAttributeOr(pel, "defusedcc2", false);
				this.clientTimeout = parser.getIntAttributeOr(pel, "clienttimeout", 5000);
				this.serverTimeout = parser.getIntAttributeOr(pel, "servertimeout", 60000);
				this.ctcpIoTimeout = parser.getIntAttributeOr(pel, "iotimeout", 300000);
				this.chatTimeout = parser.getIntAttributeOr(pel, "chattimeout", 0);
				this.sendBlockSize = parser.getIntAttributeOr(pel, "sendblocksize", 8192);
				this.recvBlockSize = parser.getIntAttributeOr(pel, "recvblocksize", 4096);
				this.resumeTimeout = parser.getIntAttributeOr(pel, "resumetimeout", 30000);
				this.reverseTimeout = parser.getIntAttributeOr(pel, "reversetimeout", 30000);
			} else if (s.equals("display")) {
				this.styles = parser.getIntAttributeOr(pel, "styles", 0xFF);
				this.maxLines = parser.getIntAttributeOr(pel, "maxlines", 256);
				this.minRemove = parser.getIntAttributeOr(pel, "minremove", 10);
				this.hidePrefix = parser.getBoolAttributeOr(pel, "hideprefix", false);
				this.recycleChannels = parser.getBoolAttributeOr(pel, "recyclechannels", true);
				this.recycleQueries = parser.getBoolAttributeOr(pel, "recyclequeries", true);
				this.serverPings = parser.getBoolAttributeOr(pel, "serverpings", false);
			} else if (s.equals("reconnect")) {
				this.reconnectAuto = parser.getBoolAttributeOr(pel, "auto", true);
				this.reconnectDelay = parser.getIntAttributeOr(pel, "delay", 3000);
				this.rejoin = parser.getBoolAttributeOr(pel, "rejoin", true);
			} else if (s.equals("channels")) {
				this.kickRejoin = parser.getBoolAttributeOr(pel, "kickrejoin", false);
				this.sendJoinMsg = parser.getBoolAttributeOr(pel, "sendjoinmsg", false);
				this.joinMsg = parser.getAttributeValue(pel, "joinmsg");
				// A missing or unknown name becomes 1, which for invites means ignore.
				this.inviteMode = inviteModeValue(parser.getAttributeValue(pel, "invitemode"));
			} else if (s.equals("message")) {
				this.beepOnPrivmsg = parser.getBoolAttributeOr(pel, "beeponprivmsg", true);
				this.skipIgnored = parser.getBoolAttributeOr(pel, "skipignored", true);
				// Read as a number, matching how writeXml stores it.
				this.unknownMsgs = parser.getIntAttributeOr(pel, "unknown", 1);
				this.skipQueries = parser.getBoolAttributeOr(pel, "skipqueries", true);
				this.forwardNicks = parser.getBoolAttributeOr(pel, "forwardnicks", true);
				this.forwardDefDoc = parser.getBoolAttributeOr(pel, "forwarddefdoc", false);
			} else if (s.equals("commands")) {
				this.listGlist = parser.getBoolAttributeOr(pel, "listglist", true);
			}
		} }
		// The session is created only after every setting is loaded, so it receives a fully
		// populated config.
		this.manager = new IrcSession(wm, this);
	}
	
	public static final int randomId() {
		// Scales Math.random(), which lies in [0, 1), by Integer.MAX_VALUE, so the result is from
		// 0 to Integer.MAX_VALUE - 1 and never negative. For example, 0.5 gives 1073741823.
		return (int)(Math.random() * Integer.MAX_VALUE);
	}
	
	/**
	 * Decides whether connect() should be attempted. Modes 1 to 3 need their server to be set, and
	 * a true result from manager.isConnectedTo for that server vetoes the attempt. Mode 0 just
	 * mirrors the session's current connection state, and unknown modes give false.
	 */
	public final boolean shouldConnect() {
		// For modes 1 to 3 each case tests the same server and flags as connect(), so a true
		// result means connect() will start a connection thread. In mode 0 a true result leads
		// connect() to disconnect the session instead.
		switch (this.connMode) {
			case 0:	// none
				return this.manager.isConnected();
			case 1:	// last server
				return (this.currentServer != null
						&& !this.manager.isConnectedTo(this.currentServer));
			case 2:	// last state
				return (this.connected && this.currentServer != null
						&& !this.manager.isConnectedTo(this.currentServer));
			case 3:	// default server
				return (this.defaultServer != null
						&& !this.manager.isConnectedTo(this.defaultServer));
			default:
				return false;
		}
	}
	
	/**
	 * Uses the same conditions as connect(), without the isConnectedTo check, so the name matches
	 * the server connect() would use. Returns null when no server applies.
	 */
	public final String getServerName() {
		switch (this.connMode) {
			case 1:	// last server
				return this.currentServer != null ? this.currentServer.getName() : null;
			case 2:	// last state
				return (this.connected && this.currentServer != null)
						? this.currentServer.getName()
						: null;
			case 3:	// default server
				return this.defaultServer != null ? this.defaultServer.getName() : null;
			case 0:	// none
			default:
				return null;
		}
	}
	
	public final void connect() {
		// Performs no isConnectedTo check itself, so the guard against reconnecting to the current
		// server lives only in shouldConnect. Mode 0 disconnects. Modes 1 to 3 skip the attempt
		// when their server is null. Any other mode does nothing.
		switch (this.connMode) {
			case 0:	// none
				this.manager.disconnect(false);
				break;
			case 1:	// last server
				if (this.currentServer != null) {
					if (this.joinChannels) {
						startConnectAsync(this.manager, this.currentServer,
							this.channels, this.keys);
					} else {
						// startConnect still runs on a new thread; it only passes a null channel
						// list, so no join follows.
						startConnect(this.manager, this.currentServer);
					}
				}
				break;
			case 2:	// last state
				if (this.connected && this.currentServer != null) {
					if (this.joinChannels) {
						startConnectAsync(this.manager, this.currentServer,
							this.channels, this.keys);
					} else {
						startConnect(this.manager, this.currentServer);
					}
				}
				break;
			case 3:	// default server
				if (this.defaultServer != null) {
					if (this.joinChannels) {
						startConnectAsync(this.manager, this.defaultServer,
							this.channels, this.keys);
					} else {
						startConnect(this.manager, this.defaultServer);
					}
				}
				break;
		}
	}
	
	public static void startConnect(IrcSession manager, Server server) {
		// Same background connect as startConnectAsync but with no channel list, so its join step
		// is skipped.
		startConnectAsync(manager, server, null, null);
	}

	public static void startConnectAsync(IrcSession manager, Server server,
	String channels, String keys) {
		// Returns as soon as the thread starts, so the caller gets no result or exception from the
		// connect or the join. The join happens only if the session reports connected right after
		// connectViaRequest returns and a channel list was given. Keys are passed as given, null
		// included.
		Thread t;
		(t = new Thread() {
			public final void run() {
				manager.connectViaRequest(server);
				if (manager.isConnected() && channels != null)
					manager.joinChannelWithKey(channels, keys);
			}
		}).start();
	}

	public final void startConnectWith(IrcServer rec,
	String channels, String keys) {
		// Variant for an IrcServer record instead of a Server. It uses this config's session and
		// the given channels, and leaves currentServer, channels and keys unchanged.
		startConnectRecordAsync(this.manager, rec, channels, keys);
	}

	public static void startConnectRecordAsync(IrcSession manager, IrcServer rec,
	String channels, String keys) {
		// Mirrors startConnectAsync but connects through connectToServer with the record. The same
		// rule for the later join applies.
		Thread t;
		(t = new Thread() {
			public final void run() {
				manager.connectToServer(rec);
				if (manager.isConnected() && channels != null)
					manager.joinChannelWithKey(channels, keys);
			}
		}).start();
	}
	
	public final void setChannels(String channels, String keys) {
		// Sets both lists together. The next connect uses them when joinChannels is set, and
		// writeXml saves them.
		this.channels = channels;
		this.keys = keys;
	}
	
	public final boolean isConnected() {
		// Asks the session rather than the saved connected flag, so the result reflects the live
		// state.
		return this.manager.isConnected();
	}
	
	public static boolean isValidCharset(String s) {
		// Tests a charset name by decoding an empty byte array with it. An unsupported name throws
		// and yields false, and the exception from a null name is caught the same way.
		try {
			new String(new byte[0], s);
			return true;
		} catch (Exception ex) { }
		return false;
	}
	
	public final void addAutoOp(AutoOpList ao) {
		// Creates the list on first use, like the XML constructor does, so code that reads these
		// lists must still allow null when nothing was added. The other add methods below work the
		// same way.
		if (this.autoOps == null)
			this.autoOps = new Vector();
		this.autoOps.addElement(ao);
	}
	
	public final void addAutoVoice(AutoVoiceMode v) {
		if (this.autoVoices == null)
			this.autoVoices = new Vector();
		this.autoVoices.addElement(v);
	}
	
	public final void addProtect(ProtectEntry p) {
		if (this.protects == null)
			this.protects = new Vector();
		this.protects.addElement(p);
	}
	
	public final void addNotify(NotifyEntry n) {
		if (this.notifies == null)
			this.notifies = new Vector();
		this.notifies.addElement(n);
	}
	
	public final void addIgnore(IgnoreRule i) {
		if (this.ignores == null)
			this.ignores = new Vector();
		this.ignores.addElement(i);
	}
	
	public final int getChatReqIndex() {
		// Position of chatReqMode in reqModeValues, in the same order as getDccReqLabels; -1 when
		// the value is not listed.
		return reqModeIndex(this.chatReqMode);
	}
	
	public final String getChatReqName() {
		// Name used for the chatreqmode attribute; null for a value outside reqModeValues.
		return reqModeName(this.chatReqMode);
	}
	
	public final int getSendReqIndex() {
		return reqModeIndex(this.sendReqMode);
	}
	
	public final String getSendReqName() {
		return reqModeName(this.sendReqMode);
	}
	
	public static String[] getDccReqLabels() {
		// Builds the labels once from keys such as set.dccreq.ask, in reqModeNames order, and
		// caches them statically. The cached array itself is returned, so a caller writing into it
		// changes the labels for every later caller.
		if (reqModeLabels == null) {
			reqModeLabels = new String[reqModeNames.length];
			for (int i = 0; i < reqModeLabels.length; i++)
				reqModeLabels[i] = Lang.getStringOrEmpty("set.dccreq." + reqModeNames[i]);
		}
		return reqModeLabels;
	}
	
	public static int reqModeIndex(int value) {
		// Linear search over the parallel array; for example, value 2 (auto) gives index 1, and an
		// unlisted value gives -1.
		for (int i = 0; i < reqModeValues.length; i++)
			if (reqModeValues[i] == value)
				return i;
		return -1;
	}
	
	public static String reqModeName(int value) {
		for (int i = 0; i < reqModeValues.length; i++)
			if (reqModeValues[i] == value)
				return reqModeNames[i];
		return null;
	}
	
	private static int reqModeValue(String name) {
		// Reverse of reqModeName. Matching is exact and case-sensitive, so "Auto" falls back to 1
		// (ask) just like a missing attribute.
		if (name == null)
			return 1;
		for (int i = 0; i < reqModeNames.length; i++)
			if (reqModeNames[i].equals(name))
				return reqModeValues[i];
		return 1;
	}
	
	public static String[] getInviteModeLabels() {
		// Same caching as getDccReqLabels, with keys set.invmode. followed by each name in
		// inviteModeNames.
		if (inviteModeLabels == null) {
			inviteModeLabels = new String[inviteModeNames.length];
			for (int i = 0; i < inviteModeLabels.length; i++)
				inviteModeLabels[i] = Lang.getStringOrEmpty("set.invmode." + inviteModeNames[i]);
		}
		return inviteModeLabels;
	}
	
	public final int getInviteModeIndex() {
		return inviteModeIndex(this.inviteMode);
	}
	
	public static int inviteModeIndex(int value) {
		for (int i = 0; i < inviteModeValues.length; i++)
			if (inviteModeValues[i] == value)
				return i;
		return -1;
	}
	
	private String inviteModeName() {
		// Used by writeXml; returns null when inviteMode is not in inviteModeValues.
		for (int i = 0; i < inviteModeValues.length; i++)
			if (inviteModeValues[i] == this.inviteMode)
				return inviteModeNames[i];
		return null;
	}
	
	private static int inviteModeValue(String name) {
		// A missing or unknown name gives 1; for example, "join" gives 3.
		if (name == null)
			return 1;
		for (int i = 0; i < inviteModeNames.length; i++)
			if (inviteModeNames[i].equals(name))
				return inviteModeValues[i];
		return 1;
	}
	
	public static String[] getConnModeLabels() {
		// Unlike the other label builders, this one reads its set.connmode. keys through
		// Lang.getEscapedString.
		if (connModeLabels == null) {
			connModeLabels = new String[connModeNames.length];
			for (int i = 0; i < connModeLabels.length; i++)
				connModeLabels[i] = Lang.getEscapedString("set.connmode." + connModeNames[i]);
		}
		return connModeLabels;
	}
	
	public final int getConnModeIndex() {
		return connModeIndex(this.connMode);
	}
	
	public static int connModeIndex(int value) {
		for (int i = 0; i < connModeValues.length; i++)
			if (connModeValues[i] == value)
				return i;
		return -1;
	}
	
	private String connModeName() {
		// Used by writeXml to save connMode by name; null for a value outside connModeValues.
		for (int i = 0; i < connModeValues.length; i++)
			if (connModeValues[i] == this.connMode)
				return connModeNames[i];
		return null;
	}
	
	private static int connModeValue(String name) {
		// For example, "laststate" gives 2 and "none" gives 0. Anything missing or unrecognized
		// gives 1 (lastserver), not 0.
		if (name == null)
			return 1;
		for (int i = 0; i < connModeNames.length; i++)
			if (connModeNames[i].equals(name))
				return connModeValues[i];
		return 1;
	}
	
	public static String[] getUnknownMsgLabels() {
		// Keys are set.msgs.UnknMsgs. followed by each name in unknownMsgNames, and the array is
		// cached like the other label arrays.
		if (unknownMsgLabels == null) {
			unknownMsgLabels = new String[unknownMsgNames.length];
			for (int i = 0; i < unknownMsgLabels.length; i++)
				unknownMsgLabels[i] = Lang.getStringOrEmpty("set.msgs.UnknMsgs." + unknownMsgNames[i]);
		}
		return unknownMsgLabels;
	}
	
	public final int getUnknownMsgIndex() {
		return unknownMsgIndexOf(this.unknownMsgs);
	}
	
	public static int unknownMsgIndexOf(int value) {
		// Position of a stored unknownMsgs number in unknownMsgValues; for example, 3 (skip) gives
		// 2, and an unlisted value gives -1.
		for (int i = 0; i < unknownMsgValues.length; i++)
			if (unknownMsgValues[i] == value)
				return i;
		return -1;
	}
	
	// Save
	
	public final void writeXml(PrintWriter writer, int tabs, String attrs) {
		// Writes one connection element with its sections in a fixed order. tabs is the indent
		// level of the connection tag; sections start one level deeper and their entries two
		// levels deeper.
		StringUtil.writeIndent(writer, tabs);
		writer.print("<connection");
		writer.print(" id=\"" + this.id + "\"");
		if (this.codePage != null)
			writer.print(" codepage=\"" + StringUtil.escapeXml(this.codePage) + "\"");
		writer.print(" sockettimeout=\"" + this.socketTimeout + "\""
			+ " ssltimeout=\"" + this.sslTimeout + "\""
			+ " iotimeout=\"" + this.ioTimeout + "\"");
		writer.print(" connecttimeout=\"" + this.connectTimeout + "\"");
		// attrs is inserted unescaped inside the opening tag, so it must already be well-formed
		// attribute text.
		if (attrs != null)
			writer.print(" " + attrs);
		writer.println(">");
		StringUtil.writeIndent(writer, tabs + 1);
		// The mode is saved by name and mapped back by connModeValue. connected is written in
		// every mode, even modes that ignore it.
		writer.print("<connect mode=\"" + StringUtil.escapeXml(connModeName()) + "\""
			+ " connected=\"" + this.connected + "\"");
		writer.print(" joinchannels=\"" + this.joinChannels + "\"");
		if (this.channels != null)
			writer.print(" channels=\"" + StringUtil.escapeXml(this.channels) + "\"");
		if (this.keys != null)
			writer.print(" chankeys=\"" + StringUtil.escapeXml(this.keys) + "\"");
		writer.println(">");
		// The reader matches the connect element's children by tag name, so the order of these two
		// writes does not matter when loading.
		if (this.defaultServer != null)
			this.defaultServer.writeXml(writer, "defaultserver", tabs + 2, null, true);
		if (this.server != null)
			this.server.writeFor(writer, tabs + 2, null, true);
		StringUtil.writeIndent(writer, tabs + 1);
		writer.println("</connect>");
		StringUtil.writeIndent(writer, tabs + 1);
				writer.println("<flood"
			+ " active=\"" + this.floodActive + "\""
			+ " maxmsgs=\"" + this.maxMsgs + "\""
			+ " maxtime=\"" + this.maxTime + "\""
			+ " candrop=\"" + this.canDrop + "\""
			+ " dodelay=\"" + this.doDelay + "\""
			+ " delay=\"" + this.floodDelay + "\"/>");
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<autoops use=\"" + this.autoOpsUse + "\"");
		// A null or empty list becomes a self-closing element. On load it yields no entries and
		// leaves the field null.
		if (this.autoOps == null || this.autoOps.size() == 0) {
			writer.println("/>");
		} else {
			writer.println(">");
			for (int i = 0; i < this.autoOps.size(); i++) {
				AutoOpList ao = (AutoOpList)this.autoOps.elementAt(i);
				ao.write(writer, tabs + 2);
			}
			StringUtil.writeIndent(writer, tabs);
			writer.println("</autoops>");
		}
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<autovoices use=\"" + this.autoVoicesUse + "\"");
		if (this.autoVoices == null || this.autoVoices.size() == 0) {
			writer.println("/>");
		} else {
			writer.println(">");
			for (int i = 0; i < this.autoVoices.size(); i++) {
				AutoVoiceMode v = (AutoVoiceMode)this.autoVoices.elementAt(i);
				v.write(writer, tabs + 2);
			}
			StringUtil.writeIndent(writer, tabs);
			writer.println("</autovoices>");
		}
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<protects use=\"" + this.protectsUse + "\"");
		if (this.protects == null || this.protects.size() == 0) {
			writer.println("/>");
		} else {
			writer.println(">");
			for (int i = 0; i < this.protects.size(); i++) {
				ProtectEntry p = (ProtectEntry)this.protects.elementAt(i);
				p.writeTo(writer, tabs + 2);
			}
			StringUtil.writeIndent(writer, tabs);
			writer.println("</protects>");
		}
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<notifies");
		writer.print(" use=\"" + this.notifiesUse + "\"");
		writer.print(" interval=\"" + this.notifyInterval + "\"");
		writer.print(" delay=\"" + this.notifyDelay + "\"");
		if (this.notifies == null || this.notifies.size() == 0) {
			writer.println("/>");
		} else {
			writer.println(">");
			for (int i = 0; i < this.notifies.size(); i++) {
				NotifyEntry n = (NotifyEntry)this.notifies.elementAt(i);
				n.writeXml(writer, tabs + 2);
			}
			StringUtil.writeIndent(writer, tabs);
			writer.println("</notifies>");
		}
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<ignores use=\"" + this.ignoresUse + "\"");
		if (this.ignores == null || this.ignores.size() == 0) {
			writer.println("/>");
		} else {
			writer.println(">");
			for (int i = 0; i < this.ignores.size(); i++) {
				IgnoreRule ig = (IgnoreRule)this.ignores.elementAt(i);
				ig.writeTo(writer, tabs + 2);
			}
			StringUtil.writeIndent(writer, tabs);
			writer.println("</ignores>");
		}
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<ctcp use=\"" + this.ctcpUse + "\" usedcc=\"" + this.ctcpDccUse + "\"");
		writer.print(" answerunknown=\"" + this.ctcpAnswerUnknown + "\"");
		writer.print(" ignoreslotsmp3=\"" + this.ctcpIgnoreSlotsMp3 + "\"");
		// Request modes are saved by name and read back through reqModeValue.
		writer.print(" chatreqmode=\"" + StringUtil.escapeXml(getChatReqName()) + "\"");
		writer.print(" sendreqmode=\"" + StringUtil.escapeXml(getSendReqName()) + "\"");
		writer.print(" maxchats=\"" + this.maxChats + "\"");
		writer.print(" maxsends=\"" + this.maxSends + "\"");
		writer.print(" defuseturbo=\"" + this.defuseTurbo + "\"");
		writer.print(" defusessl=\"" + this.defuseSsl + "\"");
		writer.print(" defusedcc2=\"" + this.defuseDcc2 + "\"");
		writer.print(" clienttimeout=\"" + this.clientTimeout + "\"");
		writer.print(" servertimeout=\"" + this.serverTimeout + "\"");
		// Uses the same attribute name as the connection-level ioTimeout, but inside the ctcp
		// element, which is where the constructor reads it back into ctcpIoTimeout.
		writer.print(" iotimeout=\"" + this.ctcpIoTimeout + "\"");
		writer.print(" chattimeout=\"" + this.chatTimeout + "\"");
		writer.print(" sendblocksize=\"" + this.sendBlockSize + "\"");
		writer.print(" recvblocksize=\"" + this.recvBlockSize + "\"");
		writer.print(" resumetimeout=\"" + this.resumeTimeout + "\"");
		writer.print(" reversetimeout=\"" + this.reverseTimeout + "\"");
		writer.println("/>");
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<display styles=\"" + this.styles + "\"");
		writer.print(" maxlines=\"" + this.maxLines + "\" minremove=\"" + this.minRemove + "\""
			+ " hideprefix=\"" + this.hidePrefix + "\"");
		writer.print(" recyclechannels=\"" + this.recycleChannels + "\""
			+ " recyclequeries=\"" + this.recycleQueries + "\"");
		writer.println(" serverpings=\"" + this.serverPings + "\"/>");
		StringUtil.writeIndent(writer, tabs + 1);
		writer.println("<reconnect auto=\"" + this.reconnectAuto + "\" delay=\""
			+ this.reconnectDelay + "\" rejoin=\"" + this.rejoin + "\"/>");
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<channels kickrejoin=\"" + this.kickRejoin + "\""
			+ " sendjoinmsg=\"" + this.sendJoinMsg + "\"");
		// Omitted when null, so the attribute is simply absent on the next load.
		if (this.joinMsg != null)
			writer.print(" joinmsg=\"" + StringUtil.escapeXml(this.joinMsg) + "\"");
		writer.print(" invitemode=\"" + StringUtil.escapeXml(inviteModeName()) + "\"");
		writer.println("/>");
		StringUtil.writeIndent(writer, tabs + 1);
		writer.print("<message beeponprivmsg=\"" + this.beepOnPrivmsg + "\"");
		writer.print(" skipignored=\"" + this.skipIgnored + "\"");
		// Saved as the raw number, the one mode field not stored by name.
		writer.print(" unknown=\"" + this.unknownMsgs + "\"");
		writer.print(" skipqueries=\"" + this.skipQueries + "\"");
		writer.print(" forwardnicks=\"" + this.forwardNicks + "\"");
		writer.print(" forwarddefdoc=\"" + this.forwardDefDoc + "\"");
		writer.println("/>");
		StringUtil.writeIndent(writer, tabs + 1);
		writer.println("<commands listglist=\"" + this.listGlist + "\"/>");
		StringUtil.writeIndent(writer, tabs);
		writer.println("</connection>");
	}
}
