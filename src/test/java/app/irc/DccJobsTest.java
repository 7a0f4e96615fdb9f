package app.irc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

import app.lang.Lang;
import app.util.MutableBoolean;

/** Encryption, DCC chat, DCC file transfer and ident: the program against a raw peer on loopback. */
public class DccJobsTest {
	private static final File keyFile = new File(System.getProperty("user.home"), ".cbirc/Blowfish.zml");
	private ProgramFixture fx;

	@After
	public void tearDown() {
		if (fx != null) fx.close();
	}

	/** Master key, channel key, encrypted text both ways, a private message read with the sender's key, the key check (meow) both ways, the encrypted echo; /etext sends nothing where no key is usable. */
	@Test
	public void encryptedChannelTextIsReadByAPeerWithTheKey() throws Exception {
		keyFile.delete();
		fx = new ProgramFixture("-nick", "prog", "-channels", "#t", "127.0.0.1:{0}");
		IrcTestServer.Client peer = fx.server.client("peer");
		peer.send("JOIN #t");
		peer.waitFor(" 366 ");
		BlowfishCipher cipher = new BlowfishCipher("k1");
		fx.type("#t", "/etext no key yet");
		fx.type("#t", "/masterkey mk");
		fx.type("#t", "/setkey k1");
		fx.type("#t", "hello secret");
		assertEquals("hello secret", cipher.decryptMessage(afterColon(peer.waitFor("PRIVMSG #t :"))));
		peer.send("PRIVMSG #t :" + cipher.encrypt("from the peer"));
		ProgramFixture.waitForText("from the peer");
		fx.type("#t", "/keystats");
		String probe = peer.waitFor("mcps meow meow prog ");
		assertEquals("meow", cipher.decryptMessage("mcps " + probe.substring(probe.lastIndexOf(' ') + 1)));
		peer.send("PRIVMSG #t :mcps meow meow peer 1.12 " + cipher.encrypt("meow", false));
		assertTrue(peer.waitFor("meowreply").endsWith("successful decryption"));
		fx.type("#t", "/encryptecho shown encrypted");
		ProgramFixture.waitForText(cipher.encrypt("shown encrypted"));
		fx.type("#t", "/query peer");
		fx.type("peer", "/etext no key for peer");
		fx.type("peer", "plain for peer");
		assertTrue(peer.waitFor("PRIVMSG peer :").endsWith(":plain for peer"));
		fx.type("#t", "/setnamekey peer k2");
		peer.send("PRIVMSG prog :" + new BlowfishCipher("k2").encrypt("private text"));
		ProgramFixture.waitForText("private text");
	}

	/** The store is locked until the master key is given; a toggled key is off, then on again. */
	@Test
	public void keyStoreIsLockedByTheMasterKey() throws Exception {
		keyFile.delete();
		WindowManager wm = new WindowManager(false, 0, null, null);
		ConnectionConfig conn = (ConnectionConfig)wm.connections.elementAt(0);
		BlowfishSettings keys = wm.getSettings();
		assertFalse(keys.addKey(conn, "#c", "k1"));
		assertTrue(keys.setKey("master"));
		assertTrue(keys.addKey(conn, "#c", "k1"));
		MutableBoolean on = new MutableBoolean();
		keys.getKeyWithStatus(conn, "#c", on, null);
		assertFalse(on.value);
		assertNull(keys.getKey(conn, "#c"));
		keys.getKeyWithStatus(conn, "#c", on, null);
		assertTrue(on.value);

		BlowfishSettings read = new BlowfishSettings(wm);
		assertNull(read.getKey(conn, "#C"));
		assertFalse(read.setKey("wrong"));
		assertTrue(read.setKey("master"));
		assertEquals("k1", read.getKey(conn, "#C"));
	}

	/** The program offers a chat and the test connects; the test offers one and the program accepts. */
	@Test
	public void dccChatBothWays() throws Exception {
		fx = new ProgramFixture("-nick", "prog", "127.0.0.1:{0}");
		IrcTestServer.Client peer = fx.server.client("peer");
		fx.type(null, "/dcc chat peer");
		String[] offer = ctcp(peer.waitFor("DCC CHAT chat "));
		chat(new Socket(address(offer[3]), Integer.parseInt(offer[4])), "one", "");

		ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		peer.send("PRIVMSG prog :\u0001DCC CHAT chat 2130706433 " + listen.getLocalPort() + "\u0001");
		press(Lang.getString("ui.button.yes"));
		listen.setSoTimeout(15000);
		chat(listen.accept(), "two", "/dccchatmsg peer ");
	}

