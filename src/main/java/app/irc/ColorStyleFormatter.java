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
    resetState();
    saveState();
  }
  
  public final boolean writePlainSpan( StringBuffer text, boolean last)
  {
    if( mode == 2 )
      text.append( "");
    else if( mode == 3 || mode == 1 )
      text.append( "");
    return true;
  }
    
  public final void writeLink( StringBuffer text, UrlLink link, boolean restore)
  {
    if( mode == 3 || mode == 2 ) {
      text.append( restore ? "" : "");
    }
  }
  public final void setLinkUrl( UrlLink link, boolean restore)
  {
  }
  
  public final void writeBold( StringBuffer text, boolean restore)
  {
    if( mode == 2 ) {
      text.append( restore ? "" : "");
    }
    else if( mode == 3 || mode == 1 ) 
      text.append( "");
  }
  
  public final void writeUnderline( StringBuffer text, boolean restore)
  {
    if( mode == 2 ) {
      text.append( restore ? "" : "");
    }
    else if( mode == 3 || mode == 1 )
      text.append( "");
  }
  
  public final void writeItalic( StringBuffer text, boolean restore)
  {
    if( mode == 3 || mode == 2 )
      text.append( restore ? "" : "");
  }
  
  public final void writeOverstrike( StringBuffer text, boolean restore)
  {
    if( mode == 3 || mode == 2 )
      text.append( restore ? "" : "");
  }
  
  public final boolean writeInverse( StringBuffer text, boolean restore)
  {
    if( mode == 2 )
      text.append( restore ? "" : "");
    else if( mode == 3 || mode == 1 )
      text.append( "");
    return true;
  }
  
  public final void writeProportional( StringBuffer text, boolean restore)
  {
    if( mode == 2 )
      text.append( restore ? "" : "");
    else if( mode == 3 || mode == 1 )
      text.append( "");
  }
  
  // ////////////////////////////////////////////////////////// //
  
  public final void writeFontSize( StringBuffer text, Integer newSize)
  {
    if( mode == 3 || mode == 2 )
      text.append( (newSize != null) ? (""+ newSize.toString()+"") : "");
  }
  
  public final void writeColors( StringBuffer text, boolean fgRestore, Color fgCol, boolean fgDefault, boolean bgRestore, Color bgCol, boolean bgDefault)
  {
    if( mode == 2 ) {
      String cs = "";
      if( fgRestore )
        cs += (fgDefault ? "" : Message.colorToHex( fgCol));
      if( bgRestore )
        cs += (bgDefault ? "" : Message.colorToHex( bgCol));
      
      text.append( ""+ cs +"");
    }
    else if( mode == 3 || mode == 1 )
    {
      // look up both colours in the palette
      int ni = ColorPickerDialog.indexOfColor( Message.paletteAlt, fgCol);
      int nb = ColorPickerDialog.indexOfColor( Message.paletteAlt, bgCol);
      if( nb == -1 ) bgRestore = false;
      if( ni == -1 )
        if( !bgRestore ) fgRestore = false;
        else ni = 1;
      if( fgRestore || bgRestore )
      {
        text.append( "" + colorCode( ni));
        if( bgRestore )
          text.append( "" + colorCode( nb));
      }
    }
  }
  
  private static String colorCode( int code)
  {
    return code < 10 ? ("" + code) : ("" + code);
  }
}
