/*
 * Stand-in for a web browser's applet plug-in (no host serves applets on JDK 17). It is not part
 * of the program: it plays the host's part for CBIRC started as an applet. It hands in the
 * applet parameters given as name=value arguments (nick, host, port, channels, tab1, ...), shows
 * the applet in a small window as a page would, and calls init and start; closing that window
 * calls stop and destroy, as leaving the page did.
 *   java -cp cbirc.jar AppletHost nick=alice host=127.0.0.1 port=6667 channels=#test
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext
{
	private final Map params = new HashMap();
	private final Map streams = new HashMap();
	private final Applet applet;
	private boolean active;

	public AppletHost(Applet applet, String[] args)
	{
		this.applet = applet;
		for (int i = 0; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			if (eq > 0)
				params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
		}
		applet.setStub(this);
	}

	/** Runs the applet's life cycle as a page does: init and start now, stop and destroy on leave. */
	public void open() throws Exception
	{
		final JFrame page = new JFrame(applet.getClass().getName());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				page.getContentPane().add(applet);
				page.setSize(300, 100);
				page.setVisible(true);
			}
		});
		applet.init();
		active = true;
		applet.start();
		page.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
				page.dispose();
			}
		});
	}

	/** Leaving the page. */
	public void close()
	{
		active = false;
		applet.stop();
		applet.destroy();
	}

	public static void main(String[] args) throws Exception
	{
		new AppletHost(new CBIRC(), args).open();
	}

	// AppletStub
	public boolean isActive() { return active; }
	public URL getDocumentBase() { return getCodeBase(); }
	public URL getCodeBase()
	{
		try { return new File(".").toURI().toURL(); }
		catch (Exception e) { return null; }
	}
	public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return name.equals(getParameter("name")) ? applet : null; }
	public Enumeration getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target)
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(url.toURI());
			else
				System.out.println(target + ": " + url);
		}
		catch (Exception e)
		{
			System.out.println(target + ": " + url);
		}
	}
	public void showStatus(String status) { System.out.println(status); }
	public void setStream(String key, InputStream stream) { streams.put(key, stream); }
	public InputStream getStream(String key) { return (InputStream) streams.get(key); }
	public Iterator getStreamKeys() { return streams.keySet().iterator(); }
}
