/*
 * Runs the browser, bookmarks, mail and download features as a user would, each test starting the
 * program through a ProgramFixture that tearDown closes. The class setup gives the run an empty
 * temporary home folder, writes c.html into a temporary folder and serves four paths from one
 * loopback HTTP server; the counters let a test see what the server did. The helpers find
 * components by window, icon description or text, wait through ProgramFixture.waitFor, used both
 * for conditions and to get a non-null value, and click on the event thread.
 */
package app.browser;

import static app.irc.ProgramFixture.find;
import static app.irc.ProgramFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.irc.ProgramFixture;
import app.irc.WindowManager;
import app.lang.Lang;

/** Browser, bookmarks, mail and download: the program as a user runs them, with servers on loopback. */
public class BrowserJobsTest {
	/**
	 * Seeded with 1, so /data.bin has the same 300000 bytes on every run; the download test
	 * compares the saved file with this array.
	 */
	private static final byte[] data = new byte[300000];
	/**
	 * pageBHits counts requests for b.html so a Reload shows up as one more request; slowLines
	 * counts the paragraphs slow.html has written.
	 */
	private static final AtomicInteger pageBHits = new AtomicInteger(), slowLines = new AtomicInteger();
	private static HttpServer http;
	private static String base;
	private static File dir;
	private ProgramFixture fx;

