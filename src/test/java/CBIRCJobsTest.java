/*
 * Checks the CBIRC entry point from the command line and as an applet. run starts CBIRC in a
 * headless JVM of its own with this test's classpath and home folder, merges its error stream into
 * its output and returns the exit code and text. The applet test has a client bob join #test on an
 * IrcTestServer, then opens CBIRC through AppletHost and watches bob's traffic for alice's join
 * and quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.irc.IrcTestServer;
import app.irc.ProgramFixture;
import app.irc.WindowManager;
import app.lang.Lang;

/** The command line, and the applet started through the stand-in host. */
public class CBIRCJobsTest {

	/** Runs CBIRC in a JVM of its own; returns the exit code, then its output. */
	private static Object[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-Djava.awt.headless=true",
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), "CBIRC"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		for (int b; (b = in.read()) != -1; ) out.write(b);
		return new Object[] {Integer.valueOf(p.waitFor()), out.toString()};
	}

	@Test
	public void helpListsEveryArgumentAndErrorsExitWithOne() throws Exception {
		String[] names = {"nick", "host", "port", "password", "ssl", "channels", "keys", "debug", "timeout",
				"sotimeout", "tab", "alltabs", "codepage", "codepages", "lf", "jgui", "serverlist", "slmode"};
		// Both help forms must exit with 0 and give a line for every parameter name, formatted
		// with param.strArgs2 from its name, label and description.
		for (String help : new String[] {"--help", "/?"}) {
			Object[] r = run(help);
			assertEquals(0, r[0]);
			for (String name : names)
				assertTrue(name, ((String)r[1]).contains(Lang.formatThree("param.strArgs2", name,
						Lang.getStringOrEmpty("param." + name), Lang.getStringOrEmpty("param." + name + "Desc"))));
		}
		// Paired by index with error; for example irc.example:66x takes the port after the colon
		// and fails with errPort for 66x. Each run must exit with 1, print the usage and end with
		// its error.
		String[][] bad = {{"-port", "abc"}, {"irc.example", "66x"}, {"irc.example:66x"}, {"irc.example", "6667", "extra"},
				{"-nick"}, {"-timeout", "soon"}};
		String[] error = {Lang.formatOne("param.errPort", "abc"), Lang.formatOne("param.errPort", "66x"),
				Lang.formatOne("param.errPort", "66x"), Lang.formatOne("param.errUnknown", "extra"),
				Lang.formatOne("param.errExpected", "nick"), Lang.formatOne("param.errExpected", "timeout in seconds")};
		for (int i = 0; i < bad.length; i++) {
			Object[] r = run(bad[i]);
			assertEquals(1, r[0]);
			assertTrue((String)r[1], ((String)r[1]).contains(Lang.getStringOrEmpty("param.strUsage")));
			assertTrue((String)r[1], ((String)r[1]).trim().endsWith(error[i]));
		}
	}

	/** The stand-in host starts CBIRC as an applet, which connects and joins; leaving the page quits. */
	@Test
	public void appletConnectsAndLeavesWithThePage() throws Exception {
		IrcTestServer server = new IrcTestServer();
		try {
			IrcTestServer.Client bob = server.client("bob");
			bob.send("JOIN #test");
			// Waiting for 366 puts bob in the channel before alice joins, so bob sees her JOIN.
			bob.waitFor(" 366 ");
			AppletHost host = new AppletHost(new CBIRC(), new String[] {"nick=alice", "host=127.0.0.1",
					"port=" + server.port, "channels=#test"});
			host.open();
			assertTrue(bob.waitFor(" JOIN ").startsWith(":alice!"));
			host.close();
			assertTrue(bob.waitFor(":alice!").contains(" QUIT "));
			// Closing the host must also leave no FrameOwner frame showing.
			ProgramFixture.waitFor(() -> {
				for (Frame f : Frame.getFrames())
					if (f instanceof WindowManager.FrameOwner && f.isShowing()) return false;
				return true;
			});
		} finally {
			server.stop();
		}
	}
}
