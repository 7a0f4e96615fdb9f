package app.irc;

import static app.irc.ProgramFixture.find;
import static app.irc.ProgramFixture.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.lang.Lang;

/** The server list loaded from a file, edited, and a network of it picked in the connect dialog. */
public class ServerListJobsTest {
	private ProgramFixture fx;
	private JFrame editor;

	@BeforeClass
	public static void home() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("slhome").toString());
	}

	@After
	public void tearDown() {
		if (fx != null) fx.close();
		if (editor != null) editor.dispose();
	}

	/** -serverlist names an INI file; the connect dialog opens, the network TestNet picked, Connect: ngircd welcomes us. */
	@Test
	public void aNetworkOfTheLoadedListConnects() throws Exception {
		IrcTestServer irc = new IrcTestServer();
		File ini = File.createTempFile("servers", ".ini");
		Files.writeString(ini.toPath(), "[servers]\n"
			+ "n0=OtherNet: EU, DE, Berlin SERVER:other.invalid:6667GROUP:OtherNet\n"
			+ "n1=TestNet: Loopback SERVER:127.0.0.1:" + irc.port + "GROUP:TestNet\n");
		fx = new ProgramFixture(irc, "-nick", "sl", "-serverlist", ini.getPath());
		// nothing else is configured: the list's networks are, so the connect dialog comes up first
		ConnectDialog d = waitFor(() -> find(ConnectDialog.class).stream().findFirst().orElse(null));
		JComboBox networks = inside(d, JComboBox.class).get(0);
		assertEquals("OtherNet (1)", networks.getSelectedItem());
		SwingUtilities.invokeAndWait(() -> networks.setSelectedItem("TestNet (1)"));
		assertEquals("127.0.0.1", inside(d, JComboBox.class).get(1).getSelectedItem());
		click(button(d, Lang.getStringOrEmpty("ui.connect.connect")));
		ProgramFixture.waitForText("Welcome to the Internet Relay Network sl");
	}

	/** The editor: Save leaves a network's name as it is, also after one of its servers is removed; a name or host typed into its box renames it. */
	@Test
	public void theEditorRenamesOnlyWhatWasTyped() throws Exception {
		ServerList list = new ServerList();
		list.addServerOrMerge("TestNet", new IrcServer("a.invalid", 6667), false);
		list.addServerOrMerge("TestNet", new IrcServer("c.invalid", 6667), false);
		SwingUtilities.invokeAndWait(() -> {
			editor = new JFrame();
			editor.add(new HostsPanel(null, list, true, null, 18));
			editor.pack();
			editor.setVisible(true);
		});
		List<JButton> save = inside(editor, JButton.class).stream()
			.filter(b -> Lang.getStringOrEmpty("ui.hosts.save").equals(b.getText())).collect(Collectors.toList());
		List<JComboBox> boxes = inside(editor, JComboBox.class);
		List<JButton> remove = inside(editor, JButton.class).stream()
			.filter(b -> Lang.getStringOrEmpty("ui.button.remove").equals(b.getText())).collect(Collectors.toList());
		SwingUtilities.invokeAndWait(() -> save.get(0).doClick());
		assertEquals("TestNet", list.getNetworkAt(0).name);
		SwingUtilities.invokeAndWait(() -> {
			remove.get(1).doClick();
			save.get(0).doClick();
		});
		assertEquals(1, list.getNetworkAt(0).getServerCount());
		assertEquals("TestNet", list.getNetworkAt(0).name);
		SwingUtilities.invokeAndWait(() -> {
			boxes.get(0).setSelectedItem("Renamed");
			save.get(0).doClick();
			boxes.get(1).setSelectedItem("b.invalid");
			save.get(1).doClick();
		});
		assertEquals("Renamed", list.getNetworkAt(0).name);
		assertEquals("b.invalid", ((IrcServer)list.getNetworkAt(0).servers.get(0)).host);
	}

	private static <T> List<T> inside(Window w, Class<T> type) {
		return find(type).stream().filter(c -> SwingUtilities.getWindowAncestor((java.awt.Component)c) == w)
			.collect(Collectors.toList());
	}

	private static JButton button(Window w, String text) {
		return inside(w, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Clicks later on the event thread, so that a modal dialog does not hold the test. */
	private static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}
}
