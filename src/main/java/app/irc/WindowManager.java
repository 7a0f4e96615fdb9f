package app.irc;

import app.Log;
import app.browser.AddressBookDialog;
import app.browser.AddressEntry;
import app.browser.Bookmark;
import app.browser.Folder;
import app.browser.MailDialog;
import app.browser.MailSender;
import app.browser.SeparatorBookmark;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.net.Element2;
import app.net.ParentElement;
import app.net.ReaderSource;
import app.net.XmlParser;
import app.ui.LinkEntry;
import app.ui.TransferRecord;
import app.ui.UiUtils;
import app.util.MutableBoolean;
import app.util.StringUtil;
import app.window.WindowState;
import sound.SoundPlayer;

import com.jgoodies.plaf.Options;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * The program's controller: the connections and the settings shared by all of them, the parts
 * that exist once (ident server, script engine, key store, server list, sounds) and the settings
 * files. The settings live in the user's folder (in a zip holding one XML document each, like
 * Blowfish.zml); an applet reads them from its code base and writes nothing.
 */
public final class WindowManager {
	/** Names of the server-list load modes (-slmode): keep the saved list, merge, replace. */
	public static final String[] loadModeNames = {"none", "merge", "replace"};
	/** Label, charset pairs offered for the code page; -codepages replaces them. */
	private static String[] codePages = null;
	
	public Vector connections = new Vector();
	public int selectedConnection;
	public boolean configValid = false;
	public String[] args;
	private JApplet applet;
	/** settings folder, and the folder a file is written to before it replaces the old one */
	public File appDir, logFile;
	
	// identity
	public String nick = System.getProperty("user.name");
	public String realName = System.getProperty("user.name");
	public String password;
	// ident server
	public boolean charMode = false;
	public int identPort = 113;
	// look and feel
	public String lookAndFeel;
	public boolean lfDecoration = false;
	public boolean tabbedWindows = false;
	// mail
	public String mailName, emailAddress, smtpServer;
	public int smtpPort = 25;
	// browser: program, its parameters, 0 native browser or 1 internal; web links
	public String title, messageFormat;
	public int flags = 0;
	public boolean enabled = true, confirmWeblinks = true;
	// transfers: delete incomplete files, close the window when done, open the manager
	public boolean removeFiles = false, autoConnect = false, openManager = false;
	// Blowfish: unlock with masterKey at start
	public boolean autoConnect2 = false;
	public String masterKey;
	// server list: its URL or file, how it is loaded, connect dialog tries every server
	public String defaultChannel;
	public int loadMode = 1;
	public boolean tryAllServers = false;
	private boolean serversLoaded = false;
	// DCC file offers
	public boolean useOffers = false;
	public Vector dccOffers;
	// folders last used by file choosers (export, sounds)
	public File saveDir, configFile2;
	// find dialog: search history and the mode it was left in
	private Vector history = new Vector();
	public int activeTab = 0;
	/** channels joined (NameValue: channel, key) for the join dialog */
	public Vector recentChannels = new Vector();
	public Vector bookmarks = new Vector();
	public Vector addresses = new Vector();
	private Vector transfers = new Vector();
	private Vector windowStates = new Vector();
	
	private ScriptEngine scripts = new ScriptEngine();
	private IdentServer identServer = new IdentServer(identPort, 1000, 60000);
	private NoticeNames sounds = new NoticeNames();
	private ServerList servers = new ServerList();
	private BlowfishSettings blowfish;
	private boolean started = false;
	private String codePage;
	
	/**
	 * Reads the settings (when read is true) and makes sure one connection exists.
	 * @param read read the settings files
	 * @param selected connection selected when the settings name none
	 * @param applet the applet, or null when standalone
	 * @param args the command line, or null in an applet
	 */
	public WindowManager(boolean read, int selected, JApplet applet, String[] args) {
		this.applet = applet;
		this.args = args;
		this.selectedConnection = selected;
		if (applet == null) {
			appDir = new File(System.getProperty("user.home"), ".cbirc");
			logFile = new File(appDir, "tmp");
		}
		if (read) configValid = readFiles(true);
		if (connections.size() == 0) addConnection();
	}
	
