/*
 * A text node whose color, text, value, font and indent all pass unchanged to TextNode.
 */
package app.irc;

public final class ConfigItem extends TextNode
{
  public ConfigItem(int color, String text,
    Object value, String font, int indent)
  {
    super(color, text, value, font, indent);
  }
}
