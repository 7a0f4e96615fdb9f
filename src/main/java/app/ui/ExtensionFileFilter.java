/*
 * Accepts files by extension and can serve both as a Swing chooser filter and as a
 * java.io.FileFilter. Directories always pass. Mode 1 also requires a readable file and mode 2 a
 * writable one, and an extension of "*" then accepts any name.
 */
package app.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import app.lang.Lang;

public final class ExtensionFileFilter extends FileFilter implements java.io.FileFilter {
  private String extension;
  private String description;
  private int mode;

  public ExtensionFileFilter(String descr, boolean localized, String ext, int mode) {
    description = (localized ? Lang.getStringOrEmpty(descr) : descr);
    extension = ext.toLowerCase();
    this.mode = mode;
  }

  public final boolean accept(File file) {
    if ((file == null) || (extension == null)) return false;
    if (file.isDirectory()) return true;
    switch (mode) {
      case 1:
        if (! file.canRead()) return false;
        break;
      case 2:
        if (! file.canWrite()) return false;
        break;
      case 0:
      default:
    }

    if (extension.equals("*")) return true;

    String path = file.getName();
    // Both sides are lower-cased, so "txt" matches "Notes.TXT", while a file named just "txt"
    // fails because it has no dot.
    path = path.toLowerCase();
    return path.endsWith("." + extension);
  }

  public final String getDescription() {
    return description;
  }
}
