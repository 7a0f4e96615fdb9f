/*
 * Starts the IRC client either as a Swing applet or as a standalone program, and both paths share
 * one launch routine. launch reads options from applet parameters or command-line arguments and
 * splits an optional ":port" off the host. It then installs look-and-feels, builds the main frame
 * on the event dispatch thread, and opens one extra tab per "tab" host that is not already open. A
 * standalone run connects inside launch. An applet run instead hands its settings to configure,
 * and the applet's start method connects later, so init must run before start. FrameCreator writes
 * the window manager and frame back into the applet fields that start, stop and destroy use.
 */
import app.Log;
import app.irc.IrcServer;
import app.irc.IrcSession;
import app.irc.Server;
import app.irc.ServerConfig;
import app.irc.WindowManager;
import app.lang.Lang;
import app.ui.UiUtils;

import com.jgoodies.plaf.FontSizeHints;
import com.jgoodies.plaf.Options;

import java.awt.Dimension;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Erzeugt das Hauptfenster.
 */
public class CBIRC extends JApplet
{
// Properties ================================================================
	/** Netzwerkkomponenten. */
	public WindowManager controller;
	/**
	 * Set by FrameCreator.run only when launched as an applet, so it stays null until init has
	 * run.
	 */
	public WindowManager.FrameOwner frame;
	/** Kommandozeile/Applet Standard&uuml;bergabe. */
	private IrcServer server;
	/**
	 * These settings are copied in by configure and read only by the first call to start.
	 */
	private String channels;
	private String keys;
	private Integer timeout;
	private Integer socketTimeout;
	private Vector tabs;
	/**
	 * Stays true until start first runs; later starts only reconnect existing connections and do
	 * not apply the host settings again.
	 */
	private boolean firstStart = true;
	
	
// Applet ====================================================================
	/**
	 * Hilfe.
	 */
	private static void printUsage()
	{
		// Everything goes to standard output; headings and the call line are looked up in Lang.
		System.out.println();
		System.out.println("CBIRC 1.12 (c) 2002-2005 by Jan Muster");
		System.out.println();
		System.out.println(Lang.getStringOrEmpty("param.strUsage") + ":");
		System.out.println(" " + Lang.formatOne("param.strCall", "CBIRC.jar"));
		System.out.println();
		System.out.println(Lang.getStringOrEmpty("param.strArgs") + ":");
		// The argument list comes from the same table as getParameterInfo, so the usage text and
		// the applet info list the same names.
		printArguments();
		System.out.println();
	}
	
	/**
	 * Applet init()-Methode.
	 */
	public void init()
	{
		// init only builds the client; connecting is left to start, which uses the settings launch
		// passed to configure.
		launchFromApplet(this);
	}
	
	/**
	 * Applet start()-Methode.
	 */
	public void start()
	{
		// On a restart after stop has closed the frame, each existing connection reconnects
		// through connect, and the applet parameters are not read again.
		if (firstStart == false)
		{
			// Bestehende Verbindung(en) wiederherstellen
			Vector cns = this.controller.connections;
			for (int i = 0; i < cns.size(); i++)
			{
				ServerConfig pane = (ServerConfig) cns.elementAt(i);
				pane.connect();
			}
			return;
		}
		firstStart = false;
		
		// Hauptserver
		// With no host and no tabs there is nothing to connect to, so the options dialog opens and
		// nothing connects.
		if (this.server == null)
		{
			// Servertabs, wenn alle leer sind
			if (this.tabs == null || this.tabs.size() <= 0)
			{
				// Verbindungsdialog
				this.frame.openOptions();
				return;
			}
		}
		
		// Host zur ersten Verbindung
		Vector cns = this.controller.connections;
		for (int i = 0; i < cns.size(); i++)
		{
			ServerConfig pane = (ServerConfig) cns.elementAt(i);
			// Only the first connection takes the host from the parameters, with the timeouts
			// launch already converted to milliseconds. The other connections, such as tabs added
			// by launch, connect with their own settings. When server is null but tabs exist,
			// every connection goes through connect.
			if (i == 0 && this.server != null)
			{
				if (this.timeout != null)
					pane.connectTimeout = this.timeout.intValue();
				if (this.socketTimeout != null)
					pane.socketTimeout = this.socketTimeout.intValue();
				pane.startConnectWith(this.server, this.channels, this.keys);
			}
			else
			{
				pane.connect();
			}
		}
	}
	
