/*
 * Lists the windows of a shared Vector by title in a single-selection list so one can be picked,
 * with the parent window selected at the start. FrameOwner windows of kind 2 or 8 get their server
 * config name appended to the title. A left-button double click selects the row under the pointer
 * and runs onOk, and validateInput refuses when nothing is selected. Row indices match Vector
 * indices, and filling and lookup both hold the Vector's lock, so getSelectedWindow maps the
 * chosen row straight back to its window.
 */
package app.irc;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import app.lang.Lang;
import app.ui.OkCancelDialog;

public final class MoreWindowsDialog extends OkCancelDialog
{
  private Frame parent;
  private Vector windows;

  private JList list;
  private DefaultListModel listModel;

  public MoreWindowsDialog (Frame parent, Vector windows)
  {
    super(parent, Lang.getDecodedString("ui.morewin.title"), 2, false);

    this.parent = parent;
    this.windows = windows;
    build();
  }

  protected final Component createContent ()
  {
    listModel = new DefaultListModel();
    // The model is filled before the JList exists, so the returned parent index can be selected
    // right away.
    int selIdx = populateList();

    list = new JList(listModel);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setSelectedIndex(selIdx);
    list.addMouseListener(new MouseAdapter()
    {
      public final void mouseClicked (MouseEvent e)
      {
        if (e.getClickCount() == 2 && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
        {
          // The row nearest the pointer is selected before onOk, so validation and
          // getSelectedWindow see the clicked row.
          int idx = list.locationToIndex(e.getPoint());
          list.setSelectedIndex(idx);
          onOk();
        }
      }
    });

    return new JScrollPane(list);
  }

  // fills the list with the window titles; returns the index of the parent window
  private int populateList ()
  {
    // Holding the Vector's lock keeps size and elements consistent with other code that
    // synchronizes on it.
    synchronized(this.windows)
    {
      int selIdx = -1;
      for (int i = 0; i < this.windows.size(); i++)
      {
        Window w = (Window)this.windows.elementAt(i);
        if (w == this.parent)
          selIdx = i;
        // Windows that are neither Frame nor Dialog still get a row, titled "", so rows stay
        // aligned with Vector indices.
        String item = "";
        if (w instanceof Frame)
          item = ((Frame)w).getTitle();
        else if (w instanceof Dialog)
          item = ((Dialog)w).getTitle();
        if (w instanceof WindowManager.FrameOwner)
        {
          WindowManager.FrameOwner fo = (WindowManager.FrameOwner)w;
          ServerConfig scfg = null;
          
          if (fo.kind == 2)
            scfg = fo.channelConn;
          else if (fo.kind == 8)
            scfg = fo.queryConn;
          if (scfg != null)
            item += " (" + scfg.name + ")";
        }
        this.listModel.addElement(item);
      }
      return selIdx;
    }
  }

  /**
   * The rows are rebuilt from the current Vector; the parent index returned by populateList is not
   * used here.
   */
  public final void refresh ()
  {
    this.listModel.removeAllElements();
    populateList();
  }

  protected final boolean validateInput ()
  {
    if (this.list.getSelectedIndex() == -1)
    {
      showError(Lang.getStringOrEmpty("ui.morewin.errNoSel"));
      return false;
    }
    return super.validateInput();
  }

  public final Window getSelectedWindow ()
  {
    synchronized(this.windows)
    {
      // The index and the element are read under the same lock that populateList uses.
      int idx = this.list.getSelectedIndex();
      if (idx == -1)
        return null;
      return (Window)this.windows.elementAt(idx);
    }
  }
}
