package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.lang.Lang;
import app.ui.FindDialog;
import sound.SoundPlayer;
import sound.SoundSet;

/** The display jobs as a user runs them: typed commands, the chat panes with their popups and tools, a raw peer. */
public class DisplayJobsTest {
	private static ProgramFixture fx;
	private static IrcTestServer.Client bob;
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// -debug: /HTMLLIST is offered only in a debug run
		fx = new ProgramFixture("-debug", "-nick", "alice", "-channels", "#disp", "127.0.0.1:{0}");
		bob = fx.server.client("bob");
		bob.send("JOIN #disp");
		bob.waitFor(" 366 ");
		ProgramFixture.waitFor(() -> channel().nickList.toString().contains("bob"));
		dir = Files.createTempDirectory("display").toFile();
	}

	@AfterClass
	public static void stop() throws Exception {
		// on the event thread: in a debug run the program ends itself when Swing is used off it
		SwingUtilities.invokeAndWait(fx::close);
	}

	private static Channel channel() {
		return fx.frame.session.findChannel("#disp");
	}

	private static String text(IrcDocument doc) throws Exception {
		return doc.getText(0, doc.getLength());
	}

	private static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/** The first component of the type in the container (or showing anywhere) whose button text is the text (any if null). */
	private static <T extends Component> T find(Class<T> type, Container in, String text) throws Exception {
		return ProgramFixture.waitFor(() -> {
			List<T> all = in == null ? ProgramFixture.find(type) : new ArrayList<T>();
			if (in != null) collect(in, type, all);
			for (T c : all)
				if (text == null || c instanceof AbstractButton && text.equals(((AbstractButton)c).getText())) return c;
			return null;
		});
	}

	private static <T> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container) for (Component child : ((Container)c).getComponents()) collect(child, type, found);
		if (c instanceof JMenu) for (Component child : ((JMenu)c).getMenuComponents()) collect(child, type, found);
	}

	/** The showing component of the type in the window whose title holds the text. */
	private static <T extends Component> T inWindow(Class<T> type, String title) throws Exception {
		return ProgramFixture.waitFor(() -> {
			for (T c : ProgramFixture.find(type))
				if (((Frame)SwingUtilities.getWindowAncestor(c)).getTitle().contains(title)) return c;
			return null;
		});
	}

	private static String plain(InputPane in) throws Exception {
		return in.getDocument().getText(0, in.getDocument().getLength());
	}

	/** Clicks later, as a button that opens a modal dialog would block the caller. */
	private static void click(AbstractButton b) {
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			b.doClick();
		});
	}

	/** Right-clicks the chat pane and picks the popup item. */
	private static void popup(LinkTextPane pane, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED,
			System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		click(find(JMenuItem.class, null, item));
	}

	/** The main frame's menu item. */
	private static JMenuItem menu(String key) throws Exception {
		return find(JMenuItem.class, fx.frame, Lang.getEscapedString(key));
	}

	/** Saves through the open file chooser. */
	private static void save(File f) throws Exception {
		JFileChooser fc = find(JFileChooser.class, null, null);
		SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
		ProgramFixture.waitFor(() -> f.length() > 0);
	}

	private static Object clipboard() throws Exception {
		return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/** The attributes of the last run of the text in the document. */
	private static AttributeSet attrs(IrcDocument doc, String s) throws Exception {
		int at = ProgramFixture.waitFor(() -> { int i = text(doc).lastIndexOf(s); return i >= 0 ? i : null; });
		return doc.getCharacterElement(at).getAttributes();
	}

	/** /HELP of one command and of all (/?), an unknown name, /HTMLLIST writes the page, /EVENTS, /GROUPS. */
	@Test
	public void help() throws Exception {
		fx.type("#disp", "/help echo");
		ProgramFixture.waitForText("ECHO text");
		fx.type("#disp", "/help nosuch");
		ProgramFixture.waitForText(Lang.formatOne("irc.errCommand", "nosuch"));
		fx.type("#disp", "/?");
		ProgramFixture.waitForText(Lang.getEscapedString("irc.cmd.helpTitle") + ":");
		ProgramFixture.waitForText("CALC expression");
		File page = new File(dir, "commands.html");
		fx.type("#disp", "/htmllist " + page);
		ProgramFixture.waitFor(() -> read(page).contains("<a name=\"RPN\">") && read(page).contains("</html>"));
		fx.type("#disp", "/events");
		ProgramFixture.waitForText(Lang.getString("irc.cmd.eventsOn"));
		fx.type("#disp", "/groups");
		ProgramFixture.waitForText(Lang.getString("script.noGroups"));
	}

	/** /ECHO /CLEAR /CLEARALL /SIGNAL /CLIPBOARD /COPY /TITLEBAR /BEEP, the repeat commands, find, copy and export as HTML. */
	@Test
	public void windowTextTools() throws Exception {
		IrcDocument doc = channel().document;
		fx.type("#disp", "/echo echoed-line");
		ProgramFixture.waitForText("echoed-line");
		fx.type("#disp", "/clear");
		ProgramFixture.waitFor(() -> doc.getLength() == 0);
		fx.type("#disp", "/clearall");
		ProgramFixture.waitFor(() -> fx.frame.session.window.getLength() == 0);
		File script = new File(dir, "signal.mrc");
		Files.write(script.toPath(), "on 1:SIGNAL:ping: echo signalled $1-\n".getBytes());
		fx.type("#disp", "/load " + script);
		fx.type("#disp", "/signal ping a b");
		ProgramFixture.waitForText("signalled a b");
		fx.type("#disp", "/clipboard clip-text");
		ProgramFixture.waitFor(() -> "clip-text".equals(clipboard()));
		File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
		Files.write(a.toPath(), "copied".getBytes());
		fx.type("#disp", "/copy " + a + " " + b);
		ProgramFixture.waitFor(() -> read(b).equals("copied"));
		fx.type("#disp", "/titlebar display-title");
		ProgramFixture.waitFor(() -> fx.frame.getTitle().equals("display-title"));
		fx.type("#disp", "/beep x");
		ProgramFixture.waitForText(Lang.getString("irc.cmd.beepRepeat"));
		fx.type("#disp", "said once");
		bob.waitFor("PRIVMSG #disp :said once");
		fx.type("#disp", "/");
		bob.waitFor("PRIVMSG #disp :said once");
		fx.type("#disp", "/echo Needle");
		fx.type("#disp", "/!");
		ProgramFixture.waitFor(() -> text(doc).indexOf("Needle") != text(doc).lastIndexOf("Needle"));

		LinkTextPane pane = inWindow(LinkTextPane.class, "#disp");
		SwingUtilities.invokeAndWait(() -> pane.setCaretPosition(doc.getLength()));
		popup(pane, Lang.getEscapedString("ui.display.menuSearch") + "...");
		FindDialog find = find(FindDialog.class, null, null);
		JTextField field = find(JTextField.class, find, null);
		SwingUtilities.invokeAndWait(() -> field.setText("needle"));
		click(find(AbstractButton.class, find, Lang.getStringOrEmpty("ui.find.backward")));
		click(find(AbstractButton.class, find, Lang.getStringOrEmpty("ui.find.findNext")));
		ProgramFixture.waitFor(() -> "Needle".equals(pane.getSelectedText()));
		click(find(AbstractButton.class, find, Lang.getStringOrEmpty("ui.button.close")));
		popup(pane, Lang.getEscapedString("ui.display.menuCopy"));
		ProgramFixture.waitFor(() -> "Needle".equals(clipboard()));
		popup(pane, Lang.getEscapedString("ui.display.menuSaveAs") + "...");
		File html = new File(dir, "chat.html");
		save(html);
		assertTrue(read(html).contains("<html>") && read(html).contains("Needle"));
	}

	/** /CALC and /RPN print their results; an error names the fault. */
	@Test
	public void calculator() throws Exception {
		fx.type("#disp", "/calc (2+4)*7");
		ProgramFixture.waitForText("(2+4)*7 = 42");
		fx.type("#disp", "/rpn 6 7 *");
		ProgramFixture.waitForText("6 7 * = 42");
		fx.type("#disp", "/rpn 1 +");
		ProgramFixture.waitForText(Lang.getString("math.stackUnderflow"));
	}

	/** /LOG in text, xml and raw form and of the server input; naming the file again closes it. */
	@Test
	public void logging() throws Exception {
		File text = new File(dir, "chat.txt"), xml = new File(dir, "chat.xml"), raw = new File(dir, "chat.raw"), in = new File(dir, "in.log");
		String[] logs = { "/log " + text, "/log xml " + xml, "/log raw " + raw, "/log input " + in };
		for (String l : logs) fx.type("#disp", l);
		ProgramFixture.waitForText(Lang.formatOne("irc.cmd.log", in.toString()));
		bob.send("PRIVMSG #disp :logged line");
		ProgramFixture.waitForText("logged line");
		for (String l : logs) fx.type("#disp", l);
		ProgramFixture.waitForText(Lang.formatOne("irc.cmd.logClose", in.toString()));
		assertTrue(read(text), read(text).matches("(?s).*bob.?.?logged line.*") && read(text).contains("***"));
		assertTrue(read(xml), read(xml).contains("<irclog version=\"1.0\">") && read(xml).contains("PRIVMSG #disp :logged line</message>")
			&& read(xml).trim().endsWith("</irclog>"));
		assertTrue(read(raw), read(raw).contains(":bob!") && read(raw).contains("PRIVMSG #disp :logged line"));
		assertTrue(read(in), read(in).contains("PRIVMSG #disp :logged line"));
	}

	/** A line with bold, colour, a URL, a channel name and an ANSI colour rendered in the channel's IrcDocument. */
	@Test
	public void chatDisplay() throws Exception {
		bob.send("PRIVMSG #disp :plain \u0002bold\u0002 \u000304red\u0003 see http://example.com/page and #other \u001b[34mblue\u001b[0m");
		IrcDocument doc = channel().document;
		ProgramFixture.waitFor(() -> text(doc).contains("plain bold red see http://example.com/page and #other blue"));
		AttributeSet plain = attrs(doc, "plain"), bold = attrs(doc, "bold"), red = attrs(doc, "red"), blue = attrs(doc, "blue");
		assertTrue(StyleConstants.isBold(bold));
		assertEquals("on", bold.getAttribute("irc-bold"));
		assertFalse(StyleConstants.isBold(plain) || StyleConstants.isBold(red));
		assertEquals(Message.paletteAlt[4], red.getAttribute("irc-color-fg"));
		assertEquals(Message.paletteStandard[4], blue.getAttribute("irc-color-fg"));
		UrlLink url = (UrlLink)attrs(doc, "http://example.com/page").getAttribute("cbirc-linkinfo");
		assertEquals("http://example.com/page", url.getUrl());
		assertTrue(StyleConstants.isUnderline(attrs(doc, "example.com/page")));
		assertEquals(url, attrs(doc, "page").getAttribute("cbirc-linkinfo"));
		assertEquals(null, attrs(doc, " and").getAttribute("cbirc-linkinfo"));
		UrlLink chan = (UrlLink)attrs(doc, "#other").getAttribute("cbirc-linkinfo");
		assertTrue(chan.hasFlag(1) && chan.name.equals("#other"));
	}

	/** Reverse on and off, toolbar bold, the colour picker, nick completion, input history, window icons, the more-windows dialog. */
	@Test
	public void chatInput() throws Exception {
		InputPane in = inWindow(InputPane.class, "#disp");
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		collect(SwingUtilities.getAncestorOfClass(ChatToolbarPanel.class, in), AbstractButton.class, buttons);
		AbstractButton boldButton = null;
		for (AbstractButton b : buttons) if (Lang.getStringOrEmpty("ui.message.bold").equals(b.getToolTipText())) boldButton = b;
		AbstractButton bold = boldButton;
		SwingUtilities.invokeAndWait(() -> {
			in.setText("");
			in.toggleReverse();
			in.toggleReverse();
			assertEquals(IrcDocument.palette[0], StyleConstants.getForeground(in.getInputAttributes()));
			bold.doClick();
			in.replaceSelection("strong");
			bold.doClick();
			in.replaceSelection(" ");
		});
		SwingUtilities.invokeLater(in::chooseColor);
		ColorPickerDialog picker = find(ColorPickerDialog.class, null, null);
		JTable grid = find(JTable.class, picker, null);
		SwingUtilities.invokeAndWait(() -> grid.changeSelection(1, 0, false, false));
		click(find(AbstractButton.class, picker, Lang.getStringOrEmpty("ui.button.ok")));
		ProgramFixture.waitFor(() -> !picker.isShowing());
		SwingUtilities.invokeAndWait(() -> { in.replaceSelection("red"); in.submit(); });
		bob.waitFor("PRIVMSG #disp :\u0002strong\u0002 \u000304red");

		SwingUtilities.invokeAndWait(() -> { in.setText("hi bo"); in.actionPerformed(new ActionEvent(in, 0, "tab")); });
		assertEquals("hi bob", plain(in));
		SwingUtilities.invokeAndWait(() -> { in.setText(""); in.actionPerformed(new ActionEvent(in, 0, "prev command")); });
		ProgramFixture.waitFor(() -> plain(in).equals("strong red"));

		for (Window w : Window.getWindows())
			if (w instanceof WindowManager.FrameOwner && w.isShowing()) assertNotNull(((Frame)w).getIconImage());

		click(menu("menu.moreWindows"));
		MoreWindowsDialog more = find(MoreWindowsDialog.class, null, null);
		JList list = find(JList.class, more, null);
		ProgramFixture.waitFor(() -> list.getModel().toString().contains("#disp"));
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		click(find(AbstractButton.class, more, Lang.getStringOrEmpty("ui.button.ok")));
		ProgramFixture.waitFor(() -> !more.isShowing());
	}

	/** A URL seen in chat is in the collector window, exported as HTML, and cleared. */
	@Test
	public void urlCollector() throws Exception {
		bob.send("PRIVMSG #disp :look at http://collected.example/x");
		ProgramFixture.waitForText("collected.example");
		SwingUtilities.invokeAndWait(menu("menu.urlCollector")::doClick);
		UrlCollectorWindow w = find(UrlCollectorWindow.class, null, null);
		JList list = find(JList.class, w, null);
		ProgramFixture.waitFor(() -> list.getModel().toString().contains("http://collected.example/x"));
		click(find(JMenuItem.class, w, Lang.getEscapedString("ui.urlcoll.menuExport") + "..."));
		File html = new File(dir, "urls.html");
		save(html);
		assertTrue(read(html).contains("<a href=\"http://collected.example/x\">"));
		click(find(AbstractButton.class, w, Lang.getEscapedString("ui.urlcoll.clear")));
		ProgramFixture.waitFor(() -> list.getModel().getSize() == 0);
	}

	/** The private-message sound set to a file plays that file when a private message arrives. */
	@Test
	public void sounds() throws Exception {
		int[] opened = new int[1];
		URL clip = new URL(null, "sound:ding", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {}
					public InputStream getInputStream() {
						opened[0]++;
						return DisplayJobsTest.class.getResourceAsStream("DisplayJobsTest.class");
					}
				};
			}
		});
		SoundSet.SoundEntry entry = new SoundSet.SoundEntry("privMsg");
		entry.set(SoundSet.SoundEntry.ST_URL, clip);
		SoundPlayer.getInstance().putSound("privMsg", entry);
		try {
			bob.send("PRIVMSG alice :psst");
			ProgramFixture.waitFor(() -> opened[0] > 0);
		} finally {
			SoundPlayer.getInstance().putSound("privMsg", null);
		}
	}
}
