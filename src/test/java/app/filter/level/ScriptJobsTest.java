package app.filter.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.irc.IrcTestServer;
import app.irc.ProgramFixture;
import app.util.MutableString;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scripts and user levels as a user runs them: /LOAD, events answering a peer, aliases, /AUSER. */
public class ScriptJobsTest {
  private static ProgramFixture program;
  private static IrcTestServer.Client peer;

  private static File write(String text) throws Exception {
    File file = File.createTempFile("jobs", ".cbs");
    file.deleteOnExit();
    PrintWriter out = new PrintWriter(new FileWriter(file));
    out.print(text);
    out.close();
    return file;
  }

  @BeforeClass
  public static void start() throws Exception {
    File script = write("; the test's script\nalias hello {\n  msg $1 hello $1\n  var %b \u0002\n"
        + "  msg $1 %b $+ bold $+ %b after\n  msg $1 ends in bold\u0002\n"
        + "  if ($1 == nobody) msg $1 none\n  elseif($1 == peer) msg $1 second branch\n}\n"
        + "on 1:LOAD: echo jobs script loaded\n"
        + "on 1:TEXT:knock*:#: msg $chan who is there $nick\n"
        + "on 5:TEXT:*secret*:#: msg $chan level five $nick\n");
    program = new ProgramFixture("127.0.0.1:{0}", "-nick", "scripter", "-channels", "#jobs");
    program.type("#jobs", "/load " + script.getPath());
    ProgramFixture.waitForText("jobs script loaded");
    peer = program.server.client("peer");
    peer.send("JOIN #jobs");
    peer.waitFor(" 366 ");
  }

  @AfterClass
  public static void stop() {
    program.close();
  }

  @Test
  public void eventAnswersThePeerAfterItsLineAndAliasRuns() throws Exception {
    peer.send("PRIVMSG #jobs :knock knock");
    peer.waitFor("PRIVMSG #jobs :who is there peer");
    ProgramFixture.waitForText("who is there peer");
    String shown = ProgramFixture.shownText();
    assertTrue(shown, shown.indexOf("knock knock") != -1 && shown.indexOf("knock knock") < shown.indexOf("who is there"));
    program.type("#jobs", "/hello peer");
    peer.waitFor("PRIVMSG peer :hello peer");
    peer.waitFor("PRIVMSG peer :\u0002bold\u0002 after");
    peer.waitFor("PRIVMSG peer :ends in bold\u0002");
    peer.waitFor("PRIVMSG peer :second branch");
  }

  @Test
  public void levelGivenByAuserLetsTheEventFire() throws Exception {
    peer.send("PRIVMSG #jobs :a secret");
    peer.send("PRIVMSG #jobs :knock");
    assertTrue(peer.waitFor("PRIVMSG #jobs :").contains("who is there"));
    program.type("#jobs", "/auser 5 peer!*@*");
    ProgramFixture.waitForText("peer!*@*");
    peer.send("PRIVMSG #jobs :a secret");
    assertTrue(peer.waitFor("PRIVMSG #jobs :").contains("level five peer"));
  }

  /** The levels of a user entry as the settings save them. */
  private static String saved(LevelSpec spec) {
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    spec.writeXml(out, 0);
    out.flush();
    String xml = text.toString();
    int at = xml.indexOf("levels=\"") + 8;
    return xml.substring(at, xml.indexOf('"', at));
  }

  private static LevelSpec entry(ScriptEngine engine, String levels) {
    return new LevelSpec(engine, levels, "n!*@*", null);
  }

  @Test
  public void userLevelItemsJoinAndSubtract() {
    ScriptEngine engine = new ScriptEngine();
    assertEquals("3-8", saved(entry(engine, "5,3-8")));
    assertEquals("5+", saved(entry(engine, "5+,7-9")));
    assertEquals("5", saved(entry(engine, "5-,2-4")));
    assertEquals("=5,3-", saved(entry(engine, "5,3-")));
    assertEquals("*", saved(entry(engine, "3-,4+")));
    assertEquals("3-8,5-", saved(entry(engine, "3-8,5-")));
    String[][] cuts = {{"3-8", "5-12", "3-4"}, {"3-8", "1-5", "6-8"}, {"3-8", "4-6", "=3,7-8"}, {"=5", "3-", "=5"}};
    for (int i = 0; i < cuts.length; i++) {
      LevelSpec spec = entry(engine, cuts[i][0]);
      spec.subtractFrom(entry(engine, cuts[i][1]));
      assertEquals(cuts[i][0] + " - " + cuts[i][1], cuts[i][2], saved(spec));
    }
    LevelSpec all = entry(engine, "=5");
    all.subtractFrom(entry(engine, "7-"));
    assertFalse(all.valid);
    LevelSpec three = entry(engine, "3");
    three.subtractFrom(entry(engine, "1+"));
    assertFalse(three.valid);
  }

  private static String loadError(String text) throws Exception {
    MutableString error = new MutableString();
    assertFalse(new ScriptFile(write(text).toURI().toURL(), new ScriptEngine()).load(error));
    return error.value;
  }

  @Test
  public void parseErrorsNameTheirLine() throws Exception {
    assertEquals("unknown script line 4: }", loadError("alias a echo 1\n\n\n}\n"));
    assertEquals("unbalanced {} brackets at 2", loadError("alias a {\n  echo 1\n"));
    assertEquals("unknown script line 2: foo", loadError("alias a\nfoo\n"));
  }
}
