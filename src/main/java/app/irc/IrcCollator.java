/*
 * Compares, searches and wildcard-matches IRC names ignoring case, under one of two case mappings
 * chosen by mode. In RFC1459 mode, which is the default and the mode of the shared DEFAULT
 * instance, letters fold by case, {}| equal []\ and ~ equals ^. In NORMAL mode only letters fold.
 * normalizeChar and toLowerChar carry the mapping used by compare2, compareChars, normalize, the
 * index searches and the normalized-form checks, while charsEqual applies its own mapping for mask
 * matching. The lazily created ComparatorAdapter orders Strings, MutableStrings, MutableChars or
 * Keyed objects through compare2.
 */
package app.irc;

import java.util.Comparator;

import app.Log;
import app.util.MutableChar;
import app.util.MutableString;
import app.util.StringUtil;

public final class IrcCollator
{
  /**
   * ComparatorAdapter reads this field on every compare and uses it for equals, so changing it
   * alters the order of any collection already sorted with this collator.
   */
  public int mode;
  /**
   * Created on the first getComparator call and reused after that.
   */
  private ComparatorAdapter comparator = null;
  private static final int NORMAL_COMPARISON = 1;
  private static final int RFC1459_COMPARISON = 2;

  /**
   * Shared instance behind getDefaultComparator.
   */
  public static final IrcCollator DEFAULT = new IrcCollator(RFC1459_COMPARISON);

  /**
   * Only the class itself can pick a mode; the public constructor always gives RFC1459 mode.
   */
  private IrcCollator (int mode)
  {
    this.mode = mode;
  }

  public IrcCollator ()
  {
    this(RFC1459_COMPARISON);
  }

  public final ComparatorAdapter getComparator ()
  {
    if (this.comparator == null)
      this.comparator = new ComparatorAdapter(this);
    return this.comparator;
  }

  public static Comparator getDefaultComparator ()
  {
    return DEFAULT.getComparator();
  }

  /**
   * Counts leading characters that are equal under the mapping, e.g. "Nick[a" and "nick{b" give 5,
   * because '[' and '{' match and 'a' differs from 'b'. A null argument gives 0.
   */
  public final int commonPrefixLength (String s1, String s2)
  {
    if (s1 == null || s2 == null)
      return 0;
    int maxLen = Math.min(s1.length(), s2.length());
    for (int i = 0; i < maxLen; i++)
      if (compareChars(s1.charAt(i), s2.charAt(i)) != 0)
        return i;
    return maxLen;
  }

  // uppercases the char; outside normal mode also maps {}| to []\
  // and, in RFC 1459 mode, ~ to ^
  private char normalizeChar (char c)
  {
    if (this.mode == NORMAL_COMPARISON)
      return Character.toUpperCase(c);
    c = Character.toUpperCase(c);
    if (c == '{')
      c = '[';
    else if (c == '}')
      c = ']';
    else if (c == '|')
      c = '\\';
    if (this.mode == RFC1459_COMPARISON && c == '~')
      c = '^';
    return c;
  }

  // lowercases the char; outside normal mode also maps []\ to {}|
  // and, in RFC 1459 mode, ^ to ~
  private char toLowerChar (char c)
  {
    if (this.mode == NORMAL_COMPARISON)
      return Character.toLowerCase(c);
    c = Character.toLowerCase(c);
    if (c == '[')
      c = '{';
    else if (c == ']')
      c = '}';
    else if (c == '\\')
      c = '|';
    if (this.mode == RFC1459_COMPARISON && c == '^')
      c = '~';
    return c;
  }

  /**
   * Returns the uppercase mapped form, e.g. "nick{x}~" becomes "NICK[X]^" in RFC1459 mode; null
   * and "" are returned as they are.
   */
  public final String normalize (String s)
  {
    if (s == null || s.length() == 0)
      return s;
    int n = s.length();
    char[] chars = new char[n];
    for (int i = 0; i < n; i++)
      chars[i] = normalizeChar(s.charAt(i));
    return new String(chars);
  }