	/**
	 * Applet stop()-Methode.
	 */
	public void stop()
	{
		// stop and destroy both close the frame with the same false flag; frame must already have
		// been set by init through FrameCreator.
		this.frame.close(false);
	}
	
	/**
	 * Applet destroy()-Methode.
	 */
	public void destroy()
	{
		this.frame.close(false);
	}
	
	/**
	 * Applet Applet-Infos.
	 */ 
	public String getAppletInfo()
	{
		return "CBIRC";
	}
	
	/**
	 * Erzeugt die Liste aller Argumente.
	 * @return Argumentliste.
	 */
	private static String[][] buildParameterInfo()
	{
		// Each row is {name, label, description}. Columns 1 and 2 start null and are filled from
		// the Lang keys "param.<name>" and "param.<name>Desc"; for example "port" reads
		// "param.port" and "param.portDesc". This is the String[][] layout Applet.getParameterInfo
		// returns.
		String[][] info = {
				{"nick", null, null},
				{"host", null, null},
				{"port", null, null},
				{"password", null, null},
				{"ssl", null, null},
				{"channels", null, null},
				{"keys", null, null},
				{"debug", null, null},
				{"timeout", null, null},
				{"sotimeout", null, null},
				{"tab", null, null},
				{"alltabs", null, null},
				{"codepage", null, null},
				{"codepages", null, null},
				{"lf", null, null},
				{"jgui", null, null},
				{"serverlist", null, null},
				{"slmode", null, null}
		};
		for (int i = 0; i < info.length; i++)
		{
			info[i][1] = Lang.getStringOrEmpty("param." + info[i][0]);
			info[i][2] = Lang.getStringOrEmpty("param." + info[i][0] + "Desc");
		}
		return info;
	}
	
	/**
	 * Applet Argumente.
	 */
	public String[][] getParameterInfo()
	{
		return buildParameterInfo();
	}
	
	/**
	 * Argumente als Hilfe ausgeben.
	 */
	private static void printArguments()
	{
		String[][] info = buildParameterInfo();
		for (int i = 0; i < info.length; i++)
		{
			// Prints one line per row through the "param.strArgs2" format, filled with the name,
			// the label and the description.
			System.out.println(" " + Lang.formatThree("param.strArgs2", info[i][0], info[i][1], info[i][2]));
		}
	}
	
	/**
	 * Konfiguration speichern (vor dem Start).
	 * @param nick Nick/Alternativnamen.
	 * @param server Server.
	 * @param channels Channels.
	 * @param keys Channel Keys.
	 * @param timeout Timeout.
	 * @param socketTimeout Socket Timeout.
	 * @param tabs Servertabs.
	 */
	public final void configure(String nick, IrcServer server, String channels,
			String keys, Integer timeout, Integer socketTimeout, Vector tabs)
	{
		// Only stores the settings, and nothing connects here. nick is not stored, because launch
		// applies it to the window manager itself.
		this.server = server;
		this.channels = channels;
		this.keys = keys;
		this.timeout = timeout;
		this.socketTimeout = socketTimeout;
		this.tabs = tabs;
	}
	
	
// Statics ===================================================================
	/**
	 * Kommandozeilenargumente parsen.
	 * @param args Argumentliste.
	 */
	public static void main(String[] args)
	{
		// When the whole command line arrives as one argument, it is split on spaces, so "-nick
		// abc -ssl" becomes three arguments. A single argument without spaces stays as it is, and
		// any value containing spaces is cut apart.
		if (args.length == 1)
		{
			// Einzelnes Argument an Leerzeichen aufteilen
			Vector cli = new Vector();
			StringTokenizer tok = new StringTokenizer(args[0], " ");
			while (tok.hasMoreTokens())
			{
				cli.addElement(tok.nextToken());
			}
			if (cli.size() > 1)
			{
				args = new String[cli.size()];
				for (int i = 0; i < cli.size(); i++)
				{
					args[i] = (String) cli.elementAt(i);
				}
			}
		}
		
		launchFromArgs(args);
	}
	
	
	/**
	 * Hilfsmethode zum String-zu-boolean Konvertieren.
	 * @param parsable Zu parsender String.
	 * @param defValue Default-Wert, wenn kein explizites Bestimmtes gefunden wird.
	 * @return boolean-Wert.
	 */
	public static boolean parseBoolean(String parsable, boolean defValue)
	{
		// Matching is exact and case-sensitive: "on" gives true and "off" gives false, but "TRUE",
		// null or any unlisted word leaves defValue.
		boolean r = defValue;
		if (parsable != null)
		{
			if (parsable.equals("1") || 
				parsable.equals("true") ||
				parsable.equals("yes") ||
				parsable.equals("ja") ||
				parsable.equals("enabled") ||
				parsable.equals("activated") ||
				parsable.equals("ok") ||
				parsable.equals("on"))
			{
				r = true;
			}
			else if (parsable.equals("0") ||
				parsable.equals("false") ||
				parsable.equals("no") ||
				parsable.equals("nein") ||
				parsable.equals("disabled") ||
				parsable.equals("deactivated") ||
				parsable.equals("canceled") ||
				parsable.equals("off"))
			{
				r = false;
			}
		}
		return r;
	}
	
