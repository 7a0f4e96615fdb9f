package app.irc;

import java.awt.Color;
import java.util.Stack;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Turns formatting events into styled element specs, which are then
 * inserted into a <tt>IrcDocument</tt>. Formatting is kept in
 * <tt>Style</tt> objects cloned from a base style.
 */
public final class StyleBuilder extends AttributeFormatter
{
  /**
   * The base style.
   */
  private Style baseStyle;

  /**
   * The destination document.
   */
  private IrcDocument doc;

  /**
   * The currently active style.
   */
  private Style currentStyle;

  /**
   * The context stack. Only created if needed.
   */
  private Stack styleStack;

  /**
   * The elements we've generated. Reset by resetState().
   */
  private Vector elements;

  //*****************************************************************************

  /**
   * Creates and initializes the text formatting object.
   *
   * @param      lexer       The source we get all our work from.
   * @param      baseStyle   The style to clone and use as the default style.
   * @param      destDoc     The document we're creating styles for.
   */
  public StyleBuilder(final TextElement lexer, final Style baseStyle,
    final IrcDocument destDoc)
  {
    super(lexer, false);
    this.baseStyle   = baseStyle;
    this.doc         = destDoc;
    resetState();
    // The base-style state is saved right after resetState fills it in; reset2 calls restoreState.
    saveState();
  }

  /**
   * Copies the attributes for the base style into the context. Necessary
   * for setup and at reset time.
   */
  protected final void resetState()
  {
    String temp;
    temp = (String)baseStyle.getAttribute("irc-plain");
    // Flags are stored as the strings "on" and "off"; a missing value or any other value counts as
    // off.
    plain = temp != null && temp.equals("on");
    bold = StyleConstants.isBold(baseStyle);
    underline = StyleConstants.isUnderline(baseStyle);
    italic = StyleConstants.isItalic(baseStyle);
    overstrike = StyleConstants.isStrikeThrough(baseStyle);
    foreground = StyleConstants.getForeground(baseStyle);
    background = StyleConstants.getBackground(baseStyle);
    temp = (String)baseStyle.getAttribute("irc-link");
    link = temp != null && temp.equals("on");
    temp = (String)baseStyle.getAttribute("irc-url");
    url = temp != null && temp.equals("on");
    temp = (String)baseStyle.getAttribute("irc-color-inverse");
    inverse = temp != null && temp.equals("on");
    temp = (String)baseStyle.getAttribute("irc-font-prop");
    proportional = temp != null && temp.equals("on");
    fontSize = new Integer(StyleConstants.getFontSize(baseStyle));
    icon = null;

    // A null current style makes the next putAttribute start from a fresh clone of the base style.
    currentStyle = null;
    elements = new Vector();
  }

  //*****************************************************************************

  /**
   * Sets an attribute on the current style, cloning the base style first
   * if there is no current style yet.
   */
  private void putAttribute(final String key, final Object value)
  {
    // The base style is cloned first, so attribute changes never touch the shared base style.
    if (currentStyle == null)
      currentStyle = doc.cloneStyle(baseStyle);

    currentStyle.addAttribute(key, value);
  }

  /**
   * Starts a new text segment from the base style.
   */
  public final boolean writePlainSpan(final StringBuffer renderer,
    final boolean on)
  {
    // A plain span always restarts from the base style, dropping any formatting set before it.
    currentStyle = doc.cloneStyle(baseStyle);
    currentStyle.addAttribute("irc-plain", on ? "on" : "off");
    return true;
  }

  /** Starts or ends a link. */
  public final void writeLink(final StringBuffer renderer,
    final UrlLink iterator, final boolean on)
  {
    if (on)
    {
      // Create a new style with the right formatting by default.
      if (styleStack == null) styleStack = new Stack();
      // The current style, which may be null, is pushed so the matching close restores it exactly;
      // nested links stack.
      styleStack.push(currentStyle);
      currentStyle = doc.cloneStyle(currentStyle);

      currentStyle.addAttribute("irc-link", "on");
      // Without this attribute the text still looks like a link, but LinkTextPane finds no link
      // info there and clicks do nothing.
      if (iterator != null)
        currentStyle.addAttribute("cbirc-linkinfo", iterator);

      StyleConstants.setUnderline(currentStyle, true);
      StyleConstants.setForeground(currentStyle, IrcDocument.linkUnderlineColor);
      StyleConstants.setFontFamily(currentStyle,
        IrcDocument.fixedFont.getFamily());
    }
    else
    {
      // Reset the current attributes.
      if (styleStack != null && !styleStack.isEmpty())
        currentStyle = (Style)styleStack.pop();
    }
  }

  /**
   * Marks a URL. Nothing is done with it here.
   */
  public final void setLinkUrl(final UrlLink iterator, final boolean on)
  {
  }

  /** Turns bold text on or off. */
  public final void writeBold(final StringBuffer renderer, final boolean on)
  {
    putAttribute("irc-bold", on ? "on" : "off");
    // putAttribute above guarantees currentStyle is non-null here.
    StyleConstants.setBold(currentStyle, on);
  }

  /** Turns underlined text on or off. */
  public final void writeUnderline(final StringBuffer renderer, final boolean on)
  {
    putAttribute("irc-underline", on ? "on" : "off");
    StyleConstants.setUnderline(currentStyle, on);
  }

