/*
 * Static helpers for Swing code. They find a component's enclosing frame or dialog, arrange a
 * Vector of windows over the screen as a grid, cascade, vertical stack or side-by-side strips,
 * size and scroll JTables, add components to GridBagLayout panels, and run tasks or message
 * dialogs on the event dispatch thread. The four window arrangers ignore a null or empty Vector
 * and size against the full screen from the default toolkit. The dialog helpers go through
 * runOnEdt, which waits for the task, so a caller off the EDT blocks until the dialog closes.
 */
package app.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import app.Log;

public final class UiUtils {
  public static Dimension screenSize() {
    return Toolkit.getDefaultToolkit().getScreenSize();
  }

  public static Image loadIcon(String resourcePath, Component component) {
    // Class.getResource resolves the path against the package of the component's runtime class
    // unless the path starts with a slash.
    ImageIcon ic = new ImageIcon(component.getClass().getResource(resourcePath));
    return ic.getImage();
  }

  /**
   * Walks up the parent chain, starting with c itself, and returns the first Frame, or null when
   * none encloses it; the next two methods do the same for a Frame or Dialog and for a JDialog.
   */
  public static Frame findFrame(Component c) {
    while (c != null) {
      if (c instanceof Frame) return (Frame)c;
      c = c.getParent();
    }
    return null;
  }

  public static Component findFrameOrDialog(Component c) {
    while (c != null) {
      if ((c instanceof Frame) || (c instanceof Dialog)) return c;
      c = c.getParent();
    }
    return null;
  }

  public static JDialog findDialog(Component c) {
    while (c != null) {
      if (c instanceof JDialog) return (JDialog)c;
      c = c.getParent();
    }
    return null;
  }

  public static void tileGrid(Vector windows) {
    int count;
    if ((windows == null) || ((count = windows.size()) == 0)) return;

    Dimension screenSize = screenSize();
    // Uses floor(sqrt(count)) windows per column and count / h columns, with the leftover windows
    // going one each to the last columns. For 5 windows, h = 2, w = 2 and rem = 1, so column 0
    // holds 2 windows and column 1 holds 3. For 3 windows, w is lowered from 3 to 2, giving
    // columns of 1 and 2.
    int h = (int)Math.sqrt(count), w = count / h, rem = 0;
    if (count == 3) w = 2;

    int lefts[] = new int[w], tops[] = new int[w], widths[] = new int[w], heights[] = new int[w];
    double widthDiv = screenSize.width;
    widthDiv /= w;
    for (int i = 0; i < w; i++) {
      lefts[i] = (int)(i * widthDiv);
      widths[i] = (int)widthDiv;
    }
    // These are the windows left after h per column in each of the w columns; each column with w -
    // i <= rem takes one of them, so index ends at exactly count.
    if (h * w != count) rem = count - (h * w);

    int hh = h, index = 0;
    for (int i = 0; i < w; i++) {
      // the last columns each take one extra window for the remainder
      if (rem > 0) {
        if (w - i <= rem) hh++;
      }
      double heightDiv = screenSize.height;
      heightDiv /= hh;
      for (int j = 0; j < hh; j++) {
        tops[i] = (int)(j * heightDiv);
        heights[i] = (int)heightDiv;
        ((Window)windows.elementAt(index)).setBounds(lefts[i], tops[i], widths[i], heights[i]);
        index++;
      }
      // Reset so that only the remainder columns get the extra window.
      hh = h;
    }
  }

  private static Frame findFirstFrame(Vector windows) {
    if (windows != null) {
      for (int i = 0; i < windows.size(); i++) {
        Window window = (Window)windows.elementAt(i);
        if (window instanceof Frame) return (Frame)window;
      }
    }
    return null;
  }

