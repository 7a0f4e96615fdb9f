package app.irc;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A line from the server, split into prefix, command and parameters; one object is filled again
 * by each parse. The statics split a nick!user@host mask.
 * Parameters are counted from 0 after the command; the last one is the trailing parameter (the
 * one after " :", or the last word when the line has no " :").
 */
public final class HostMask2
{
  public String raw;
  public String prefix;
  public String command;
  /** same as command */
  public String origin;
  /** the text after the command, as sent */
  public String params;
  private String[] words = new String[0];

  public HostMask2 ()
  {
  }

  public final void parse (String line)
  {
    raw = line;
    prefix = null;
    command = null;
    origin = null;
    params = null;
    words = new String[0];
    if (line == null)
      return;

    int pos = 0, len = line.length();
    if (len > 0 && line.charAt(0) == ':')
    {
      int sp = line.indexOf(' ');
      if (sp == -1)
        sp = len;
      prefix = line.substring(1, sp);
      pos = sp;
    }
    while (pos < len && line.charAt(pos) == ' ')
      pos++;
    if (pos == len)
      return;
    int end = line.indexOf(' ', pos);
    if (end == -1)
      end = len;
    command = line.substring(pos, end);
    origin = command;
    pos = end;
    while (pos < len && line.charAt(pos) == ' ')
      pos++;
    if (pos == len)
      return;
    params = line.substring(pos);

    Vector v = new Vector();
    while (pos < len)
    {
      if (line.charAt(pos) == ':')
      {
        v.addElement(line.substring(pos + 1));
        break;
      }
      end = line.indexOf(' ', pos);
      if (end == -1)
        end = len;
      v.addElement(line.substring(pos, end));
      pos = end;
      while (pos < len && line.charAt(pos) == ' ')
        pos++;
    }
    words = new String[v.size()];
    v.copyInto(words);
  }

  /** the command as a number when it is a 3-digit numeric reply, else -1 */
  public final int getNumericCode ()
  {
    if (command == null || command.length() != 3)
      return -1;
    for (int i = 0; i < 3; i++)
      if (command.charAt(i) < '0' || command.charAt(i) > '9')
        return -1;
    return Integer.parseInt(command);
  }

  public final String getNick ()
  {
    return nickOf(prefix);
  }

  public final String getHost ()
  {
    return hostOf(prefix);
  }

  /** parameter i, or null */
  public final String getWord (int i)
  {
    return (i >= 0 && i < words.length) ? words[i] : null;
  }

  /** all the parameters, the trailing one last */
  public final String[] getParamWords ()
  {
    return words;
  }

  public final String getTrailing ()
  {
    return getWord(words.length - 1);
  }

  /** the trailing parameter split at spaces, or null */
  public final String[] getTrailingWords ()
  {
    String trailing = getTrailing();
    if (trailing == null)
      return null;
    StringTokenizer st = new StringTokenizer(trailing, " ");
    String[] result = new String[st.countTokens()];
    for (int i = 0; i < result.length; i++)
      result[i] = st.nextToken();
    return result;
  }

  /** the last parameter before the trailing one */
  public final String getLastWord ()
  {
    return getLastWords(0);
  }

  /** the parameter i places before the last one before the trailing one */
  public final String getLastWords (int i)
  {
    return getWord(words.length - 2 - i);
  }

  /** parameter i split at commas, or null */
  public final String[] getListParam (int i)
  {
    String param = getWord(i);
    if (param == null)
      return null;
    StringTokenizer st = new StringTokenizer(param, ",");
    String[] result = new String[st.countTokens()];
    for (int j = 0; j < result.length; j++)
      result[j] = st.nextToken();
    return result;
  }

  /** the parameters from i on, the trailing one included, joined by spaces; null if none */
  public final String getParamsFrom (int i)
  {
    return join(i, words.length, " ");
  }

  /** the parameters from i on before the trailing one, joined by spaces; null if none */
  public final String getParamsTo (int i)
  {
    return join(i, words.length - 1, " ");
  }

  /**
   * The parameters from i on joined by spaces, with sep in place of the " :" before the trailing
   * one; null if none.
   */
  public final String getWordsReplaced (int i, String sep)
  {
    String middle = getParamsTo(i);
    if (i >= words.length)
      return null;
    if (middle == null)
      return getTrailing();
    return middle + sep + getTrailing();
  }

