package app.irc;

import java.io.PrintWriter;

/**
 * A message that carries a line of text.
 */
public class TextNode extends Message
{
  /** The text contents of this node. */
  private String text;

  /** The limit passed on when writing the text, -1 by default. */
  private int limit;

  /**
   * Creates a default node with the given text.
   */
  public TextNode(final int newDest, final String newTarget,
    final Object data, final String text, final int limit)
  {
    super(newDest, newTarget, data);
    this.text = text;
    this.limit = limit;
  }

  /**
   * Creates a default node with the given text.
   */
  public TextNode(final int newDest, final String newTarget,
    final Object data, final String text)
  {
    // -1 is the default limit passed on when writing the text.
    this(newDest, newTarget, data, text, -1);
  }

  /**
   * Draws this node into the given document.
   */
  public final void writeContent(final IrcDocument renderer)
  {
    // Write the notice.
    writeNotice(renderer);

    // Write the text.
    if (text != null) writeText(renderer, text, limit);

    // Trail off.
    writeEnd(renderer);
  }

  /**
   * Writes this line to the given writer.
   * @param      writer      The writer in question.
   * @param      subset      A type of records to limit the output to.
   */
  public final boolean writeLine(final PrintWriter writer, final int subset)
  {
    // Check the common interfaces.
    if (writeLogLine(writer, subset)) return true;

    // Write both the notice and the text data.
    if (subset == 2)
    {
      // Only subset 2 is written here; any other subset not handled by writeLogLine returns false.
      writeNotice(writer);
      // A null text still writes the notice and a line end.
      if (text != null) writer.print(text);
      writer.println();
      return true;
    }

    // We haven't done anything.
    return false;
  }

  /**
   * Returns the raw text of this message.
   */
  public final String getRawText()
  {
    // Raw text from the base message wins; otherwise a null text gives an empty string.
    final String rval = super.getRawText();
    if (rval != null) return rval;
    return nullToEmpty(text);
  }
} // TextNode
