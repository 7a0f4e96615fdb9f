/*
 * A file chooser that asks for confirmation before approving a file that already exists.
 */
package app.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import app.lang.Lang;

public final class ConfirmingFileChooser extends JFileChooser {
  public ConfirmingFileChooser(File dir) {
    super(dir);
  }

  public final void approveSelection() {
    File file = getSelectedFile();
    if (file.exists()) {
      int decision = UiUtils.confirmDialog(this, Lang.formatOne("ui.savefile.overwrite", file.toString()), getApproveButtonText());
      // confirmDialog offers OK and Cancel, and JOptionPane's OK_OPTION equals YES_OPTION, so OK
      // continues; Cancel or closing returns with the chooser still open.
      if (decision != JOptionPane.YES_OPTION) return;
    }
    super.approveSelection();
  }
}
