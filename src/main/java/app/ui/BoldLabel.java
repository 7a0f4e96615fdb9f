/*
 * A JLabel whose font is kept bold: the constructors and the setFont override both keep the font's
 * name and size but force the bold style.
 */
package app.ui;

import java.awt.Font;

import javax.swing.JLabel;

public class BoldLabel extends JLabel {
  public BoldLabel() {
    super();
    initBold();
  }

  public BoldLabel(String text) {
    super(text);
    initBold();
  }

  private void initBold() {
    Font font = getFont();
    super.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
  }

  public void setFont(Font font) {
    super.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
  }
}
