package app.irc;

import app.Log;
import app.browser.AddressBookDialog;
import app.browser.AddressEntry;
import app.browser.Bookmark;
import app.browser.BookmarkContainer;
import app.browser.BookmarkDialog;
import app.browser.BrowserLauncher;
import app.browser.BrowserWindow;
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
import app.ui.ConfirmingFileChooser;
import app.ui.LinkEntry;
import app.ui.ManagedFrame;
import app.ui.MessageDialog;
import app.ui.TransferDialog;
import app.ui.TransferRecord;
import app.ui.UiUtils;
import app.util.MutableBoolean;
import app.util.MutableInt;
import app.util.MutableString;
import app.util.StringUtil;
import app.util.ValueHolder;
import app.window.WindowState;
import com.jgoodies.plaf.Options;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Style;
import sound.SoundPlayer;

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
	public boolean useIdent = false;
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
	public boolean removeFiles = false, closeTransferWindow = false, openManager = false;
	// Blowfish: unlock with masterKey at start
	public boolean unlockAtStart = false;
	public String masterKey;
	// server list: its URL or file, how it is loaded, connect dialog tries every server
	public String serverListUrl;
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
		if (unlockAtStart && masterKey != null && masterKey.length() > 0 && !getSettings().isUnlocked())
			getSettings().setKey(masterKey);
		if (!started) {
			started = true;
			scripts.start(((ServerConfig)connections.elementAt(selectedConnection)).manager);
		}
	}
	
	/** Fires the scripts' exit event and saves the settings; called once when the program ends. */
	public void exit() {
		scripts.exit(((ServerConfig)connections.elementAt(selectedConnection)).manager);
		// the connected state was recorded by FrameOwner.close before it disconnected
		writeFile("Settings", false);
		writeFile("Servers", true);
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
	
	public void setCodePage(String codepage) {
		codePage = codepage;
		for (int i = 0; i < connections.size(); i++) {
			((ServerConfig)connections.elementAt(i)).codePage = codepage;
		}
	}
	
	/** Takes a comma list of "label=charset" or "charset" entries. */
	public void setCodePageList(String list) {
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
	public void repaintFrames() {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof FrameOwner) frames[i].repaint();
		}
	}
	
	// ident server: requests of connecting sessions
	public void addIdentRequest(IdentRequest request) {
		identServer.addRequest(request);
	}
	
	public void removeIdentRequest(IdentRequest request) {
		identServer.removeRequest(request);
	}
	
	/** Sets the ident port and restarts the ident server on it. */
	public void setIdentPort(int port) {
		identPort = port;
		identServer.restart(port);
	}
	
	/** Sets the master key used to unlock the key store. */
	public void setMasterKey(String key) {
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
	public boolean restoreWindowState(Frame window, String name, int type) {
		WindowState ws = findWindowState(name, type);
		if (ws == null) return false;
		ws.applyTo(window);
		return true;
	}
	
	/** Stores the placement of the window (before it hides). */
	public void saveWindowState(Frame window, String name, int type) {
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
			if (serverListUrl != null && loadMode != 0) {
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
			url = new URL(serverListUrl);
		} catch (Exception e) {
			try {
				url = new File(serverListUrl).toURI().toURL();
			} catch (Exception e2) {
			}
		}
		if (url == null || (!list.loadFromXml(url, null, error) && !list.loadFromUrl(url, null, error)))
			showError(Lang.formatOne("io.serverlist.errLoad", String.valueOf(serverListUrl)));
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
				useIdent = p.getBoolAttributeOr(el, "use", useIdent);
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
				closeTransferWindow = p.getBoolAttributeOr(el, "closewindow", closeTransferWindow);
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
				unlockAtStart = p.getBoolAttributeOr(el, "unlock", unlockAtStart);
				masterKey = p.getAttributeValue(el, "key");
			} else if (tag.equals("serverlist")) {
				serverListUrl = p.getAttributeValue(el, "url");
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
		pw.println(" <ident use=\"" + useIdent + "\" port=\"" + identPort + "\"/>");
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
		pw.println(" <transfers removefiles=\"" + removeFiles + "\" closewindow=\"" + closeTransferWindow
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
		attr(pw, "unlock", Boolean.valueOf(unlockAtStart));
		attr(pw, "key", masterKey);
		pw.println("/>");
		pw.print(" <serverlist");
		attr(pw, "url", serverListUrl);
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
		
		public final String getSortKey() {
			return key;
		}
	}
	
	/**
	 * A chat frame. The main frame (kind 1) holds a tab per connection, each with the panes of its
	 * server, channels, queries and DCC chats. When the windows are not all tabs, a channel (kind 2),
	 * query (kind 8) or DCC chat (kind 4) opens in a frame of its own. Only the main frame listens
	 * to the sessions and configurations; it owns the tool windows, the browser windows and the
	 * list of open windows.
	 */
	public static class FrameOwner extends JFrame implements BookmarkContainer {
		public int kind;
		public IrcSession session;
		public ServerConfig channelConn;
		public ServerConfig queryConn;

		private WindowManager wm;
		private JApplet applet;
		private int mode;
		private String baseTitle;
		private String customTitle = null;
		private FrameOwner root;
		private JTabbedPane tabs;
		private Hashtable connTabs = new Hashtable();
		private Vector panes = new Vector();
		private boolean exitOnClose = false;
		private boolean closing = false;
		// the main frame's lists: chat frames, tool windows, browsers, and all of them for the Window menu
		private Vector chatFrames = new Vector();
		private Vector tools = new Vector();
		private Vector browsers = new Vector();
		private Vector windows = new Vector();
		private WindowIconizer iconizer = new WindowIconizer();
		private SettingsDialog settingsDialog = null;
		private ConnectDialog connectDialog = null;
		// nick completion: start and prefix of the word, the last name given and its index
		private int completeStart = -1;
		private String completePrefix = null;
		private String completion = null;
		private int completeIndex = -1;

		public FrameOwner(String title, WindowManager wm, JApplet applet, int mode) {
			super(title);
			this.baseTitle = title;
			this.wm = wm;
			this.applet = applet;
			this.mode = mode;
			this.root = this;
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public final void windowClosing(WindowEvent e) {
					if (root == FrameOwner.this) close(exitOnClose);
					else closeByUser(currentPane());
				}
				public final void windowActivated(WindowEvent e) { root.raise(FrameOwner.this); }
			});
		}

		/**
		 * Builds the frame's content and shows it: kind 1 a tab for each connection, other kinds
		 * their single pane.
		 */
		public final void initWindow(int kind) {
			this.kind = kind;
			if (kind == 1) {
				int selected = wm.selectedConnection;
				tabs = new JTabbedPane();
				tabs.addChangeListener(new ChangeListener() {
					public final void stateChanged(ChangeEvent e) { selectionChanged(); }
				});
				for (int i = 0; i < wm.connections.size(); i++)
					addConnectionTab((ServerConfig)wm.connections.elementAt(i));
				if (selected >= 0 && selected < tabs.getTabCount())
					tabs.setSelectedIndex(selected);
				getContentPane().add("Center", tabs);
			} else {
				getContentPane().add("Center", ((Pane)panes.elementAt(0)).component);
			}
			setJMenuBar(buildMenuBar());
			root.iconizer.applyIcon(this);
			if (!wm.restoreWindowState(this, kind == 1 ? "main" : "chat", kind == 1 ? 1 : 2)) {
				setSize(kind == 1 ? 760 : 560, kind == 1 ? 540 : 400);
				setLocationRelativeTo(null);
			}
			root.addWindow2(this);
			updateTitles();
			setVisible(true);
			focusInput();
		}

		/** Closing the main window ends a standalone run. */
		public final void markForExit() {
			exitOnClose = true;
		}

		/**
		 * Ends every connection (with a progress bar while they quit), saves the settings and
		 * closes all windows; with exit the program ends.
		 */
		public final void close(final boolean exit) {
			if (root != this) { root.close(exit); return; }
			UiUtils.runOnEdt(new Runnable() {
				public final void run() {
					if (closing) return;
					closing = true;
					wm.saveWindowState(FrameOwner.this, "main", 1);
					final Vector open = new Vector();
					for (int i = 0; i < wm.connections.size(); i++) {
						ServerConfig c = (ServerConfig)wm.connections.elementAt(i);
						IrcSession s = c.manager;
						c.connected = s.isConnected();
						if (s.isConnected()) open.addElement(s);
					}
					if (open.size() == 0) { finishClose(exit); return; }
					final ProgressDialog progress = new ProgressDialog(FrameOwner.this, open.size(), open.size());
					new Thread() {
						public final void run() {
							for (int i = 0; i < open.size(); i++) {
								((IrcSession)open.elementAt(i)).disconnect(true);
								final int left = open.size() - i - 1;
								UiUtils.postToEdt(new Runnable() {
									public final void run() { progress.setProgress(left); }
								});
							}
							UiUtils.postToEdt(new Runnable() {
								public final void run() { progress.getCeObject(); finishClose(exit); }
							});
						}
					}.start();
				}
			});
		}

		private void finishClose(boolean exit) {
			wm.exit();
			Vector all = new Vector(windows);
			for (int i = 0; i < all.size(); i++)
				if (all.elementAt(i) != this) ((Window)all.elementAt(i)).dispose();
			dispose();
			if (exit) System.exit(0);
		}

		/** The connect dialog over the server list, or the settings when no server is configured. */
		public final void openOptions() {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					ServerList list = wm.getServers();
					if (list != null && (list.getServerCount() > 0 || list.networks != null && list.networks.size() > 0)) openConnectDialog();
					else openSettings();
				}
			});
		}

		/** Adds a connection with its tab and returns it. */
		public final ServerConfig openNewTab() {
			final ServerConfig[] cfg = new ServerConfig[1];
			UiUtils.runOnEdt(new Runnable() {
				public final void run() {
					cfg[0] = wm.addConnection();
					root.addConnectionTab(cfg[0]);
				}
			});
			return cfg[0];
		}

		//--- panes --------------------------------------------------------------------------------

		/**
		 * One pane: the output over a document, the input with its toolbar and, for a channel, the
		 * nick list. The source is null for the server pane, else the Channel, QueryModel or
		 * DccChat that IrcSession.submit takes.
		 */
		private final class Pane implements OutputView {
			Object source;
			IrcSession session;
			ServerConfig config;
			IrcDocument doc;
			LinkTextPane view;
			ChatToolbarPanel input;
			NickPanel nicks;
			JComponent component;
			String topic = null;
			boolean topicEncrypted = false;
			boolean encrypted = false;
			boolean ended = false;

			Pane(Object source, IrcSession session, IrcDocument doc) {
				this.source = source;
				this.session = session;
				this.config = (ServerConfig)session.settings;
				this.doc = doc;
				JPanel panel = new JPanel(new BorderLayout());
				input = new ChatToolbarPanel(source == null ? (OutputView)config : this,
						FrameOwner.this, FrameOwner.this, 1, config.getColor());
				JScrollPane scroll;
				if (source instanceof Channel) {
					nicks = new NickPanel(doc, (Channel)source, FrameOwner.this, FrameOwner.this, wm);
					nicks.input = input.editor;
					view = nicks.nickTable;
					scroll = nicks.scrollPane;
					panel.add("Center", nicks);
				} else {
					view = new LinkTextPane(doc, FrameOwner.this, wm);
					scroll = new JScrollPane(view);
					panel.add("Center", scroll);
				}
				panel.add("South", input);
				input.editor.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						// A function key runs the alias whose name gives it as hotkey, as "/name" typed here does.
						Alias alias = Pane.this.session.scriptEngine.findHotkey(KeyStroke.getKeyStrokeForEvent(e));
						if (alias != null) {
							e.consume();
							Pane.this.session.submit(Pane.this.source, Pane.this.doc, "/" + alias.name2);
						}
					}
				});
				component = panel;
				doc.addLineListener(FrameOwner.this);
				if (source == null) {
					config.connection = view;
					config.scrollPane = scroll;
					config.modeField = input;
					config.panel = panel;
				}
			}

			public final void submitInput(InputPane line) {
				String text = line.getText();
				line.setText("");
				session.submit(source, doc, text);
			}

			public final boolean hasSelection() {
				return view.hasSelection();
			}

			public final String getSelectedText() {
				return view.hasSelection() ? view.selectedText() : null;
			}

			public final boolean copySelectionTo(IrcDocument d, int line, Style style) {
				return view.applyStyleToSelection(d, line, style);
			}

			public final void populateMenu(JPopupMenu popup) {
				addScriptMenu(popup, this, null);
			}

			final String getName2() {
				if (source instanceof Channel) return ((Channel)source).name;
				if (source instanceof QueryModel) return ((QueryModel)source).label;
				if (source instanceof DccChat) return ((DccChat)source).network;
				String name = session.isConnected() ? session.getServerName() : null;
				return name != null ? name : config.name;
			}

			final String getTabTitle() {
				return source instanceof DccChat ? Lang.formatOne("main.chat", getName2()) : getName2();
			}

			final String getCaption() {
				String c;
				if (source instanceof Channel)
					c = Lang.formatThree("main.channel", getName2(),
							Integer.toString(((Channel)source).nickList.getSize()), topic != null ? topic : "");
				else if (source instanceof QueryModel)
					c = Lang.formatOne("main.query", getName2());
				else if (source instanceof DccChat)
					c = Lang.formatOne("main.chat", getName2());
				else
					c = Lang.formatTwo("main.status", getName2(), session.nick != null ? session.nick : "");
				if (ended) c = Lang.formatOne("main.ended", c);
				if (encrypted) c = Lang.formatOne("main.encrypted", c);
				return c;
			}

			final void detach() {
				view.detach();
				doc.removeLineListener(FrameOwner.this);
			}
		}

		private void addConnectionTab(ServerConfig cfg) {
			JTabbedPane inner = new JTabbedPane(JTabbedPane.BOTTOM);
			inner.addChangeListener(new ChangeListener() {
				public final void stateChanged(ChangeEvent e) { selectionChanged(); }
			});
			connTabs.put(cfg, inner);
			Pane p = new Pane(null, cfg.manager, cfg.manager.window);
			panes.addElement(p);
			inner.addTab(p.getTabTitle(), p.component);
			tabs.addTab(connectionTitle(cfg), inner);
			cfg.manager.addListener(this);
			cfg.addListener(this);
		}

		private static String connectionTitle(ServerConfig cfg) {
			IrcSession s = cfg.manager;
			String name = s.isConnected() ? s.getServerName() : null;
			return name != null ? name : cfg.name;
		}

		/** The pane that has the user's attention in this frame. */
		private Pane currentPane() {
			if (kind != 1) return panes.size() > 0 ? (Pane)panes.elementAt(0) : null;
			if (tabs == null || tabs.getSelectedIndex() == -1) return null;
			Component c = ((JTabbedPane)tabs.getSelectedComponent()).getSelectedComponent();
			for (int i = 0; i < panes.size(); i++)
				if (((Pane)panes.elementAt(i)).component == c) return (Pane)panes.elementAt(i);
			return null;
		}

		private IrcSession currentSession() {
			Pane p = currentPane();
			if (p != null) return p.session;
			return ((ServerConfig)wm.connections.elementAt(Math.max(0, wm.selectedConnection))).manager;
		}

		private void selectionChanged() {
			if (kind == 1 && tabs.getSelectedIndex() != -1) {
				wm.selectedConnection = tabs.getSelectedIndex();
				session = ((ServerConfig)wm.connections.elementAt(wm.selectedConnection)).manager;
			}
			updateTitles();
			focusInput();
		}

		/** Every pane of the main frame and of the chat frames. */
		private Vector allPanes() {
			Vector all = new Vector(root.panes);
			for (int i = 0; i < root.chatFrames.size(); i++)
				all.addAll(((FrameOwner)root.chatFrames.elementAt(i)).panes);
			return all;
		}

		private Pane findPane(Object source) {
			Vector all = allPanes();
			for (int i = 0; i < all.size(); i++)
				if (((Pane)all.elementAt(i)).source == source) return (Pane)all.elementAt(i);
			return null;
		}

		private Pane findPane(IrcSession s, String name) {
			Vector all = allPanes();
			for (int i = 0; i < all.size(); i++) {
				Pane p = (Pane)all.elementAt(i);
				if (p.session == s && p.source != null && s.ignoreList.compare2(p.getName2(), name) == 0) return p;
			}
			return null;
		}

		private FrameOwner frameOf(Pane p) {
			for (int i = 0; i < root.chatFrames.size(); i++)
				if (((FrameOwner)root.chatFrames.elementAt(i)).panes.contains(p))
					return (FrameOwner)root.chatFrames.elementAt(i);
			return root;
		}

		/**
		 * Opens the pane of a channel, query or DCC chat, as a tab of its connection or in a frame
		 * of its own, or brings an open one to front.
		 */
		private void openPane(IrcSession s, Object source, IrcDocument doc) {
			Pane p = findPane(source);
			if (p == null) {
				if (wm.tabbedWindows) {
					p = new Pane(source, s, doc);
					panes.addElement(p);
					((JTabbedPane)connTabs.get(p.config)).addTab(p.getTabTitle(), p.component);
				} else {
					FrameOwner f = new FrameOwner(baseTitle, wm, applet, mode);
					f.root = this;
					f.session = s;
					if (source instanceof Channel) f.channelConn = (ServerConfig)s.settings;
					else if (source instanceof QueryModel) f.queryConn = (ServerConfig)s.settings;
					p = f.new Pane(source, s, doc);
					f.panes.addElement(p);
					chatFrames.addElement(f);
					f.initWindow(source instanceof Channel ? 2 : source instanceof QueryModel ? 8 : 4);
				}
			}
			p.ended = false;
			showPane(p);
		}

		private void showPane(Pane p) {
			FrameOwner f = frameOf(p);
			if (f == root) {
				JTabbedPane inner = (JTabbedPane)connTabs.get(p.config);
				tabs.setSelectedComponent(inner);
				inner.setSelectedComponent(p.component);
			}
			f.setVisible(true);
			f.toFront();
			updateTitles();
			f.focusInput();
		}

		private void closePane(Pane p) {
			if (p == null || p.source == null) return;
			p.detach();
			FrameOwner f = frameOf(p);
			f.panes.removeElement(p);
			if (f == root) {
				((JTabbedPane)connTabs.get(p.config)).remove(p.component);
			} else {
				chatFrames.removeElement(f);
				removeWindow2(f);
				wm.saveWindowState(f, "chat", 2);
				f.dispose();
			}
			updateTitles();
		}

		/** The user closes a pane: a joined channel is left, a query closed, a DCC chat ended. */
		private void closeByUser(Pane p) {
			if (p == null || p.source == null) {
				SoundPlayer.play("error");
				return;
			}
			if (p.source instanceof Channel && ((Channel)p.source).connection != null && p.session.isConnected()) {
				p.session.submit(p.source, p.doc, "/PART " + ((Channel)p.source).name);
				return;
			}
			if (p.source instanceof QueryModel) {
				p.session.closeQuery((QueryModel)p.source);
				return;
			}
			if (p.source instanceof DccChat) ((DccChat)p.source).disconnect();
			root.closePane(p);
		}

		/** Tab, frame and window titles from the panes' state. */
		private void updateTitles() {
			FrameOwner r = root;
			if (r.tabs != null) {
				for (int i = 0; i < r.tabs.getTabCount() && i < wm.connections.size(); i++)
					r.tabs.setTitleAt(i, connectionTitle((ServerConfig)wm.connections.elementAt(i)));
				for (int i = 0; i < r.panes.size(); i++) {
					Pane p = (Pane)r.panes.elementAt(i);
					JTabbedPane inner = (JTabbedPane)r.connTabs.get(p.config);
					int index = inner.indexOfComponent(p.component);
					if (index != -1) inner.setTitleAt(index, p.getTabTitle());
				}
			}
			r.setFrameTitle();
			for (int i = 0; i < r.chatFrames.size(); i++)
				((FrameOwner)r.chatFrames.elementAt(i)).setFrameTitle();
		}

		private void setFrameTitle() {
			Pane p = currentPane();
			if (customTitle != null) setTitle(customTitle);
			else setTitle(p == null ? baseTitle : Lang.formatTwo("main.title", baseTitle, p.getCaption()));
		}

		private void postTitles() {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { updateTitles(); }
			});
		}

		//--- input: nick completion, history, focus -----------------------------------------------

		/**
		 * Completes a word from the nicks of the pane; the same word completed again at the same
		 * place gives the next match. Null when nothing matches.
		 */
		public final String completeWord(int start, String word) {
			Pane p = currentPane();
			if (p == null || word == null) return null;
			Vector names = new Vector();
			if (p.source instanceof Channel) names = ((Channel)p.source).getNicks();
			else if (p.source != null) names.addElement(p.getName2());
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
			boolean again = start == completeStart && word.equals(completion);
			String prefix = again ? completePrefix : word;
			for (int i = 0; i < names.size(); i++) {
				int index = ((again ? completeIndex + 1 : 0) + i) % names.size();
				String name = (String)names.elementAt(index);
				if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
					completeStart = start;
					completePrefix = prefix;
					completion = name;
					completeIndex = index;
					return name;
				}
			}
			return null;
		}

		/** Number of recent input lines of the pane, for the input history. */
		public final int getEntryCount() {
			Pane p = currentPane();
			return p == null ? 0 : p.doc.getRecentLineCount();
		}

		/** A recent input line of the pane, 0 = the newest. */
		public final String getEntry(int index) {
			Pane p = currentPane();
			return p == null ? null : p.doc.getRecentLine(index);
		}

		/** A line went into a pane's history: history buttons follow, and the input gets the focus. */
		public final void focusInput() {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					for (int i = 0; i < panes.size(); i++)
						((Pane)panes.elementAt(i)).input.setHistoryEnabled();
					Pane p = currentPane();
					if (p != null) p.input.focusInput();
				}
			});
		}

		/** The text in the input line of the owner's pane (null: the server pane of the selected tab). */
		public final String getInputText(Object owner) {
			Pane p = null;
			Vector all = allPanes();
			IrcSession s = root.currentSession();
			for (int i = 0; i < all.size(); i++) {
				Pane q = (Pane)all.elementAt(i);
				if (owner != null ? q.source == owner : q.source == null && q.session == s) p = q;
			}
			return p == null ? null : p.input.getText();
		}

		/** A character typed into the output goes to the input. */
		public final void typeCharacter(KeyEvent e, char ch) {
			Pane p = currentPane();
			if (p == null) return;
			p.input.editor.insertRaw(String.valueOf(ch));
			p.input.focusInput();
			e.consume();
		}

		//--- popups, links, browser ---------------------------------------------------------------

		private void addScriptMenu(JPopupMenu popup, Pane p, String nick) {
			if (p == null) return;
			String name = nick != null ? "nicklist" : p.source == null ? "status"
					: p.source instanceof Channel ? "channel" : p.source instanceof QueryModel ? "query" : "chat";
			p.session.scriptEngine.buildMenus(p.session, p.source, p.doc, name, popup,
					nick != null ? new String[] { nick } : new String[0]);
		}

		/** Output popup: the script menus of the pane. */
		public final void fillMenu(JPopupMenu popup) {
			addScriptMenu(popup, currentPane(), null);
		}

		/** Input popup of a server pane (ServerConfig listener): the script menus of the pane. */
		public final void populateMenu(JPopupMenu popup) {
			addScriptMenu(popup, currentPane(), null);
		}

		/** Nick list popup: the script menus for the nick. */
		public final void addPopupItem(JPopupMenu popup, String nick) {
			addScriptMenu(popup, currentPane(), nick);
		}

		/** Links may be opened and bookmarked when web links are enabled. */
		public final boolean canClose() {
			return wm.enabled;
		}

		/** A clicked link in a chat pane. */
		public final void handleEvent(UrlLink link) {
			String url = link.getUrl();
			if (!isIrcUrl(url)) {
				if (!wm.enabled) {
					SoundPlayer.play("error");
					return;
				}
				if (wm.confirmWeblinks && !confirm(this, Lang.formatOne("main.openLink", url)))
					return;
			}
			openUrl(url);
		}

		/** Bookmarks a link of a chat pane. */
		public final void updateTitle(String url, String name) {
			getChildren().addElement(new Bookmark(name != null ? name : url, url));
			rebuild();
		}

		private static boolean isIrcUrl(String url) {
			return url.regionMatches(true, 0, "irc:", 0, 4) || url.regionMatches(true, 0, "ircs:", 0, 5);
		}

		/**
		 * Opens a URL: irc: links join (or connect to) the channel, mailto: opens the mail
		 * composer, others go to the internal or the configured external browser.
		 */
		public final void openUrl(String url) {
			if (url == null) return;
			if (isIrcUrl(url)) {
				openIrcUrl(url);
			} else if (url.regionMatches(true, 0, "mailto:", 0, 7)) {
				new MailComposerWindow(null, null, wm, root).setTo(url.substring(7));
			} else if (wm.flags != 0) {
				openBrowser(url, false);
			} else {
				String program = wm.title != null && wm.title.length() > 0 ? wm.title : null;
				String params = wm.messageFormat != null && wm.messageFormat.length() > 0 ? wm.messageFormat : "{0}";
				if (new BrowserLauncher(applet, program, params).openUrl(url, false) == null && applet == null)
					UiUtils.showErrorDialog(this, Lang.formatOne("main.errBrowser", url),
							Lang.formatWithEscaping("ui.errorTitle", baseTitle));
			}
		}

		/** irc[s]://host[:port][/channel]: joins on a connection to that host, else connects to it. */
		private void openIrcUrl(String url) {
			boolean ssl = url.regionMatches(true, 0, "ircs:", 0, 5);
			String host = url.substring(url.indexOf(':') + 1);
			while (host.startsWith("/")) host = host.substring(1);
			String channel = null;
			int slash = host.indexOf('/');
			if (slash != -1) {
				channel = host.substring(slash + 1);
				host = host.substring(0, slash);
			}
			int port = -1;
			int colon = host.indexOf(':');
			if (colon != -1) {
				try { port = Integer.parseInt(host.substring(colon + 1)); } catch (NumberFormatException e) { }
				host = host.substring(0, colon);
			}
			IrcSession s = currentSession();
			if (channel != null && channel.length() > 0 && !s.isChannelName(channel)) channel = "#" + channel;
			if (channel != null && channel.length() == 0) channel = null;
			for (int i = 0; i < wm.connections.size(); i++) {
				IrcSession other = ((ServerConfig)wm.connections.elementAt(i)).manager;
				if (other.isConnected() && (host.length() == 0 ? other == s : host.equalsIgnoreCase(other.getServerName()))) {
					if (channel != null) other.joinChannelByName(channel);
					return;
				}
			}
			if (host.length() == 0) {
				SoundPlayer.play("errNoConn");
				return;
			}
			ServerConfig cfg = s.isConnected() ? openNewTab() : (ServerConfig)s.settings;
			cfg.startConnectWith(new IrcServer(host, port == -1 ? 6667 : port, ssl), channel, null);
		}

		/** Shows a URL in the internal browser, in the open browser window unless newWindow. */
		private void openBrowser(String url, boolean newWindow) {
			BrowserWindow b = lastBrowser();
			if (b == null || newWindow) {
				new BrowserWindow(url, root);
			} else {
				if (url != null) b.setUrl(url);
				b.setVisible(true);
				b.toFront();
			}
		}

		private BrowserWindow lastBrowser() {
			Vector b = root.browsers;
			return b.size() == 0 ? null : (BrowserWindow)b.lastElement();
		}

		// BookmarkContainer

		public final FrameOwner getRoot() {
			return this;
		}

		public final Vector getChildren() {
			return wm.bookmarks;
		}

		/** The bookmarks changed: save them and refresh the open browsers' bookmark menus. */
		public final void rebuild() {
			wm.saveAll();
			for (int i = 0; i < root.browsers.size(); i++)
				((BrowserWindow)root.browsers.elementAt(i)).reload();
		}

		// browser frames

		public final void showFrame(BrowserWindow w) {
			root.iconizer.applyIcon(w);
		}

		public final void addWindow(BrowserWindow w) {
			root.browsers.addElement(w);
			root.addWindow2(w);
		}

		public final boolean restoreBounds(BrowserWindow w) {
			return wm.restoreWindowState(w, "browser", 13);
		}

		public final void removeWindow(BrowserWindow w) {
			wm.saveWindowState(w, "browser", 13);
			root.browsers.removeElement(w);
			root.removeWindow2(w);
		}

		/** irc: and ircs: locations in the browser join or connect; nothing is drawn. */
		public final boolean handleUrl(String protocol, String rest, MutableString content,
				MutableString contentType, MutableBoolean draw, MutableString title) {
			String url = protocol + ":" + rest;
			if (!isIrcUrl(url)) return false;
			draw.value = false;
			openIrcUrl(url);
			return true;
		}

		/** The start folder of a download; an applet does not save downloads (true skips the chooser). */
		public final boolean setDefaultDirectory(ValueHolder dir) {
			dir.value = wm.saveDir;
			return applet != null;
		}

		public final void setDirectory(File f) {
			wm.saveDir = f.getParentFile();
		}

		//--- tool windows -------------------------------------------------------------------------

		/** A tool window was built: it gets its icon and is listed. */
		public final void onFrameClose(ManagedFrame f) {
			addTool(f);
		}

		private void addTool(ManagedFrame f) {
			if (root.tools.contains(f)) return;
			root.iconizer.applyIcon(f);
			root.tools.addElement(f);
		}

		/** A tool window was shown or hidden. */
		public final void onChildClosed(ManagedFrame f, boolean visible) {
			if (visible) {
				addTool(f);
				root.addWindow2(f);
			} else {
				root.tools.removeElement(f);
				root.removeWindow2(f);
			}
		}

		/** An activated window moves to the top of the window list. */
		public final void trackWindow(ManagedFrame f, boolean activated) {
			if (activated) root.raise(f);
		}

		private void addWindow2(Window w) {
			synchronized (windows) {
				if (!windows.contains(w)) windows.addElement(w);
			}
		}

		private void removeWindow2(Window w) {
			synchronized (windows) {
				windows.removeElement(w);
			}
		}

		private void raise(Window w) {
			synchronized (windows) {
				if (windows.removeElement(w)) windows.insertElementAt(w, 0);
			}
		}

		/** The open tool window that accepts the request, or null. */
		private ManagedFrame findTool(String type, String detail) {
			Vector t = new Vector(root.tools);
			for (int i = 0; i < t.size(); i++)
				if (t.elementAt(i) instanceof EventSink && ((EventSink)t.elementAt(i)).accepts(type, detail))
					return (ManagedFrame)t.elementAt(i);
			return null;
		}

		/** Brings the open tool window for the request to front; false when there is none. */
		private boolean showTool(final String type, final String detail) {
			final boolean[] found = new boolean[1];
			UiUtils.runOnEdt(new Runnable() {
				public final void run() {
					ManagedFrame f = findTool(type, detail);
					if (f != null) {
						f.setVisible(true);
						f.toFront();
						found[0] = true;
					}
				}
			});
			return found[0];
		}

		private ChannelListWindow findChannelList(Object context) {
			Vector t = new Vector(root.tools);
			for (int i = 0; i < t.size(); i++)
				if (t.elementAt(i) instanceof ChannelListWindow && ((ChannelListWindow)t.elementAt(i)).context == context)
					return (ChannelListWindow)t.elementAt(i);
			return null;
		}

		/** After a look and feel change every window is redrawn. */
		public final void updateLookAndFeel() {
			SwingUtilities.updateComponentTreeUI(root);
			Vector all = new Vector(root.windows);
			for (int i = 0; i < all.size(); i++)
				SwingUtilities.updateComponentTreeUI((Component)all.elementAt(i));
		}

		//--- transfer dialogs ---------------------------------------------------------------------

		/** A transfer started: it is listed in the transfer manager (opened if so set). */
		public final void onNewMessage(final TransferRecord record) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					wm.getTransfers().addElement(record);
					TransferManagerFrame m = (TransferManagerFrame)findTool("transfermanager", null);
					if (m != null) m.addTransfer(record);
					else if (wm.openManager) new TransferManagerFrame(wm, root);
				}
			});
		}

		public final void updateProgress(TransferDialog dialog, double percent, long done) {
			TransferManagerFrame m = (TransferManagerFrame)findTool("transfermanager", null);
			if (m != null && dialog.transfer != null) m.updateTransfer(dialog.transfer, percent, done);
		}

		public final void closeWindow(TransferDialog dialog) {
			TransferManagerFrame m = (TransferManagerFrame)findTool("transfermanager", null);
			if (m != null && dialog.transfer != null) m.refreshProgress(dialog.transfer);
		}

		/** True: transfer dialogs close themselves when done (TransferDialog's check box default). */
		public final boolean isAutoClose() {
			return wm.closeTransferWindow;
		}

		/** True: the incomplete file of an aborted transfer is deleted. */
		public final boolean isLogging() {
			return wm.removeFiles;
		}

		//--- ServerConfig listener ----------------------------------------------------------------

		/** The configuration's name or server changed. */
		public final void scheduleChannelOpen(ServerConfig cfg) {
			postTitles();
		}

		//--- IrcSession listener ------------------------------------------------------------------

		public final void notifyUserEvent(IrcSession s, IrcServer server, int port) {
			postTitles();
		}

		/** Disconnected: the session's channel panes are marked as left; after /QUIT (mode 3) its tab or window closes. */
		public final void notifyUserEvent2(final IrcSession s, IrcServer server, int port, final int mode) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					Vector all = allPanes();
					for (int i = 0; i < all.size(); i++) {
						Pane p = (Pane)all.elementAt(i);
						if (p.session == s && p.source instanceof Channel) p.ended = true;
					}
					updateTitles();
					if (mode == 3) root.closeConnection(s);
				}
			});
		}

		/** The connection's panes and tab close; the last connection closes the window as the user does. */
		private void closeConnection(IrcSession s) {
			ServerConfig cfg = (ServerConfig)s.settings;
			if (wm.connections.size() <= 1 || !connTabs.containsKey(cfg)) {
				close(exitOnClose);
				return;
			}
			Vector all = allPanes();
			for (int i = 0; i < all.size(); i++) {
				Pane p = (Pane)all.elementAt(i);
				if (p.session != s) continue;
				if (p.source != null) closePane(p);
				else {
					p.detach();
					panes.removeElement(p);
				}
			}
			s.removeListener(this);
			cfg.removeListener(this);
			wm.connections.removeElement(cfg);
			tabs.remove((Component)connTabs.remove(cfg));
		}

		/** Own join: the channel's pane opens, or comes to front when it was open. */
		public final void notifyChannelOpen(final IrcSession s, final Channel ch, boolean isNew) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { openPane(s, ch, ch.document); }
			});
		}

		/** Own part closes the channel's pane; after a kick it stays, marked as left. */
		public final void notifyChannelChange(IrcSession s, final Channel ch, final boolean kicked) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					Pane p = findPane(ch);
					if (p == null) return;
					if (!kicked) {
						closePane(p);
					} else {
						p.ended = true;
						updateTitles();
					}
				}
			});
		}

		public final void notifyChannelStat(IrcSession s, Channel ch, int change) {
			postTitles();
		}

		public final void notifyChannelMessage(IrcSession s, Channel ch) {
			postTitles();
		}

		public final void notifyChannelTables(IrcSession s, Channel ch, Hashtable first, Hashtable second, Hashtable third) {
			postTitles();
		}

		/** The channel's topic, shown in the title and offered by the topic dialog. */
		public final void notifyChannelText(IrcSession s, final Channel ch, final String topic, String setter, final boolean encrypted) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					Pane p = findPane(ch);
					if (p == null) return;
					p.topic = topic;
					p.topicEncrypted = encrypted;
					updateTitles();
				}
			});
		}

		/** A Blowfish key was set (text) or removed (null) for a channel or nick. */
		public final void updateTitleText(final IrcSession s, final String name, final String text) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					Pane p = findPane(s, name);
					if (p == null) return;
					p.encrypted = text != null;
					updateTitles();
				}
			});
		}

		/** Own nick changed. */
		public final void notifyClose(IrcSession s) {
			postTitles();
		}

		/** Messages are not routed while the program closes. */
		public final boolean isNotifiable() {
			return closing;
		}

		/** Commands may run in frames of mode 0. */
		public final boolean isPrivateWindow() {
			return mode == 0;
		}

		public final boolean isDefaultOwner() {
			return kind == 1;
		}

		/** A query opened (or asked for again). */
		public final void notifyUserChange(final IrcSession s, final QueryModel query, boolean isNew) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { openPane(s, query, query.state); }
			});
		}

		public final void notifyUserLeave(IrcSession s, final QueryModel query) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { closePane(findPane(query)); }
			});
		}

		/** A /GWHOIS or /GWHOWAS result. */
		public final void notifyVectorUpdate(final IrcSession s, final Vector entries, final String nick, final boolean online) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					ManagedFrame old = findTool("whoiswas", nick);
					if (old != null) old.hideWindow();
					new WhoWasWindow(entries, nick, online, wm, s, root);
				}
			});
		}

		/** Channels of a /LIST (/GLIST) arrived: the list window opens or shows them. */
		public final void notifyObjectUpdate(final IrcSession s, final Vector entries, final Object handler,
				final boolean ended, final boolean truncated) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					ChannelListWindow w = findChannelList(handler);
					if (w != null) w.updateChannels(entries, ended, truncated);
					else new ChannelListWindow(entries, handler, ended, truncated, wm, s, root, s.settings.styles != 0);
				}
			});
		}

		/** A listing is already running: its window comes to front. */
		public final void notifyObject(IrcSession s, final Object handler) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					ChannelListWindow w = findChannelList(handler);
					if (w != null) {
						w.setVisible(true);
						w.toFront();
					}
				}
			});
		}

		public final void setListModel(final IrcSession s, final String channel, final DefaultListModel model) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { new BanListDialog(s, channel, model, wm, root); }
			});
		}

		public final void updateListModel(final IrcSession s, final String channel, final DefaultListModel model) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { new ExceptListWindow(s, channel, model, wm, root); }
			});
		}

		public final void addToListModel(final IrcSession s, final String channel, final DefaultListModel model) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { new InviteListWindow(s, channel, model, wm, root); }
			});
		}

		/** True when the ban list window of the channel is open (it comes to front). */
		public final boolean askUser(IrcSession s, String channel) {
			return showTool("banlist", channel);
		}

		/** True when the exception list window of the channel is open (it comes to front). */
		public final boolean confirmAction(IrcSession s, String channel) {
			return showTool("exceptlist", channel);
		}

		/** True when the invite list window of the channel is open (it comes to front). */
		public final boolean confirmQuit(IrcSession s, String channel) {
			return showTool("invitelist", channel);
		}

		/** The file to offer (/DCC SEND without a file); null when cancelled. */
		public final File chooseFile(IrcSession s, Component parent) {
			return chooseFile2(parent, false, null, null);
		}

		/** The log file (/GLOG without a file). */
		public final File chooseSaveFile(IrcSession s, Object owner) {
			return chooseFile2(frameFor(owner), true, null, null);
		}

		/** The script to load (/LOAD without a file). */
		public final File chooseOpenFile(IrcSession s, Object owner) {
			return chooseFile2(frameFor(owner), false, null, null);
		}

		/** A file chooser; a save chooser with a given name leaves existing files to the caller. */
		private File chooseFile2(final Component parent, final boolean save, final String name, final String title) {
			final File[] file = new File[1];
			UiUtils.runOnEdt(new Runnable() {
				public final void run() {
					JFileChooser chooser = save && name == null ? new ConfirmingFileChooser(wm.saveDir) : new JFileChooser(wm.saveDir);
					if (name != null) chooser.setSelectedFile(new File(wm.saveDir, name));
					if (title != null) chooser.setDialogTitle(title);
					Component p = parent != null ? parent : FrameOwner.this;
					int res = save ? chooser.showSaveDialog(p) : chooser.showOpenDialog(p);
					if (res == JFileChooser.APPROVE_OPTION) {
						file[0] = chooser.getSelectedFile();
						wm.saveDir = file[0].getParentFile();
					}
				}
			});
			return file[0];
		}

		/** The frame that shows a pane's source, for dialogs asked for a command's owner. */
		private Frame frameFor(Object owner) {
			Pane p = owner != null ? findPane(owner) : null;
			return p != null ? frameOf(p) : root;
		}

		/** A DCC send failed: the reason shows in its transfer dialog. */
		public final void notifyTargetText(IrcSession s, DccTransfer transfer, String text) {
			if (transfer.listener != null) transfer.listener.updateStatusText(text);
		}

		/** /EXIT */
		public final void notifyNew(IrcSession s) {
			close(exitOnClose);
		}

		/** Yes/No/Cancel; the MessageDialog result (0 ok, 1 cancel, 2 yes, 3 no). */
		public final int askWithObject(IrcSession s, final String text, Object source) {
			final Frame f = frameFor(source);
			final int[] result = new int[1];
			UiUtils.runOnEdt(new Runnable() {
				public final void run() { result[0] = new MessageDialog(f, baseTitle, text, null, null, 0x50, 20).result; }
			});
			return result[0];
		}

		/** An invitation: true when the user wants to join. */
		public final boolean confirmInvite(IrcSession s, String channel, String nick) {
			return confirm(root, Lang.formatTwo("main.invite", channel, nick));
		}

		/** The dialog of prompts and confirmations; returns the input (null if none or cancelled). */
		public final String askWithPrompt(IrcSession s, Object owner, final String message, final int flags,
				final String title, final String text, final String value, final MutableInt result, boolean flag) {
			final Frame f = frameFor(owner);
			final String[] input = new String[1];
			UiUtils.runOnEdt(new Runnable() {
				public final void run() {
					MessageDialog d = new MessageDialog(f, title, message, text, value, flags, 20);
					if (result != null) result.value = d.result;
					if (d.isConfirmed() && d.hasInputField()) input[0] = d.getInput();
				}
			});
			return input[0];
		}

		private boolean confirm(final Frame f, final String text) {
			final boolean[] yes = new boolean[1];
			UiUtils.runOnEdt(new Runnable() {
				public final void run() { yes[0] = new MessageDialog(f, baseTitle, text, null, null, 0x48, 20).isConfirmed(); }
			});
			return yes[0];
		}

		/** Command 4 (/TITLEBAR) sets the main window's title, null gives the normal one back. */
		public final Object dispatchWindowCommand(IrcSession s, Object target, int command, final Object arg) {
			if (command != 4) return null;
			UiUtils.runOnEdt(new Runnable() {
				public final void run() {
					root.customTitle = (String)arg;
					updateTitles();
				}
			});
			return root.getTitle();
		}

		/** /URL show|hide */
		public final void showChannelWindow(IrcSession s, final boolean show) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					BrowserWindow b = lastBrowser();
					if (show) openBrowser(null, false);
					else if (b != null) b.hideWindow();
				}
			});
		}

		/** /URL address */
		public final void notifyStringFlag(IrcSession s, final String url, final boolean newWindow) {
			UiUtils.postToEdt(new Runnable() {
				public final void run() { openBrowser(url, newWindow); }
			});
		}

		public final String getBrowserUrl(IrcSession s) {
			BrowserWindow b = lastBrowser();
			return b != null ? b.getUrl() : null;
		}

		//--- DCC hooks (ConnectionHandler) --------------------------------------------------------

		/**
		 * An offered DCC chat or file, when the connection asks first: a chat is confirmed, a
		 * received file gets its target from a chooser (cancel refuses it).
		 */
		public final boolean notifyRequest(IrcSession s, ConnectionHandler h) {
			if (h instanceof DccTransfer) {
				DccTransfer t = (DccTransfer)h;
				File f = chooseFile2(root, true, t.fileName, Lang.formatTwo("main.dccFileOffer", t.network, t.fileName));
				return f != null && t.acceptFile(f);
			}
			return confirm(root, Lang.formatOne("main.dccChatOffer", h.network));
		}

		/** A DCC connection is up: a chat gets its pane, a transfer its dialog. */
		public final void notifyRequestAdd(final IrcSession s, final ConnectionHandler h) {
			if (h instanceof DccTransfer) {
				final DccTransfer t = (DccTransfer)h;
				if (!t.isSend() && t.savePath == null) t.acceptFile(new File(wm.saveDir, t.fileName));
				UiUtils.runOnEdt(new Runnable() {
					public final void run() { new DccTransferDialog(s, t, root); }
				});
			} else if (h instanceof DccChat) {
				UiUtils.postToEdt(new Runnable() {
					public final void run() { openPane(s, h, ((DccChat)h).messageSink); }
				});
			}
		}

		/** A DCC connection ended: a chat pane is marked, the transfer manager updated. */
		public final void notifyRequestFlag(IrcSession s, final ConnectionHandler h, boolean completed) {
			if (h instanceof DccTransfer) {
				DccTransferDialog d = ((DccTransfer)h).listener;
				if (d != null) closeWindow(d);
				return;
			}
			UiUtils.postToEdt(new Runnable() {
				public final void run() {
					Pane p = findPane(h);
					if (p == null) return;
					p.ended = true;
					updateTitles();
				}
			});
		}

		//--- menus --------------------------------------------------------------------------------

		private static final String[][] MENUS = {
			{ "menu.file", "menu.connect", "menu.disconnect", "menu.newTab", "-", "menu.settings",
				"menu.connSettings", "-", "menu.exit" },
			{ "menu.channel", "menu.join", "menu.closePane", "-", "menu.topic", "menu.chanModes",
				"menu.userModes", "menu.serverInfo" },
			{ "menu.tools", "menu.urlCollector", "menu.transfers", "menu.scripts", "menu.inetTime", "-",
				"menu.browser", "menu.bookmarks", "menu.mail" },
			{ "menu.window", "menu.moreWindows", "-", "menu.cascade", "menu.tile", "menu.stack",
				"menu.tileHoriz" } };

		private JMenuBar buildMenuBar() {
			JMenuBar bar = new JMenuBar();
			for (int m = 0; m < MENUS.length; m++) {
				JMenu menu = new JMenu(Lang.getEscapedString(MENUS[m][0]));
				menu.setMnemonic(Lang.getChar(MENUS[m][0] + "Char"));
				for (int i = 1; i < MENUS[m].length; i++) {
					final String key = MENUS[m][i];
					if (key.equals("-")) {
						menu.addSeparator();
						continue;
					}
					JMenuItem item = new JMenuItem(Lang.getEscapedString(key), Lang.getChar(key + "Char"));
					item.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent e) { runMenu(key); }
					});
					menu.add(item);
				}
				bar.add(menu);
			}
			return bar;
		}

		private void openConnectDialog() {
			if (connectDialog == null) connectDialog = new ConnectDialog(this, currentSession());
			else connectDialog.reset(currentSession());
		}

		private void openSettings() {
			if (settingsDialog == null) settingsDialog = new SettingsDialog(this, currentSession(), root);
			else settingsDialog.refresh(currentSession());
		}

		private void runMenu(String key) {
			final IrcSession s = currentSession();
			Pane p = currentPane();
			Channel ch = p != null && p.source instanceof Channel ? (Channel)p.source : null;
			if (key.equals("menu.connect")) {
				openConnectDialog();
			} else if (key.equals("menu.disconnect")) {
				new Thread() {
					public final void run() { s.disconnect(true); }
				}.start();
			} else if (key.equals("menu.newTab")) {
				openNewTab();
			} else if (key.equals("menu.settings")) {
				openSettings();
			} else if (key.equals("menu.connSettings")) {
				new ConnectionTabsDialog(this, (ServerConfig)s.settings);
			} else if (key.equals("menu.exit")) {
				close(root.exitOnClose);
			} else if (key.equals("menu.join")) {
				JoinDialog d = new JoinDialog(this, s, wm.recentChannels);
				if (d.confirmed) s.joinChannelWithKey(d.getChannel(), recentKey(d.getChannel()));
			} else if (key.equals("menu.closePane")) {
				closeByUser(p);
			} else if (key.equals("menu.topic") && ch != null) {
				TopicDialog d = new TopicDialog(this, s, ch.name, p.topic, p.topicEncrypted);
				if (d.confirmed) s.setTopic(ch.name, d.getTopic(), d.isEncrypted() ? 2 : 1);
			} else if (key.equals("menu.chanModes") && ch != null) {
				new ChanModeDialog(this, s, ch);
			} else if (key.equals("menu.userModes")) {
				new UserModeDialog(this, s);
			} else if (key.equals("menu.serverInfo")) {
				new ServerInfoDialog(this, s);
			} else if (key.equals("menu.urlCollector")) {
				if (!showTool("urlcollector", null)) new UrlCollectorWindow(root, wm, root);
			} else if (key.equals("menu.transfers")) {
				if (!showTool("transfermanager", null)) new TransferManagerFrame(wm, root);
			} else if (key.equals("menu.scripts")) {
				if (!showTool("scriptcenter", null)) new ScriptCenter(wm, root);
			} else if (key.equals("menu.inetTime")) {
				if (!showTool("inettime", null)) new InetTimeWindow(wm, root);
			} else if (key.equals("menu.browser")) {
				openBrowser(null, false);
			} else if (key.equals("menu.bookmarks")) {
				Vector copy = BrowserWindow.normalizeUrls(getChildren());
				BookmarkDialog d = new BookmarkDialog(this, copy);
				if (d.confirmed) {
					getChildren().removeAllElements();
					getChildren().addAll(copy);
					rebuild();
				}
			} else if (key.equals("menu.mail")) {
				if (!showTool("mailcomposer", null)) new MailComposerWindow(null, null, wm, root);
			} else if (key.equals("menu.moreWindows")) {
				MoreWindowsDialog d = new MoreWindowsDialog(this, root.windows);
				Window w = d.confirmed ? d.getSelectedWindow() : null;
				if (w != null) {
					w.setVisible(true);
					w.toFront();
				}
			} else if (key.equals("menu.cascade")) {
				UiUtils.cascadeWindows(new Vector(root.windows));
			} else if (key.equals("menu.tile")) {
				UiUtils.tileGrid(new Vector(root.windows));
			} else if (key.equals("menu.stack")) {
				UiUtils.stackVertically(new Vector(root.windows));
			} else if (key.equals("menu.tileHoriz")) {
				UiUtils.tileHorizontally(new Vector(root.windows));
			} else {
				// topic and channel modes need a channel pane
				SoundPlayer.play("error");
			}
		}

		/** The key remembered with a joined channel, or null. */
		private String recentKey(String channel) {
			Vector v = wm.recentChannels;
			for (int i = 0; v != null && i < v.size(); i++)
				if (((NameValue)v.elementAt(i)).key.equalsIgnoreCase(channel)) return ((NameValue)v.elementAt(i)).value;
			return null;
		}
	}
}