  /**
   * A char passes when toLowerChar leaves it unchanged: 'a', '{' and '1' pass, while 'A' and '['
   * fail.
   */
  private boolean isLowerNormalized (char c)
  {
    return (c == toLowerChar(c));
  }

  /**
   * Null and empty strings count as normalized.
   */
  public final boolean isLowerNormalized (String s)
  {
    if (s == null || s.length() == 0)
      return true;
    int n = s.length();
    for (int i = 0; i < n; i++)
      if (!isLowerNormalized(s.charAt(i)))
        return false;
    return true;
  }

  /**
   * A char passes when normalizeChar leaves it unchanged, e.g. 'A' and '[' pass, 'a' and '{' fail.
   */
  private boolean isUpperNormalized (char c)
  {
    return (c == normalizeChar(c));
  }

  public final boolean isUpperNormalized (String s)
  {
    if (s == null || s.length() == 0)
      return true;
    int n = s.length();
    for (int i = 0; i < n; i++)
      if (!isUpperNormalized(s.charAt(i)))
        return false;
    return true;
  }

  /**
   * Orders by the mapped uppercase code unit, so '{' equals '['. Because '[' follows 'Z', "zed"
   * sorts before "{x".
   */
  public final int compareChars (char c1, char c2)
  {
    c1 = normalizeChar(c1);
    c2 = normalizeChar(c2);
    return (c1 < c2 ? -1 : (c1 > c2 ? 1 : 0));
  }

  /**
   * Null is treated like "": null against "" gives 0 and null against "x" gives -1. Otherwise the
   * first differing mapped char decides, and when one string is a prefix of the other the shorter
   * sorts first, e.g. "abc" before "ABCd".
   */
  public final int compare2 (String s1, String s2)
  {
    if (s1 == null)
      return (s2 == null || s2.length() == 0) ? 0 : -1;
    else if (s2 == null)
      return (s1.length() == 0) ? 0 : 1;
    int n1 = s1.length(), n2 = s2.length();
    for (int i = 0, n = Math.min(n1, n2); i < n; i++)
    {
      char c1 = normalizeChar(s1.charAt(i)), c2 = normalizeChar(s2.charAt(i));
      if (c1 < c2)
        return -1;
      else if (c1 > c2)
        return 1;
    }
    return (n1 < n2 ? -1 : (n1 > n2 ? 1 : 0));
  }

  public final int indexOf (String source, String sub)
  {
    return indexOfFrom(source, 0, sub);
  }

  // indexOf of String
  private int indexOfFrom (String source, int fromIndex, String sub)
  {
    // When sub is longer than source, max is negative and the loop never runs, so -1 is returned.
    if (source == null || sub == null || sub.length() == 0)
      return -1;
    final int slen = source.length(), sublen = sub.length(), max = slen-sublen;
    // A negative fromIndex is treated as 0, and each start up to max is tried in turn, e.g.
    // indexOf("Hi [Bob]", "{bob}") returns 3.
    for (int i = Math.max(0, fromIndex); i <= max; i++)
    {
      boolean w = true;
      for (int j = i, n = i + sublen; j < n; j++)
        if (normalizeChar(source.charAt(j)) != normalizeChar(sub.charAt(j-i)))
        {
          w = false;
          break;
        }
      if (w)
        return i;
    }
    return -1;
  }

  // indexOf of char[]
  public final int indexOfChars (char[] chars, int fromIndex, int length, String sub)
  {
    if (chars == null || sub == null || sub.length() == 0)
      return -1;
    final int sublen = sub.length();
    // length acts as an exclusive end offset into chars, so a match must end at or before it.
    for (int i = Math.max(0, fromIndex), max = Math.min(chars.length, length) - sublen; i <= max; i++)
    {
      boolean w = true;
      for (int j = i; j < i+sublen; j++)
        if (normalizeChar(chars[j]) != normalizeChar(sub.charAt(j-i)))
        {
          w = false;
          break;
        }
      if (w)
        return i;
    }
    return -1;
  }

