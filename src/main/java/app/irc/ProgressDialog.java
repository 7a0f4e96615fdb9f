package app.irc;

import app.ui.BaseDialog;
import app.ui.UiUtils;
import app.lang.Lang;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * A progress display shown while closing.
 */
public final class ProgressDialog extends BaseDialog
{
  private int          current, maximum;
  private JProgressBar progressBar;

  public ProgressDialog(final JFrame parent, final int current, final int maximum)
  {
    super(parent, Lang.getDecodedString("ui.closing.title"), 2);

    this.current = current;
    this.maximum = maximum;

    // Create the user interface.
    buildUi();
  }

  /** Builds the user interface for this dialog. */
  private void buildUi()
  {
    // Create the progress bar.
    progressBar = new JProgressBar(0, maximum);
    progressBar.setStringPainted(true);
    // The bar shows work done, while current counts what is left. Example: maximum 10 and current
    // 7 show 3, which is 30%.
    progressBar.setValue(maximum - current);
    getContentPane().add("Center", progressBar);

    // Show the dialog.
    UiUtils.postToEdt(new Runnable() { public void run() { showDialog(); } });
  } // buildUi()

  /** Shows a pre-constructed dialog. */
  private void showDialog()
  {
    // Lay out, position and show the window.
    pack();
    centerOnParent();
    setVisible(true);
  }

  /** Dismisses the dialog. */
  public final boolean getCeObject()
  {
    // Always returns true after hiding and disposing the dialog.
    setVisible(false);
    dispose();
    return(true);
  }

  /**
   * Updates the display to show the given progress.
   */
  public final void setProgress(final int current)
  {
    // Same inversion as at construction: a smaller current fills more of the bar.
    progressBar.setValue(maximum - current);
  }
} // ProgressDialog