  /**
   * The words of the line from i on, before the trailing parameter: the prefix (when there is
   * one) is word 0, then come the command and the parameters.
   */
  public final String[] getWordsFrom (int i)
  {
    int head = prefix != null ? 2 : 1;
    if (command == null || i < 0)
      return null;
    int n = head + Math.max(words.length - 1, 0) - i;
    if (n <= 0)
      return null;
    String[] result = new String[n];
    for (int j = 0; j < n; j++)
    {
      int w = i + j;
      result[j] = w < head ? (w == head - 1 ? command : prefix) : words[w - head];
    }
    return result;
  }

  private String join (int from, int to, String sep)
  {
    if (from < 0 || from >= to)
      return null;
    StringBuffer sb = new StringBuffer(words[from]);
    for (int i = from + 1; i < to; i++)
      sb.append(sep).append(words[i]);
    return sb.toString();
  }

  // the same members under the names some callers use
  public final String nick ()
  {
    return getNick();
  }

  public final String trailing ()
  {
    return getTrailing();
  }

  public final String paramsFrom (int i)
  {
    return getParamsFrom(i);
  }

  public final String param (int i)
  {
    return getWord(i);
  }

  public final String[] params ()
  {
    return getParamWords();
  }

  /** the channel of a topic reply or TOPIC line: the parameter before the trailing one */
  public final String target ()
  {
    return getLastWord();
  }

  //---------------------------------------------------------------------------
  /**
   * Splits nick!user@host into {nick, user, host}; user and host are null when their separator is
   * missing. Returns null for null, or when a part is empty.
   */
  public static String[] splitHostMask (String mask)
  {
    if (mask == null)
      return null;
    int at = mask.indexOf('@');
    int ex = mask.indexOf('!');
    if (at != -1 && ex > at)
      ex = -1;
    int nickEnd = ex != -1 ? ex : (at != -1 ? at : mask.length());
    String nick = mask.substring(0, nickEnd);
    String user = ex != -1 ? mask.substring(ex + 1, at != -1 ? at : mask.length()) : null;
    String host = at != -1 ? mask.substring(at + 1) : null;
    if (nick.length() == 0 || (user != null && user.length() == 0)
        || (host != null && host.length() == 0))
      return null;
    return new String[] { nick, user, host };
  }

  public static String nickOf (String mask)
  {
    String[] parts = splitHostMask(mask);
    return parts != null ? parts[0] : null;
  }

  public static String hostOf (String mask)
  {
    String[] parts = splitHostMask(mask);
    return parts != null ? parts[2] : null;
  }

  /** user@host, or null when the mask has no user or no host */
  public static String userAndHostOf (String mask)
  {
    String[] parts = splitHostMask(mask);
    if (parts == null || parts[1] == null || parts[2] == null)
      return null;
    return parts[1] + "@" + parts[2];
  }

  /**
   * The ban-style mask of a nick!user@host by type: 0 *!user@host, 1 *!*user@host, 2 *!*@host,
   * 3 *!*user@*.host, 4 *!*@*.host; 5 to 9 the same with the nick in place of the first *.
   * Returns null for another type or a mask without user and host.
   */
  public static String formatMask (String mask, int type)
  {
    String[] parts = splitHostMask(mask);
    if (parts == null || parts[1] == null || parts[2] == null || type < 0 || type > 9)
      return null;
    String nick = type >= 5 ? parts[0] : "*";
    String user = parts[1];
    int u = 0;
    while (u < user.length() - 1 && !Character.isLetterOrDigit(user.charAt(u)))
      u++;
    user = "*" + user.substring(u);
    String host = parts[2];
    switch (type % 5)
    {
      case 0:
        return nick + "!" + parts[1] + "@" + host;
      case 1:
        return nick + "!" + user + "@" + host;
      case 2:
        return nick + "!*@" + host;
    }
    int dot;
    boolean numeric = true;
    for (int i = 0; i < host.length(); i++)
      if (host.charAt(i) != '.' && !Character.isDigit(host.charAt(i)))
        numeric = false;
    if (numeric && (dot = host.lastIndexOf('.')) != -1)
      host = host.substring(0, dot + 1) + "*";
    else if ((dot = host.indexOf('.')) != -1)
      host = "*" + host.substring(dot);
    return nick + "!" + (type % 5 == 3 ? user : "*") + "@" + host;
  }
}
