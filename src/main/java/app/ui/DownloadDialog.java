/*
 * Downloads one URL into a local file inside a transfer dialog that shows the source and
 * destination. run() calls download on the current thread. download checks the inherited abort
 * flag, opens the stream and creates the output file, then registers a LinkEntry through
 * startTransfer and copies in 4096-byte blocks into the inherited transferred counter. Exits
 * before startTransfer end with getCeObject; later exits close both streams and call
 * finishTransfer with 1 on success, 2 on abort and 3 on failure.
 */
package app.ui;

import app.Log;
import app.irc.WindowManager;
import app.lang.Lang;
import app.util.MutableInt;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class DownloadDialog extends TransferDialog {
  private URL url;
  private File target;
  private JLabel sourceLabel, destLabel;

  public DownloadDialog(Dialog parent, WindowManager.FrameOwner owner, URL url, File target, int mode) {
    super(parent, Lang.getDecodedString("ui.dl.title"), owner, mode, false);

    this.url = url;
    this.target = target;

    // addExtraRows dereferences url and target, so both are assigned before init() in case it lays
    // out the rows.
    init();
  }

  public DownloadDialog(Frame parent, WindowManager.FrameOwner owner, URL url, File target, int mode) {
    super(parent, Lang.getDecodedString("ui.dl.title"), owner, mode, false);

    this.url = url;
    this.target = target;

    init();
  }

  /**
   * Adds the source and destination rows starting at row.value, with labels in column 0 and values
   * in column 1, and hands row.value back two higher so later rows follow them.
   */
  protected final void addExtraRows(JPanel panel, MutableInt row) {
    int y = row.value;

    addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.dl.source") + ": "), 0, y, 1, 1, 0, 0);
    addToLayout(panel, sourceLabel = new JLabel(url.toString()), 1, y, 1, 1, 1, 0);

    addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.dl.dest") + ": "), 0, ++y, 1, 1, 0, 0);
    addToLayout(panel, destLabel = new JLabel(target.toString()), 1, y, 1, 1, 1, 0);

    y++;
    row.value = y;
  }

  private boolean download(URL url, File file) {
    if (aborted) {
      getCeObject();
      return false;
    }
    long total = 0;
    InputStream iStream = null;
    OutputStream oStream;

    try {
      // openStream makes its own connection, so the content length and response code below come
      // from a second connection to the same URL; getContentLength gives -1 when the length is
      // unknown.
      iStream = new BufferedInputStream(url.openStream());
      URLConnection uc = url.openConnection();
      total = uc.getContentLength();

      if (uc instanceof HttpURLConnection) {
        HttpURLConnection huc = (HttpURLConnection)uc;
        int code = huc.getResponseCode();
        // Only HTTP 200 continues; any other code becomes an exception, so the read-error branch
        // reports it and closes the stream.
        if (code == HttpURLConnection.HTTP_OK) {
        } else {
          throw new Exception("HTTP error " + code);
        }
      }
    } catch (Exception ex1) {
      showError(Lang.formatOne("ui.dl.errRead", url.toString()));
      if (iStream != null) {
        try {
          iStream.close();
        } catch (Exception ex) {}
      }
      getCeObject();
      return false;
    }

    try {
      oStream = new BufferedOutputStream(new FileOutputStream(file));
    } catch (Exception ex2) {
      showError(Lang.formatOne("ui.dl.errCreate", file.toString()));
      try {
        // iStream is non-null here, because this point is reached only after openStream succeeded.
        iStream.close();
      } catch (Exception ex) {}
      getCeObject();
      return false;
    }

    sourceLabel.setText(url.toString());
    destLabel.setText(file.toString());
    startTransfer(new LinkEntry(this, total, url, file));
    // Only a reported length of exactly zero skips copying; an unknown length of -1 still copies
    // until the end of the stream.
    if (total == 0) {
      // nothing to transfer
      try {
        iStream.close();
      } catch (Exception ex) {}
      try {
        oStream.close();
      } catch (Exception ex) {}
      finishTransfer(1);
      return true;
    }

    byte[] buffer = new byte[4096];
    while (true) {
      if (aborted) {
        finishTransfer(2);

        try {
          iStream.close();
        } catch (Exception ex1) {
          if (Log.verbose) ex1.printStackTrace();
        }

        try {
          oStream.close();
        } catch (Exception ex2) {
          if (Log.verbose) ex2.printStackTrace();
        }
        // The partly written file is removed, so an aborted download leaves no output behind.
        deleteTempFile(file);

        return false;
      }
      try {
        int count;
        // read returns -1 at the end of the stream, which ends the loop; a positive count is
        // written and added to the progress counter.
        if ((count = iStream.read(buffer, 0, buffer.length)) > 0) {
          oStream.write(buffer, 0, count);
          transferred += count;
        } else {
          break;
        }
      } catch (Exception ex3) {
        if (Log.verbose) ex3.printStackTrace();
        showError(Lang.getStringOrEmpty("ui.dl.errFailed"));
        try {
          iStream.close();
        } catch (Exception ex) {}
        try {
          oStream.close();
        } catch (Exception ex) {}
        deleteTempFile(file);

        finishTransfer(3);
        return false;
      }
    }
    try {
      iStream.close();
    } catch  (Exception ex1) {}
    try {
      // Closing flushes the buffered output, so a failure here counts as a failed download and the
      // file is deleted.
      oStream.close();
    } catch (Exception ex4) {
      deleteTempFile(file);
      showError(Lang.formatOne("ui.dl.errClose", file.toString()));

      finishTransfer(3);
      return false;
    }

    // download done
    finishTransfer(1);
    return true;
  }


  /**
   * The boolean from download is dropped; the outcome reaches the dialog only through
   * finishTransfer, showError and getCeObject.
   */
  public final void run() {
    download(url, target);
  }
}