	/** A file sent to the peer, which resumes it; a file received from the peer, resumed; both listed; a turbo get asked for and a turbo reverse send offered. */
	@Test
	public void filesAreSentAndReceivedWithResume() throws Exception {
		fx = new ProgramFixture("-nick", "prog", "127.0.0.1:{0}");
		IrcTestServer.Client peer = fx.server.client("peer");
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		File dir = Files.createTempDirectory("dcc").toFile();
		File sent = new File(dir, "sent.bin");
		Files.write(sent.toPath(), data);

		fx.type(null, "/dcc send peer " + sent);
		String[] offer = ctcp(peer.waitFor("DCC SEND sent.bin "));
		assertEquals("100000", offer[5]);
		peer.send("PRIVMSG prog :\u0001DCC RESUME sent.bin " + offer[4] + " 30000\u0001");
		assertTrue(peer.waitFor("DCC ACCEPT ").contains("sent.bin " + offer[4] + " 30000"));
		Socket s = new Socket(address(offer[3]), Integer.parseInt(offer[4]));
		s.setSoTimeout(15000);
		byte[] tail = new byte[70000];
		new DataInputStream(s.getInputStream()).readFully(tail);
		s.getOutputStream().write(new byte[] { 0, 1, (byte)0x86, (byte)0xa0 }); // acknowledges all 100000 bytes
		assertArrayEquals(Arrays.copyOfRange(data, 30000, 100000), tail);

		File received = new File(dir, "received.bin");
		Files.write(received.toPath(), Arrays.copyOf(data, 40000));
		ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = listen.getLocalPort();
		peer.send("PRIVMSG prog :\u0001DCC SEND received.bin 2130706433 " + port + " 100000\u0001");
		JFileChooser chooser = ProgramFixture.waitFor(() -> ProgramFixture.find(JFileChooser.class).stream().findFirst().orElse(null));
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(received);
			chooser.approveSelection();
		});
		press(UIManager.getString("OptionPane.yesButtonText"));
		assertTrue(peer.waitFor("DCC RESUME ").contains("received.bin " + port + " 40000"));
		peer.send("PRIVMSG prog :\u0001DCC ACCEPT received.bin " + port + " 40000\u0001");
		listen.setSoTimeout(15000);
		s = listen.accept();
		s.setSoTimeout(15000);
		s.getOutputStream().write(data, 40000, 60000);
		DataInputStream acks = new DataInputStream(s.getInputStream());
		while (acks.readInt() != 100000) {}
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		WindowManager wm = fx.frame.session.server;
		ProgramFixture.waitFor(() -> wm.getTransfers().size() == 2);
		fx.type(null, "/dcc tget peer remote.bin");
		peer.waitFor("DCC TGET remote.bin");
		fx.type(null, "/dcc trsend peer " + sent);
		peer.waitFor("DCC TRSEND sent.bin 100000");
	}

	/** While the program connects, the server's ident query on the port from the settings gets the user name. */
	@Test
	public void identAnswersTheServerWhileConnecting() throws Exception {
		fx = new ProgramFixture("-nick", "Identuser", "127.0.0.1:{0}");
		ServerSocket probe = new ServerSocket(0);
		int identPort = probe.getLocalPort();
		probe.close();
		WindowManager wm = ProgramFixture.waitFor(() -> fx.frame.session).server;
		wm.useIdent = true;
		wm.setIdentPort(identPort);
		ServerSocket ircd = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ircd.setSoTimeout(15000);
		fx.type(null, "/server 127.0.0.1 " + ircd.getLocalPort());
		Socket client = ircd.accept();
		String query = client.getPort() + ", " + ircd.getLocalPort();
		Socket ident = null;
		for (int i = 0; ident == null && i < 50; i++) {
			try { ident = new Socket("127.0.0.1", identPort); }
			catch (Exception e) { Thread.sleep(100); }
		}
		ident.setSoTimeout(15000);
		ident.getOutputStream().write((query + "\r\n").getBytes("ISO-8859-1"));
		String answer = new BufferedReader(new InputStreamReader(ident.getInputStream())).readLine();
		assertEquals(query + " : USERID : UNIX : identuser", answer);
		client.close();
	}

	private static String afterColon(String line) {
		return line.substring(line.indexOf(" :") + 2);
	}

	/** The words of the CTCP in a line: DCC, type, argument, address, port[, size]. */
	private static String[] ctcp(String line) {
		return afterColon(line).replace("\u0001", "").trim().split(" ");
	}

	private static InetAddress address(String number) throws Exception {
		long ip = Long.parseLong(number);
		return InetAddress.getByAddress(new byte[] { (byte)(ip >> 24), (byte)(ip >> 16), (byte)(ip >> 8), (byte)ip });
	}

	/** A line from the test shows in the program's chat pane; a line typed there (or sent by the command) reaches the test. */
	private void chat(Socket s, String word, String command) throws Exception {
		s.setSoTimeout(15000);
		s.getOutputStream().write(("hello " + word + "\r\n").getBytes("ISO-8859-1"));
		ProgramFixture.waitForText("hello " + word);
		fx.type(command.length() == 0 ? "DCC chat peer" : null, command + "reply " + word);
		assertEquals("reply " + word, new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine());
		s.close();
	}

	/** Clicks the showing button with the text (a dialog's answer). */
	private static void press(String text) throws Exception {
		AbstractButton b = ProgramFixture.waitFor(() -> ProgramFixture.find(AbstractButton.class).stream()
			.filter(x -> text.equals(x.getText())).findFirst().orElse(null));
		SwingUtilities.invokeAndWait(b::doClick);
	}
}
