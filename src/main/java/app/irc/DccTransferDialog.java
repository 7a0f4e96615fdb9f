/*
 * A transfer dialog for one DCC file transfer. The title is picked by direction, the UI is built,
 * and the dialog then registers itself as the record's listener. addExtraRows adds file, peer and
 * optional encryption rows to the form, advancing the shared row counter it is given. The
 * listener-style setters forward to TransferDialog methods: setProgress stores the byte count,
 * setPercent calls finishTransfer and setStatus updates the status text.
 */
package app.irc;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.TransferDialog;
import app.ui.TransferRecord;
import app.util.MutableInt;

//-----------------------------------------------------------------------------
// Dcc transferring stuff
//-----------------------------------------------------------------------------
public final class DccTransferDialog extends TransferDialog
{
  // The dcc transfer record
  private DccTransfer transfer2;

  //===========================================================================
  public DccTransferDialog(IrcSession session, DccTransfer record,
    WindowManager.FrameOwner owner)
  {
    super((Frame)null, dialogTitle(record.isSend()), owner,
      1, false);
    // Kept under its own name so this class can read the DCC-specific fields (savePath, network,
    // socket, secure) that the base dialog does not know.
    this.transfer2 = record;

    buildUI(false);
    // The record is given this listener only after buildUI has run.
    record.listener = this;
  }

  //---------------------------------------------------------------------------
  // UI initialization
  //---------------------------------------------------------------------------
  private static String dialogTitle(boolean isTransmit)
  {
    // For a send the key becomes "ui.transfer.dccSendTitle"; otherwise it becomes
    // "ui.transfer.dccRecvTitle".
    String key = "ui.transfer."+(isTransmit ?
      "dccSendTitle" : "dccRecvTitle");
    return Lang.getDecodedString(key);
  }

  //---------------------------------------------------------------------------
  protected final void addExtraRows(JPanel panel, MutableInt insets)
  {
    // insets.value is the first free form row on entry and the next free row on return. For
    // example, starting at 3: the file goes on row 3, the peer on row 4, encryption on row 5 if
    // secure, and 6 is returned (5 without encryption).
    int y = insets.value;

    addToLayout(panel, new FormLabel(Lang.getEscapedString(
      "ui.transfer.dccFile")+": "), 0, y, 1, 1,
      0.0, 0.0);
    addToLayout(panel, new JLabel(transfer2.savePath), 1, y, 1, 1,
      1.0, 0.0);

    if (transfer2.isSend())
    {
      addToLayout(panel, new FormLabel(Lang.getEscapedString(
        "ui.transfer.dccTo")+": "), 0, ++y, 1, 1, 0.0, 0.0);
      // Both directions show the same "network (address)" text and differ only in the label key,
      // and both read the address from socket.
      addToLayout(panel, new JLabel(transfer2.network + " ("
        + transfer2.socket.getInetAddress() + ")"), 1, y, 1, 1, 1.0, 0.0);
    }
    else
    {
      addToLayout(panel, new FormLabel(Lang.getEscapedString(
        "ui.transfer.dccFrom")+": "), 0, ++y, 1, 1, 0.0, 0.0);
      addToLayout(panel, new JLabel(transfer2.network + " ("
        + transfer2.socket.getInetAddress() + ")"), 1, y, 1, 1, 1.0, 0.0);
    }

    if(transfer2.secure)
    {
      addToLayout(panel, new FormLabel(Lang.getEscapedString(
        "ui.transfer.dccEncryption")+": "), 0, ++y, 1, 1, 0.0, 0.0);
      addToLayout(
        panel, new JLabel(transfer2.getSslInfo()), 1, y, 1, 1, 1.0, 0.0);
    }

    y++;
    insets.value = y;
  }

  //---------------------------------------------------------------------------
  public final TransferDialog asDialog()
  {
    return this;
  }

  //---------------------------------------------------------------------------
  public final void setListener(TransferRecord listener)
  {
    startTransfer(listener);
  }

  //---------------------------------------------------------------------------
  public final void setProgress(long progress)
  {
    // Only the inherited transferred field is written; nothing is redrawn here.
    transferred = progress;
  }

  //---------------------------------------------------------------------------
  public final void setPercent(int percent)
  {
    // The percent value is passed straight to finishTransfer.
    finishTransfer(percent);
  }

  //---------------------------------------------------------------------------
  public final void setStatus(String status)
  {
    updateStatusText(status);
  }
}
