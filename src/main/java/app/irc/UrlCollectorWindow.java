/*
 * Shows the URLs collected from chat in a list that is backed directly by Message's shared list
 * model. Double-click, Enter and a popup menu open, copy or remove entries, and the File menu
 * writes the whole list to an HTML file on a background thread. Opening goes through the browser
 * FrameOwner given to the constructor. Size and position are restored and saved through
 * WindowManager under the window key "urlcollector". Closing only hides the frame, which saves its
 * state first.
 */
package app.irc;

import app.browser.HtmlWriter;
import app.lang.Lang;
import sound.SoundPlayer;
import app.ui.ConfirmingFileChooser;
import app.ui.ExtensionFileFilter;
import app.ui.ManagedFrame;
import app.ui.Refreshable;
import app.ui.UiUtils;
import app.util.StringUtil;

import java.awt.Container;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public final class UrlCollectorWindow
  extends ManagedFrame implements EventSink, Refreshable
{
  /**
   * Receives every openUrl call made from this window.
   */
  private WindowManager.FrameOwner browser;
  private WindowManager app;
  private DefaultListModel urlModel;
  private JList urlList;

  /**
   * Creates the frame.
   */
  public UrlCollectorWindow(WindowManager.FrameOwner browser, WindowManager app,
                            WindowManager.FrameOwner owner)
  {
    // The UI is built before reset() restores the geometry, and the frame becomes visible only
    // after both.
    super(Lang.getDecodedString("ui.urlcoll.title"), owner);
    this.app = app;
    this.browser = browser;
    buildUi();
    reset();
    setVisible(true);
  }

  /**
   * When restoreWindowState() returns false, the window falls back to 600 by 400, centred.
   */
  public final void reset()
  {
    // open window
    if (!app.restoreWindowState(this, "urlcollector", 8)) {
      setSize(600, 400);
      center();
    }
  }

  public final String getWindowKey()
  {
    return "urlcollector";
  }

  public final boolean accepts(String windowId, String query)
  {
    // Matches the window id ignoring case, only when the query is empty; for example
    // ("URLCollector", "") is accepted, while any non-empty query is refused.
    if (StringUtil.equalsIgnoreCaseNullSafe(windowId, "urlcollector") &&
        StringUtil.isEmpty(query))
      // URL collector has only console
      return true;
    return false;
  }

  public final void release()
  {
    // Detaches the list's UI delegate.
    urlList.setUI(null);
  }

  /**
   * Builds frame GUI.
   */
  private void buildUi()
  {
    // window close listener
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent e) {
        // Closing from the title bar only hides the frame, so hideWindow saves its state.
        hideWindow();
      }
    
      public final void windowActivated(WindowEvent e) {
        fireWindowEvent(e, true);
      }
    
      public final void windowDeactivated(WindowEvent e) {
        fireWindowEvent(e, false);
      }
    });
    fireClose();

    // Menu
    JMenuBar bu = new JMenuBar();
    JMenu m;
    JMenuItem mi;
    m = new JMenu(Lang.getEscapedString("ui.urlcoll.menuMain"));
    m.setMnemonic(Lang.getChar("ui.urlcoll.menuMainChar"));
    mi = new JMenuItem(Lang.getEscapedString("ui.urlcoll.menuExport")+"...",
                       Lang.getChar("ui.urlcoll.menuExportChar"));
    mi.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        exportHtml();
      }
    });
    m.add(mi);
    m.addSeparator();
    mi = new JMenuItem(Lang.getEscapedString("ui.urlcoll.menuClose"),
                       Lang.getChar("ui.urlcoll.menuCloseChar"));
    mi.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        closeWindow();
      }
    });
    m.add(mi);
    bu.add(m);
    setJMenuBar(bu);

    // List box
    Container c = getContentPane();
    // The list shows the shared model from Message, so URLs collected elsewhere appear here
    // directly and clearing empties it for everyone.
    urlModel = Message.getUrlListModel();
    urlList = new JList(urlModel);
    urlList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    urlList.addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        // A double-click on an item opens it at once. Otherwise the click falls through to the
        // popup check, because some platforms report the popup trigger on click, press or release.
        if (e.getClickCount()==2) {
          int i = urlList.locationToIndex(e.getPoint());
          if (i!=-1) {
            Message.UrlEntry entry = (Message.UrlEntry)urlModel.getElementAt(i);
            browser.openUrl(entry.url);
            return;
          }
        }
        showPopupMenu(e);
      }

      public final void mousePressed(MouseEvent e) {
        showPopupMenu(e);
      }

      public final void mouseReleased(MouseEvent e) {
        showPopupMenu(e);
      }
    });
    urlList.addKeyListener(new KeyAdapter() {
      public final void keyReleased(KeyEvent e) {
        // Enter opens only one URL, the lowest selected index, and is consumed so it goes no
        // further.
        if (e.getKeyCode()==KeyEvent.VK_ENTER) {
          openCurrent();
          e.consume();
        }
      }
    });
    // selects first item
    if (urlModel.size()>0)
      urlList.setSelectedIndex(0);
    c.add("Center", new JScrollPane(urlList));

    // buttons
    JPanel pan = new JPanel();
    JButton b;
    b = new JButton(Lang.getEscapedString("ui.urlcoll.clear"));
    b.setMnemonic(Lang.getChar("ui.urlcoll.clearChar"));
    b.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        clearUrls();
      }
    });
    pan.add(b);
    b = new JButton(Lang.getEscapedString("ui.urlcoll.close"));
    b.setMnemonic(Lang.getChar("ui.urlcoll.closeChar"));
    b.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        closeWindow();
      }
    });
    pan.add(b);
    c.add("South", pan);
  }

  /**
   * Hides the window.
   */
  private void closeWindow()
  {
    hideWindow();
  }

  /**
   * Hides the window.
   */
  public final void hideWindow()
  {
    // Uses the same id and value as restoreWindowState() in reset().
    app.saveWindowState(this, "urlcollector", 8);
    super.hideWindow();
  }

  /**
   * Clears all URLs.
   */
  private static void clearUrls()
  {
    Message.clearUrlList();
  }

  /**
   * Asks for a file and saves the current URL list as HTML in a
   * background thread.
   */
  private void exportHtml()
  {
    final ExtensionFileFilter htmlFilter =
      new ExtensionFileFilter("ui.urlcoll.fltHTML", true, "html", 2);
    // The chooser opens in app.saveDir, and the chosen file's parent directory becomes the new
    // saveDir, shared with other save dialogs.
    JFileChooser fc = new ConfirmingFileChooser(app.saveDir);
    fc.addChoosableFileFilter(htmlFilter);
    fc.setFileFilter(htmlFilter);
    if (fc.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
      return;
    final File file = fc.getSelectedFile();
    app.saveDir = file.getParentFile();
    // The file is written off the event thread; only the error dialog is moved back onto it with
    // runOnEdt.
    Thread t = new Thread() {
      public final void run() {
        if (!writeHtml(file)) {
          UiUtils.runOnEdt(new Runnable() {
            public final void run() {
              showMessage(Lang.formatOne("ui.urlcoll.errExport",
                                         file.toString()),
                          Lang.getEscapedString("ui.urlcoll.errExportTitle"));
            }
          });
        }
      }
    };
    t.start();
  }

  /**
   * Writes the current URL list to an HTML file.
   */
  private boolean writeHtml(File outFile)
  {
    HtmlWriter out = null;
    try {
      String encoding = "UTF-8";
      out = new HtmlWriter
        (new BufferedWriter(new OutputStreamWriter
         (new FileOutputStream(outFile), encoding)),
         2, encoding);
    } catch (Exception e) {
      // An output file that cannot be opened is reported as a plain failure, with no details.
      return false;
    }
    String text;
    String title = Lang.getStringOrEmpty("ui.urlcoll.htmlTitle");
    out.begin(title);
    out.println("<h1>" + HtmlWriter.escape(title) + "</h1>");
    Message.UrlEntry entry;
    // Holding the model's monitor during the loop keeps out only other code that synchronizes on
    // the same model; the size is read once before the loop.
    synchronized (urlModel) {
      int size = urlModel.getSize();
      for (int i=0; i<size; i++) {
        entry = (Message.UrlEntry)urlModel.elementAt(i);
        text = HtmlWriter.escape(entry.url);
        out.print("<a href=\"" + text + "\">" + text + "</a>");
        // <br> goes between entries, not after the last: three URLs give two.
        if (i!=(size-1))
          out.print("<br>");
        out.println();
      }
    }
    out.println();
    out.end();
    out.close();

    // Errors after the file was opened are caught only through checkError, after close.
    if (!out.checkError())
      return true;
    else
      return false;
  }

  /**
   * Shows a popup when triggered.
   */
  private void showPopupMenu(MouseEvent e)
  {
    if (!e.isPopupTrigger())
      return;
    // A right-click in a spot where the UI finds no cell beeps and shows no menu.
    int index = urlList.getUI().locationToIndex(urlList, e.getPoint());
    if (index==-1) {
      SoundPlayer.play("error");
      return;
    }
    int[] selectedIndices = urlList.getSelectedIndices();
    int indexCount = ((selectedIndices!=null) ?
                      selectedIndices.length : 0);
    // An existing selection is kept if the clicked row is in it; otherwise it is replaced by that
    // row. With rows 2 and 5 selected, right-clicking 5 keeps both and indexCount stays 2, so Copy
    // is left out; right-clicking 3 selects only row 3 and indexCount becomes 1.
    boolean selectionChanged = true;
    if (selectedIndices!=null) {
      for (int i=0; i<selectedIndices.length; i++) {
        if (selectedIndices[i]==index) {
          selectionChanged = false;
          break;
        }
      }
    }
    if (selectionChanged) {
      urlList.setSelectedIndex(index);
      indexCount = 1;
    }

    JPopupMenu pm = new JPopupMenu();
    JMenuItem mi;
    final String isp = "...";
    mi = new JMenuItem(Lang.getEscapedString("ui.urlcoll.menuOpen") + isp,
                       Lang.getChar("ui.urlcoll.menuOpenChar"));
    mi.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        openSelected();
      }
    });
    pm.add(mi);
    // Copy is offered only for a single row, because copySelected copies one URL.
    if (indexCount==1) {
      mi = new JMenuItem(Lang.getEscapedString("ui.urlcoll.menuCopy"),
                         Lang.getChar("ui.urlcoll.menuCopyChar"));
      mi.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          copySelected();
        }
      });
      pm.add(mi);
    }
    mi = new JMenuItem(Lang.getEscapedString("ui.urlcoll.menuRemove"),
                         Lang.getChar("ui.urlcoll.menuRemoveChar"));
    mi.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        removeSelected();
      }
    });
    pm.add(mi);

    if (pm.getComponentCount()==0)
      return;
    pm.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Opens the selected URLs.
   */
  private void openSelected()
  {
    // Every selected entry is passed to the browser, one call each.
    Object[] selectedValues = urlList.getSelectedValues();
    if ((selectedValues==null) || (selectedValues.length==0)) {
      SoundPlayer.play("error");
      return;
    }
    Message.UrlEntry entry;
    for (int i=0; i<selectedValues.length; i++) {
      entry = (Message.UrlEntry)selectedValues[i];
      browser.openUrl(entry.url);
    }
  }

  /**
   * Opens the current URL.
   */
  private void openCurrent()
  {
    // getSelectedIndex gives the lowest selected index, so with several rows selected only the
    // first is opened.
    int index = urlList.getSelectedIndex();
    if (index==-1) {
      SoundPlayer.play("error");
      return;
    }
    Message.UrlEntry entry = (Message.UrlEntry)urlModel.elementAt(index);
    browser.openUrl(entry.url);
  }

  /**
   * Copies the selected URL into the clipboard.
   */
  private void copySelected()
  {
    int i = urlList.getSelectedIndex();
    if (i==-1) {
      SoundPlayer.play("error");
      return;
    }
    Message.UrlEntry entry = (Message.UrlEntry)urlModel.elementAt(i);
    final String curLine = entry.url;
    StringSelection ss = new StringSelection(curLine);
    // The same StringSelection serves as both the contents and the clipboard owner.
    getToolkit().getSystemClipboard().setContents(ss, ss);
  }

  /**
   * Removes the selected URLs.
   */
  private void removeSelected()
  {
    int[] selectedIndices = urlList.getSelectedIndices();
    if ((selectedIndices==null) || (selectedIndices.length==0)) {
      SoundPlayer.play("error");
      return;
    }
    // The selected indices are passed to Message, which removes the entries from the shared model
    // this list displays.
    Message.removeUrls(selectedIndices);
  }

}
