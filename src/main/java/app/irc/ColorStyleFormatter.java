/*
 * Turns formatting changes into markup appended to a StringBuffer, with the output chosen by a
 * numeric mode. Mode 2 writes tags wrapped in \006 characters. Modes 1 and 3 write single control
 * characters for bold, underline, inverse, reset and colour. Modes 2 and 3 also write the \006
 * tags for italic, overstrike, links and font size, and any other mode writes nothing.
 */
package app.irc;

import java.awt.Color;

// writes text spans, colours and styles into a StringBuffer,
// depending on the output mode
public final class ColorStyleFormatter extends AttributeFormatter
{
  private int mode;
  
  public ColorStyleFormatter( TextElement elements, int mode) {
    super( elements, false);
    this.mode = mode;
    // Order matters: the state is reset first, so the state that gets saved is the reset one.
    resetState();
    saveState();
  }
  
  public final boolean writePlainSpan( StringBuffer text, boolean last)
  {
    if( mode == 2 )
      text.append( "\006N\006");
    else if( mode == 3 || mode == 1 )
      text.append( "\017");
    return true;
  }
    
  public final void writeLink( StringBuffer text, UrlLink link, boolean restore)
  {
    if( mode == 3 || mode == 2 ) {
      text.append( restore ? "\006L\006" : "\006L-\006");
    }
  }
  public final void setLinkUrl( UrlLink link, boolean restore)
  {
  }
  
  public final void writeBold( StringBuffer text, boolean restore)
  {
    // In modes 1 and 3 the same control character is written whether the style starts or ends, as
    // it toggles the style.
    if( mode == 2 ) {
      text.append( restore ? "\006B\006" : "\006B-\006");
    }
    else if( mode == 3 || mode == 1 ) 
      text.append( "\002");
  }
  
  public final void writeUnderline( StringBuffer text, boolean restore)
  {
    if( mode == 2 ) {
      text.append( restore ? "\006U\006" : "\006U-\006");
    }
    else if( mode == 3 || mode == 1 )
      text.append( "\037");
  }
  
  public final void writeItalic( StringBuffer text, boolean restore)
  {
    if( mode == 3 || mode == 2 )
      text.append( restore ? "\006I\006" : "\006I-\006");
  }
  
  public final void writeOverstrike( StringBuffer text, boolean restore)
  {
    if( mode == 3 || mode == 2 )
      text.append( restore ? "\006S\006" : "\006S-\006");
  }
  
  public final boolean writeInverse( StringBuffer text, boolean restore)
  {
    if( mode == 2 )
      text.append( restore ? "\006V\006" : "\006V-\006");
    else if( mode == 3 || mode == 1 )
      text.append( "\026");
    return true;
  }
  
  public final void writeProportional( StringBuffer text, boolean restore)
  {
    if( mode == 2 )
      text.append( restore ? "\006PP\006" : "\006PF\006");
    else if( mode == 3 || mode == 1 )
      text.append( "\005");
  }
  
  // ////////////////////////////////////////////////////////// //
  
  public final void writeFontSize( StringBuffer text, Integer newSize)
  {
    if( mode == 3 || mode == 2 )
      text.append( (newSize != null) ? ("\006F"+ newSize.toString()+"\006") : "\006F\006");
  }
  
  public final void writeColors( StringBuffer text, boolean fgRestore, Color fgCol, boolean fgDefault, boolean bgRestore, Color bgCol, boolean bgDefault)
  {
    if( mode == 2 ) {
      // Mode 2 packs both colours into one tag. Each restored colour adds its hex form, or '.' for
      // the default, so a foreground hex plus a default background gives \006C followed by the
      // hex, a '.', and \006.
      String cs = "";
      if( fgRestore )
        cs += (fgDefault ? "." : Message.colorToHex( fgCol));
      if( bgRestore )
        cs += (bgDefault ? "." : Message.colorToHex( bgCol));
      
      text.append( "\006C"+ cs +"\006");
    }
    else if( mode == 3 || mode == 1 )
    {
      // look up both colours in the palette
      int ni = ColorPickerDialog.indexOfColor( Message.paletteAlt, fgCol);
      int nb = ColorPickerDialog.indexOfColor( Message.paletteAlt, bgCol);
      // A background missing from the palette is dropped. A missing foreground is dropped too when
      // there is no background; otherwise index 1 stands in, since a background can only follow a
      // foreground number. With the foreground at index 4 and the background at 12 this writes
      // \003 then 04,12.
      if( nb == -1 ) bgRestore = false;
      if( ni == -1 )
        if( !bgRestore ) fgRestore = false;
        else ni = 1;
      if( fgRestore || bgRestore )
      {
        text.append( "\003" + colorCode( ni));
        if( bgRestore )
          text.append( "," + colorCode( nb));
      }
    }
  }
  
  private static String colorCode( int code)
  {
    // Always two digits, so a digit at the start of the following text is not read as part of the
    // colour number: 4 becomes 04.
    return code < 10 ? ("0" + code) : ("" + code);
  }
}
