package app.irc;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument.ElementSpec;

// presents an array of ElementSpecs as a TextElement
public final class ElementSpecIterator implements TextElement
{
  private ElementSpec []elements;
  private int index;
  
  private ElementSpecIterator( ElementSpec []elements) {
    this.elements = elements;
    reset();
  }
  public ElementSpecIterator() {
    this( null);
  }
  
  private void reset() { index = -1; };
  
  public final void setElements( ElementSpec []elements) {
    this.elements = elements;
    reset();
  }
  
  // moves to the next element, returns false if there is none
  public final boolean next()
  {
    index++;
    if (elements == null || index >= elements.length) { return false; }
    return true;
  }
  
  public final String getText() {
    return new String( elements[index].getArray(), elements[index].getOffset(), elements[index].getLength());
  }
  public final AttributeSet getAttributes() { return elements[index].getAttributes(); }
}