	@BeforeClass
	public static void serve() throws Exception {
		// Set before any program starts, so the programs of these tests see an empty temporary
		// home folder.
		System.setProperty("user.home", Files.createTempDirectory("browserhome").toString());
		dir = Files.createTempDirectory("pages").toFile();
		Files.writeString(new File(dir, "c.html").toPath(), "<html><head><title>Page C</title></head><body>C</body></html>");
		new Random(1).nextBytes(data);
		// Port 0 takes any free port, and base is built from the port actually bound; the cached
		// pool serves other requests while slow.html is still writing.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/a.html", e -> reply(e, "text/html",
			"<html><head><title>Page A</title></head><body><a href=\"b.html\">to b</a> <a href=\"data.bin\">data</a></body></html>".getBytes()));
		http.createContext("/b.html", e -> {
			pageBHits.incrementAndGet();
			reply(e, "text/html", "<html><head><title>Page B</title></head><body>B</body></html>".getBytes());
		});
		http.createContext("/data.bin", e -> reply(e, "application/octet-stream", data));
		// Length 0 sends the body chunked; 300 paragraphs go out 100 ms apart, each flushed, so
		// the page loads for about 30 seconds unless stopped. A failing write after the client has
		// gone ends the handler quietly.
		http.createContext("/slow.html", e -> {
			e.getResponseHeaders().set("Content-Type", "text/html");
			e.sendResponseHeaders(200, 0);
			try (OutputStream out = e.getResponseBody()) {
				out.write("<html><head><title>Slow</title></head><body>".getBytes());
				for (int i = 0; i < 300; i++) {
					out.write(("<p>line " + i + "</p>").getBytes());
					slowLines.incrementAndGet();
					out.flush();
					Thread.sleep(100);
				}
			} catch (Exception gone) {
			}
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private static void reply(com.sun.net.httpserver.HttpExchange e, String type, byte[] body) throws java.io.IOException {
		e.getResponseHeaders().set("Content-Type", type);
		e.sendResponseHeaders(200, body.length);
		e.getResponseBody().write(body);
		e.close();
	}

	@AfterClass
	public static void stopServer() {
		http.stop(0);
	}

	@After
	public void tearDown() {
		if (fx != null) fx.close();
	}

	/** /URL opens a page, a clicked link is followed, Back, Forward and Reload; a file: folder and its files. */
	@Test
	public void urlOpensPagesAndFilesAndFollowsLinks() throws Exception {
		fx = new ProgramFixture("-nick", "bro", "127.0.0.1:{0}");
		fx.type(null, "/url " + base + "a.html");
		BrowserWindow w = browser("Page A");
		clickLink(inside(w, PageBrowser.class).get(0), "to b");
		browser("Page B");
		click(button(w, "back.gif"));
		browser("Page A");
		click(button(w, "forward.gif"));
		browser("Page B");
		// Counted before Reload; one more request for b.html shows the page was fetched again.
		int hits = pageBHits.get();
		click(button(w, "refresh.gif"));
		waitFor(() -> pageBHits.get() == hits + 1);

		// A file: URI of the folder opens a page titled with the folder path whose entries are
		// links; after c.html and Back the title must show the path, not the URI.
		fx.type(null, "/url " + dir.toURI());
		browser(dir.getPath());
		clickLink(inside(w, PageBrowser.class).get(0), "c.html");
		browser("Page C");
		click(button(w, "back.gif"));
		assertTrue(browser(dir.getPath()).getTitle(), !w.getTitle().contains("file:"));
	}

	/** Stop ends a page that is still coming in. */
	@Test
	public void stopEndsALoadingPage() throws Exception {
		fx = new ProgramFixture("-nick", "bro", "127.0.0.1:{0}");
		fx.type(null, "/url " + base + "slow.html");
		// Any title contains the empty string, so this takes the first browser window found.
		BrowserWindow w = browser("");
		JButton stop = button(w, "stop.gif");
		// More than 10 lines written means the load is under way; Stop must then turn disabled
		// once the load has ended.
		waitFor(() -> slowLines.get() > 10 && stop.isEnabled());
		click(stop);
		waitFor(() -> !stop.isEnabled());
	}

	/** Added from the browser and from a chat link, put into folders with a separator, saved and read back. */
	@Test
	public void bookmarksAreSavedAndReadBackInFolders() throws Exception {
		fx = new ProgramFixture("-nick", "bro", "127.0.0.1:{0}");
		WindowManager wm = waitFor(() -> fx.frame.session).server;
		SwingUtilities.invokeAndWait(() -> wm.bookmarks.removeAllElements());
		fx.type(null, "/url " + base + "a.html");
		BrowserWindow w = browser("Page A");
		click(item(w.getJMenuBar(), "ui.browser.menuAdd"));
		waitFor(() -> wm.bookmarks.size() == 1);
		// updateTitle adds a second bookmark, for the b.html link, which remove(1) takes out and
		// puts into inner; outer gets a separator then inner, and rebuild redraws the menus.
		SwingUtilities.invokeAndWait(() -> {
			fx.frame.updateTitle(base + "b.html", "link to b");
			Folder inner = new Folder("inner", null);
			inner.children = new Vector();
			inner.children.addElement(wm.bookmarks.remove(1));
			Folder outer = new Folder("outer", null);
			outer.children = new Vector();
			outer.children.addElement(new SeparatorBookmark());
			outer.children.addElement(inner);
			wm.bookmarks.addElement(outer);
			fx.frame.rebuild();
		});
		JMenu menu = w.getJMenuBar().getMenu(1);
		SwingUtilities.invokeAndWait(() -> menu.setSelected(true));
		JMenu outerMenu = (JMenu)item(menu, "outer");
		// Entry 1 of outer is inner, after the separator, and its first entry shows the link's
		// title.
		assertEquals("link to b", ((JMenu)outerMenu.getItem(1)).getItem(0).getText());
		SwingUtilities.invokeAndWait(() -> menu.setSelected(false));

		// A new WindowManager reads the saved bookmarks back; the tree must come out as written,
		// page A first, then outer holding the separator and inner with b.html.
		Vector back = new WindowManager(true, 0, null, null).bookmarks;
		assertEquals(2, back.size());
		assertEquals(base + "a.html", ((Bookmark)back.get(0)).url);
		Folder outer = (Folder)back.get(1);
		assertTrue(outer.children.get(0) instanceof SeparatorBookmark);
		Folder inner = (Folder)outer.children.get(1);
		assertEquals("inner", inner.name);
		assertEquals(base + "b.html", ((Bookmark)inner.children.get(0)).url);
	}

	/** Tools > Mail, two addresses chosen from the address book, the server typed in, Send. */
	@Test
	public void mailReachesTwoAddressesChosenFromTheAddressBook() throws Exception {
		SmtpPeer smtp = new SmtpPeer();
		smtp.start();
		fx = new ProgramFixture("-nick", "bro", "127.0.0.1:{0}");
		WindowManager wm = waitFor(() -> fx.frame.session).server;
		SwingUtilities.invokeAndWait(() -> {
			wm.smtpServer = null;
			wm.addresses.removeAllElements();
			wm.addresses.addElement(new AddressEntry("Ann", "A", "ann@example.org", null, null, null));
			wm.addresses.addElement(new AddressEntry("Bob", "B", "bob@example.org", null, null, null));
		});
		click(item(fx.frame.getJMenuBar(), "menu.mail"));
		MailDialog mail = waitFor(() -> find(MailDialog.class).stream().findFirst().orElse(null));
		List<JTextField> f = inside(mail, JTextField.class);
		click(textButton(mail, Lang.getEscapedString("ui.button.choose") + "..."));
		AddressBookDialog book = waitFor(() -> find(AddressBookDialog.class).stream().findFirst().orElse(null));
		SwingUtilities.invokeAndWait(() -> inside(book, JList.class).get(0).setSelectionInterval(0, 1));
		click(textButton(book, Lang.getStringOrEmpty("ui.button.ok")));
		waitFor(() -> f.get(1).getText().equals("ann@example.org,bob@example.org"));
		SwingUtilities.invokeAndWait(() -> {
			f.get(0).setText("me@example.org");
			// The fields are filled by their order in the dialog: sender, recipients, server,
			// port, subject.
			f.get(2).setText("127.0.0.1");
			f.get(3).setText(String.valueOf(smtp.socket.getLocalPort()));
			f.get(4).setText("Hello");
			// The body has an 80-character line and a line starting with a dot; SmtpPeer keeps
			// lines as received, so the expected text has that dot doubled by the sender and the
			// long line whole.
			inside(mail, JTextArea.class).get(0).setText("first line\n" + "x".repeat(80) + "\n.dot line");
		});
		click(textButton(mail, Lang.getStringOrEmpty("ui.mail.send")));
		smtp.join(15000);
		assertEquals(List.of("ann@example.org", "bob@example.org"), smtp.recipients);
		assertTrue(smtp.data.toString(), smtp.data.toString().contains("Subject: Hello\n"));
		assertTrue(smtp.data.toString().endsWith("\nfirst line\n" + "x".repeat(80) + "\n..dot line\n"));
	}

	/** A link to a file: the Save chooser, then the download dialog fetches it with progress. */
	@Test
	public void aLinkToAFileIsDownloadedWithProgress() throws Exception {
		fx = new ProgramFixture("-nick", "bro", "127.0.0.1:{0}");
		fx.type(null, "/url " + base + "a.html");
		BrowserWindow w = browser("Page A");
		clickLink(inside(w, PageBrowser.class).get(0), "data");
		// The data link opens a save chooser; the target is set and approved on the event thread.
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class).stream().findFirst().orElse(null));
		File target = new File(Files.createTempDirectory("dl").toFile(), "data.bin");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		JProgressBar bar = waitFor(() -> find(JProgressBar.class).stream()
			.filter(b -> b.getValue() > 0 && b.getValue() == b.getMaximum()).findFirst().orElse(null));
		assertEquals(1.0, bar.getPercentComplete(), 0.0);
		// The file may still be growing when the bar is full, so its length is awaited before the
		// bytes are compared.
		waitFor(() -> target.length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	// --- helpers ------------------------------------------------------------------------------

	/** The open browser frame once its title holds the text. */
	private static BrowserWindow browser(String title) throws Exception {
		return waitFor(() -> find(BrowserWindow.class).stream().filter(b -> b.getTitle().contains(title))
			.findFirst().orElse(null));
	}

	private static <T> List<T> inside(Window w, Class<T> type) {
		// Keeps the components of the given type whose window is w, and w itself when it is of
		// that type.
		return find(type).stream().filter(c -> SwingUtilities.getWindowAncestor((Component)c) == w
			|| c == w).collect(Collectors.toList());
	}

	private static JButton button(Window w, String icon) {
		// Buttons are told apart by the end of their icon description, such as back.gif;
		// String.valueOf turns a missing description into text instead of throwing, and get throws
		// when no button matches.
		return inside(w, JButton.class).stream().filter(b -> b.getIcon() instanceof ImageIcon
			&& String.valueOf(((ImageIcon)b.getIcon()).getDescription()).endsWith(icon)).findFirst().get();
	}

	private static JButton textButton(Window w, String text) {
		return inside(w, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** The menu entry with the key's text, searched through the submenus. */
	private static JMenuItem item(JMenuBar bar, String key) {
		String text = Lang.getEscapedString(key);
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem found = item(bar.getMenu(i), text);
			if (found != null) return found;
		}
		throw new AssertionError("no menu entry " + key);
	}

	/**
	 * Searches depth-first through submenus and returns the first entry with equal text, or null.
	 */
	private static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem m = menu.getItem(i);
			if (m != null && text.equals(m.getText())) return m;
			if (m instanceof JMenu && item((JMenu)m, text) != null) return item((JMenu)m, text);
		}
		return null;
	}

	/** Clicks later on the event thread, so that a modal dialog it opens does not hold the test. */
	private static void click(AbstractButton b) throws Exception {
		waitFor(() -> b.isEnabled());
		SwingUtilities.invokeLater(b::doClick);
	}

	/** A left click in the middle of the link text, as the mouse gives it. */
	private static void clickLink(PageBrowser page, String text) throws Exception {
		// Waits until the link text is in the document, then takes the box of its second character
		// so the click lands inside the link; the event goes straight to the page as one left
		// click.
		Rectangle r = waitFor(() -> {
			int at = page.getDocument().getText(0, page.getDocument().getLength()).indexOf(text);
			return at == -1 ? null : page.modelToView2D(at + 1).getBounds();
		});
		SwingUtilities.invokeLater(() -> page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_CLICKED,
			System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, r.x + 1, r.y + r.height / 2, 1, false,
			MouseEvent.BUTTON1)));
	}

	/** One SMTP session on loopback (the JDK's sockets): keeps the recipients and the message. */
	private static final class SmtpPeer extends Thread {
		/**
		 * Bound in the field initializer on loopback with a backlog of 1, so the port is known
		 * before the thread starts.
		 */
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final List<String> recipients = new Vector<String>();
		final StringBuilder data = new StringBuilder();

		SmtpPeer() throws Exception {
		}

		public void run() {
			// Accepts just one connection; a read waiting over 15 seconds ends the session.
			try (Socket s = socket.accept()) {
				s.setSoTimeout(15000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 test\r\n");
				out.flush();
				boolean inData = false;
				// Each reply is flushed as the loop advances. Inside DATA, lines are stored as
				// received until a lone dot; outside it, RCPT TO addresses are kept without angle
				// brackets and other commands besides DATA and QUIT get 250.
				for (String line; (line = in.readLine()) != null; out.flush()) {
					if (inData && !line.equals(".")) {
						data.append(line).append('\n');
					} else if (inData) {
						inData = false;
						out.print("250 queued\r\n");
					} else if (line.toUpperCase().startsWith("DATA")) {
						inData = true;
						out.print("354 go on\r\n");
					} else if (line.toUpperCase().startsWith("QUIT")) {
						out.print("221 bye\r\n");
						break;
					} else {
						if (line.toUpperCase().startsWith("RCPT TO:")) recipients.add(line.substring(8).replaceAll("[<>]", ""));
						out.print("250 ok\r\n");
					}
				}
				// The listener closes after the one session; errors end the thread silently and
				// surface in the test's checks.
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