	/**
	 * Stringparser Hilfsmethode.
	 * 
	 * @param value Zu parsender String.
	 * @param defValue Standardwert.
	 * @return Integer.
	 */
	public static int parseIntOrDefault(String value, int defValue)
	{
		// null or any parse failure, such as "66x7", returns defValue.
		if (value != null)
		{
			try
			{
				return new Integer(value).intValue();
			}
			catch (Exception e)
			{
			}
		}
		return defValue;
	}
	
	/**
	 * Start CBIRC aus main().
	 * @param args Kommandozeilenargumente.
	 */
	public static void launchFromArgs(String[] args)
	{
		launch(args, null);
	}
	
	/**
	 * Start CBIRC aus Applet.init(). 
	 * @param owner Applet.
	 */
	public static void launchFromApplet(CBIRC owner)
	{
		launch(null, owner);
	}
	
	/**
	 * Starte CBIRC.
	 * @param args Argumentliste im Falle eines direkten Starts ausserhalb
	 * vom Applet.
	 * @param owner Applet-Instanz.
	 */
	private static void launch(String[] args, CBIRC owner)
	{
		// Alten Log bereinigen
		Log.exit();
		
		// Ist Java Webstart aktiv?
		boolean webStart = false;
		// The property exists only under Java Web Start, and there the exit helpers show a dialog
		// instead of console text. The catch covers a security manager that refuses the read.
		try
		{
			String v = System.getProperty("javawebstart.version");
			if (v != null)
			{
				webStart = true;
			}
		}
		catch (Exception e)
		{
		}
		
		boolean debug = false;
		// The "debug" parameter defaults to the current Log.verbose, so setVerbose is called only
		// when it changes the state.
		if (owner != null)
		{
			// Applet
			debug = parseBoolean(owner.getParameter("debug"), Log.verbose);
			if (debug != Log.verbose)
				Log.setVerbose(debug);
		}
		else if (args.length > 0)
		{
			// Anwendung
			for (int i = 0; i < args.length; i++)
			{
				String arg = args[i];
				// "-debug" is handled before WindowManager is constructed, so logging already covers
				// that setup. The main parsing loop below skips it.
				if (arg.equals("-debug"))
				{
					Log.enter();
					break;
				}
			}
		}
		// The controller is built before the options are parsed and gets the raw args and the
		// applet, which is null for a standalone run.
		WindowManager controller = new WindowManager(true, 0, owner, args);
		
		// Eigenschaften
		String nick = null;
		String host = null;
		// Port used when neither a port option, a positional port nor a ":port" suffix is given.
		int port = 6667;
		String pass = null;
		boolean ssl = false;
		String channels = null;
		String keys = null;
		Integer timeout = null;
		Integer socketTimeout = null;
		Vector tabs = null;
		String lf = null;
		boolean jgui = false;
		boolean alltabs = false;
		String codepage = null;
		String codepages = null;
		String serverlist = null;
		// The load mode takes effect only when a server list is given.
		int slMode = 1;
		
		if (owner != null)
		{
			// Applet
			nick = owner.getParameter("nick");
			host = owner.getParameter("host");
			port = parseIntOrDefault(owner.getParameter("port"), 6667);
			pass = owner.getParameter("password");
			ssl = parseBoolean(owner.getParameter("ssl"), false);
			channels = owner.getParameter("channels");
			keys = owner.getParameter("keys");
			lf = owner.getParameter("lf");
			jgui = parseBoolean(owner.getParameter("jgui"), false);
			alltabs = parseBoolean(owner.getParameter("alltabs"), false);
			codepage = owner.getParameter("codepage");
			codepages = owner.getParameter("codepages");
			serverlist = owner.getParameter("serverlist");
			slMode = WindowManager.parseLoadMode(owner.getParameter("slmode"));
			
			String str = owner.getParameter("timeout");
			if (str != null)
			{
				try
				{
					// The parameter is in seconds and is stored in milliseconds, so "30" becomes
					// 30000. A non-numeric value leaves null and the connection keeps its own
					// timeout, whereas the command line exits on the same input.
					timeout = new Integer(Integer.parseInt(str) * 1000);
				}
				catch (Exception e)
				{
				}
			}
			str = owner.getParameter("sotimeout");
			if (str != null)
			{
				try
				{
					socketTimeout = Integer.valueOf(Integer.parseInt(str) * 1000);
				}
				catch (Exception e)
				{
				}
			}
			
			int tabIndex = 1;
			str = null;
			// Tabs are read as tab1, tab2 and so on, stopping at the first missing index: tab1 and
			// tab3 without tab2 yields only tab1. Without tab1, tabs stays null.
			while ((str = owner.getParameter("tab" + tabIndex)) != null)
			{
				if (tabs == null)
					tabs = new Vector();
				tabs.addElement(str);
				tabIndex++;
			}
		}
		else if (args.length > 0)
		{
			// Anwendung
			int pos = 0;
			// Each option that takes a value consumes the next argument through ++i, and a missing
			// value ends the process in exitOnMissingValue. -ssl, -jgui and -alltabs take no
			// value. A repeated option overwrites the earlier value, except -tab, which adds to
			// the list.
			for (int i = 0; i < args.length; i++)
			{
				String arg = args[i];
				if (arg.equals("-debug"))
				{
					// Already handled before the controller was built.
					continue;
				}
				else if (arg.equals("-nick"))
				{
					if (i + 1 < args.length)
					{
						nick = args[++i];
					}
					else
					{
						exitOnMissingValue("nick", webStart);
					}
				}
				else if (arg.equals("-host"))
				{
					if (i + 1 < args.length)
					{
						host = args[++i];
					}
					else
					{
						exitOnMissingValue("host", webStart);
					}
				}
				else if (arg.equals("-port"))
				{
					if (i + 1 < args.length)
					{
						try
						{
							port = Integer.parseInt(args[++i]);
						}
						catch (Exception e)
						{
							exitOnBadPort(args[i], webStart);
						}
					}
					else
					{
						exitOnMissingValue("port", webStart);
					}
				}
				else if (arg.equals("-password"))
				{
					if (i + 1 < args.length)
					{
						pass = args[++i];
					}
					else
					{
						exitOnMissingValue("password", webStart);
					}
				}
				else if (arg.equals("-ssl"))
				{
					ssl = true;
				}
				else if (arg.equals("-channels"))
				{
					if (i + 1 < args.length)
					{
						channels = args[++i];
					}
					else
					{
						exitOnMissingValue("channels", webStart);
					}
				}
				else if (arg.equals("-keys"))
				{
					if (i + 1 < args.length)
					{
						keys = args[++i];
					}
					else
					{
						exitOnMissingValue("keys", webStart);
					}
				}
				else if (arg.equals("-timeout"))
				{
					if (i + 1 < args.length)
					{
						try
						{
							// Seconds become milliseconds as for the applet parameter; a
							// non-number ends the process.
							timeout = Integer.valueOf(Integer.parseInt(args[++i]) * 1000);
						}
						catch (Exception e)
						{
							exitOnMissingValue("timeout in seconds", webStart);
						}
					}
					else
					{
						exitOnMissingValue("timeout", webStart);
					}
				}
				else if (arg.equals("-sotimeout"))
				{
					if (i + 1 < args.length)
					{
						try
						{
							socketTimeout = Integer.valueOf(Integer.parseInt(args[++i]) * 1000);
						}
						catch (Exception e)
						{
							exitOnMissingValue("socket timeout in seconds",
									webStart);
						}
					}
					else
					{
						exitOnMissingValue("socket timeout", webStart);
					}
				}
				else if (arg.equals("-tab"))
				{
					if (i + 1 < args.length)
					{
						if (tabs == null)
							tabs = new Vector();
						tabs.addElement(args[++i]);
					}
					else
					{
						exitOnMissingValue("tab", webStart);
					}
				}
				else if (arg.equals("-lf"))
				{
					if (i + 1 < args.length)
					{
						lf = args[++i];
					}
					else
					{
						exitOnMissingValue("lf", webStart);
					}
				}
				else if (arg.equals("-jgui"))
				{
					jgui = true;
				}
				else if (arg.equals("-alltabs"))
				{
					alltabs = true;
				}
				else if (arg.equals("-codepage"))
				{
					if (i + 1 < args.length)
					{
						codepage = args[++i];
					}
					else
					{
						exitOnMissingValue("codepage", webStart);
					}
				}
				else if (arg.equals("-codepages"))
				{
					if (i + 1 < args.length)
					{
						codepages = args[++i];
					}
					else
					{
						exitOnMissingValue("codepages", webStart);
					}
				}
				else if (arg.equals("-serverlist"))
				{
					if (i + 1 < args.length)
					{
						serverlist = args[++i];
					}
					else
					{
						exitOnMissingValue("serverlist", webStart);
					}
				}
				else if (arg.equals("-slmode"))
				{
					if (i + 1 < args.length)
					{
						slMode = WindowManager.parseLoadMode(args[++i]);
					}
					else
					{
						exitOnMissingValue("slmode", webStart);
					}
				}
				else if (arg.equals("/?") || arg.equals("--help"))
				{
					printUsage();
					System.exit(0);
				}
				else
				{
					// Positionsargumente: Host, Port
					if (pos == 0)
					{
						// Any unrecognised argument, including an unknown dash option, counts as
						// positional. The first becomes the host, replacing any earlier -host; the
						// second becomes the port; a third ends the process as unknown.
						host = arg;
					}
					else if (pos == 1)
					{
						try
						{
							port = Integer.parseInt(arg);
						}
						catch (Exception e)
						{
							exitOnBadPort(arg, webStart);
						}
					}
					else
					{
						exitOnUnknownArg(arg, webStart);
					}
					pos++;
				}
			}
		}
		
		if (host != null)
		{
			// Host-String parsen und Hosteintrag bereinigen
			int index = host.indexOf(':');
			// Splits at the first colon, so "name:6668" gives host "name" and port 6668,
			// overriding any port set before. A bad suffix ends a standalone run, while an applet
			// keeps the earlier port.
			if (index != -1)
			{
				String portValue = host.substring(index + 1);
				host = host.substring(0, index);
				try
				{
					port = new Integer(portValue).intValue();
				}
				catch (Exception e)
				{
					if (owner == null)
						exitOnBadPort(portValue, webStart);
				}
			}
		}
		
		if (Log.verbose)
		{
			if (host != null)
			{
				System.out.println("Host: " + host);
				System.out.println("Port: " + port);
			}
		}
		
		// Kompatibilität zu AppletClassLoader
		try
		{
			// Swing's UIDefaults looks up its UI delegate classes through the "ClassLoader" entry,
			// so storing this class's loader lets them load under an applet class loader; any
			// failure is ignored.
			UIManager.getLookAndFeelDefaults().put("ClassLoader", (Class.forName("CBIRC")).getClassLoader());
		}
		catch (Exception e)
		{
		}
		
		// JGoodies
		Options.setUseSystemFonts(true);
		// These JGoodies options are set before applyLookAndFeel, so they are in place when a
		// JGoodies look is chosen.
		Options.setGlobalFontSizeHints(FontSizeHints.MIXED);
		Options.setDefaultIconSize(new Dimension(18, 18));

		// Registers the four JGoodies looks with UIManager so they appear among the installed
		// looks.
		UIManager.installLookAndFeel("JGoodies Windows","com.jgoodies.plaf.windows.ExtWindowsLookAndFeel");
		UIManager.installLookAndFeel("JGoodies Plastic","com.jgoodies.plaf.plastic.PlasticLookAndFeel");
		UIManager.installLookAndFeel("JGoodies Plastic 3D","com.jgoodies.plaf.plastic.Plastic3DLookAndFeel");
		UIManager.installLookAndFeel("JGoodies Plastic XP","com.jgoodies.plaf.plastic.PlasticXPLookAndFeel");

		controller.applyLookAndFeel(lf, jgui);
		
		// fenster
		WindowManager.FrameOwner cw = createFrame("CBIRC", controller, owner, 0);
		
		controller.reset(1);
		
		// Nick
		if (nick != null && nick.length() > 0)
		{
			controller.setNick(nick);
		}
		
		// Multiserver
		if (alltabs)
		{
			controller.tabbedWindows = true;
		}
		
		// Kodierung setzen
		if (codepage != null)
		{
			controller.setCodePage(codepage);
		}
		if (codepages != null)
		{
			controller.setCodePageList(codepages);
		}
		if (serverlist != null)
		{
			controller.serverListUrl = serverlist;
			controller.loadMode = slMode;
		}
		
		// initWindow runs on the event dispatch thread: directly if already there, otherwise
		// through invokeAndWait, which blocks until it finishes. That way the tab step below sees
		// the initialised window. A failure is printed only in verbose mode, and launch continues.
		if (SwingUtilities.isEventDispatchThread())
		{
			cw.initWindow(1);
		}
		else
		{
			Runnable run = new Runnable()
			{
				public final void run()
				{
					cw.initWindow(1);
				}
			};
			try
			{
				SwingUtilities.invokeAndWait(run);
			}
			catch (Exception e)
			{
				if (Log.verbose)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Restliche Server als Tabs, sofern noch nicht verbunden
		if (tabs != null)
		{
			if (tabs.size() > 0)
			{
				Vector chatWindows = controller.connections;
				
				// Einen Tab pro Server
				for (int i = 0; i < tabs.size(); i++)
				{
					String tab = (String) tabs.elementAt(i);
					
					// In neuem Tab verbinden?
					boolean conn = true;
					
					// Host zur direkten Verwendung
					String th = tab;
					// Each tab entry is "host" or "host:port": "name:7000" gives host "name" and
					// port 7000, while "name:x" silently keeps 6667.
					int p = 6667;
					
					// Host-String parsen
					int index = th.indexOf(':');
					if (index != -1)
					{
						th = th.substring(0, index);
						try
						{
							p = Integer.parseInt(tab.substring(index + 1));
						}
						catch (Exception e)
						{
						}
					}
					
					// Host direkt in diesem Tab verwenden?
					for (int j = 0; j < chatWindows.size(); j++)
					{
						ServerConfig pane = (ServerConfig) chatWindows.elementAt(j);
						
						// Diesen Server nehmen, wenn es bereits mit diesem
						// Server verbunden ist
						String name = pane.getServerName();
						// A tab is skipped when an existing connection's server name equals its
						// host, ignoring case; the port is not compared.
						if (name != null)
						{
							if (name.equalsIgnoreCase(th))
							{
								// Von Neuverbindung absehen
								conn = false;
								break;
							}
						}
					}
					
					if (conn)
					{
						// Verbindung in neuem Tab aufbauen
						ServerConfig other = cw.openNewTab();
						// The new tab gets the same millisecond timeouts as the main connection.
						if (timeout != null)
						{
							other.connectTimeout = timeout.intValue();
						}
						if (socketTimeout != null)
						{
							other.socketTimeout = socketTimeout.intValue();
						}
						other.server = new Server(new IrcServer(th, p), p);
						// connect() below reaches the tab through its default server
						other.defaultServer = other.server;
						other.connMode = 3;
					}
				}
			}
		}
		
		// Anwendung starten
		Vector chatWindows = controller.connections;
		// The session of the currently selected connection is the one the command-line host
		// connects through.
		int firstSelection = controller.selectedConnection;
		IrcSession startingWindow = ((ServerConfig) chatWindows.elementAt(firstSelection)).manager;
		
		if (owner == null)
		{
			// Only a standalone run is marked, and an applet frame is not.
			cw.markForExit();
		}
		
		if (owner != null)
		{
			// An IrcServer is built only when a host was given. With null, start opens the options
			// dialog unless tabs exist.
			owner.configure(nick, host != null ? new IrcServer(host, port,
					pass, ssl) : null, channels, keys, timeout, socketTimeout,
					tabs);
		}
		else
		{
			// Host zur ersten Verbindung
			boolean valid = controller.configValid;
			// The selected connection starts with the command-line host through
			// startConnectRecordAsync, and every other connection, including new tabs, calls
			// connect. Here the chosen index is selectedConnection, whereas start always uses
			// index 0.
			for (int i = 0; i < chatWindows.size(); i++)
			{
				ServerConfig pane = (ServerConfig) chatWindows.elementAt(i);
				if (i == firstSelection && host != null)
				{
					if (timeout != null)
						pane.connectTimeout = timeout.intValue();
					if (socketTimeout != null)
						pane.socketTimeout = socketTimeout.intValue();
					ServerConfig.startConnectRecordAsync(startingWindow,
							new IrcServer(host, port, pass, ssl), channels, keys);
				}
				else
				{
					pane.connect();
				}
			}
			
			// Verbindungsdialog, wenn keine Einstellungen bestehen
			if (valid == false && host == null && tabs == null)
			{
				cw.openOptions();
			}
		}
	}
	
	/**
	 * Erzeugt das Root-Fenster mit dem RootContainer.
	 * @param title Fenstertitel.
	 * @param owner Netzwerkhandler.
	 * @param applet Applet.
	 * @param userData Modus.
	 * @return Root-Container.
	 */
	private static WindowManager.FrameOwner createFrame(String title, WindowManager owner,
			CBIRC applet, int userData)
	{
		// Uses the same thread pattern as initWindow. The returned frame stays null if
		// invokeAndWait failed.
		FrameCreator run = new FrameCreator(title, owner, applet, userData);
		if (SwingUtilities.isEventDispatchThread())
		{
			run.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(run);
			}
			catch (Exception e)
			{
				if (Log.verbose)
				{
					e.printStackTrace();
				}
			}
		}
		return run.frame;
	}
	
	/**
	 * Warnung ausgeben.
	 * @param text Fehlertext.
	 */
	private static void showError(String text)
	{
		// Both the title format and the inserted title text come from Lang.
		String title = Lang.formatWithEscaping("ui.errorTitle",
				Lang.getDecodedString("param.errTitle"));
		UiUtils.showErrorDialog(null, text, title);		
	}
	
	/**
	 * Beendigt das Pragramm bei einem ungültigem Portwert.
	 * @param value Wert.
	 * @param webStart Mit Java Webstart starten.
	 */
	private static void exitOnBadPort(String value, boolean webStart)
	{
		// The three exit helpers behave alike: usage always goes to standard output, then the
		// message goes to a dialog under Web Start or to the console otherwise, and the process
		// ends with status 1. For example, "66x7" fills "param.errPort".
		printUsage();
		String text = Lang.formatOne("param.errPort", value);
		if (webStart)
		{
			showError(text);
		}
		else
		{
			System.out.println(text);
		}
		System.exit(1);
	}
	
	/**
	 * Beendigt das Programm bei einem unbekannten Wert.
	 * @param arg Wert.
	 * @param webStart Mit Java Webstart starten.
	 */
	private static void exitOnUnknownArg(String arg, boolean webStart)
	{
		printUsage();
		// The unknown argument is inserted into the "param.errUnknown" message.
		String text = Lang.formatOne("param.errUnknown", arg);
		if (webStart)
		{
			showError(text);
		}
		else
		{
			System.out.println(text);
		}
		System.exit(1);
	}
	
	/**
	 * Beendigt das Programm bei einem erwarteten Wert.
	 * @param value Wert.
	 * @param webStart Mit Java Webstart starten.
	 */
	private static void exitOnMissingValue(String value, boolean webStart)
	{
		printUsage();
		// value names the option that lacks its value, or a description such as "timeout in
		// seconds" when the value did not parse.
		String text = Lang.formatOne("param.errExpected", value);
		if (webStart)
		{
			showError(text);
		}
		else
		{
			System.out.println(text);
		}
		System.exit(1);
	}
	
	/**
	 * Builds the frame as a Runnable so it can be created on the event dispatch thread; the caller
	 * reads the result from frame after run returns.
	 */
	static final class FrameCreator implements Runnable
	{
		private String name;
		private WindowManager controller;
		private CBIRC applet;
		private int mode;
		
		public WindowManager.FrameOwner frame;
		
		/**
		 * Konstruktor.
		 * @param name Titel.
		 * @param controller Netwerkhandler.
		 * @param applet Applet.
		 * @param mode Modus.
		 */
		public FrameCreator(String name, WindowManager controller, CBIRC applet, int mode)
		{
			this.name = name;
			this.controller = controller;
			this.applet = applet;
			this.mode = mode;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public final void run()
		{
			// For an applet, the controller and frame are also stored on the applet, because
			// start, stop and destroy read them from there.
			this.frame = new WindowManager.FrameOwner(this.name, this.controller, this.applet, this.mode);
			if (this.applet != null)
			{
				this.applet.controller = this.controller;
				this.applet.frame = this.frame;
			}
		}
	}
}
