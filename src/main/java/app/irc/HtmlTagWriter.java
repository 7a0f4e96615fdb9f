/*
 * Turns the formatting callbacks of an AttributeFormatter into HTML tags. Style callbacks write
 * nothing themselves: an open is queued in pendingTags, and a close is recorded in unclosedTags or
 * cancels a matching queued open. Each writeText first flushes these queues. Closes are written
 * before opens, and a same-named tag nested inside a closed one is closed and reopened so the
 * output stays nested. Pending opens are then written and moved to openTags. A tag is identified
 * by its name plus an index slot, so that, for example, the font-size span (7) and the background
 * span (9) can be closed separately. endDecode does a final flush that closes everything still
 * open, innermost first.
 */
package app.irc;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.Log;
import app.browser.HtmlWriter;

public final class HtmlTagWriter extends AttributeFormatter
{
  //---------------------------------------------------------------------------
  private Color foregroundColor;
  /**
   * The constructor colors, restored by every resetState.
   */
  private Color backgroundColor;

  // Formatting tag management
  private java.util.Vector openTags;
  /**
   * Opens requested since the last flush and not yet written.
   */
  private java.util.Vector pendingTags;
  /**
   * Close requests waiting for the next flush to match them against openTags.
   */
  private java.util.Vector unclosedTags;

  // Note the renderer may specify a color tag without a font tag or vise-versa
  private int fontSizeDepth;
  /**
   * Each color change adds another nested font tag, so this count can exceed 1 and tells a reset
   * how many closes to queue; fontSizeDepth stays at most 1.
   */
  private int fontColorDepth;
  private int backgroundDepth;

  //===========================================================================
  public HtmlTagWriter(TextElement elem, Color foregroundColor,
    Color backgroundColor)
  {
    super(elem, false);
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;

    resetState();
    saveState();
  }

  //---------------------------------------------------------------------------
  protected final void resetState()
  {
    super.resetState();
    foreground = foregroundColor;
    background = backgroundColor;
    // The lists are created lazily, so any of them may still be null here.
    if (openTags != null) openTags.removeAllElements();
    if (pendingTags != null) pendingTags.removeAllElements();
    if (unclosedTags != null) unclosedTags.removeAllElements();
    fontSizeDepth = fontColorDepth = backgroundDepth = 0;
  }

  //---------------------------------------------------------------------------
  // Creates an HTML tag with no attributes and adds it to the pending list.
  // Returns a 'Tag' object.
  //---------------------------------------------------------------------------
  private Tag openTag(String name, int index, boolean pending)
  {
    Tag tag;

    tag = new Tag(name, index, pending);
    if (pendingTags == null) pendingTags = new java.util.Vector();
    // The queue order is the order in which flush writes the opens.
    pendingTags.add(tag);

    return tag;
  }

  //---------------------------------------------------------------------------
  // Drops a matching pending tag, or records a close for an open one
  //---------------------------------------------------------------------------
  private Tag closeTag(String name, int index)
  {
    int index2;
    Tag tag, open;

    if (pendingTags != null)
    {
      index2 = pendingTags.size();
      // Searches from the newest entry backwards, so the most recent queued open with this name
      // and index is the one cancelled.
      for (index2 = index2 - 1; index2 >= 0; index2--)
      {
        open = (Tag)pendingTags.elementAt(index2);
        if (open.matches(name, index))
        {
          if (open.isPending)
          {
            // The open was never written, so dropping it avoids an empty pair. For example, bold
            // on then off with no text in between produces no "<b></b>".
            pendingTags.removeElement(open);
            return null;
          }
        }
      }
    }

    // Otherwise the tag is already written, so the close waits for flush.
    tag = new Tag(name, index, false);
    if (unclosedTags == null) unclosedTags = new java.util.Vector();
    unclosedTags.add(tag);

    return tag;
  }