	public static int parseLoadMode(String mode) {
		if (mode == null) return 1;
		for (int i = 0; i < loadModeNames.length; i++) {
			if (loadModeNames[i].equalsIgnoreCase(mode)) return i;
		}
		try {
			int m = Integer.parseInt(mode);
			if (m >= 0 && m < loadModeNames.length) return m;
		} catch (Exception e) {
		}
		return 1;
	}
	
	/**
	 * Makes sure count connections exist and applies the settings to the running parts. The
	 * first call also fires the scripts' start event.
	 */
	public void reset(int count) {
		synchronized (connections) {
			while (connections.size() < count) addConnection();
		}
		if (selectedConnection < 0 || selectedConnection >= connections.size()) selectedConnection = 0;
		SoundPlayer.setInstance(sounds);
		identServer.restart(identPort);
		JFrame.setDefaultLookAndFeelDecorated(lfDecoration);
		JDialog.setDefaultLookAndFeelDecorated(lfDecoration);
		if (autoConnect2 && masterKey != null && masterKey.length() > 0 && !getSettings().isUnlocked())
			getSettings().setKey(masterKey);
		if (!started) {
			started = true;
			scripts.start(((ServerConfig)connections.elementAt(selectedConnection)).manager);
		}
	}
	
	/** Fires the scripts' exit event and saves the settings; called once when the program ends. */
	public void exit() {
		scripts.exit(((ServerConfig)connections.elementAt(selectedConnection)).manager);
		saveAll();
	}
	
	/** Adds a connection with the first free id and the code page given at start. */
	public ServerConfig addConnection() {
		int id = 0;
		while (findTabById(id) != null) id++;
		ServerConfig c = new ServerConfig(Lang.formatOne("set.conns.defName",
				Integer.toString(connections.size() + 1)), null, id, this);
		if (codePage != null) c.codePage = codePage;
		connections.addElement(c);
		return c;
	}
	
	public ServerConfig findTabById(int id) {
		for (int i = 0; i < connections.size(); i++) {
			ServerConfig c = (ServerConfig)connections.elementAt(i);
			if (c.id == id) return c;
		}
		return null;
	}
	
	public boolean hasApplet() {
		return applet != null;
	}
	
	/** The applet parameter of that name; null when standalone. */
	public String getParameter(String name) {
		return applet != null ? applet.getParameter(name) : null;
	}
	
	public void setNick(String nick) {
		this.nick = nick;
	}
	
	/**
	 * Nick syntax of RFC 2812: a letter or special first, then letters, digits, specials and
	 * '-'; checkLength also limits it to 9 characters.
	 */
	public static boolean isValidNick(String nick, boolean checkLength) {
		if (nick == null || nick.length() == 0 || (checkLength && nick.length() > 9)) return false;
		for (int i = 0; i < nick.length(); i++) {
			char c = nick.charAt(i);
			if ((c >= 'A' && c <= '}') || (i > 0 && ((c >= '0' && c <= '9') || c == '-'))) continue;
			return false;
		}
		return true;
	}
	
	// code pages =================================================================================
	
	public void setAllProxies(String codepage) {
		codePage = codepage;
		for (int i = 0; i < connections.size(); i++) {
			((ServerConfig)connections.elementAt(i)).codePage = codepage;
		}
	}
	
