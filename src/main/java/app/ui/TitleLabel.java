/*
 * Bold heading label; the second constructor also sets the text's horizontal alignment.
 */
package app.ui;

/**
 * Bold heading label.
 */
public class TitleLabel extends BoldLabel {
  public TitleLabel(String text) {
    super(text);
  }

  public TitleLabel(String text, int alignment) {
    super(text);
    setHorizontalAlignment(alignment);
  }
}