  // Title bar height, taken from the top inset of a frame.
  private static int getTitleBarHeight(Vector windows) {
    Frame frame;
    if (null != (frame = findFirstFrame(windows))) {
      Insets insets = frame.getInsets();
      return insets.top;
    } else {
      // no frame available, so measure a temporary off-screen one
      Frame tmp = new Frame();
      // Insets are only known once the frame has a native peer, so it is shown briefly at an
      // off-screen spot and then disposed.
      tmp.setBounds(-100, -100, 0, 0);
      tmp.setVisible(true);
      Insets insets = tmp.getInsets();
      tmp.setVisible(false);
      tmp.dispose();
      return insets.top;
    }
  }

  public static void cascadeWindows(Vector windows) {
    int count;
    if ((windows == null) || ((count = windows.size()) == 0)) return;

    Dimension screenSize = screenSize();
    int tb = getTitleBarHeight(windows);

    // Each window is three quarters of the screen in both directions and sits one title-bar height
    // lower and further right than the one before; l and t start at -tb, so the first lands at
    // 0,0. On a 1000x800 screen with tb 20, windows go to offsets 0 through 200, and the next
    // would reach 820 in height, so it wraps back to 0,0.
    int w = (int)Math.round(screenSize.width * 0.75);
    int h = (int)Math.round(screenSize.height * 0.75);
    int l = -tb, t = -tb;
    for (int i = 0; i < windows.size(); i++) {
      l += tb;
      t += tb;
      if (l + w > screenSize.width || t + h > screenSize.height) {
        l = 0;
        t = 0;
      }
      Window window = (Window)windows.elementAt(i);
      window.setBounds(l, t, w, h);
    }
  }

  public static void stackVertically(Vector windows) {
    int count;
    if ((windows == null) || ((count = windows.size()) == 0)) return;

    Dimension screenSize = screenSize();
    int w = screenSize.width, h = screenSize.height;
    double t = 0, hh = h;
    // The share stays a double and is accumulated, so each top is rounded on its own: 3 windows on
    // an 800-pixel screen get tops 0, 266 and 533 and a height of 266 each.
    hh /= count;
    for (int i = 0; i < windows.size(); i++) {
      Window window = (Window)windows.elementAt(i);
      window.setBounds(0, (int)t, w, (int)hh);
      t += hh;
    }
  }

  public static void tileHorizontally(Vector windows) {
    int count;
    if ((windows == null) || ((count = windows.size()) == 0)) return;

    Dimension screenSize = screenSize();
    int h = screenSize.height;
    double ww = screenSize.width;
    double l = 0;
    // The same split as stackVertically, but across the width: each window gets the full height
    // and width / count, placed left to right.
    ww /= count;
    for (int i = 0; i < windows.size(); i++) {
      Window window = (Window)windows.elementAt(i);
      window.setBounds((int)l, 0, (int)ww, h);
      l += ww;
    }
  }

  /**
   * Fits every column to its header and to all rows.
   */
  public static void packColumns(JTable table) {
    fitColumns(table, null, -1);
  }

