/*
 * Checks IrcCollator's three case mappings, chosen by setting mode directly. Mode 2 equates []\~
 * with {}|^. Mode 3 does so for the brackets and backslash but not for ~ and ^. Mode 1 folds
 * letters only. compare2 gives 0 for strings equal under the mapping.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** IrcCollator: the case mappings of CASEMAPPING (1 ascii, 2 rfc1459, 3 strict-rfc1459) and mask matching. */
public class IrcCollatorTest {

  private static IrcCollator collator(int mode) {
    IrcCollator c = new IrcCollator();
    c.mode = mode;
    return c;
  }

  @Test
  public void rfc1459FoldsBracketsBackslashAndTilde() {
    IrcCollator c = collator(2);
    assertEquals(0, c.compare2("Nick[a]\\~", "nICK{A}|^"));
    assertEquals(c.normalize("[]\\~"), c.normalize("{}|^"));
    // The mask X{Y}!*@* can match x[y]!u@h only through this folding.
    assertTrue(c.matches("x[y]!u@h", "X{Y}!*@*"));
  }

  @Test
  public void strictRfc1459LeavesTildeAndCaret() {
    IrcCollator c = collator(3);
    assertEquals(0, c.compare2("[]\\", "{}|"));
    assertTrue(c.compare2("~", "^") != 0);
  }

  @Test
  public void asciiOnlyFoldsLetters() {
    IrcCollator c = collator(1);
    assertEquals(0, c.compare2("Nick", "nICK"));
    assertTrue(c.compare2("[", "{") != 0);
    assertTrue(c.compare2("\\", "|") != 0);
    assertTrue(c.compare2("~", "^") != 0);
  }
}
