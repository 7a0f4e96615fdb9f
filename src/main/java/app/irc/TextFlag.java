/*
 * Pairs a text string with a boolean flag, both held in public fields.
 */
package app.irc;

public final class TextFlag
{
  public TextFlag(String text, boolean flag, Object token)
  {
    this.text = text;
    this.flag = flag;
  }

  public TextFlag(String text, boolean flag)
  {
    this(text, flag, null);
  }

  public String text;

  public boolean flag;
}