  /** Turns italic text on or off. */
  public final void writeItalic(final StringBuffer renderer, final boolean on)
  {
    putAttribute("irc-italic", on ? "on" : "off");
    StyleConstants.setItalic(currentStyle, on);
  }

  /** Turns overstriked text on or off. */
  public final void writeOverstrike(final StringBuffer renderer, final boolean on)
  {
    putAttribute("irc-overstrike", on ? "on" : "off");
    StyleConstants.setStrikeThrough(currentStyle, on);
  }

  /**
   * Swaps the foreground and background colors of the base state.
   */
  public final boolean writeInverse(final StringBuffer renderer,
    final boolean enable)
  {
    putAttribute("irc-color-inverse", enable ? "on" : "off");
    // This uses the base-state colors loaded by resetState, not the colors currently applied.
    StyleConstants.setForeground(currentStyle, enable ? background : foreground);
    StyleConstants.setBackground(currentStyle, enable ? foreground : background);
    return true;
  }

  /**
   * Notifies the renderer that the following text should be rendered with
   * a proportional or fixed-pitch font.
   */
  public final void writeProportional(final StringBuffer renderer,
    final boolean enable)
  {
    putAttribute("irc-font-prop", enable ? "on" : "off");
    StyleConstants.setFontFamily(currentStyle, (enable ? IrcDocument.propFont :
      IrcDocument.fixedFont).getFamily());
  }

  /** Sets the font size, or the base style's size if none is given. */
  public final void writeFontSize(final StringBuffer renderer,
    final Integer fontSize)
  {
    final int usedFontSize = fontSize != null ? fontSize.intValue() :
                              StyleConstants.getFontSize(baseStyle);
    // A missing size is recorded as the IrcDocument.minusOne marker, while the style itself gets
    // the base size.
    putAttribute("irc-font-size", fontSize != null ? fontSize :
                                  IrcDocument.minusOne);
    StyleConstants.setFontSize(currentStyle, usedFontSize);
  }

  /** Sets the right style for text colors. */
  public final void writeColors(final StringBuffer renderer,
    final boolean hasForeground, final Color foreground,
    final boolean defaultForeground, final boolean hasBackground,
    final Color background, final boolean defaultBackground)
  {
    if (hasForeground)
    {
      // A default color is recorded as the clearColor marker, but the style still shows the given
      // color.
      putAttribute("irc-color-fg", defaultForeground ? IrcDocument.clearColor : foreground);
      StyleConstants.setForeground(currentStyle, foreground);
    }

    if (hasBackground)
    {
      putAttribute("irc-color-bg", defaultBackground ? IrcDocument.clearColor :
                    background);
      StyleConstants.setBackground(currentStyle, background);
    }
  }

  /**
   * Model element creation: splits the text at line breaks and adds
   * content and line break element specs for it.
   */
  public final void writeText(final StringBuffer renderer, final String text)
  {
    // Iterate through the \n and \r characters.
    int p = 0;
    for (; ;)
    {
      // Find the next line break.
      int q    = text.indexOf('\n', p);
      int q2   = text.indexOf('\r', p);
      if (q == -1 && q2 == -1) break;

      // Example: in "ab\r\ncd" '\n' is at 3 and '\r' at 2, so the break starts at 2.
      q =  q  == -1 ? q2 :      // no '\n'
          (q2 == -1 ? q  :      // no '\r'
           Math.min(q, q2));    // both are present

      // Write text up to the line break.
      if (p < q)
      {
        final char data[] = text.substring(p, q).toCharArray();
        elements.addElement(new DefaultStyledDocument.ElementSpec(currentStyle,
          DefaultStyledDocument.ElementSpec.ContentType, data, 0, data.length));
      }

      // Handle the newlines; "\r\n" counts as one.
      final char oldChar = text.charAt(q);
      // "\r\n" consumes 2 and makes one break. A lone '\r' or '\n' consumes 1, so "\n\r" gives two
      // breaks.
      int consume = 1;

      if (oldChar == '\n') ;
      else if (q + 1 < text.length() && text.charAt(q+1) == '\n') consume++;
      elements.addElement(new IrcDocument.LineBreakSpec(1));

      p = q + consume;
    }

    // Ok, no more special characters. Write the rest of the data.
    if (p < text.length())
    {
      final char data[] = text.substring(p).toCharArray();
      elements.addElement(new DefaultStyledDocument.ElementSpec(currentStyle,
        DefaultStyledDocument.ElementSpec.ContentType, data, 0, data.length));
    }

    // Start the following text from a copy of the current style.
    if (currentStyle != null)
      currentStyle = doc.cloneStyle(currentStyle);
  }

  /**
   * Resets this style renderer.
   */
  public final void reset2()
  {
    restoreState();
  }

  //*****************************************************************************

  /**
   * Returns the element specs built from the generated elements.
   *
   * @param      start       The position passed on to the document.
   */
  private DefaultStyledDocument.ElementSpec[] takeElements(final int start)
  {
    return doc.buildSpecs(elements, start);
  }

  /**
   * Puts the accumulated elements into the document.
   */
  public final void flushElements(final int start)
  {
    // Add them into the document.
    final DefaultStyledDocument.ElementSpec[] eles = takeElements(start);

    // The specs go in at the same start that was passed to buildSpecs.
    doc.insertSpecsAt(eles, start);
  }
} // StyleBuilder
