package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import app.lang.Lang;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The program started with its flags, its window, its settings, its connections. */
public class StartJobsTest {
	private static final File settings = new File(System.getProperty("user.home"), ".cbirc/Settings.zml");
	private ProgramFixture fx;

	@After
	public void tearDown() {
		if (fx != null) fx.close();
	}

	/** Two tabs, the second takes the alternative nick and /SERVER reconnects it to its port; chat in #test; /NICK /AWAY /QUIT. */
	@Test
	public void connectsInTabsChatsAndRunsTheCommands() throws Exception {
		fx = new ProgramFixture("-nick", "alice", "-alltabs", "-channels", "#test", "127.0.0.1:{0}", "-tab", "localhost:{0}");
		IrcTestServer.Client bob = fx.server.client("bob");
		bob.send("JOIN #test");
		bob.waitFor(" 366 ");
		JTabbedPane tabs = ProgramFixture.waitFor(() -> {
			for (JTabbedPane t : ProgramFixture.find(JTabbedPane.class))
				if (t.getTabCount() == 2 && t.indexOfTab("localhost") == 1) return t;
			return null;
		});
		String online = "";
		for (int i = 0; i < 150 && !online.endsWith(":alice alice0"); i++) {
			bob.send("ISON alice alice0");
			online = bob.waitFor(" 303 ").trim();
			Thread.sleep(100);
		}
		assertTrue(online, online.endsWith(":alice alice0"));
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
		fx.type("localhost", "/server");
		String connecting = "localhost:" + fx.server.port;
		ProgramFixture.waitFor(() -> {
			String text = "";
			for (LinkTextPane p : ProgramFixture.find(LinkTextPane.class))
				text += p.getDocument().getText(0, p.getDocument().getLength());
			return text.indexOf(connecting) != text.lastIndexOf(connecting);
		});
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(0));

		fx.type("#test", "hello from alice");
		bob.waitFor("PRIVMSG #test :hello from alice");
		bob.send("PRIVMSG #test :hi back");
		ProgramFixture.waitForText("hi back");
		fx.type("#test", "/nick carol");
		bob.waitFor("NICK :carol");
		fx.type("#test", "/away gone fishing");
		fx.type("#test", "back soon");
		bob.waitFor("PRIVMSG #test :back soon");
		bob.send("WHOIS carol");
		assertTrue(bob.waitFor(" 301 ").endsWith(":gone fishing"));
		fx.type("#test", "/quit bye");
		assertTrue(bob.waitFor(" QUIT ").contains("bye"));
	}

	/** An ircs link without a port, to a host not yet connected, connects to it in a new tab with TLS. */
	@Test
	public void secureLinkConnectsWithTls() throws Exception {
		fx = new ProgramFixture("-nick", "alice", "127.0.0.1:{0}");
		ProgramFixture.waitFor(() -> fx.frame.session != null && fx.frame.session.isConnected());
		ServerSocket secure = new ServerSocket(6667);
		secure.setSoTimeout(15000);
		SwingUtilities.invokeAndWait(() -> fx.frame.openUrl("ircs://localhost/sec"));
		Socket link = secure.accept();
		assertEquals(0x16, link.getInputStream().read()); // a TLS handshake, not the plain NICK line
		link.close();
		secure.close();
	}

	/** With no settings file the settings open; every page shows; the nick and the use of file offers are saved and read back. */
	@Test
	public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
		settings.delete();
		fx = new ProgramFixture();
		SettingsDialog dialog = ProgramFixture.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof SettingsDialog && w.isShowing()) return (SettingsDialog)w;
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField f : ProgramFixture.find(JTextField.class))
				if (SwingUtilities.isDescendingFrom(f, dialog) && f.getText().equals(System.getProperty("user.name"))) {
					f.setText("dora");
					break;
				}
			JTree tree = ProgramFixture.find(JTree.class).get(0);
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
				tree.setSelectionRow(i);
				for (JCheckBox b : ProgramFixture.find(JCheckBox.class))
					if (b.getText().equals(Lang.getEscapedString("set.offers.use"))) b.setSelected(true);
			}
			assertTrue(dialog.save());
		});
		assertEquals("dora", fx.frame.session.server.nick);
		assertEquals("dora", new WindowManager(true, 0, null, null).nick);
		assertTrue(new WindowManager(true, 0, null, null).useOffers);
	}

	/** Closing the main window ends a standalone run and writes the settings file. */
	@Test
	public void closingTheWindowEndsTheRun() throws Exception {
		settings.delete();
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + System.getProperty("user.home"), Closer.class.getName()).inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(settings.exists());
	}

	/** Starts the program without arguments and closes its main window as a user does. */
	public static class Closer {
		public static void main(String[] args) throws Exception {
			Class.forName("CBIRC").getMethod("main", String[].class).invoke(null, (Object)new String[0]);
			Frame f = ProgramFixture.waitFor(() -> {
				for (Frame w : Frame.getFrames())
					if (w instanceof WindowManager.FrameOwner && w.isShowing()) return w;
				return null;
			});
			SwingUtilities.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
			Thread.sleep(30000);
			System.exit(2);
		}
	}
}
