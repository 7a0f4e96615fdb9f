package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The IRC commands as a user runs them: typed commands in the panes, a raw peer on ngircd seeing the protocol. */
public class IrcJobsTest {
	private static ProgramFixture fx;
	private static IrcTestServer.Client bob;

	@BeforeClass
	public static void start() throws Exception {
		fx = new ProgramFixture("-nick", "alice", "-channels", "#jobs", "127.0.0.1:{0}");
		bob = peer("bob", "#jobs");
	}

	@AfterClass
	public static void stop() {
		fx.close();
	}

	private static IrcTestServer.Client peer(String nick, String channel) throws Exception {
		IrcTestServer.Client c = fx.server.client(nick);
		c.send("JOIN " + channel);
		c.waitFor(" 366 ");
		seen(nick, channel);
		return c;
	}

	/** Waits until the program lists the nick in the channel. */
	private static void seen(String nick, String channel) throws Exception {
		ProgramFixture.waitFor(() -> fx.frame.session.findChannel(channel).nickList.toString().contains(nick));
	}

	private static <T extends Frame> T window(Class<T> type, String title) throws Exception {
		return ProgramFixture.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && ((Frame)w).getTitle().contains(title)) return type.cast(w);
			return null;
		});
	}

	/** Nick list sorted by mode, a topic set by a peer in the pane's title, /TOPIC, /JOIN with a key, /PART. */
	@Test
	public void channels() throws Exception {
		fx.type("#jobs", "/join #chan");
		IrcTestServer.Client dora = peer("dora", "#chan");
		bob.send("JOIN #chan");
		fx.type("#chan", "/mode #chan +v dora");
		dora.waitFor("MODE #chan +v dora");
		Channel chan = fx.frame.session.findChannel("#chan");
		ProgramFixture.waitFor(() -> chan.nickList.toString().equals("[@alice, +dora,  bob]"));
		dora.send("TOPIC #chan :dora's topic");
		window(Frame.class, "dora's topic");
		fx.type("#chan", "/topic alice's topic");
		bob.waitFor("TOPIC #chan :alice's topic");
		bob.send("JOIN #keyed");
		bob.send("MODE #keyed +k sekret");
		bob.waitFor("MODE #keyed +k");
		fx.type("#chan", "/join #keyed sekret");
		bob.waitFor("JOIN :#keyed");
		fx.type("#keyed", "/part #keyed see you");
		bob.waitFor("PART #keyed :see you");
	}

	/** /PLAIN sends a leading '/' as text, /ME, /NOTICE, a query window, a peer's line shown. */
	@Test
	public void messages() throws Exception {
		fx.type("#jobs", "/plain /not a command");
		bob.waitFor("PRIVMSG #jobs :/not a command");
		fx.type("#jobs", "/me waves");
		bob.waitFor("PRIVMSG #jobs :\u0001ACTION waves\u0001");
		fx.type("#jobs", "/notice bob psst");
		bob.waitFor("NOTICE bob :psst");
		fx.type("#jobs", "/query bob");
		fx.type("Query with bob", "in private");
		bob.waitFor("PRIVMSG bob :in private");
		bob.send("PRIVMSG #jobs :hey alice");
		ProgramFixture.waitForText("hey alice");
	}

	/** The answer to a peer's VERSION request names the request; /PING, /CTCP; a peer's answer shown. */
	@Test
	public void ctcp() throws Exception {
		bob.send("PRIVMSG alice :\u0001VERSION\u0001");
		bob.waitFor("NOTICE bob :\u0001VERSION ");
		fx.type("#jobs", "/ping bob");
		bob.waitFor("PRIVMSG bob :\u0001PING ");
		fx.type("#jobs", "/ctcp bob TIME");
		bob.waitFor("PRIVMSG bob :\u0001TIME\u0001");
		bob.send("NOTICE alice :\u0001VERSION peerclient 2\u0001");
		ProgramFixture.waitForText("peerclient 2");
	}

	/** A delayed voice, /BANKICK with its reason, the ban list window. */
	@Test
	public void moderation() throws Exception {
		fx.type("#jobs", "/join #mod");
		IrcTestServer.Client erin = peer("erin", "#mod");
		fx.type("#mod", "/pvoice 0.3 erin");
		erin.waitFor("MODE #mod +v erin");
		fx.type("#mod", "/bankick erin flooding");
		erin.waitFor("MODE #mod +b erin");
		erin.waitFor("KICK #mod erin :flooding");
		fx.type("#mod", "/gban");
		window(BanListDialog.class, "#mod");
		Channel mod = fx.frame.session.findChannel("#mod");
		ProgramFixture.waitFor(() -> mod.getBanList().contains("erin!*@*"));
	}

	/** Auto-op on join, protect on deop, both off and on again, an entry given twice taken out, notify over ISON, ignore. */
	@Test
	public void automaticLists() throws Exception {
		fx.type("#jobs", "/join #auto");
		fx.type("#auto", "/aop on");
		fx.type("#auto", "/aop frank");
		fx.type("#auto", "/protect on");
		fx.type("#auto", "/protect frank");
		IrcTestServer.Client frank = peer("frank", "#auto");
		frank.waitFor("MODE #auto +o frank");
		bob.send("JOIN #auto");
		seen("bob", "#auto");
		fx.type("#auto", "/op bob");
		bob.waitFor("MODE #auto +o bob");
		bob.send("MODE #auto -o frank");
		bob.waitFor("MODE #auto -o bob");
		bob.waitFor("MODE #auto +o frank");
		fx.type("#auto", "/op bob");
		bob.waitFor("MODE #auto +o bob");
		fx.type("#auto", "/aop off");
		fx.type("#auto", "/protect off");
		bob.send("MODE #auto -o frank");
		bob.waitFor("MODE #auto -o frank");
		String names = rejoin(frank, "back 1");
		assertTrue(names, names.contains("@bob") && !names.contains("@frank"));
		fx.type("#auto", "/aop on");
		assertTrue(rejoin(frank, "back 2").contains("@frank"));
		fx.type("#auto", "/aop frank");
		assertFalse(rejoin(frank, "back 3").contains("@frank"));
		fx.type("#auto", "/protect on");
		fx.type("#auto", "/protect frank");
		fx.type("#auto", "/op frank");
		bob.waitFor("MODE #auto +o frank");
		bob.send("MODE #auto -o frank");
		bob.send("PRIVMSG #auto :deop 2");
		ProgramFixture.waitForText("deop 2");
		fx.type("#auto", "/msg bob deop 2");
		bob.waitFor(":deop 2");
		bob.send("NAMES #auto");
		names = bob.waitFor(" 353 ");
		assertTrue(names, names.contains("@bob") && !names.contains("@frank"));
		fx.type("#auto", "/notify on");
		fx.type("#auto", "/notify frank");
		ProgramFixture.waitForText("frank is online.");
		fx.type("#auto", "/ignore frank");
		frank.send("PRIVMSG #auto :frank is ignored");
		frank.send("PRIVMSG bob :sync");
		bob.waitFor(":sync");
		bob.send("PRIVMSG #auto :bob is heard");
		ProgramFixture.waitForText("bob is heard");
		assertFalse(ProgramFixture.shownText().contains("frank is ignored"));
	}

	/** The peer leaves #auto and joins again; gives the channel's names once the program has acted on the join. */
	private static String rejoin(IrcTestServer.Client c, String mark) throws Exception {
		c.send("PART #auto");
		c.send("JOIN #auto");
		c.send("PRIVMSG #auto :" + mark);
		ProgramFixture.waitForText(mark);
		fx.type("#auto", "/msg frank " + mark);
		c.waitFor(":" + mark);
		c.send("NAMES #auto");
		return c.waitFor(" 353 ");
	}

	/** /WHOIS text, /GWHOIS and /LIST windows, /DNS. */
	@Test
	public void information() throws Exception {
		fx.type("#jobs", "/whois bob");
		ProgramFixture.waitForText("bob ~bob 127.0.0.1");
		fx.type("#jobs", "/gwhois bob");
		window(WhoWasWindow.class, "bob");
		fx.type("#jobs", "/list");
		window(ChannelListWindow.class, "irc.test");
		fx.type("#jobs", "/dns 127.0.0.1");
		ProgramFixture.waitForText("127.0.0.1: /127.0.0.1");
	}

	/** Variables set and counted, read back by a "//" line; a timer runs its command twice; one started again under its name replaces the old; stopping a timer that does not exist stops none. */
	@Test
	public void variablesAndTimers() throws Exception {
		fx.type("#jobs", "/set %n 5");
		fx.type("#jobs", "/inc %n 2");
		fx.type("#jobs", "//echo n= %n");
		ProgramFixture.waitForText("n= 7");
		fx.type("#jobs", "/timer -m 2 100 /echo tick-tock");
		for (int i = 0; i < 100 && ProgramFixture.shownText().split("tick-tock", -1).length < 3; i++)
			Thread.sleep(100);
		assertEquals(3, ProgramFixture.shownText().split("tick-tock", -1).length);
		fx.type("#jobs", "/timerrep -m 10 200 /echo old-tick");
		ProgramFixture.waitForText("old-tick");
		fx.type("#jobs", "/timerrep -m 1 200 /echo new-tick");
		ProgramFixture.waitForText("new-tick");
		int olds = ProgramFixture.shownText().split("old-tick", -1).length;
		Thread.sleep(600);
		assertEquals(olds, ProgramFixture.shownText().split("old-tick", -1).length);
		fx.type("#jobs", "/timernone off");
		ProgramFixture.waitForText("0 timers stopped.");
	}

	/** With /FLOOD 2 5 1500 the third line of a burst waits the delay. */
	@Test
	public void floodLimit() throws Exception {
		try {
			fx.type("#jobs", "/flood 2 5 1500");
			fx.type("#jobs", "/timer -m 3 1 /raw PRIVMSG bob :burst");
			bob.waitFor("PRIVMSG bob :burst");
			long first = System.currentTimeMillis();
			bob.waitFor("PRIVMSG bob :burst");
			bob.waitFor("PRIVMSG bob :burst");
			assertTrue(System.currentTimeMillis() - first >= 1300);
		} finally {
			fx.type("#jobs", "/flood 9 3 100");
		}
	}

	/** The channel of a topic line: TOPIC names it first, the replies after the own nick. */
	@Test
	public void topicLinesNameTheirChannel() {
		HostMask2 line = new HostMask2();
		for (String raw : new String[] {":bob!b@h TOPIC #c :new", ":irc 332 me #c :new", ":irc 331 me #c :No topic is set"}) {
			line.parse(raw);
			assertEquals(raw, "#c", line.target());
		}
	}
}