  // types 1 (nick) and 2 (user) use the IRC casemapping, others plain case folding
  private boolean charsEqual (char c1_, char c2_, int type)
  {
    // The mapping matches normalizeChar's, except that {}| are mapped even in NORMAL mode. Other
    // types, such as 3 for the host part, fold only letters, so "a|b" does not match "A\b" there.
    if (type == 1 || type == 2)
    {
      char c1 = Character.toUpperCase(c1_), c2 = Character.toUpperCase(c2_);
      if (c1 == '{')
        c1 = '[';
      else if (c1 == '}')
        c1 = ']';
      else if (c1 == '|')
        c1 = '\\';
      if (c2 == '{')
        c2 = '[';
      else if (c2 == '}')
        c2 = ']';
      else if (c2 == '|')
        c2 = '\\';
      if (this.mode == RFC1459_COMPARISON)
      {
        if (c1 == '~' )
          c1 = '^';
        if (c2 == '~')
          c2 = '^';
      }
      return (c1 == c2);
    }
    else
      return (Character.toUpperCase(c1_) == Character.toUpperCase(c2_));
  }

  /**
   * Same as matchesMask with wildcards enabled.
   */
  public final boolean matches (String hostMask, String compareWith)
  {
    return matchesMask(hostMask, compareWith, true);
  }

  // compareWith holds the pattern (nick!user@host); its missing user or host part is not checked
  public final boolean matchesMask (String mask, String compareWith, boolean wilds)
  {
    // Each side is split into nick, user and host parts; if either split fails the result is
    // false, logged in verbose mode.
    String[] maskParts = HostMask2.splitHostMask(mask);
    String[] maskParts2 = HostMask2.splitHostMask(compareWith);
    if (maskParts == null || maskParts2 == null)
    {
      if (Log.verbose)
        Log.log("wrong prefix comp: " + mask + " " + compareWith);
      return false;
    }

    // The nick part is always checked.
    if (!matchSegment(maskParts[0], maskParts2[0], 1, wilds))
      return false;
    if (maskParts2[1] != null && !matchSegment(maskParts[1], maskParts2[1], 2, wilds))
      return false;
    if (maskParts2[2] != null && !matchSegment(maskParts[2], maskParts2[2], 3, wilds))
      return false;
    return true;
  }

  // matches the segment against the pattern compareWith ('*' and '?' wildcards if wilds); mask can be null
  private boolean matchSegment (String mask, String compareWith, int type, boolean wilds)
  {
    // An empty pattern never matches, not even an empty segment.
    if (compareWith == null || compareWith.length() == 0)
      return false;
    if (!wilds)
    {
      // Without wildcards the lengths must be equal and each char pair equal under charsEqual.
      if (mask == null)
        return false;
      int n = mask.length();
      if (n != compareWith.length())
        return false;
      for (int i = 0; i < n; i++)
        if (!charsEqual(compareWith.charAt(i), mask.charAt(i), type))
          return false;
      return true;
    }

    // algorithm with recursion...
    int idx = 0, idx2 = 0, len = mask!=null?mask.length():0;
    while (true)
    {
      // For a '*', runs of stars are skipped and a trailing star matches the rest. Otherwise the
      // next pattern char is the junction, and each segment position that can start it is tried by
      // recursing on both remainders. For example, "a*c" against "abbc": 'a' matches, then
      // positions 1 and 2 ('b') are skipped, and position 3 recurses with "c" against "c", which
      // is true.
      switch (compareWith.charAt(idx))
      {
        case '*':
          idx++;
          if (idx == compareWith.length())
            return true;
          while (idx < compareWith.length() && compareWith.charAt(idx) == '*')
            idx++;
          if (idx == compareWith.length())
            return true;  // 2 subsequent '*'-s at end of string..
          char junct = compareWith.charAt(idx);    // the junction where the prefix and suffix are glued together
          while (idx2 < len)
          {
            char c = mask.charAt(idx2);
            if (junct == '?' || charsEqual(junct, c, type))
            {
              if (matchSegment(mask.substring(idx2), compareWith.substring(idx), type, wilds))
                return true;
              else
                idx2++;
            }
            else
              idx2++;
          }
          return false;
        // '?' consumes exactly one segment char and fails on an exhausted segment.
        case '?':
          if (idx2 == len)
            return false;
          idx++;
          idx2++;
          break;
        default:    // normal character - not '*' or '?'
          if (idx2 == len)
            return false;
          char c = mask.charAt(idx2);
          if (charsEqual(compareWith.charAt(idx), c, type))
          {
            idx++;
            idx2++;
            break;
          }
          return false;
      }

      // check lengths...
      if (idx == compareWith.length())
      {
        if (idx2 == len)
          return true;        // end normally
        else
          return false;
      }
      else if (idx2 == len)   // only trailing '*'-s can still match
      {
        while (idx < compareWith.length() && compareWith.charAt(idx) == '*')
          idx++;
        return (idx == compareWith.length());
      }
    }
  }

