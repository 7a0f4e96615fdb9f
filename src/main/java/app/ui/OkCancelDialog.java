package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import app.Log;
import app.lang.Lang;
import app.util.ValueHolder;

// standard dialog with ok/cancel buttons
//
public abstract class OkCancelDialog extends BaseDialog {

  private boolean cancelEnabled = true;
  public boolean confirmed = false;

  // creation of user content - called when user content is needed
  // (NOTE: method 'build' MUST CALL IT!)
  protected abstract Component createContent();


  /**
   * With construct=false the subclass must call build() itself, after its own fields are set.
   */
  public OkCancelDialog(Frame f, String title, int type, boolean construct) {
    super(f,title,type);
    if (construct) build();
  }
  public OkCancelDialog(Dialog d, String title, int type, boolean construct){
    super(d,title,type);
    if (construct) build();
  }


  public final void disableCancel() { cancelEnabled = false; }


  protected void build() {

    // Closing the window counts as Cancel.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        getCeObject();
      }
    });

    this.setResizable(true);
    Container content = getContentPane();
    Component c = createContent();
    if (c != null) content.add("Center",c);

    // get button panel
    JPanel panel = new JPanel();
    ValueHolder defH = new ValueHolder();

    if (createButtons(panel,defH)) {
      content.add("South",panel);
      JButton defB = (JButton)defH.value;
      if (defB != null) {
        this.setDefaultButton(defB);
      }
    }

    // pack() must come before centerOnParent(), which centres using the packed size.
    pack();
    centerOnParent();

    // In mode 2 with a parent, this call blocks until the dialog is hidden, so build() returns
    // only after the dialog closes.
    setVisible(true);
  }


    /*
     * default implementation for ok/cancel
     * if there's another configuration requirement, this function can be overwritten
     * @param panel the panel where to put the created buttons
     * @param defH receives the default button
     * @return true if the button panel is to be added
     */
  public boolean createButtons(JPanel panel, ValueHolder defH) {

    JButton ok = new JButton(Lang.getStringOrEmpty("ui.button.ok"));
    ok.setMnemonic(Lang.getChar("ui.button.okChar"));
    ok.setDefaultCapable(true);
    ok.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { onOk(); }
    });
    panel.add(ok);
    // OK becomes the root pane's default button, so Enter triggers onOk().
    defH.value = ok;

    if (cancelEnabled) {
      JButton cancel = new JButton(Lang.getStringOrEmpty("ui.button.cancel"));
      cancel.setMnemonic(Lang.getChar("ui.button.cancelChar"));
      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { onCancel(); }
      });
      panel.add(cancel);
    }

    return true;
  }


  // shows the dialog again; only meant for dialogs without auto dispose
  public final void showAgain() {
    // Only logs. The dialog is still shown even though dispose() may already have released its
    // components.
    if (autoDispose && Log.verbose) Log.log("error: showAgain not allowed in this dialog!!!"); 
    pack();
    centerOnParent();

    setVisible (true);
  }


  public final boolean getCeObject() { return onCancel(); }


    /**
     * can be overwritten to add data validation
     * @return true if dialog data is valid
     */
  protected boolean validateInput() { return true; }


    /**
     * called when user presses Ok.
     * if this method returns false, the dialog must not be closed/disposed.
     * @return true if dialog really allowed to be closed
     */
  protected boolean onOk() {

    // On failed validation the dialog stays open and confirmed keeps its value.
    if (!validateInput()) return false;
    // Set before hiding, so a caller blocked in setVisible(true) reads the final result.
    confirmed = true;
    setVisible(false);
    dispose();
    return true;
  }


    /**
     * called when user presses Cancel
     * @see onOk
     */
  protected boolean onCancel() {
    confirmed = false;
    setVisible(false);
    dispose();
    return true;
  }

}
