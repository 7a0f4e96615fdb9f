/*
 * Runs the program's demo aliases through the script engine of a newly built WindowManager and
 * checks the lines they print, then checks how the engine handles self-recursion and faulty code.
 * run loads every demo alias and replaces echo, then runs one alias. It reads the recorded lines
 * back as out1, out2, and so on. assertLines then requires the expected lines to appear in that
 * order.
 */
package app.filter.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.irc.Alias;
import app.irc.CommandArgs;
import app.irc.IrcSession;
import app.irc.ServerConfig;
import app.irc.WindowManager;
import app.util.MutableBoolean;

import java.util.Vector;

import org.junit.Test;

/** The program's demo scripts (/ALIASCHECK) run through the engine and give the results they state. */
public class ScriptEngineTest {

  /**
   * Runs an alias as /name params does. echo is replaced by an alias that keeps each line as
   * the code of an alias out1, out2, ... (democode clears all variables on the way).
   */
  private static Vector run(String name, String params) {
    WindowManager manager = new WindowManager(false, 0, null, null);
    IrcSession session = ((ServerConfig) manager.connections.elementAt(0)).manager;
    ScriptEngine engine = manager.getScripts();
    String[][] demos = Alias.getDemoScripts();
    // The demo aliases are added before echo is redefined, so the recording echo replaces any echo
    // alias among the demos.
    for (int i = 0; i < demos.length; i++) engine.addAlias(demos[i][0], demos[i][1], 4);
    // Each call looks for the first free number, so the third echo creates out3. %i starts at 1
    // and rises past every outN that already exists.
    engine.addAlias("echo", "var %i = 1\nwhile ($isalias(out $+ %i)) inc %i\nalias out $+ %i $1-", 4);
    Alias alias = engine.findAlias(null, name, true);
    CommandArgs args = new CommandArgs(session, null, session.window, params, 4);
    args.parse(alias);
    // The whole alias must run to the end with result 0 before its recorded output is read.
    assertEquals(0, alias.runAt(args, 0, null, false));
    Vector lines = new Vector();
    // Reading stops at the first number with no alias, so the list holds out1 up to the last one
    // created, in order.
    for (Alias out; (out = engine.findAlias(null, "out" + (lines.size() + 1), false)) != null; ) lines.addElement(out.name);
    return lines;
  }

  /** Each expected line must come out, in this order. */
  private static void assertLines(Vector lines, String[] expected) {
    int at = 0;
    // The search goes forward from just past the previous match, so lines in between are skipped.
    // An expected line listed twice, such as "two", must also appear twice.
    for (int i = 0; i < expected.length; i++) {
      while (at < lines.size() && !expected[i].equals(lines.elementAt(at))) at++;
      assertTrue("missing: " + expected[i] + " in " + lines, at++ < lines.size());
    }
  }

  @Test
  public void democodeGivesTheResultsItStates() {
    // The demo's parameter lines, such as "param1: 2" and "param1-x: 2 b c", come from these three
    // words.
    assertLines(run("democode", "2 b c"), new String[] {
      "param check: function result param1+2 param1 and 2", "param calc: 9",
      "abs 5 = 5, abs -1 = 1, abs -4.5 = 4.5", "asc(A) = 65 = 65, asc(*) = 42 = 42", "255 = hex FF",
      "15 = hex F, 1.5 = hex 1.8, 2 = 002, 100 base 3 = 9", "500 = 500", "512,000 = 512,000", "500 = 500",
      "500KB = 500KB", "0.49 = 0.49", "chr: A = A, * = *", "count: 3 = 3, 6 = 6, 4 = 4, 3 = 3, 1 = 1", "6 = 6",
      "2660774639 = 2660774639, 158.152.50.239", "hell = hell, 5 = 5, hello = hello", "hell = hell, hel = hel, =",
      "othello = othello, o = o, lo = lo", "2 = 2, l = l", "2 returns 2", "2 returns 2", "9 returns 9", "returns",
      "1 = 1, 3 = 3, 1 = 1", "abefg returns abefg", "bdf returns bdf", "returns", "bdfABCDEFG returns bdfABCDEFG",
      "abxyzefg returns abxyzefg", "ABCDefg returns ABCDefg", "ABCDefgABCDEFG returns ABCDefgABCDEFG",
      "hello returns hello", "returns", "thello returns thello", "lo returns lo", "round: 3, 3.14 returns 3.14",
      "hohoho returns hohoho", "iif: no returns \"no\"", "isalias: ja", "ab = 1", "ac = 2", "ad = 3",
      "x = hiho", "countdown 3 to 1", "3", "2", "1", "local variable x is 1", "inc x = 2", "dec x = 1", "Hiya!",
      "two", "has parameter 1", "parameter 1 is a number", "Number is less than five", "two",
      "done 100 iterations", "10", "5", "line 1", "line 2", "This is the first line", "This is the second line",
      "This is the last line", "param1: 2", "param2: b", "param3: c", "param1-2: 2 b", "param1-x: 2 b c", "Hello there!"});
  }

  @Test
  public void depthLimitAndCodeErrors() {
    WindowManager manager = new WindowManager(false, 0, null, null);
    ScriptEngine engine = manager.getScripts();
    // This alias calls itself, so the run only ends by a limit inside the engine; the test
    // requires the result 9.
    engine.addAlias("loop", "loop", 0);
    IrcSession session = ((ServerConfig) manager.connections.elementAt(0)).manager;
    assertEquals(9, engine.runCommand("loop", new CommandArgs(session, null, session.window, 4), 0, null, true));
    // The flag is not reset between calls, so only the first check's effect on it is asserted.
    MutableBoolean failed = new MutableBoolean();
    // A block whose brace is never closed gives a message and sets the flag.
    assertNotNull(engine.checkAlias("if (1) {\n echo x\n", failed));
    assertTrue(failed.value);
    assertNotNull(engine.checkAlias("goto nowhere", failed));
    // A balanced loop that uses break passes the check and gives null.
    assertEquals(null, engine.checkAlias("while (1) { break }", failed));
  }
}
