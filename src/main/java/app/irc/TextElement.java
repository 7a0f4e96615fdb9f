package app.irc;

import javax.swing.text.AttributeSet;

/** steps through runs of text with their attributes */
public interface TextElement {
  
    /** moves to the next run; false when there is none. */
  boolean next();
  /** returns attributes for this element */
  AttributeSet getAttributes();
  
  String getText();
  
} /* end interface TextElement */
