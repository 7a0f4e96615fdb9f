/*
 * Shows a modal form with a message line and one labelled text or password field per entry, then
 * returns the typed strings. The constructor stores its arrays before calling build(), which
 * invokes createContent(). Passing false to the superclass keeps build() from running before those
 * fields are set. getValues() and validateInput() read the same fields array that createContent()
 * fills.
 */
package app.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import app.lang.Lang;

// a generic multi-fields dialog (dialog with multiple textfields)
//
public final class FieldsDialog extends OkCancelDialog {

  private String message;
  private String[] labels;
  private String[] defaults;
  private boolean[] secret;
  private int columns;
  private JLabel label;
  private JTextField[] fields;


  public FieldsDialog(Frame f, String title, String message,
                      String[] labels, String[] defaults, boolean[] secret,
                      int columns) {
    super(f,title,2,false);
    this.message = message;
    this.labels = labels;
    this.defaults = defaults;
    this.secret = secret;
    this.columns = columns;
    build();
  }


  protected final Component createContent() {
    GridPanel2 gp = new GridPanel2();
    int y = 0;

    label = new JLabel(message);
    BaseDialog.addToLayout(gp,label,0,y++,2,1,0.0,0.0);

    // labels.length sets the number of rows, so secret, and defaults when not null, must be at
    // least that long. The message sits on row 0 across both columns and entry i goes on row i+1.
    fields = new JTextField[labels.length];
    for (int i=0; i<fields.length; i++) {

      BaseDialog.addToLayout(gp,new FormLabel(labels[i]),0,y,1,1,0.0,0.0);

      fields[i] = secret[i] 
                   ? new JPasswordField(defaults!=null ? defaults[i] : "", columns) 
                   : new JTextField(defaults!=null ? defaults[i] : "", columns);
      BaseDialog.addToLayout(gp,fields[i],1,y++,1,1,1.0,0.0);

    }

    return gp;
  }


  public final String[] getValues() {
    String[] s = new String[fields.length];
    for (int i=0; i<fields.length; i++) {
      s[i] = secret[i] ? 
               new String(((JPasswordField)fields[i]).getPassword()) 
             : fields[i].getText();
    }
    return s;
  }


  public final boolean validateInput() {
    for (int i=0; i<fields.length; i++) {
      String s = secret[i] ? 
                  new String(((JPasswordField)fields[i]).getPassword()) 
                  : fields[i].getText();
      // Every field, secret or not, must be non-empty. The first empty one gets focus, and the
      // same error text is shown whatever its label.
      if (s.length() == 0) {
        showError(Lang.getStringOrEmpty("ui.password.errEmpty"));
        fields[i].requestFocus();
        return false;
      }
    }
    return super.validateInput();
  }

}