  //---------------------------------------------------------------------------
  private void flush(StringBuffer buffer, boolean final_)
  {
    int lastOpen, nextOpen;
    int index;
    Vector reopen;
    Tag tag;
    Tag unclosed;

    //-------------------------------------------------------------------------
    // Handle unclosed tags first
    //-------------------------------------------------------------------------
    if (unclosedTags != null && openTags != null)
    {
      lastOpen = openTags.size() - 1;
      reopen = null;
      // Walks the open tags from innermost outwards, and stops once every recorded close has been
      // handled.
      for (nextOpen = lastOpen; nextOpen >= 0 &&
        unclosedTags.size() > 0; nextOpen--)
      {
        tag = (Tag)openTags.elementAt(nextOpen);
        for (index = 0; index < unclosedTags.size(); index++)
        {
          unclosed = (Tag)unclosedTags.elementAt(index);
          // Comparing with a String matches the name only, ignoring case, so this also catches
          // tags with the same name but a different slot.
          if (tag.equals(unclosed.name))
          {
            // An unclosed tag matches an open tag
            if (tag.index == unclosed.index)
            {
              // Identical type/index - remove and close the tag
              unclosedTags.removeElementAt(index);
              openTags.removeElementAt(nextOpen);
              unclosed.writeClose(buffer);
              break;
            }
            else if (!unclosedTags.contains(tag))
            {
              // Need to close tags that will be reopened later
              openTags.removeElementAt(nextOpen);
              tag.writeClose(buffer);
              if (reopen == null) reopen = new Vector();
              reopen.addElement(tag);
              break;
            }
          }
        }
      }
      if (reopen != null)
      {
        // Tags that had to be closed early need to be reopened later
        for (index = reopen.size() - 1; index >= 0; index--)
        {
          tag = (Tag)reopen.elementAt(index);
          openTags.addElement(tag);
          tag.writeOpen(buffer);
        }
      }
    }
    if (Log.verbose)
    {
      if (unclosedTags != null && unclosedTags.size() > 0)
      {
        // A closing tag didn't match an open tag
        for (index = 0; index < unclosedTags.size(); index++)
        {
          unclosed = (Tag)unclosedTags.elementAt(index);
          Log.log("Unclosed tag: "+unclosed.name);
        }
      }
    }
    // Closes that matched no open tag are dropped, so they cannot affect a later flush.
    if (unclosedTags != null) unclosedTags.removeAllElements();

    //-------------------------------------------------------------------------
    // Store pending tags in the open list
    //-------------------------------------------------------------------------
    if (pendingTags != null)
    {
      if (openTags == null) openTags = new Vector();
      // Newly opened tags become the innermost entries of openTags.
      for (index = 0; index < pendingTags.size(); index++)
      {
        tag = (Tag)pendingTags.elementAt(index);
        openTags.addElement(tag);
        tag.writeOpen(buffer);
      }
      pendingTags.removeAllElements();
    }

    //-------------------------------------------------------------------------
    // Write all open tags for close at end
    //-------------------------------------------------------------------------
    if (final_ && openTags != null)
    {
      // Closes the remaining tags innermost first, so the output ends properly nested.
      for (index = openTags.size() - 1; index >= 0; index--)
      {
        tag = (Tag)openTags.elementAt(index);
        buffer.append("</"+tag.name+">");
      }
      openTags.removeAllElements();
    }
  }

  //---------------------------------------------------------------------------
  //***************************************************************************
  //---------------------------------------------------------------------------
  // Abstract method implementations
  //---------------------------------------------------------------------------
  //***************************************************************************
  //---------------------------------------------------------------------------
  public final boolean writePlainSpan(StringBuffer buffer, boolean final_)
  {
    return false;
  }

  //---------------------------------------------------------------------------
  public final void writeLink(StringBuffer buffer, UrlLink link, boolean final_)
  {
    Tag tag;

    // Here final_ set means the link starts and final_ clear means it ends; the tag is only queued
    // and is written at the next flush.
    if (final_)
    {
      tag = openTag("a", 0, true);
      tag.setAttribute("href", link.getUrl());
    }
    else
    {
      closeTag("a", 0);
    }
  }

