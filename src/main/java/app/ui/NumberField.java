/*
 * A whole-number text field whose document refuses any edit that would leave text which does not
 * parse completely or falls outside the allowed range, playing an error sound instead. Kind 1
 * limits values to the int range and kind 2 to long. Optional inclusive bounds m..M, or a lower
 * bound alone, narrow this further. The same parse and range checks serve the typing filter, the
 * value getters and the ComboBoxEditor methods.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import app.Log;
import sound.SoundPlayer;

// an integer/long edit field, also usable as a combo box editor
//
public final class NumberField extends JTextField implements ComboBoxEditor {

  // 1 = integer, 2 = long
  private int kind;
  /**
   * The default-locale number format, set to integer-only parsing. It both writes values into the
   * text and parses them back.
   */
  private NumberFormat format;
  // bounded indicates if m,M are used/valid
  private boolean bounded = false;
  /**
   * Inclusive limits, checked only when bounded, or m alone when minimumOnly is set.
   */
  private long m, M;

  private boolean minimumOnly = false;
  private boolean maximumOnly = false;


  /**
   * setKind must run before setValue, because setValue formats through format and checks kind. A
   * start value outside m..M leaves the text empty.
   */
  private NumberField(long v, long m, long M, int columns, boolean longNumber) {
    super(columns);
    this.m = m;
    this.M = M;
    bounded = true;
    setKind(longNumber ? 2 : 1);
    setValue(v);
  }
  public NumberField(long v, long m, long M, int columns) { this(v,m,M,columns,false); }
  public NumberField(long v, long m, long M) { this(v,m,M,4,false); }

  /**
   * Unbounded, so only the int limits of kind 1 apply.
   */
  private NumberField(long v, int columns, boolean longNumber) {
    super(columns);
    setKind(longNumber ? 2 : 1);
    setValue(v);
  }
  public NumberField(long v, int columns) { this(v,columns,false); }
  /**
   * Starts with empty text, since no value is set.
   */
  public NumberField(long m, long M, boolean longNumber) {
    super(4);
    this.m = m;
    this.M = M;
    bounded = true;
    setKind(longNumber ? 2 : 1);
  }


  private void setKind(int _kind) {
    kind = _kind;
    format = NumberFormat.getNumberInstance();
    if (kind == 1 || kind == 2) format.setParseIntegerOnly(true);
  }


  /**
   * On a bounded field this replaces the lower bound, because isInRange checks bounded first and
   * uses the same m.
   */
  public final void setMinimum(long m) {
    minimumOnly = true;
    this.m = m;
  }


  // uses the default number format
  public final void setValue(long value) {
    // Values outside the range are ignored silently and the previous text is kept.
    if (isInRange(value)) {
      this.setText(format.format(value));
    }
  }


  private boolean isValidNumber(Number v) {
    if (v == null) return false;
    return isInRange(v.longValue());
  }


  /**
   * For example, with kind 1 and no bounds, 3000000000 exceeds Integer.MAX_VALUE and is rejected.
   */
  private boolean isInRange(long v) {
    if (bounded) {
      if (v<m || v>M) return false;
    } else if (minimumOnly) { if (v<m) return false;
    } else if (maximumOnly) { if (v>M) return false; }

    if (kind == 1) {
      if (v<Integer.MIN_VALUE || v>Integer.MAX_VALUE) return false;
    }

    return true;
  }


  private Number parseText(String text) throws Exception{

    ParsePosition pos = new ParsePosition(0);
    Number v = format.parse(text,pos);
    int errIdx = pos.getErrorIndex();
    int len = pos.getIndex();

    // The whole text must be consumed. For "12a" parsing stops at index 2 of 3, and for "1.5"
    // integer-only parsing stops at the dot, so both throw. Empty text sets the error index and
    // throws too.
    if (errIdx != -1 || len != text.length()) throw (new Exception("Wrong format!"));

    return v;
  }


  // if string has wrong format, ignore
  private void setFromText(String text) {

    // Unparseable or out-of-range text only plays the error sound and leaves the field unchanged.
    try {
      Number v = parseText(text);

      // check for a valid value; if ok, we have a validated value
      long lv = v.longValue();
      // not valid value ?
      if (!isValidNumber(v)) {
        SoundPlayer.play("error");
      }
      // set the long value
      else setValue(lv);
    } catch (Exception ex) {
      SoundPlayer.play("error");
    }
  }


  public final boolean isTextValid() {
    try {
      String text = this.getText();
      // Empty text counts as invalid here, although the document allows clearing the field.
      if (text == null || text.length()==0) throw new Exception();
      return isValidNumber(parseText(text));
    } catch (Exception ex) { return false; }
  }


  /**
   * Text that cannot be parsed gives 0. A parsed value out of range still comes back as is, with
   * only a sound.
   */
  public final int intValue() { return (int) getValueOr(0L); }
  private long longValue() { return getValueOr(0L); }


  // extract long value. if string has wrong format, return alternative value
  private long getValueOr(long alt) {
    long v = alt;                                   //alternative
    try {
      Number num = parseText(this.getText());
      v = num.longValue();
      if (!isInRange(v)) SoundPlayer.play("error");
    } catch (Exception ex) { SoundPlayer.play("error"); }
    return v;
  }


  // 
  // IMPLEMENTED METHODS/CLASSES FOR ComboBoxEditor
  //
  protected final Document createDefaultModel() { return new NumberDocument(); }

  public final Component getEditorComponent() { return this; }

  public final void setItem(Object anObject) {
    if (anObject instanceof Integer) { setValue(((Integer)anObject).longValue()); }
    else if (anObject instanceof Long) { setValue(((Long)anObject).longValue()); }
    else if (anObject == null) { setText(""); }
    else {
      String s;
      if (anObject instanceof String) s = (String)anObject;
      else s = anObject.toString();
      setFromText(s);
    }
  }

  public final Object getItem() {
    // Boxes the current value in the type that matches kind.
    if (kind == 1) return new Integer(intValue());
    else if (kind == 2) return new Long(longValue());
    else return null;
  }

  public final void selectAll() { super.selectAll(); }

  // listener methods of ComboBoxEditor, delegated to the text field
  public final void addActionListener(ActionListener l) { super.addActionListener(l); }
  public final void removeActionListener(ActionListener l) { super.removeActionListener(l); }



  // inner class: custom format document
  //
  private final class NumberDocument extends PlainDocument {

    // overwrite textfield's default implementations
    //
    public final void insertString(int offs, String str, AttributeSet a) 
      throws BadLocationException {

      // Inserted text is trimmed first, so spaces never reach the document. The resulting full
      // text is then built and tested. Typing "3" at offset 1 of "12" checks "132". A lone "-"
      // typed into an empty field is refused, because "-" does not parse.
      if (str == null) return;
      String s = str.trim();
      if (s.length() == 0) return;

      try {
        int len = getLength();
        String check = null;
        String before = offs>0 ? getText(0,offs) : "";
        check = before+s;
        if (offs<len) {
          String after = getText(offs,len-offs);
          check += after;
        }

        if (isAcceptable(check)) super.insertString(offs,s,a);
      } catch (Exception ex) { if (Log.verbose) ex.printStackTrace(); }
    }


    // if any exception is thrown by parseText(), value is not acceptable
    private boolean isAcceptable(String checkTxt) {

      // Any parse failure or range miss counts as unacceptable and plays the error sound.
      try {
        Number v = parseText(checkTxt);
        if (isValidNumber(v)) {
          return true;
        } else SoundPlayer.play("error");
      }
      catch (Exception ex) { SoundPlayer.play("error"); }

      return false;
    }


    public final void remove(int offs, int len) throws BadLocationException {

      // The text left after the deletion is built from the parts before and after the removed
      // span. Deleting everything is always allowed, so the field can be cleared. Otherwise the
      // rest must parse: removing "5" from "-5" leaves "-", so the deletion is refused.
      if (len == 0) return;

      try {
        int docLen = getLength();
        String check = null;
        String before = offs>0 ? getText(0,offs) : "";
        int offs2 = offs+len;
        // part forward offs (if any)
        String after = offs2<docLen ? getText(offs2,docLen-offs2) : "";
        check = before + after;
        int checkLen = check.length();

        // empty string (OR) string in valid format ?
        if (checkLen == 0) super.remove(offs,len);
        else if (isAcceptable(check)) super.remove(offs,len);
      } catch (Exception ex) { if (Log.verbose) ex.printStackTrace(); }
    }
  } // end class NumberDocument

}