  /**
   * A null colIndices means every column, and a limit of -1 means every row; otherwise only the
   * first limit rows are measured, and columns not listed keep their width.
   */
  private static void fitColumns(JTable table, int[] colIndices, int limit) {
    TableCellRenderer renderer = null;
    JTableHeader header = table.getTableHeader();
    if (header != null) renderer = header.getDefaultRenderer();
    TableColumnModel colModel = table.getColumnModel();
    TableModel tableModel = table.getModel();
    int margin = colModel.getColumnMargin(), colCount = colModel.getColumnCount();

    // i is the view column index, used for the renderers, while modelIndex picks the value from
    // the model, so reordered columns still read the right data.
    for (int i = 0; i < colCount; i++) {
      TableColumn column = colModel.getColumn(i);
      if (colIndices != null) {
        boolean contained = false;
        for (int j = 0; j < colIndices.length; j++) {
          if (colIndices[j] == i) {
            contained = true;
            break;
          }
        }
        if (! contained) {
          column.getPreferredWidth();
          continue;
        }
      }
      int modelIndex = column.getModelIndex();
      TableCellRenderer colRenderer = column.getHeaderRenderer();
      if (colRenderer == null) colRenderer = renderer;
      int width = -1;
      if (colRenderer != null) {
        Component comp = colRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, i);
        width = comp.getPreferredSize().width;
      }
      int rows = tableModel.getRowCount();
      if (limit != -1) rows = Math.min(limit, rows);
      for (int j = 0; j < rows; j++) {
        TableCellRenderer cellRenderer = table.getCellRenderer(j, i);
        Component comp = cellRenderer.getTableCellRendererComponent(table, tableModel.getValueAt(j, modelIndex), false, false, j, i);
        width = Math.max(width, comp.getPreferredSize().width);
      }
      // The width is the largest preferred width among the header and the measured cells, plus the
      // column margin. It stays -1, and the column is left alone, when there is no header renderer
      // and no row is measured.
      if (width >= 0) column.setPreferredWidth(width + margin);

      width = column.getPreferredWidth();
    }
  }

  public static void setVisibleRows(JTable table, int rows, int width) {
    int spacing = table.getIntercellSpacing().height;
    // Row height plus spacing for each row, minus the spacing after the last: 10 rows of 16 pixels
    // with 1-pixel spacing give 10 * 17 - 1 = 169.
    int height = rows * (table.getRowHeight() + spacing) - spacing;
    table.setPreferredScrollableViewportSize(new Dimension(width, height));
  }

  public static void scrollCellVisible(JTable table, int rowIndex, int vColIndex) {
    // Does nothing unless the table is the view of a JScrollPane's viewport.
    if (!(table.getParent() instanceof JViewport) || !(table.getParent().getParent() instanceof JScrollPane)) {
      return;
    }
    JScrollPane scrollPane = (JScrollPane)table.getParent().getParent();
    JViewport viewport = scrollPane.getViewport();
    if (viewport == null || viewport.getView() != table) {
      return;
    }
    // This rectangle is relative to the table where the
    // northwest corner of cell (0,0) is always (0,0).
    Rectangle cellRect = table.getCellRect(rowIndex, vColIndex, true);
    Rectangle viewRect = viewport.getViewRect();
    if (viewRect.contains(cellRect)) return;

    // Scrolls by the least amount on each axis: an edge that is out of view is brought just
    // inside, otherwise the current offset is kept. With a 300-pixel-high view at y 0, a cell at y
    // 400 with height 20 gives y = 420 - 300 = 120.
    int x = 0, y = 0;
    if (cellRect.x < viewRect.x) {
      x = cellRect.x;
    } else if (cellRect.x + cellRect.width > viewRect.x + viewRect.width) {
      x = cellRect.x + cellRect.width - viewRect.width;
    } else {
      x = viewRect.x;
    }

    if (cellRect.y < viewRect.y) {
      y = cellRect.y;
    } else if (cellRect.y + cellRect.height > viewRect.y + viewRect.height) {
      y = cellRect.y + cellRect.height - viewRect.height;
    } else {
      y = viewRect.y;
    }
    viewport.setViewPosition(new Point(x, y));
  }

  // memory debugging function: collects garbage, then dumps diagnostics
  public static void dumpDiagnostics(PrintStream stream) {
    System.gc();
    System.gc();
    BaseDialog.dumpUntracked(stream);
    ManagedFrame.dumpLeaks(stream);
  }

  // Runs the task on the event dispatch thread and waits for it;
  // returns false if it could not be run there.
  public static boolean runOnEdt(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      try {
        // invokeAndWait blocks until the task has run; it throws when interrupted or when the task
        // throws, and either case returns false. A task run directly on the EDT instead lets its
        // exception reach the caller.
        SwingUtilities.invokeAndWait(runnable);
      } catch (Exception ex) {
        if (Log.verbose) ex.printStackTrace();
        return false;
      }
    }
    return true;
  }

  public static boolean postToEdt(Runnable runnable) {
    // Queues the task without waiting, so the true result says nothing about whether it ran.
    SwingUtilities.invokeLater(runnable);
    return true;
  }

  public static void addToGrid(JPanel panel,
                               JComponent comp,
                               int gridX,
                               int gridY,
                               int gridWidth,
                               int gridHeight,
                               double weightX,
                               double weightY) {
    // The overloads default to a west anchor and horizontal fill unless center or fill is given;
    // each call builds fresh constraints with the default zero insets.
    addToGridFilled(panel, comp, gridX, gridY, gridWidth, gridHeight,
                    weightX, weightY, false, GridBagConstraints.HORIZONTAL);
  }

  public static void addToGrid(JPanel panel,
                               JComponent comp,
                               int gridX,
                               int gridY,
                               int gridWidth,
                               int gridHeight,
                               double weightX,
                               double weightY,
                               int fill) {
    addToGridFilled(panel, comp, gridX, gridY, gridWidth, gridHeight,
                    weightX, weightY, false, fill);
  }

  public static void addToGrid(JPanel panel,
                               JComponent comp,
                               int gridX,
                               int gridY,
                               int gridWidth,
                               int gridHeight,
                               double weightX,
                               double weightY,
                               boolean center) {
    addToGridFilled(panel, comp, gridX, gridY, gridWidth, gridHeight,
                    weightX, weightY, center, GridBagConstraints.HORIZONTAL);
  }

  private static void addToGridFilled(JPanel panel,
                                      JComponent comp,
                                      int gridX,
                                      int gridY,
                                      int gridWidth,
                                      int gridHeight,
                                      double weightX,
                                      double weightY,
                                      boolean center,
                                      int fill) {
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = center ? GridBagConstraints.CENTER : GridBagConstraints.WEST;
    c.fill = fill;
    c.gridx = gridX;
    c.gridy = gridY;
    c.gridwidth = gridWidth;
    c.gridheight = gridHeight;
    c.weightx = weightX;
    c.weighty = weightY;
    panel.add(comp, c);
  }

  /**
   * Shows an OK/Cancel question and returns JOptionPane's choice, or CLOSED_OPTION when the dialog
   * could not be run on the EDT.
   */
  public static int confirmDialog(Component parent, String message, String title) {
    return showOptionDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION);
  }

  // Shows a question dialog and keeps the chosen option.
  private static final class ConfirmTask implements Runnable {
    private Component parent;
    private String message;
    private String title;
    private int optionType;
    /**
     * Written by run and read by showOptionDialog only after runOnEdt has returned.
     */
    public int result;

    public ConfirmTask(Component parent, String message, String title, int optionType) {
      this.parent = parent;
      this.message = message;
      this.title = title;
      this.optionType = optionType;
    }

    public final void run() {
      this.result = JOptionPane.showConfirmDialog(parent, message, title,
        optionType, JOptionPane.QUESTION_MESSAGE);
    }
  }

  /**
   * Blocks callers off the EDT until the message is dismissed; a failure to run it is ignored.
   */
  public static void showErrorDialog(final Component parent, final String error, final String title) {
    runOnEdt(new Runnable() {
      public final void run() {
        JOptionPane.showMessageDialog(parent, error, title, JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  public static void showInfoDialog(final Component parent, final String text, final String title) {
    runOnEdt(new Runnable() {
      public final void run() {
        JOptionPane.showMessageDialog(parent, text, title, JOptionPane.INFORMATION_MESSAGE);
      }
    });
  }

  private static int showOptionDialog(Component parent, String message, String title, int optionType) {
    ConfirmTask task = new ConfirmTask(parent, message, title, optionType);
    if (!runOnEdt(task)) return JOptionPane.CLOSED_OPTION;
    return task.result;
  }
}