  public final boolean matchesOrEquals (String s, String s2)
  {
    // A null or empty pattern falls back to StringUtil.equalsNullSafe; anything else is a wildcard
    // match with the nick mapping.
    if (s2 == null || s2.length() == 0)
      return StringUtil.equalsNullSafe(s, s2);
    else
      return matchSegment(s, s2, 1, true);
  }

  public static boolean isAlpha (char c)
  {
    return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
  }

  public static boolean isDigit (char c)
  {
    return (c >= '0' && c <= '9');
  }

  public static boolean isSpecial (char c)
  {
    // Covers '[' through '`', which includes '\\', ']', '^', '_', plus '{', '|' and '}'.
    return ((c >= '[' && c <= '`') || (c >= '{' && c <= '}'));
  }

  /**
   * Objects that are not Strings, MutableStrings or MutableChars must implement this to be ordered
   * by ComparatorAdapter.
   */
  public interface Keyed
  {
    public String getSortKey ();
  }

  public static final class ComparatorAdapter implements Comparator
  {
    private IrcCollator owner;

    public ComparatorAdapter (IrcCollator owner)
    {
      this.owner = owner;
    }

    /**
     * Each argument is turned into a string by its type; any other object is cast to Keyed, so it
     * must implement that interface.
     */
    public final int compare (Object o1, Object o2)
    {
      String s1, s2;
      if (o1 instanceof String)
        s1 = (String)o1;
      else if (o1 instanceof MutableString)
        s1 = ((MutableString)o1).value;
      else if (o1 instanceof MutableChar)
        s1 = Character.toString(((MutableChar)o1).value);
      else
        s1 = ((Keyed)o1).getSortKey();
      if (o2 instanceof String)
        s2 = (String)o2;
      else if (o2 instanceof MutableString)
        s2 = ((MutableString)o2).value;
      else if (o2 instanceof MutableChar)
        s2 = Character.toString(((MutableChar)o2).value);
      else
        s2 = ((Keyed)o2).getSortKey();
      return compareStrings(s1, s2);
    }

    private int compareStrings (String s1, String s2)
    {
      return this.owner.compare2(s1, s2);
    }

    /**
     * Adapters count as equal when their collators share a mode, even if the collators are
     * different instances.
     */
    public final boolean equals (Object o)
    {
      if (o instanceof ComparatorAdapter)
      {
        ComparatorAdapter ca = (ComparatorAdapter)o;
        return (getMode() == ca.getMode());
      }
      return false;
    }

    private int getMode ()
    {
      return this.owner.mode;
    }
  }
}