  //---------------------------------------------------------------------------
  public final void setLinkUrl(UrlLink link, boolean final_)
  {
    Tag tag;

    if (final_)
    {
      // Uses slot 1 rather than writeLink's slot 0, so the two kinds of anchor are closed
      // independently.
      tag = openTag("a", 1, true);
      tag.setAttribute("href", link.getUrl());
    }
    else
    {
      closeTag("a", 1);
    }
  }

  //---------------------------------------------------------------------------
  public final void writeBold(StringBuffer buffer, boolean final_)
  {
    if (final_)
    {
      openTag("b", 2, true);
    }
    else
    {
      closeTag("b", 2);
    }
  }

  //---------------------------------------------------------------------------
  public final void writeUnderline(StringBuffer buffer, boolean final_)
  {
    if (final_)
    {
      openTag("u", 3, true);
    }
    else
    {
      closeTag("u", 3);
    }
  }

  //---------------------------------------------------------------------------
  public final void writeItalic(StringBuffer buffer, boolean final_)
  {
    if (final_)
    {
      openTag("i", 4, true);
    }
    else
    {
      closeTag("i", 4);
    }
  }

  //---------------------------------------------------------------------------
  public final void writeOverstrike(StringBuffer buffer, boolean final_)
  {
    if (final_)
    {
      openTag("s", 5, true);
    }
    else
    {
      closeTag("s", 5);
    }
  }

  //---------------------------------------------------------------------------
  public final boolean writeInverse(StringBuffer buffer, boolean final_)
  {
    return false;
  }

  //---------------------------------------------------------------------------
  public final void writeProportional(StringBuffer buffer, boolean final_)
  {
    // The sense is reversed here: turning proportional on closes the monospace tt opened by
    // startDecode, and turning it off opens tt again.
    if (final_)
    {
      closeTag("tt", 6);
    }
    else
    {
      openTag("tt", 6, true);
    }
  }

  //---------------------------------------------------------------------------
  public final void writeFontSize(StringBuffer buffer, Integer newSize)
  {
    Tag tag;

    // At most one size span is open. A new size first closes the old one, and a null size only
    // closes it. For example, size 12 then 14 with no text between cancels the unwritten 12 span
    // outright.
    if (fontSizeDepth > 0)
    {
      closeTag("span", 7);
      fontSizeDepth--;
    }

    if (newSize != null)
    {
      tag = openTag("span", 7, true);
      tag.setAttribute("style",
        "font-size:"+newSize.toString()+"pt");
      fontSizeDepth++;
    }
  }

  //---------------------------------------------------------------------------
  public final void writeColors(StringBuffer buffer,
    boolean changeFore, Color newForeground, boolean resetForeground,
    boolean changeBack, Color newBackground, boolean resetBackground)
  {
    Tag tag;

    if (changeFore)
    {
      if (resetForeground)
      {
        // A reset closes every nested color tag. For example, red then blue gives depth 2, and a
        // reset queues two closes.
        while (fontColorDepth > 0)
        {
          closeTag("font", 8);
          fontColorDepth--;
        }
      }
      else
      {
        tag = openTag("font", 8, true);
        tag.setAttribute("color", HtmlWriter.toHex(newForeground));
        fontColorDepth++;
      }
    }
    if (changeBack)
    {
      if (resetBackground)
      {
        while (backgroundDepth > 0)
        {
          closeTag("span", 9);
          backgroundDepth--;
        }
      }
      else
      {
        // Background colors nest like foreground ones, but on span slot 9 so they never mix with
        // the font-size span.
        tag = openTag("span", 9, true);
        tag.setAttribute("style",
          "background-color:"+HtmlWriter.toHex(newBackground));
        backgroundDepth++;
      }
    }
  }

