/*
 * Checks HostMask2: parse splits a raw IRC line into prefix, command and params, and the accessors
 * cut the params into words, a trailing part and comma lists. The static helpers split
 * nick!user@host masks and turn them into ban masks by type. The helper below parses each line
 * into a new object.
 */
package app.irc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** HostMask2: the server line parser and the nick!user@host helpers. */
public class HostMask2Test {

  private static HostMask2 parse(String line) {
    HostMask2 m = new HostMask2();
    m.parse(line);
    return m;
  }

  @Test
  public void privmsgWithPrefixAndTrailingWithSpaces() {
    HostMask2 m = parse(":bob!~bob@host.example.org PRIVMSG #chan :hello there  :) ");
    assertEquals("bob!~bob@host.example.org", m.prefix);
    assertEquals("PRIVMSG", m.command);
    // A command that is not a number gives -1.
    assertEquals(-1, m.getNumericCode());
    assertEquals("bob", m.getNick());
    assertEquals("host.example.org", m.getHost());
    assertEquals("#chan", m.getWord(0));
    // The trailing text keeps its inner double space and its last space, while the word split
    // below drops the empty words.
    assertEquals("hello there  :) ", m.getTrailing());
    assertArrayEquals(new String[] {"hello", "there", ":)"}, m.getTrailingWords());
    assertEquals("#chan :hello there  :) ", m.params);
  }

  @Test
  public void numericReplies() {
    HostMask2 m = parse(":irc.example.net 441 me nick #chan :They aren't on that channel");
    assertEquals(441, m.getNumericCode());
    // With no '!' in the prefix, the whole server name serves as the nick.
    assertEquals("irc.example.net", m.getNick());
    assertEquals("#chan", m.getLastWord());
    assertEquals("#chan", m.getLastWords(0));
    // The index counts back from the last word before the trailing, so 0 is #chan and 1 is nick.
    assertEquals("nick", m.getLastWords(1));
    // Starting at word 1 drops the leading 'me', and the trailing is joined without its colon.
    assertEquals("nick #chan They aren't on that channel", m.getParamsFrom(1));
    assertEquals("nick #chan", m.getParamsTo(1));

    m = parse(":irc.example.net 004 me irc.example.net ngircd-26 abc defg");
    assertEquals(4, m.getNumericCode());
    assertEquals(5, m.getParamWords().length);
    assertEquals("irc.example.net", m.getParamWords()[1]);

    m = parse(":irc.example.net 005 me PREFIX=(ov)@+ CHANTYPES=#& :are supported by this server");
    // Index 2 lands on the first parameter 'me', and the trailing is left out.
    String[] words = m.getWordsFrom(2);
    assertEquals("me", words[0]);
    assertArrayEquals(new String[] {"me", "PREFIX=(ov)@+", "CHANTYPES=#&"}, words);

    m = parse(":irc.example.net 252 me 3 :operator(s) online");
    assertEquals("3 operator(s) online", m.getWordsReplaced(1, " "));
    m = parse(":irc.example.net 263 me LIST :Please wait a while and try again.");
    // Word 1 and the trailing are joined by the given separator: LIST, then ': ', then the text.
    assertEquals("LIST: Please wait a while and try again.", m.getWordsReplaced(1, ": "));
    m = parse(":irc.example.net 502 me :Can't change mode for other users");
    // No word stands between 'me' and the trailing here, so the result is null.
    assertNull(m.getParamsTo(1));
  }

  @Test
  public void noPrefixAndLastParameterWithoutColon() {
    HostMask2 m = parse("PING :irc.example.net");
    assertNull(m.prefix);
    assertNull(m.getNick());
    assertEquals("PING", m.command);
    assertEquals(":irc.example.net", m.params);
    assertEquals("irc.example.net", m.getTrailing());

    m = parse(":old!u@h NICK new");
    // Without a colon, the last word counts as the trailing.
    assertEquals("new", m.getTrailing());
    m = parse(":a!u@h JOIN #one,#two key1");
    assertArrayEquals(new String[] {"#one", "#two"}, m.getListParam(0));
    assertArrayEquals(new String[] {"key1"}, m.getListParam(1));
    assertNull(m.getListParam(2));

    m = parse("");
    assertNull(m.command);
  }

  @Test
  public void maskHelpers() {
    assertArrayEquals(new String[] {"nick", "user", "host"}, HostMask2.splitHostMask("nick!user@host"));
    assertArrayEquals(new String[] {"nick", null, null}, HostMask2.splitHostMask("nick"));
    assertArrayEquals(new String[] {"nick", null, "host"}, HostMask2.splitHostMask("nick@host"));
    // An empty user part makes the whole split null, while an absent part is only a null entry.
    assertNull(HostMask2.splitHostMask("nick!@host"));
    assertNull(HostMask2.splitHostMask(null));
    assertEquals("nick", HostMask2.nickOf("nick!user@host"));
    assertEquals("nick", HostMask2.nickOf("nick"));
    assertEquals("host", HostMask2.hostOf("nick!user@host"));
    assertEquals("user@host", HostMask2.userAndHostOf("nick!user@host"));
    assertNull(HostMask2.userAndHostOf("nick"));

    String mask = "bob!+~bob@a.b.example.org";
    assertEquals("*!+~bob@a.b.example.org", HostMask2.formatMask(mask, 0));
    assertEquals("*!*@a.b.example.org", HostMask2.formatMask(mask, 2));
    // Type 3 puts a star in place of the user's leading +~ and stars the host's first label.
    assertEquals("*!*bob@*.b.example.org", HostMask2.formatMask(mask, 3));
    assertEquals("bob!*bob@a.b.example.org", HostMask2.formatMask(mask, 6));
    // Type 9 on a numeric host stars the last octet instead.
    assertEquals("bob!*@192.168.1.*", HostMask2.formatMask("bob!u@192.168.1.7", 9));
    assertNull(HostMask2.formatMask(mask, 10));
  }
}
