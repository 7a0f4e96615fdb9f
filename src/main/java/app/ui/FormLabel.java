package app.ui;

import javax.swing.JLabel;

/**
 * Caption of a form row.
 */
public class FormLabel extends JLabel {
  public FormLabel(String text) {
    super(text);
  }
}