	/** Takes a comma list of "label=charset" or "charset" entries. */
	public void setProxyList(String list) {
		Vector v = new Vector();
		StringTokenizer tok = new StringTokenizer(list, ",");
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken().trim();
			int eq = s.indexOf('=');
			v.addElement(eq == -1 ? s : s.substring(0, eq));
			v.addElement(eq == -1 ? s : s.substring(eq + 1));
		}
		String[] pages = new String[v.size()];
		v.copyInto(pages);
		codePages = pages;
	}
	
	/** Label, charset pairs; by default every charset the runtime knows. */
	public static synchronized String[] getCodePages() {
		if (codePages == null) {
			Vector v = new Vector();
			Iterator it = Charset.availableCharsets().values().iterator();
			while (it.hasNext()) {
				Charset cs = (Charset)it.next();
				v.addElement(cs.displayName());
				v.addElement(cs.name());
			}
			codePages = new String[v.size()];
			v.copyInto(codePages);
		}
		return codePages;
	}
	
	// channel lists ==============================================================================
	
	/** Joins the names with commas; null for a null or empty list. */
	public static String joinStrings(Vector names) {
		if (names == null || names.size() == 0) return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) buf.append(',');
			buf.append((String)names.elementAt(i));
		}
		return buf.toString();
	}
	
	/** Splits a list at commas and spaces; null when it holds no name. */
	public static Vector parseServerList(String list) {
		Vector v = new Vector();
		StringTokenizer tok = new StringTokenizer(list, ", ");
		while (tok.hasMoreTokens()) v.addElement(tok.nextToken());
		return v.size() == 0 ? null : v;
	}
	
	/**
	 * Like parseServerList, but with check set every name must start with one of the channel
	 * types; null for an empty list or a name that is no channel.
	 */
	public static Vector parseServerEntries(String list, String chanTypes, boolean check) {
		Vector v = parseServerList(list);
		if (v == null || !check) return v;
		for (int i = 0; i < v.size(); i++) {
			if (chanTypes == null || chanTypes.indexOf(((String)v.elementAt(i)).charAt(0)) == -1) return null;
		}
		return v;
	}
	
	// look and feel ==============================================================================
	
	/**
	 * Applies the look and feel named on the command line (name or class), else a JGoodies one
	 * when jgui is set, else the one of the settings.
	 */
	public void applyLookAndFeel(String lf, boolean jgui) {
		String cls = lookAndFeel;
		if (lf != null) {
			cls = lf;
			UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].getName().equalsIgnoreCase(lf)) cls = infos[i].getClassName();
			}
		} else if (jgui) {
			cls = Options.getCrossPlatformLookAndFeelClassName();
		}
		if (cls != null && !changeLookAndFeel(cls, new MutableBoolean()) && Log.verbose)
			Log.log("Look and feel not available: " + cls);
	}
	
	public String getLookAndFeelName() {
		return UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
	}
	
	/** False when the class cannot be used; changed tells whether the look and feel changed. */
	public boolean changeLookAndFeel(String cls, MutableBoolean changed) {
		changed.value = false;
		if (cls.equals(getLookAndFeelName())) return true;
		try {
			UIManager.setLookAndFeel(cls);
		} catch (Exception e) {
			if (Log.verbose) e.printStackTrace();
			return false;
		}
		lookAndFeel = cls;
		changed.value = true;
		return true;
	}
	
	public void setLookAndFeelDecorated(boolean decorated) {
		lfDecoration = decorated;
		JFrame.setDefaultLookAndFeelDecorated(decorated);
		JDialog.setDefaultLookAndFeelDecorated(decorated);
	}
	
	// parts ======================================================================================
	
	public ScriptEngine getScripts() {
		return scripts;
	}
	
	public synchronized BlowfishSettings getSettings() {
		if (blowfish == null) blowfish = new BlowfishSettings(this);
		return blowfish;
	}
	
	/** The key store is open: the tabs redraw what depends on it. */
	public void stopAllTabs() {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof FrameOwner) frames[i].repaint();
		}
	}
	
	// ident server: requests of connecting sessions
	public void addThrottleListener(IdentRequest request) {
		identServer.addRequest(request);
	}
	
	public void removeThrottleListener(IdentRequest request) {
		identServer.removeRequest(request);
	}
	
	/** Sets the ident port and restarts the ident server on it. */
	public void setSpeedLimit(int port) {
		identPort = port;
		identServer.restart(port);
	}
	
	/** Sets the master key used to unlock the key store. */
	public void setPath(String key) {
		masterKey = key;
	}
	
	public Vector getTransfers() {
		return transfers;
	}
	
	/** Remembers the server a session connected to: /SERVER and the "last server" mode use it. */
	public void addRecentConnection(IrcSession session, IrcServer server, int port) {
		session.settings.server = new Server(server, port);
	}
	
	/** Remembers a joined channel and its key for the join dialog. */
	public void addServer(String channel, String key) {
		synchronized (recentChannels) {
			for (int i = 0; i < recentChannels.size(); i++) {
				NameValue nv = (NameValue)recentChannels.elementAt(i);
				if (IrcCollator.DEFAULT.compare2(nv.key, channel) == 0) {
					nv.value = key;
					return;
				}
			}
			recentChannels.addElement(new NameValue(channel, key));
		}
	}
	
	// find dialog
	public String[] getHistory() {
		String[] h = new String[history.size()];
		history.copyInto(h);
		return h;
	}
	
	public void addHistory(String text) {
		if (text == null || text.length() == 0) return;
		history.removeElement(text);
		history.insertElementAt(text, 0);
		if (history.size() > 20) history.setSize(20);
	}
	
	// tool-window placement ======================================================================
	
	/** Applies the stored placement of the window with that name and type; false when none. */
	public boolean openWindow(Frame window, String name, int type) {
		WindowState ws = findWindowState(name, type);
		if (ws == null) return false;
		ws.applyTo(window);
		return true;
	}
	
	/** Stores the placement of the window (before it hides). */
	public void showWindow(Frame window, String name, int type) {
		synchronized (windowStates) {
			windowStates.removeElement(findWindowState(name, type));
			windowStates.addElement(WindowState.create(window, name, type));
		}
	}
	
	private WindowState findWindowState(String name, int type) {
		synchronized (windowStates) {
			for (int i = 0; i < windowStates.size(); i++) {
				WindowState ws = (WindowState)windowStates.elementAt(i);
				if (ws.type == type && ws.name.equals(name)) return ws;
			}
		}
		return null;
	}
	
	// mail =======================================================================================
	
	/** The address book is kept only where the settings can be saved. */
	public boolean isEnabled() {
		return !hasApplet();
	}
	
	public boolean hasSmtpServer() {
		return smtpServer != null && smtpServer.trim().length() > 0;
	}
	
	/** Lets the user pick recipients for the dialog (modal), then saves the address book. */
	public void showAddressBook(MailDialog dialog) {
		new AddressBookDialog(dialog, dialog, addresses);
		saveAll();
	}
	
	public int sendMail(MailSender mail) {
		return mail.sendMail(smtpServer.trim(), smtpPort);
	}
	
	// server list ================================================================================
	
	/** The server list; loaded once from the server-list URL as loadMode says. */
	public synchronized ServerList getServers() {
		if (!serversLoaded) {
			serversLoaded = true;
			if (defaultChannel != null && loadMode != 0) {
				if (loadMode == 2) servers.clear();
				loadServerList(servers);
			}
		}
		return servers;
	}
	
	public synchronized void setServers(ServerList list) {
		servers = list;
	}
	
	/** Merges the list at the server-list URL (XML, else INI) into list. */
	public void loadServerList(ServerList list) {
		MutableBoolean error = new MutableBoolean();
		URL url = null;
		try {
			url = new URL(defaultChannel);
		} catch (Exception e) {
			try {
				url = new File(defaultChannel).toURI().toURL();
			} catch (Exception e2) {
			}
		}
		if (url == null || (!list.loadFromXml(url, null, error) && !list.loadFromUrl(url, null, error)))
			showError(Lang.formatOne("io.serverlist.errLoad", String.valueOf(defaultChannel)));
	}
	
	/** Empties list and loads it again from the server-list URL. */
	public void reloadServers(ServerList list) {
		list.clear();
		loadServerList(list);
	}
	
	// settings files =============================================================================
	
	/** Writes the settings and the server list. */
	public synchronized void saveAll() {
		for (int i = 0; i < connections.size(); i++) {
			ServerConfig c = (ServerConfig)connections.elementAt(i);
			c.connected = c.manager.isConnected();
		}
		writeFile("Settings", false);
		writeFile("Servers", true);
	}
	
	/** Reads the settings files again; the connections and the script engine stay as they are. */
	public synchronized void reload() {
		windowStates.removeAllElements();
		transfers.removeAllElements();
		bookmarks.removeAllElements();
		addresses.removeAllElements();
		dccOffers = null;
		sounds = new NoticeNames();
		configValid = readFiles(false);
		reset(1);
	}
	
	private boolean readFiles(boolean all) {
		XmlParser p = readFile("Servers", ServerList.getRootTag());
		if (p != null) servers = ServerList.parse(p, null);
		if ((p = readFile("Settings", "settings")) == null) return false;
		ParentElement root = p.rootElement;
		selectedConnection = p.getIntAttributeOr(root, "selected", selectedConnection);
		Vector v = root.children;
		for (int i = 0; v != null && i < v.size(); i++) {
			if (!((Element2)v.elementAt(i)).isParent()) continue;
			ParentElement el = (ParentElement)v.elementAt(i);
			String tag = el.tagName;
			if (tag.equals("identity")) {
				nick = p.getAttributeValue(el, "nick");
				realName = p.getAttributeValue(el, "realname");
				password = p.getAttributeValue(el, "password");
			} else if (tag.equals("ident")) {
				charMode = p.getBoolAttributeOr(el, "use", charMode);
				identPort = p.getIntAttributeOr(el, "port", identPort);
			} else if (tag.equals("display")) {
				lookAndFeel = p.getAttributeValue(el, "lookandfeel");
				lfDecoration = p.getBoolAttributeOr(el, "decorated", lfDecoration);
				tabbedWindows = p.getBoolAttributeOr(el, "alltabs", tabbedWindows);
				String lang = p.getAttributeValue(el, "language");
				if (lang != null) {
					int u = lang.indexOf('_');
					Lang.setLocale(u == -1 ? new Locale(lang) : new Locale(lang.substring(0, u), lang.substring(u + 1)));
				}
			} else if (tag.equals("mail")) {
				mailName = p.getAttributeValue(el, "name");
				emailAddress = p.getAttributeValue(el, "address");
				smtpServer = p.getAttributeValue(el, "server");
				smtpPort = p.getIntAttributeOr(el, "port", smtpPort);
			} else if (tag.equals("browser")) {
				title = p.getAttributeValue(el, "program");
				messageFormat = p.getAttributeValue(el, "parameters");
				flags = p.getIntAttributeOr(el, "mode", flags);
				enabled = p.getBoolAttributeOr(el, "links", enabled);
				confirmWeblinks = p.getBoolAttributeOr(el, "confirm", confirmWeblinks);
			} else if (tag.equals("transfers")) {
				removeFiles = p.getBoolAttributeOr(el, "removefiles", removeFiles);
				autoConnect = p.getBoolAttributeOr(el, "closewindow", autoConnect);
				openManager = p.getBoolAttributeOr(el, "openmanager", openManager);
				ConnectionHandler.setBasePort(p.getIntAttributeOr(el, "baseport", ConnectionHandler.getBasePort()));
				ConnectionHandler.setPortRange(p.getIntAttributeOr(el, "ports", ConnectionHandler.getPortRange()));
				for (int j = 0; el.children != null && j < el.children.size(); j++) {
					if (!((Element2)el.children.elementAt(j)).isParent()) continue;
					ParentElement t = (ParentElement)el.children.elementAt(j);
					if (t.tagName.equals("download")) transfers.addElement(LinkEntry.fromXml(p, t, true));
					else if (t.tagName.startsWith("dcc"))
						transfers.addElement(ServerLink.create(p, t, true, t.tagName.equals("dccaddress")));
				}
			} else if (tag.equals("blowfish")) {
				autoConnect2 = p.getBoolAttributeOr(el, "unlock", autoConnect2);
				masterKey = p.getAttributeValue(el, "key");
			} else if (tag.equals("serverlist")) {
				defaultChannel = p.getAttributeValue(el, "url");
				loadMode = p.getIntAttributeOr(el, "mode", loadMode);
				tryAllServers = p.getBoolAttributeOr(el, "tryall", tryAllServers);
			} else if (tag.equals("offers")) {
				useOffers = p.getBoolAttributeOr(el, "use", useOffers);
				for (int j = 0; el.children != null && j < el.children.size(); j++) {
					if (!((Element2)el.children.elementAt(j)).nameEquals("fileoffer")) continue;
					FileOffer o = FileOffer.fromXml(p, (ParentElement)el.children.elementAt(j));
					if (o == null) continue;
					if (dccOffers == null) dccOffers = new Vector();
					dccOffers.addElement(o);
				}
			} else if (tag.equals("sounds")) {
				sounds.load(p, el);
			} else if (tag.equals("windows")) {
				for (int j = 0; el.children != null && j < el.children.size(); j++) {
					if (!((Element2)el.children.elementAt(j)).nameEquals("window")) continue;
					WindowState ws = WindowState.readXml(p, (ParentElement)el.children.elementAt(j));
					if (ws != null) windowStates.addElement(ws);
				}
			} else if (tag.equals("styles")) {
				IrcDocument.applyConfig(p, el.children);
			} else if (tag.equals("urllist")) {
				Message.loadUrlListOptions(p, el);
			} else if (tag.equals("bookmarks")) {
				Folder f = Folder.fromXml(p, el);
				if (f.children != null) bookmarks.addAll(f.children);
			} else if (tag.equals("addressbook")) {
				for (int j = 0; el.children != null && j < el.children.size(); j++) {
					if (!((Element2)el.children.elementAt(j)).nameEquals("address")) continue;
					AddressEntry a = AddressEntry.read(p, (ParentElement)el.children.elementAt(j));
					if (a != null) addresses.addElement(a);
				}
			} else if (all && tag.equals("connection")) {
				connections.addElement(ServerConfig.load(p, el, this));
			} else if (all && tag.equals("scripts")) {
				scripts.read(p, el);
			}
		}
		return true;
	}
	
	private void writeSettings(PrintWriter pw) {
		pw.println("<settings version=\"1.0\" selected=\"" + selectedConnection + "\">");
		pw.print(" <identity");
		attr(pw, "nick", nick);
		attr(pw, "realname", realName);
		attr(pw, "password", password);
		pw.println("/>");
		pw.println(" <ident use=\"" + charMode + "\" port=\"" + identPort + "\"/>");
		pw.print(" <display");
		attr(pw, "lookandfeel", getLookAndFeelName());
		attr(pw, "decorated", Boolean.valueOf(lfDecoration));
		attr(pw, "alltabs", Boolean.valueOf(tabbedWindows));
		attr(pw, "language", Lang.getLocale());
		pw.println("/>");
		pw.print(" <mail");
		attr(pw, "name", mailName);
		attr(pw, "address", emailAddress);
		attr(pw, "server", smtpServer);
		attr(pw, "port", Integer.valueOf(smtpPort));
		pw.println("/>");
		pw.print(" <browser");
		attr(pw, "program", title);
		attr(pw, "parameters", messageFormat);
		attr(pw, "mode", Integer.valueOf(flags));
		attr(pw, "links", Boolean.valueOf(enabled));
		attr(pw, "confirm", Boolean.valueOf(confirmWeblinks));
		pw.println("/>");
		pw.println(" <transfers removefiles=\"" + removeFiles + "\" closewindow=\"" + autoConnect
			+ "\" openmanager=\"" + openManager + "\" baseport=\"" + ConnectionHandler.getBasePort()
			+ "\" ports=\"" + ConnectionHandler.getPortRange() + "\">");
		for (int i = 0; i < transfers.size(); i++) {
			TransferRecord r = (TransferRecord)transfers.elementAt(i);
			StringUtil.writeIndent(pw, 2);
			if (r instanceof LinkEntry) ((LinkEntry)r).writeTo(pw, "download");
			else ((ServerLink)r).writeTo(pw, ((ServerLink)r).useAddress ? "dccaddress" : "dcc");
		}
		pw.println(" </transfers>");
		pw.print(" <blowfish");
		attr(pw, "unlock", Boolean.valueOf(autoConnect2));
		attr(pw, "key", masterKey);
		pw.println("/>");
		pw.print(" <serverlist");
		attr(pw, "url", defaultChannel);
		attr(pw, "mode", Integer.valueOf(loadMode));
		attr(pw, "tryall", Boolean.valueOf(tryAllServers));
		pw.println("/>");
		pw.println(" <offers use=\"" + useOffers + "\">");
		for (int i = 0; dccOffers != null && i < dccOffers.size(); i++) {
			((FileOffer)dccOffers.elementAt(i)).writeXml(pw, 2);
		}
		pw.println(" </offers>");
		sounds.write(pw, 1, "sounds");
		pw.println(" <windows>");
		for (int i = 0; i < windowStates.size(); i++) {
			((WindowState)windowStates.elementAt(i)).writeXml(pw, 2);
		}
		pw.println(" </windows>");
		pw.println(" <styles>");
		IrcDocument.writeStyles(pw, 2);
		pw.println(" </styles>");
		Message.writeUrlListOptions(pw, 1);
		pw.println(" <bookmarks>");
		for (int i = 0; i < bookmarks.size(); i++) {
			Object o = bookmarks.elementAt(i);
			if (o instanceof Bookmark) ((Bookmark)o).writeXml(pw, 2);
			else if (o instanceof Folder) ((Folder)o).writeXml(pw, 2);
			else if (o instanceof SeparatorBookmark) SeparatorBookmark.writeSeparator(pw, 2);
		}
		pw.println(" </bookmarks>");
		pw.println(" <addressbook>");
		for (int i = 0; i < addresses.size(); i++) {
			((AddressEntry)addresses.elementAt(i)).writeXml(pw, 2);
		}
		pw.println(" </addressbook>");
		synchronized (connections) {
			for (int i = 0; i < connections.size(); i++) {
				((ServerConfig)connections.elementAt(i)).writeXml(pw, 0);
			}
		}
		scripts.writeXml(pw, 1);
		pw.println("</settings>");
	}
	
	private static void attr(PrintWriter pw, String name, Object value) {
		if (value != null) pw.print(" " + name + "=\"" + StringUtil.escapeXml(value.toString()) + "\"");
	}
	
	/** Reads name.zml (one entry name.xml) of the settings folder, or of the applet's code base. */
	private XmlParser readFile(String name, String root) {
		ReaderSource reader;
		try {
			ZipInputStream zin = applet != null
				? new ZipInputStream(new URL(applet.getCodeBase(), name + ".zml").openStream())
				: openZip(new File(appDir, name + ".zml"));
			ZipEntry entry = zin.getNextEntry();
			if (entry == null || !entry.getName().equals(name + ".xml")) {
				zin.close();
				showError(Lang.formatOne("io.settings.errRead", name));
				return null;
			}
			reader = new ReaderSource(new InputStreamReader(zin, "UTF-8"), false, true);
		} catch (Exception e) {
			// no settings yet
			if (Log.verbose) Log.log("No settings file " + name + ": " + e);
			return null;
		}
		if (!reader.parse() || !reader.doctype.key.equals(root)) {
			showError(Lang.formatOne("io.settings.errRead", name));
			return null;
		}
		return reader;
	}
	
	/** Writes name.zml to the work folder, then puts it in place of the old one. */
	private boolean writeFile(String name, boolean serverList) {
		if (hasApplet()) return false;
		File tmp = new File(logFile, name + ".zml");
		PrintWriter pw;
		boolean err = false;
		try {
			pw = createZipWriterWithEncoding(tmp, name + ".xml", name, "UTF-8");
		} catch (Exception e) {
			showError(Lang.formatOne("io.settings.errSave", name));
			return false;
		}
		try {
			if (serverList) {
				writeHeader(pw, ServerList.getRootTag());
				servers.write(pw);
			} else {
				writeHeader(pw, "settings");
				writeSettings(pw);
			}
			writeFooter(pw);
		} catch (Exception e) {
			if (Log.verbose) e.printStackTrace();
			err = true;
		}
		if (!commitFile(pw, tmp, new File(appDir, name + ".zml"), err)) {
			showError(Lang.formatOne("io.settings.errSave", name));
			return false;
		}
		return true;
	}
	
	// file helpers ===============================================================================
	
	/** A writer into a new zip file holding one entry. */
	public static PrintWriter createZipWriterWithEncoding(File file, String entry, String comment,
			String encoding) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.setComment(comment);
		zip.putNextEntry(new ZipEntry(entry));
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(zip, encoding)));
	}
	
	/** XML declaration and the doctype that the readers check. */
	public static void writeHeader(PrintWriter pw, String root) {
		pw.println("<?xml version=\"1.0\"?>");
		pw.println("<!DOCTYPE " + root + ">");
	}
	
	public static void writeFooter(PrintWriter pw) {
		pw.flush();
	}
	
	/**
	 * Closes the writer; unless writing failed, tmp then replaces target. A failed write deletes
	 * tmp and leaves target as it was.
	 */
	public static boolean commitFile(PrintWriter pw, File tmp, File target, boolean err) {
		pw.close();
		if (err || pw.checkError()) {
			tmp.delete();
			return false;
		}
		try {
			target.getParentFile().mkdirs();
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			if (Log.verbose) e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static ZipInputStream openZip(File file) throws Exception {
		return new ZipInputStream(new FileInputStream(file));
	}
	
	public static void showError(String text) {
		UiUtils.showErrorDialog(null, text, Lang.getEscapedString("ui.error"));
	}
	
	/** A joined channel (key) with its channel key (value); sorted by the channel name. */
	public static final class NameValue implements IrcCollator.Keyed {
		public String key;
		public String value;
		
		public NameValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public final String getCeObject() {
			return key;
		}
	}
	
	// @@FRAMEOWNER@@
}
