package app.irc;

import app.Log;
import app.lang.Lang;
import app.ui.ConfirmingFileChooser;
import app.ui.FindDialog;
import app.ui.Refreshable;
import app.ui.UiUtils;
import sound.SoundPlayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.Style;

/**
 * Scrolling, selectable, styled text output for a chat document.
 */
public final class LinkTextPane extends JTextPane implements DocumentListener,
                                                             Printable, Refreshable
{
  private IrcDocument          doc;
  private WindowManager.FrameOwner    linkListener; // who gets AWT events tied to links
  private WindowManager               settings;
  private Runnable              caretTask = null;
  private boolean               caretPending = false;

  public LinkTextPane(final IrcDocument doc,
                      WindowManager.FrameOwner linkListener,
                      WindowManager            settings)
  {
    super(doc);

    this.doc          = doc;
    this.linkListener = linkListener; // can be null if events shouldn't be reported
    this.settings     = settings;
    getEditorKit();

    // Subscribe to changes.
    doc.addDocumentListener(this);

    // Register as a view of the document and set lots of defaults.
    setEditable(false);
    setDisabledTextColor(Color.lightGray);
    IrcDocument.addComponent(this);
    setBackground(IrcDocument.styles[1].getBackground());
    // The selection highlight is kept when another component takes focus, so a popup or dialog can
    // still act on the selected text.
    setCaret(new DefaultCaret()      {
      // Leaves the caret as it is when the pane loses focus.
      public final void focusLost(final FocusEvent e) {} });

    // Handle links and popup menus.
    addMouseListener(new MouseAdapter()      {
      public final void mouseClicked(final MouseEvent e) {
        // A click on a link is consumed and never also opens the popup menu.
        if (!handleLinkClick(e)) showPopupMenu(e); }
      // The popup is tried on press, release and click because platforms differ in which of these
      // reports isPopupTrigger.
      public final void mousePressed(final MouseEvent e) { showPopupMenu(e); }
      public final void mouseReleased(final MouseEvent e) { showPopupMenu(e); } });

    // For finding links.
    addMouseMotionListener(new MouseMotionListener()      {
      public final void mouseDragged(final MouseEvent e) {}
      public final void mouseMoved(final MouseEvent e) { updateCursor(e); } });

    // Scroll when resizing.
    addComponentListener(new ComponentListener()      {
      public final void componentResized(final ComponentEvent e) { scrollToEnd(); }
      public final void componentMoved(final ComponentEvent e) {}
      public final void componentShown(final ComponentEvent e) {}
      public final void componentHidden(final ComponentEvent e) {} });

    // Handle keystrokes.
    addKeyListener(new KeyListener()      {
      public final void keyTyped(final KeyEvent e) {}
      public final void keyPressed(final KeyEvent e) {
        // Only plain typed characters go to the listener. Action keys such as arrows and function
        // keys, and Ctrl, Alt or AltGr combinations, stay with the pane.
        if (!e.isActionKey() && !e.isAltDown() &&
            !e.isControlDown() && !e.isAltGraphDown() )
        {
          final char ch = e.getKeyChar();
          // Keys with no character, such as Shift on its own, report CHAR_UNDEFINED and are
          // dropped.
          if (ch != KeyEvent.CHAR_UNDEFINED)
          {
            if (LinkTextPane.this.linkListener != null)
              LinkTextPane.this.linkListener.typeCharacter(e, ch);
          }
        }
      }
      public final void keyReleased(final KeyEvent e) {} });

    // Scroll down.
    scrollToEnd();
  }

  /**
   * Unbinds this control from its document. Do this before discarding
   * this object.
   */
  public final void detach()
  {
    doc.removeDocumentListener(this);
    IrcDocument.removeComponent(this);
  }

  /**
   * Reset the user interface by dropping the UI delegate and the caret.
   */
  public final void release()
  {
    setUI(null);
    setCaret(null);
  }

  /**
   * Show a popup menu that varies depending on what part of the document
   * the user clicked on.
   */
  private void showPopupMenu(final MouseEvent e)
  {
    // Press, release and click all arrive here, and at most one of them is the trigger, so the
    // menu opens once.
    if (!e.isPopupTrigger()) { return; }

    final JPopupMenu  menu = new JPopupMenu();
    JMenuItem         item;

    // Copy, which only appears when there is a selection.
    if (getSelectionStart() != getSelectionEnd())
    {
      item = new JMenuItem(Lang.getEscapedString("ui.display.menuCopy"),
                           Lang.getChar("ui.display.menuCopyChar"));

      item.addActionListener(new ActionListener()      {
        public final void actionPerformed(final ActionEvent ev)
          { copySelection(); } });
      menu.add(item);
    }

    // Link menu items.
    final UrlLink link = linkAt(new Point(e.getX(), e.getY()));
    // The link items need a link with a name; clicks on plain text only get the general items.
    if (link != null && link.hasName())
    {
      item = new JMenuItem(Lang.getEscapedString("ui.display.menuLink") + "...",
                           Lang.getChar("ui.display.menuLinkChar"));

      // Open and Bookmark need a listener that can close; Copy link is always offered.
      if (linkListener != null && linkListener.canClose())
      {
        item.addActionListener(new ActionListener()      {
          public final void actionPerformed(final ActionEvent ev)
            { openLink(link); } });
        menu.add(item);
      }

      if (linkListener != null && linkListener.canClose())
      {
        item = new JMenuItem(Lang.getEscapedString("ui.display.menuBookmark"),
                             Lang.getChar("ui.display.menuBookmarkChar"));

        item.addActionListener(new ActionListener()      {
          public final void actionPerformed(final ActionEvent ev)
            { addBookmark(link); } });
        menu.add(item);
      }

      item = new JMenuItem(Lang.getEscapedString("ui.display.menuCopyLink"),
                           Lang.getChar("ui.display.menuCopyLinkChar"));

      item.addActionListener(new ActionListener()      {
        public final void actionPerformed(final ActionEvent ev)
          { copyLink(link); } });
      menu.add(item);
    }

    // Select all, and a separator.
    item = new JMenuItem(Lang.getEscapedString("ui.display.menuSelectAll"),
                             Lang.getChar("ui.display.menuSelectAllChar"));
    item.addActionListener(new ActionListener()      {
      public final void actionPerformed(final ActionEvent ev)
        { selectAllText(); } });
    menu.add(item);

    menu.addSeparator();

    // Save as...
    item = new JMenuItem(Lang.getEscapedString("ui.display.menuSaveAs") + "...",
                         Lang.getChar("ui.display.menuSaveAsChar"));
    item.addActionListener(new ActionListener()      {
      public final void actionPerformed(final ActionEvent ev)
        { saveAs(); } });
    menu.add(item);

    // Search...
    item = new JMenuItem(Lang.getEscapedString("ui.display.menuSearch") + "...",
                         Lang.getChar("ui.display.menuSearchChar"));
    item.addActionListener(new ActionListener()      {
      public final void actionPerformed(final ActionEvent ev)
        { openSearch(); } });
    menu.add(item);

    // Print...
    item = new JMenuItem(Lang.getEscapedString("ui.display.menuPrint") + "...",
                         Lang.getChar("ui.display.menuPrintChar"));
    item.addActionListener(new ActionListener()      {
      public final void actionPerformed(final ActionEvent ev)
        { printDocument(); } });
    menu.add(item);

    menu.addSeparator();

    // Clear.
    item = new JMenuItem(Lang.getEscapedString("ui.display.menuClear"),
                         Lang.getChar("ui.display.menuClearChar"));
    item.addActionListener(new ActionListener()      {
      public final void actionPerformed(final ActionEvent ev)
        { clearDocument(); } });
    menu.add(item);

    // Let the parent add their stuff.
    if (linkListener != null) linkListener.fillMenu(menu);

    // Express ourselves.
    menu.show(e.getComponent(), e.getX(), e.getY());
  }

  //*****************************************************************************

  private UrlLink linkAt(final Point p)
  {
    // A negative value means the point maps to no document position.
    int offset = viewToModel(p);
    if (offset < 0) { return null; }

    // Search for the link.
    Element el = doc.getCharacterElement(offset);
    AttributeSet attrs = el.getAttributes();
    // StyleBuilder.writeLink stores this attribute; plain text has none, so the result is null
    // there.
    UrlLink info = (UrlLink)attrs.getAttribute("cbirc-linkinfo");

    return info;
  }

  /** Activate the given link. */
  private void activateLink(final UrlLink info)
  {
    if (linkListener != null) linkListener.handleEvent(info);
  }

  /**
   * A mouse click event occurred at the specified coordinates.
   * Locate any link that may've been clicked and run it.
   */
  private boolean handleLinkClick(final MouseEvent e)
  {
    // Double clicks are left to the pane's normal word selection.
    if (e.getClickCount() > 1 || // only respond to single clicks
        e.isPopupTrigger())      // avoid conflicts with the popup menu
      { return false; }

    // Only the left button activates links.
    int mods = e.getModifiers();
    // Middle and right clicks fall through and may open the popup instead.
    if ((mods & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
      { return false; }

    final UrlLink info = linkAt(new Point(e.getX(), e.getY()));

    // A link without a name is treated like plain text.
    if (info == null || !info.hasName()) { return false; }
    activateLink(info);
    return true;
  }

  /**
   * Updates the cursor based on whether the mouse is over a link or not.
   */
  private void updateCursor(final MouseEvent e)
  {
    // Find the style under the mouse.
    Cursor c = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    final UrlLink info = linkAt(new Point(e.getX(), e.getY()));
    if (info != null && info.hasName())
    {
      c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    // Predefined cursors are shared instances, so the identity check avoids resetting the cursor
    // on every mouse move.
    if (getCursor() != c) setCursor(c);
  }

  /** Copy the current selection to the clipboard. */
  private void copySelection() { super.copy(); }

  /** Open the given link. */
  private void openLink(final UrlLink link) { activateLink(link); }

  /** Adds the given <tt>UrlLink</tt> to the bookmark list. */
  private void addBookmark(final UrlLink link)
  {
    // Only reached from the Bookmark item, which is added only when linkListener is non-null.
    if (link == null) { SoundPlayer.play("error"); return; }
    final String url = link.getUrl();
    linkListener.updateTitle(url, link.name);
  }

  /** Copies the given link's text to the clipboard. */
  private void copyLink(final UrlLink link)
  {
    if (link == null)
      { SoundPlayer.play("error"); return; }

    final String url = link.getUrl();
    final StringSelection data = new StringSelection(url);
    // The selection object is also passed as its own clipboard owner.
    getToolkit().getSystemClipboard().setContents(data, data);
  }

  /** Select all text in the pane. */
  private void selectAllText() { super.selectAll(); }

  /**
   * Writes the document to a file, allowing the user to choose a file
   * and the output format.
   */
  private void saveAs()
  {
    // Make a file chooser.
    final JFileChooser fc = new ConfirmingFileChooser(settings.saveDir);

    // Create the filters. The RTF filter is not offered in the chooser.
    final FileTypeFilter
      htmlFilter      = new FileTypeFilter("ui.display.fltHTML"),
      rtfFilter       = new FileTypeFilter("ui.display.fltRTF"),
      pcTextFilter    = new FileTypeFilter("ui.display.fltPCText"),
      macTextFilter   = new FileTypeFilter("ui.display.fltMacText"),
      unixTextFilter  = new FileTypeFilter("ui.display.fltUnixText");

    fc.addChoosableFileFilter(htmlFilter);
    fc.addChoosableFileFilter(pcTextFilter);
    fc.addChoosableFileFilter(macTextFilter);
    fc.addChoosableFileFilter(unixTextFilter);
    // With no "all files" entry, the selected filter is always one of the four added ones and
    // picks the export format.
    fc.setAcceptAllFileFilterUsed(false);
    fc.setFileFilter(htmlFilter);

    // Open the choose dialog.
    int retVal = fc.showSaveDialog(LinkTextPane.this);
    if (retVal != JFileChooser.APPROVE_OPTION) return;

    // Do a save.
    final File         file   = fc.getSelectedFile();
    final FileFilter   filter = fc.getFileFilter();
    boolean            result = false;

    // The chosen folder is kept so the next chooser opens there.
    settings.saveDir = file.getParentFile();

    if (filter == htmlFilter)           // save as HTML
      result = doc.exportHtml(file);
    else if (filter == rtfFilter)       // save as RTF
      result = doc.exportRtf(file);
    else if (filter == pcTextFilter)
      result = doc.exportText(file, 1);
    else if (filter == macTextFilter)
      result = doc.exportText(file, 2);
    else if (filter == unixTextFilter)  // save as plain text
      result = doc.exportText(file, 3);

    // The result stays false when the export fails.
    if (!result)
    {
      showError(Lang.formatOne("ui.display.errSaveAs", file.toString()),
                Lang.getEscapedString("ui.display.errSaveAsTitle"));
    }
  } // saveAs()

  /**
   * A standard AWT and Swing method used for printing.
   */
  public final int print(final Graphics graphics,
                         final PageFormat pageFormat,
                         final int pageIndex)
    throws PrinterException
  {
    // Draw in black.
    final Graphics2D g2 = (Graphics2D)graphics;
    g2.setColor(Color.black);

    // Size the two widths and the scalar between them.
    Dimension viewSize = getSize();
    // The pane is scaled so its width fills the printable width. Example: a pane 800 wide on a
    // page 400 wide gives 0.5; a height of 3000 scales to 1500, which over pages 600 high is
    // ceil(2.5) = 3 pages, indices 0 to 2.
    double displayWidth = viewSize.width, displayHeight = viewSize.height;
    double pageImageHeight = pageFormat.getImageableHeight();
    double pageImageWidth = pageFormat.getImageableWidth();
    double scaleFactor = pageImageWidth / displayWidth;

    // Calculate the number of pages we need.
    int pages = (int)Math.ceil(displayHeight * scaleFactor / pageImageHeight);

    // The printing system keeps calling with the next index until it gets NO_SUCH_PAGE.
    if (pageIndex >= pages) return(NO_SUCH_PAGE); // all done

    // Make sure that the paint() method we're about to call doesn't use
    // a shared back buffer.
    RepaintManager rMan = RepaintManager.currentManager(this);
    boolean wasDoubleBuffered = rMan.isDoubleBufferingEnabled();
    // Double buffering is turned off so paint draws straight into the printer graphics rather than
    // into a screen buffer.
    rMan.setDoubleBufferingEnabled(false);

    // Tranform the graphics object to the correct page.
    g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    // This runs before scale, so the shift is in page units; page n shows the n-th band of the
    // scaled pane.
    g2.translate(0.0, -pageIndex * pageImageHeight);
    g2.scale(scaleFactor, scaleFactor);

    // Request that the data be painted into the transformed object.
    paint(g2);

    // Restore the previous double buffering mode, and signal success.
    rMan.setDoubleBufferingEnabled(wasDoubleBuffered);
    return(PAGE_EXISTS);
  } // print()

  /**
   * Opens the search dialog for this pane.
   */
  private void openSearch()
  {
    // Find the parent frame.
    Component owner = UiUtils.findFrameOrDialog(this);

    // Read the match list.
    String[] matches = settings.getHistory();

    // Determine the default match.
    final String defaultMatch = matches.length > 0 ? matches[0] : "";

    // Read the active tab.
    final int activeTab = settings.activeTab;

    // Create the dialog.
    FindDialog dlg;

    // The owner is taken to be a Frame or a Dialog, since FindDialog has constructors only for
    // those. With an empty history the default match is "".
    if (owner instanceof Frame)
      dlg = new FindDialog((Frame)owner, 2, this,
                           FindDialog.DIRECTION | FindDialog.MATCH_CASE, matches, defaultMatch, activeTab);
    else dlg = new FindDialog((Dialog)owner, 2, this,
                           FindDialog.DIRECTION | FindDialog.MATCH_CASE, matches, defaultMatch, activeTab);

    // Save the match and active tab.
    settings.addHistory(dlg.getSearchText());
    // The mode is stored so the next search opens on the same tab.
    settings.activeTab = dlg.getMode();
  }

  /**
   * Prints the contents of the document.
   */
  private void printDocument()
  {
    // Printing runs off the event thread, so the print dialog and the job do not freeze the
    // window.
    final Thread t = new Thread()      {
      public final void run()
      {
        // Create and set up the printer job.
        final PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(LinkTextPane.this);

        try { if (job.printDialog()) job.print(); }
        catch (final Exception ex)
        {
          if (Log.verbose) ex.printStackTrace();
          showError(Lang.getStringOrEmpty("ui.display.errPrint"),
                    Lang.getDecodedString("ui.display.print"));
        }
      }
    };
    t.start();
  }

  /**
   * Removes all the text in the session window.
   */
  private void clearDocument() { doc.clear(); }

  //*****************************************************************************

  /**
   * Ensure the chat window is pointing at the bottom, unless the user
   * has selected some text.
   */
  public final void scrollToEnd()
  {
    // Do nothing if the user selected some text.
    if (getSelectionStart() != getSelectionEnd()) return;

    // Create the task if we haven't done it yet.
    if (caretTask == null)
    {
      // The task is made once and reused for every scroll request.
      caretTask = new Runnable() {
        public void run()
        {
          // The flag is cleared before moving the caret, so text inserted from here on schedules a
          // new scroll.
          caretPending = false;
          // Moving the caret to the end scrolls the view down; it would also clear a selection,
          // which is why any selection stops this method.
          try { setCaretPosition(doc.getLength()); }
          catch (final Exception ex)
          {
            // There isn't a lot we can do about this, so we'll just avoid
            // causing any exception cascades.
            if (Log.verbose) ex.printStackTrace();
          }
        }
      };
    }

    // Add the task to the event queue for a later date.
    if (caretPending) return;
    // Many inserts before the queued task runs lead to a single caret move.
    caretPending = true;
    SwingUtilities.invokeLater(caretTask);
  }

  //*****************************************************************************

  /** Returns <tt>true</tt> if the user has a non-empty selection. */
  public final boolean hasSelection()
  {
    if (getSelectionStart() != getSelectionEnd()) return true;
    return false;
  }

  /** Returns the current selected text. */
  public final String selectedText() { return getSelectedText(); }

  /** Applies the given style to all selected text. */
  public final boolean applyStyleToSelection(final IrcDocument origin,
    final int allowed, final Style style)
  {
    // Skip applying no-op changes.
    final int start = getSelectionStart();
    final int end = getSelectionEnd();
    // An empty selection copies nothing and returns false.
    if (start >= end) return false;

    // Try to do the copy.
    return doc.copyFromAsync(origin, allowed, start, end, style);
  }

  //*****************************************************************************

  protected final void finalize() throws Throwable
  {
    doc.removeDocumentListener(this);
  }

  // Implementing the DocumentListener interface.

  public final void changedUpdate(final DocumentEvent e) { /* do nothing */ }
  /**
   * New text scrolls to the end; removals and attribute changes leave the view where it is.
   */
  public final void insertUpdate(final DocumentEvent e) { scrollToEnd(); }
  public final void removeUpdate(final DocumentEvent e) { /* do nothing */ }

  /** Shows a simple error dialog. */
  public final void showError(final String message, final String title)
  {
    JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
  }

  //*****************************************************************************

  /**
   * A simple file chooser filter with a configurable description.
   */
  private static final class FileTypeFilter extends FileFilter
  {
    private String description;

    public FileTypeFilter(final String descriptionKey)
      { description = Lang.getStringOrEmpty(descriptionKey); }
    /**
     * Every file is accepted; the filters only choose the save format.
     */
    public final boolean accept(final File f) { return(true); }
    public final String getDescription() { return(description); }
  }
} // LinkTextPane
