package app.irc;

import javax.swing.text.AttributeSet;

/** an element of text with a hidden state and attributes */
public interface TextElement {
  
    /** returns true if the element is hidden. */
  boolean isHidden();
  /** returns attributes for this element */
  AttributeSet getAttributes2();
  
  String getCeObject();
  
} /* end interface TextElement */
