package app.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * One line of status text at the bottom of a window.
 */
public class StatusBar extends JLabel {
  public StatusBar() {
    setBorder(BorderFactory.createLoweredBevelBorder());
  }

  /**
   * Keeps the height of one text line, also while the text is empty.
   */
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    size.height = Math.max(size.height, getFontMetrics(getFont()).getHeight() + getInsets().top + getInsets().bottom);
    return size;
  }
}
