package app.irc;

import app.Log;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * Walks the range start..end of a IrcDocument one character element at a time, so each run has a
 * single attribute set. Runs are clipped to end.
 */
public final class TextRunIterator implements TextElement
{
  private IrcDocument document;
  private int start;
  private int end;
  private int position;
  private int nextPosition;
  private AttributeSet attributes;

  public TextRunIterator (IrcDocument document, int start, int end)
  {
    this.document = document;
    this.start = start;
    this.end = end;
    reset();
  }

  public TextRunIterator (IrcDocument document)
  {
    this(document, 0, document.getLength());
  }

  private void reset ()
  {
    position = this.start;
    nextPosition = position;
    attributes = null;
  }

  // advances to the next run of equally attributed characters; false when past the end
  public final boolean next ()
  {
    // The position is advanced before the bounds check, so once this returns false, position stays
    // at or beyond end.
    position = nextPosition;
    if (position >= this.end) return false;
    Element e = document.getCharacterElement(position);
    this.attributes = e.getAttributes();
    this.nextPosition = Math.min(e.getEndOffset(), this.end);
    return true;
  }

  public final String getText ()
  {
    try
    {
      // Before the first next call, position equals nextPosition, so this returns an empty
      // string.
      return document.getText(position, nextPosition - position);
    }
    catch (Exception ex)
    {
      if (Log.verbose)
        ex.printStackTrace();
      return "";
    }
  }

  public final AttributeSet getAttributes ()
  {
    return this.attributes;
  }
}