  //---------------------------------------------------------------------------
  public final void writeText(StringBuffer buffer, String msg)
  {
    // Flushing first makes the queued opens and closes take effect before this text.
    flush(buffer, false);

    int index, prev;

    index = 0;
    // Splits on '\n', escaping each piece and writing "<br>" for each newline. For example, "a\nb"
    // becomes "a<br>b", "\n" becomes "<br>", and empty pieces are skipped.
    for (;;)
    {
      prev = index;
      index = msg.indexOf('\n', index);
      if (index == -1)
      {
        if (prev < msg.length())
          buffer.append(HtmlWriter.escape(msg.substring(prev)));
        break;
      }
      if (index > prev)
        buffer.append(HtmlWriter.escape(msg.substring(prev, index)));
      buffer.append("<br>");
      index++;
    }
  }

  //---------------------------------------------------------------------------
  public final void startDecode()
  {
    // Unless proportional is set, the whole decoded text is wrapped in one tt element on slot 6,
    // the same slot writeProportional uses.
    if (!proportional)
      openTag("tt", 6, true);
  }

  //---------------------------------------------------------------------------
  public final void endDecode(StringBuffer buffer)
  {
    if (!proportional)
      closeTag("tt", 6);

    // The final flush writes any last queued tags and closes everything still open.
    flush(buffer, true);
  }
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  private static final class Tag
  {
    /**
     * The element name, written as-is, with an index slot that tells apart tags of the same name.
     */
    public String name;
    public int index;
    /**
     * True while the tag sits only in the pending queue, which lets closeTag cancel it instead of
     * writing a close.
     */
    public boolean isPending;
    private Hashtable attributes;

    //-------------------------------------------------------------------------
    public Tag(String name, int index, boolean isPending)
    {
      this.name = name;
      this.index = index;
      this.isPending = isPending;
    }

    //-------------------------------------------------------------------------
    public final boolean equals(Object obj)
    {
      if (obj instanceof Tag)
      {
        Tag tag = (Tag)obj;

        if (tag.name.equalsIgnoreCase(name) && tag.index == index) return true;
        else return false;
      }
      // A String argument compares the name alone, which flush relies on to find same-named tags
      // in other slots.
      if (obj instanceof String)
        return this.name.equalsIgnoreCase((String)obj);
      return super.equals(obj);
    }

    //-------------------------------------------------------------------------
    public final boolean matches(String name, int index)
    {
      if (this.name.equalsIgnoreCase(name) && this.index == index) return true;
      return false;
    }

    //-------------------------------------------------------------------------
    public final void setAttribute(String key, String value)
    {
      Attribute attr;

      if (attributes == null) attributes = new Hashtable();
      attr = new Attribute(key, value);
      // The key is stored lower-cased, so setting the same attribute again in any case replaces
      // the earlier value.
      attributes.put(attr.getKey(), attr);
    }

    //-------------------------------------------------------------------------
    public final void writeOpen(StringBuffer buffer)
    {
      Enumeration attrEnum;
      Attribute attr;
      String value;

      buffer.append("<"+this.name);
      if (attributes != null)
      {
        // A Hashtable has no fixed iteration order, so the attribute order in the output is not
        // fixed.
        attrEnum = attributes.elements();
        while (attrEnum.hasMoreElements())
        {
          attr = (Attribute)attrEnum.nextElement();
          buffer.append(" "+attr.key);
          value = attr.value;
          // A null value writes the bare attribute name; other values are HTML-escaped inside
          // quotes.
          if (value != null)
          {
            buffer.append("=\""+HtmlWriter.escape(value)+"\"");
          }
        }
      }
      buffer.append(">");
    }

    //-------------------------------------------------------------------------
    public final void writeClose(StringBuffer buffer)
    {
      buffer.append("</"+this.name+">");
    }

    //=========================================================================
    private static final class Attribute
    {
      public String key;
      public String value;

      public Attribute(String key, String value)
      {
        this.key = key;
        this.value = value;
      }

      public final String getKey()
      {
        return key.toLowerCase();
      }
    }
  }
}
