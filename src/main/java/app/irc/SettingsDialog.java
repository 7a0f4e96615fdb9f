/*
 * Edits the client's settings through a tree of pages: a JTree on the left picks a node, and a
 * split pane shows that node's view on the right. Each page is a TabPanel kept in pages and
 * attached to the tree through its helper node. buildTree creates the pages before the JTree
 * exists, and ConnectionsPage later adds or replaces per-connection entries at run time. A page's
 * reset copies its widgets into config or other shared settings, refresh copies the settings back
 * into the widgets, and handleEvent validates input, reporting a message and a component to focus.
 * OK, Apply and Save first validate the current page and then run reset on every built page; Save
 * also persists config with saveAll.
 */
package app.irc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import app.Log;
import app.browser.MailDialog;
import app.lang.Lang;
import sound.SoundPlayer;
import sound.SoundSet;
import app.ui.ApplyDialog;
import app.ui.BaseDialog;
import app.ui.ColorPanel;
import app.ui.ExtensionFileFilter;
import app.ui.FontChooserPanel;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.NumberField;
import app.ui.RowTableModel;
import app.ui.TitleLabel;
import app.ui.UiUtils;
import app.util.MutableBoolean;
import app.util.MutableString;
import app.util.StringUtil;
import app.util.ValueHolder;

public final class SettingsDialog extends ApplyDialog {

  /**
   * Settings store taken from session.server; most pages read from it and write to it, while the
   * rest use IrcDocument, ConnectionHandler, Message or Lang.
   */
  private WindowManager config;

  /**
   * Told about look-and-feel changes through updateLookAndFeel; it may be null, which
   * refreshLookAndFeel checks before calling it.
   */
  private WindowManager.FrameOwner listener;

  private JTree tree;

  private DefaultTreeModel treeModel;

  /**
   * False while buildTree runs and treeModel is still null, so addPage and removePage edit nodes
   * directly; once true, they go through treeModel so the JTree sees the change.
   */
  private boolean treeReady = false;

  // user objects of the selection path, kept while the dialog is hidden
  private String[] pendingPath;

  /**
   * Left side holds the tree and right side the view of the selected node; selectNode swaps the
   * right component.
   */
  private JSplitPane splitPane;

  private DefaultMutableTreeNode rootNode;

  /**
   * Every TabPanel added through addPage, in insertion order; validation, refresh and
   * look-and-feel updates walk this list.
   */
  private Vector pages = new Vector();

  /**
   * Page whose view is on screen; null while a group node, the root or nothing is selected.
   * buildTree sets it to the identity page, so the dialog opens there.
   */
  private TabPanel currentPage = null;

  /**
   * Shown for the root or an empty selection; built on first use and reused afterwards.
   */
  private JComponent aboutPanel;

  /**
   * Offers page made by the first connection's ServerConfig; it sits under the transfer group and
   * is also passed to every connection's buildChildren.
   */
  private ServerConfig.OffersPage dccSettings;

  /**
   * Everything is built at once here: build installs the menu bar and then runs the base dialog's
   * build.
   */
  public SettingsDialog(Frame frame, IrcSession session, WindowManager.FrameOwner listener) {
    super(frame, Lang.getDecodedString("set.main.title"), 2, false);
    config = session.server;
    this.listener = listener;
    build();
  }

  /**
   * Adds a Settings menu whose Save, Reset and Reload items call save, resetPages and
   * reloadConfig, then runs the base build.
   */
  protected final void build() {
    JMenuBar bar = new JMenuBar();
    JMenu menu = new JMenu(Lang.getEscapedString("set.main.menuSet"));
    menu.setMnemonic(Lang.getChar("set.main.menuSetChar"));
    JMenuItem item = new JMenuItem(Lang.getEscapedString("set.main.menuSave"), Lang
        .getChar("set.main.menuSaveChar"));
    item.addActionListener(new ActionListener() {

      public final void actionPerformed(ActionEvent e) {
        save();
      }

    });
    menu.add(item);
    item = new JMenuItem(Lang.getEscapedString("set.main.menuReset"), Lang
        .getChar("set.main.menuResetChar"));
    item.addActionListener(new ActionListener() {

      public final void actionPerformed(ActionEvent e) {
        resetPages();
      }

    });
    menu.add(item);
    item = new JMenuItem(Lang.getEscapedString("set.main.menuReload"), Lang
        .getChar("set.main.menuReloadChar"));
    item.addActionListener(new ActionListener() {

      public final void actionPerformed(ActionEvent e) {
        reloadConfig();
      }

    });
    menu.add(item);
    bar.add(menu);
    setJMenuBar(bar);
    super.build();
  }

  /**
   * buildTree fills rootNode before the DefaultTreeModel and JTree are created, so the pages are
   * attached directly. treeReady turns true only after the JTree exists, so later addPage calls
   * insert through treeModel and update the visible tree.
   */
  protected final Component createContent() {
    rootNode = new DefaultMutableTreeNode(Lang.getEscapedString("set.main.rootNode"));
    buildTree();
    treeModel = new DefaultTreeModel(rootNode);
    tree = new JTree(treeModel);
    treeReady = true;
    tree.setEditable(false);
    TreeSelectionModel selModel = tree.getSelectionModel();
    // 1 is TreeSelectionModel.SINGLE_TREE_SELECTION, so only one node, and so one page, is
    // selected at a time.
    selModel.setSelectionMode(1);
    tree.setShowsRootHandles(false);
    tree.addTreeSelectionListener(new TreeSelectionListener() {

      public final void valueChanged(TreeSelectionEvent e) {
        // getLastSelectedPathComponent returns null when the selection is cleared, and selectNode
        // treats null like the root.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        selectNode(node);
      }

    });
    tree.addTreeWillExpandListener(new TreeWillExpandListener() {

      // the root node must stay expanded
      public final void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
        // The path is rebuilt from rootNode and TreePath.equals compares elements, so only
        // collapsing the root itself is vetoed and subtrees can still collapse.
        if (event.getPath().equals(new TreePath(rootNode.getPath()))) {
          throw new ExpandVetoException(event);
        }
      }

      public final void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
      }

    });
    // The cast requires the installed tree UI to extend BasicTreeUI; otherwise it throws
    // ClassCastException. A right indent of 10 tightens the nesting.
    BasicTreeUI treeUi = (BasicTreeUI) tree.getUI();
    treeUi.setRightChildIndent(10);
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    // No icons for open, closed or leaf nodes, so only the titles show.
    renderer.setOpenIcon(null);
    renderer.setClosedIcon(null);
    renderer.setLeafIcon(null);
    tree.setCellRenderer(renderer);
    tree.putClientProperty("JTree.lineStyle", "Angled");
    // getRowCount is read again on every pass and grows as rows expand, so the loop also reaches
    // the rows each expansion reveals and leaves the whole tree open.
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
    // Selecting this path fires the selection listener, but selectNode returns at once because the
    // node's page already is currentPage; that is why the right component is set explicitly below.
    if (currentPage != null) {
      TreePath path = new TreePath(currentPage.getHelper().getPath());
      tree.setSelectionPath(path);
      tree.expandPath(path);
    }
    JScrollPane treePane = new JScrollPane(tree);
    // 1 is JSplitPane.HORIZONTAL_SPLIT (tree left, page right); true keeps the layout live while
    // the divider is dragged.
    splitPane = new JSplitPane(1, true);
    splitPane.setDividerSize(2);
    splitPane.setLeftComponent(treePane);
    splitPane.setRightComponent(currentPage != null ? currentPage.getView() : null);
    return splitPane;
  }

  /**
   * Prepares the dialog to be shown again. It rebuilds the per-connection nodes, reopens all rows,
   * reloads the visible page from the settings and marks every other page dirty. If the rebuild
   * removed the visible page, it restores the selection saved by rememberSelection, or falls back
   * to the about panel. showAgain comes last.
   */
  public final void refresh(IrcSession session) {
    // buildTree adds just one ConnectionsPage, and the break stops at it.
    for (int i = 0; i < pages.size(); i++) {
      TabPanel tabEla = (TabPanel) pages.elementAt(i);
      if (tabEla instanceof ConnectionsPage) {
        ConnectionsPage connPage = (ConnectionsPage) tabEla;
        connPage.reloadConnections();
        break;
      }
    }
    // The rebuilt connection nodes bring new rows; expanding every row again keeps the tree fully
    // open, as createContent does.
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
    // Stays false when currentPage is no longer in pages, as after the rebuild removed it, or when
    // currentPage was already null.
    boolean activeValid = false;
    for (int i = 0; i < pages.size(); i++) {
      TabPanel tabEla = (TabPanel) pages.elementAt(i);
      if (tabEla == currentPage) {
        activeValid = true;
        currentPage.refresh();
      } else {
        // Pages off screen are only marked dirty here; their widgets are not reloaded in this
        // pass.
        tabEla.markDirty();
      }
    }
    if (!activeValid) {
      currentPage = null;
      // pendingPath holds the titles from the root down to the node selected when the dialog
      // closed; a miss at any level leaves the selection untouched.
      if (pendingPath != null) {
        // walk the tree along the remembered user objects to restore the selection
        Object[] strings = new Object[pendingPath.length];
        DefaultMutableTreeNode parent = rootNode;
        String user = (String) parent.getUserObject();
        // The walk starts only when the first title matches the root. Example: pendingPath {R, A,
        // B} with root R finds child A of R and then child B of A, so strings ends as those three
        // nodes; if A has no child B, found becomes false and nothing is selected.
        if (pendingPath[0].equals(user)) {
          strings[0] = parent;
          boolean found = true;
          for (int i = 1; i < pendingPath.length; i++) {
            int count = treeModel.getChildCount(parent);
            boolean childOk = false;
            for (int j = 0; j < count; j++) {
              DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeModel
                  .getChild(parent, j);
              user = (String) child.getUserObject();
              if (user.equals(pendingPath[i])) {
                childOk = true;
                parent = child;
                strings[i] = parent;
                break;
              }
            }
            if (!childOk) {
              found = false;
              break;
            }
          }
          if (found) {
            // Setting the path fires the selection listener, which runs selectNode and shows the
            // found node.
            TreePath reqPath = new TreePath(strings);
            tree.setSelectionPath(reqPath);
          }
        }
        // Cleared whether or not the walk succeeded, so a remembered path is tried only once.
        pendingPath = null;
      } else {
        // With nothing remembered, selectNode(null) shows the about panel; currentPage is already
        // null, so no validation runs.
        selectNode(null);
      }
    }
    super.showAgain();
  }

  /**
   * Returns false without saving when the current page's input is rejected; otherwise the pages'
   * values are written into config by validatePages and then persisted by saveAll.
   */
  public final boolean save() {
    if (!validatePages()) {
      return false;
    }
    config.saveAll();
    return true;
  }

  /**
   * Reloads the widgets of every built page from the current settings, dropping unapplied edits.
   * Pages never built are skipped: their widget fields are still null, and buildComponent reads
   * the settings itself when it runs.
   */
  public final void resetPages() {
    for (int i = 0; i < pages.size(); i++) {
      TabPanel sub = (TabPanel) pages.elementAt(i);
      if (sub.component == null) {
        continue;
      }
      sub.refresh();
    }
  }

  /**
   * Rereads the configuration through config.reload, then shows the reloaded values in the built
   * pages.
   */
  public final void reloadConfig() {
    config.reload();
    resetPages();
  }

  /**
   * Reports a failed handleEvent. The message is shown only if the page set one, and the focus
   * target gets focus only if one was set; IdentityPage, for one, sets just a focus target after
   * the user declines its confirmation.
   */
  private void showError(MutableString msg, ValueHolder focus) {
    String val;
    if ((val = msg.value) != null) {
      showError(val);
    }
    Component focusComp;
    if ((focusComp = (Component) focus.value) != null) {
      focusComp.requestFocus();
    }
  }

  /**
   * Checks only currentPage with handleEvent; selectNode checks a page when the user leaves it.
   * After that check passes, reset copies widget values into the settings for every built page, in
   * pages order.
   */
  private boolean validatePages() {
    MutableString msg = new MutableString();
    ValueHolder focus = new ValueHolder();
    if (currentPage != null) {
      if (!currentPage.handleEvent(msg, focus)) {
        showError(msg, focus);
        return false;
      }
    }
    for (int i = 0; i < pages.size(); i++) {
      TabPanel sub = (TabPanel) pages.elementAt(i);
      if (sub.component == null) {
        continue;
      }
      // reset is the step that writes widget values into the settings, so nothing reaches them
      // unless the current page validated first.
      sub.reset();
    }
    return true;
  }

  /**
   * Stores titles instead of node references, because reloadConnections can replace the nodes
   * before refresh(IrcSession) matches these titles against the new tree. Leaves pendingPath null
   * when nothing is selected.
   */
  private void rememberSelection() {
    pendingPath = null;
    TreePath selPath;
    if ((selPath = tree.getSelectionPath()) == null) {
      return;
    }
    Object[] nodes;
    if ((nodes = selPath.getPath()) == null || nodes.length == 0) {
      return;
    }
    pendingPath = new String[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes[i];
      // The cast requires String user objects, as rootNode and SettingsTreeNode have.
      pendingPath[i] = (String) node.getUserObject();
    }
  }

  /**
   * The selection is remembered on Cancel as well, so refresh(IrcSession) can restore it next
   * time.
   */
  protected final boolean onCancel() {
    rememberSelection();
    return super.onCancel();
  }

  /**
   * Remembers the selection first, then validates and applies; a rejected page returns false
   * before the base class handles OK.
   */
  protected final boolean onOk() {
    rememberSelection();
    if (!validatePages()) {
      return false;
    }
    return super.onOk();
  }

  /**
   * Validates and writes the values into the settings; unlike save it does not call saveAll.
   */
  protected final boolean apply() {
    return validatePages();
  }

  /**
   * Builds four group nodes, each a SettingsTreeNode with a localized title and description, with
   * pages below them, and then adds the connections page directly under the root. It runs before
   * the JTree exists, so addPage attaches nodes directly. The order of the addPage calls gives the
   * order of pages and of the tree.
   */
  private void buildTree() {
    String title = Lang.getEscapedString("set.gennode.title");
    String desc = Lang.getStringOrEmpty("set.gennode.tooltip");
    SettingsTreeNode generalNode = new SettingsTreeNode(title, desc);
    // The identity page becomes currentPage, so it is the first page shown.
    currentPage = addPage(new IdentityPage(), generalNode);
    addPage(new ServersPage(), generalNode);
    addPage(new IdentPage(), generalNode);
    addPage(new EncryptionPage(), generalNode);
    rootNode.add(generalNode);
    title = Lang.getEscapedString("set.guinode.title");
    desc = Lang.getStringOrEmpty("set.guinode.tooltip");
    SettingsTreeNode visualNode = new SettingsTreeNode(title, desc);
    addPage(new LookAndFeelPage(), visualNode);
    addPage(new LanguagePage(), visualNode);
    addPage(new FontsPage(), visualNode);
    addPage(new ColorsPage(), visualNode);
    addPage(new SoundsPage(), visualNode);
    rootNode.add(visualNode);
    title = Lang.getEscapedString("set.intnode.title");
    desc = Lang.getStringOrEmpty("set.intnode.tooltip");
    SettingsTreeNode integrationNode = new SettingsTreeNode(title, desc);
    addPage(new WebBrowserPage(), integrationNode);
    addPage(new MailPage(), integrationNode);
    addPage(new UrlListPage(), integrationNode);
    addPage(new WebLinksPage(), integrationNode);
    rootNode.add(integrationNode);
    title = Lang.getEscapedString("set.dccnode.title");
    desc = Lang.getStringOrEmpty("set.dccnode.tooltip");
    SettingsTreeNode dccNode = new SettingsTreeNode(title, desc);
    addPage(new TransfersPage(), dccNode);
    // Needs at least one configured connection, since elementAt(0) throws
    // ArrayIndexOutOfBoundsException on an empty list. The offers page made here is shared with
    // each connection's children in ConnectionsPage.
    ServerConfig firstServer = (ServerConfig) config.connections.elementAt(0);
    dccSettings = firstServer.createNode();
    addPage(dccSettings, dccNode);
    rootNode.add(dccNode);
    // ConnectionsPage's constructor has already hung the connection nodes under its own helper
    // node before it is attached here.
    addPage(new ConnectionsPage(), rootNode);
  }

  /**
   * Attaches the page's helper node as the last child of parent and records the page in pages;
   * once the tree exists the insert goes through treeModel so the JTree is notified. Returns the
   * page so callers can keep it.
   */
  protected final TabPanel addPage(TabPanel tabPage, DefaultMutableTreeNode parent) {
    if (treeReady) {
      treeModel.insertNodeInto(tabPage.getHelper(), parent, parent.getChildCount());
    } else {
      parent.add(tabPage.getHelper());
    }
    pages.addElement(tabPage);
    return tabPage;
  }

  /**
   * Undoes addPage: detaches the helper node, through treeModel once the tree exists, and drops
   * the page from pages so validation and refresh skip it afterwards.
   */
  private void removePage(TabPanel tabPage) {
    DefaultMutableTreeNode node = tabPage.getHelper();
    if (treeReady) {
      treeModel.removeNodeFromParent(node);
    } else {
      node.removeFromParent();
    }
    pages.removeElement(tabPage);
  }

  /**
   * Matches the right side to the selected node: a TreeItemNode shows its page's view, a
   * SettingsTreeNode its description, and anything else, rootNode and null included, the about
   * panel. Before leaving the current page it runs handleEvent on it; on failure the error is
   * shown and the old path is selected again, which re-enters selectNode and stops at the equality
   * check.
   */
  private void selectNode(DefaultMutableTreeNode selectedNode) {
    TreeItemNode itemNode = null;
    SettingsTreeNode settingsNode = null;
    TabPanel content = null;
    if (selectedNode != null) {
      if (selectedNode instanceof TreeItemNode) {
        itemNode = (TreeItemNode) selectedNode;
        content = itemNode.data;
      } else if (selectedNode instanceof SettingsTreeNode) {
        settingsNode = (SettingsTreeNode) selectedNode;
      }
    }
    if (currentPage != null) {
      // Reselecting the node of the page already shown changes nothing.
      if (currentPage == content) {
        return;
      }
      // A dirty current page is left without validating or switching. loadConnections marks
      // connection pages dirty before removing their nodes, so removing the node on screen does
      // not validate a page that is going away.
      if (currentPage.dirty) {
        return;
      }
      // stay on the current page while its input is invalid
      MutableString msg = new MutableString();
      ValueHolder focus = new ValueHolder();
      if (!currentPage.handleEvent(msg, focus)) {
        showError(msg, focus);
        TreePath path = new TreePath(currentPage.getHelper().getPath());
        tree.setSelectionPath(path);
        return;
      }
    }
    // content is null for group nodes, the root and an empty selection.
    currentPage = content;
    JComponent comp;
    if (currentPage != null) {
      comp = currentPage.getView();
    } else if (settingsNode != null) {
      comp = settingsNode.getContent();
    } else {
      if (aboutPanel == null) {
        aboutPanel = InfoPanel.createInfoPanel(600, 400, true);
        String aboutTitle = Lang.getDecodedString("set.main.aboutBorder");
        TabPanel.setTitledBorder(aboutPanel, aboutTitle);
      }
      comp = aboutPanel;
    }
    JComponent oldComp = comp;
    splitPane.setRightComponent(oldComp);
  }

  /**
   * Updates the dialog and then each built page's component separately. Pages not on screen are
   * outside the dialog's component tree, so the first call would miss them. pack resizes the
   * dialog to the new preferred sizes, and the listener, if any, is told through
   * updateLookAndFeel.
   */
  private void refreshLookAndFeel() {
    SwingUtilities.updateComponentTreeUI(this);
    for (int i = 0; i < pages.size(); i++) {
      TabPanel tabEla = (TabPanel) pages.elementAt(i);
      JComponent comp = tabEla.component;
      if (comp == null) {
        continue;
      }
      SwingUtilities.updateComponentTreeUI(comp);
    }
    pack();
    if (listener != null) {
      listener.updateLookAndFeel();
    }
  }

  /**
   * Edits the colours of the IrcDocument styles in a two-column table of label and colour. The
   * table holds the pending colours, and the styles change only in reset. Selecting a row loads it
   * into colorPanel, and edits there are written back to that row. Four buttons rewrite the whole
   * colour column with defaults, black and white, grey or inverted values.
   */
  final class ColorsPage extends TabPanel {

    private JTable colorTable;

    private RowTableModel model;

    /**
     * Row shown in colorPanel, or -1 with no selection; colorChanged ignores edits while it is -1.
     */
    private int selectedRow = -1;

    private ColorPanel colorPanel;

    public final String getTitle() {
      return Lang.getEscapedString("set.colors.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      // One row per palette entry; row i takes its label and current colour from styles[i], using
      // the background for background styles and the foreground otherwise.
      Object[][] data = new Object[IrcDocument.palette.length][2];
      for (int i = 0; i < IrcDocument.palette.length; i++) {
        IrcDocument.StyleHolder sh = IrcDocument.styles[i];
        data[i][0] = sh.getLabel();
        data[i][1] = sh.isBackgroundStyle() ? sh.getBackground() : sh.getForeground();
      }
      model = new RowTableModel(data, columnNames());
      colorTable = new JTable(model);
      // 0 is ListSelectionModel.SINGLE_SELECTION, so colorPanel always edits a single row.
      colorTable.setSelectionMode(0);
      TableColumnModel cm = colorTable.getColumnModel();
      // Column 1 holds Color objects and is drawn as a filled swatch instead of text.
      cm.getColumn(1).setCellRenderer(new ColorCellRenderer());
      ListSelectionModel selModel = colorTable.getSelectionModel();
      selModel.addListSelectionListener(new ListSelectionListener() {

        public final void valueChanged(ListSelectionEvent e) {
          showColor();
        }

      });
      UiUtils.setVisibleRows(colorTable, 10, 100);
      addToGridAligned(main, new JScrollPane(colorTable), 0, 0, 1, 1, 1.0, 1.0, 1);
      colorPanel = new ColorPanel(3);
      colorPanel.addChangeListener(new ChangeListener() {

        public final void stateChanged(ChangeEvent e) {
          colorChanged();
        }

      });
      colorPanel.setBorder(BorderFactory.createTitledBorder(Lang
          .getEscapedString("set.colors.change")));
      addToGrid(main, colorPanel, 0, 1, 1, 1, 1.0, 0.0);
      JPanel main2 = new JPanel(new FlowLayout());
      JButton resetButton = new JButton(Lang.getEscapedString("set.colors.default"));
      resetButton.setMnemonic(Lang.getChar("set.colors.defaultChar"));
      resetButton.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent e) {
          useDefaults();
        }

      });
      main2.add(resetButton);
      JButton blackAndWhiteButton = new JButton(Lang.getEscapedString("set.colors.defBW"));
      blackAndWhiteButton.setMnemonic(Lang.getChar("set.colors.defBWChar"));
      blackAndWhiteButton.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent e) {
          useBlackWhite();
        }

      });
      main2.add(blackAndWhiteButton);
      JButton grayButton = new JButton(Lang.getEscapedString("set.colors.greyScale"));
      grayButton.setMnemonic(Lang.getChar("set.colors.greyScaleChar"));
      grayButton.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent e) {
          useGreyScale();
        }

      });
      main2.add(grayButton);
      JButton invertedButton = new JButton(Lang.getEscapedString("set.colors.inversed"));
      invertedButton.setMnemonic(Lang.getChar("set.colors.inversedChar"));
      invertedButton.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent e) {
          useInverted();
        }

      });
      main2.add(invertedButton);
      addToGrid(main, main2, 0, 2, 1, 1, 0.0, 0.0);
      // Selecting the first row fires showColor, so colorPanel starts out filled in and enabled.
      colorTable.setRowSelectionInterval(0, 0);
    }

    /**
     * Writes the table colours into the styles. Row i reaches its style through styleMap keyed by
     * styleNames[i * 2], so row 2 uses styleNames[4]; background styles are set with
     * setBackground2, the others with setForeground.
     */
    public final void reset() {
      for (int i = 0; i < IrcDocument.palette.length; i++) {
        IrcDocument.StyleHolder sh = (IrcDocument.StyleHolder) IrcDocument.styleMap
            .get(IrcDocument.styleNames[i * 2]);
        Color color = (Color) model.getValueAt(i, 1);
        if (sh.isBackgroundStyle()) {
          sh.setBackground2(color);
        } else {
          sh.setForeground(color);
        }
      }
    }

    /**
     * Loads the selected row into colorPanel: the colour being edited from the table, the palette
     * entry as the default and the style's current colour as the reset choice. With no selection
     * the panel shows black, has no default or reset colour, and is disabled.
     */
    private void showColor() {
      selectedRow = colorTable.getSelectedRow();
      if (selectedRow == -1) {
        colorPanel.setColor(Color.black);
        colorPanel.setDefaultColor(null);
        colorPanel.setResetColor(null);
        colorPanel.setEnabled(false);
      } else {
        IrcDocument.StyleHolder sh = IrcDocument.styles[selectedRow];
        Color resetColor = sh.isBackgroundStyle() ? sh.getBackground() : sh.getForeground();
        colorPanel.setEnabled(true);
        colorPanel.setDefaultColor(IrcDocument.palette[selectedRow]);
        colorPanel.setResetColor(resetColor);
        colorPanel.setColor((Color) model.getValueAt(selectedRow, 1));
      }
    }

    /**
     * Copies colorPanel's colour into the selected row, so the table always holds the pending
     * value that reset applies.
     */
    private void colorChanged() {
      if (selectedRow == -1) {
        return;
      }
      Color col = colorPanel.getColor();
      model.setValueAt(col, selectedRow, 1);
    }

    /**
     * Sets every row back to its palette colour, then reloads colorPanel for the selected row.
     */
    private void useDefaults() {
      for (int i = 0; i < IrcDocument.palette.length; i++) {
        model.setValueAt(IrcDocument.palette[i], i, 1);
      }
      showColor();
    }

    /**
     * Row 1 becomes white and every other row black.
     */
    private void useBlackWhite() {
      Color black = Color.black;
      Color white = Color.white;
      for (int i = 0; i < IrcDocument.palette.length; i++) {
        Color col = i == 1 ? white : black;
        model.setValueAt(col, i, 1);
      }
      showColor();
    }

    /**
     * Replaces each colour with the grey of its weighted brightness. Example: pure red (255, 0, 0)
     * gives round(0.299 * 255) = round(76.245) = 76, so grey (76, 76, 76); white stays (255, 255,
     * 255) because the weights add up to 1. The new colours are opaque, so any alpha is lost.
     */
    private void useGreyScale() {
      for (int i = 0; i < IrcDocument.palette.length; i++) {
        Color old = (Color) model.getValueAt(i, 1);
        int r = old.getRed();
        int g = old.getGreen();
        int b = old.getBlue();
        // luminance weights
        int val = (int) Math.round(0.299D * (double) r + 0.587D * (double) g + 0.114D
            * (double) b);
        Color col = new Color(val, val, val);
        model.setValueAt(col, i, 1);
      }
      showColor();
    }

    /**
     * Inverts each channel: (255, 0, 0) becomes (0, 255, 255) and (30, 60, 90) becomes (225, 195,
     * 165). Alpha is dropped here as well.
     */
    private void useInverted() {
      for (int i = 0; i < IrcDocument.palette.length; i++) {
        Color old = (Color) model.getValueAt(i, 1);
        int r = old.getRed();
        int g = old.getGreen();
        int b = old.getBlue();
        Color col = new Color(255 - r, 255 - g, 255 - b);
        model.setValueAt(col, i, 1);
      }
      showColor();
    }

    /**
     * Any colour is accepted, so this page never blocks switching or saving.
     */
    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      return true;
    }

    /**
     * Reloads each row from its style, looked up the same way as in reset, and refreshes
     * colorPanel.
     */
    public final void refresh() {
      for (int i = 0; i < IrcDocument.palette.length; i++) {
        IrcDocument.StyleHolder style = (IrcDocument.StyleHolder) IrcDocument.styleMap
            .get(IrcDocument.styleNames[i * 2]);
        Color color = style.isBackgroundStyle() ? style.getBackground() : style.getForeground();
        model.setValueAt(color, i, 1);
      }
      showColor();
    }

    private Object[] columnNames() {
      Object[] names = {
          Lang.getEscapedString("set.colors.colName"),
          Lang.getEscapedString("set.colors.colColor") };
      return names;
    }

    /**
     * A single panel serves every cell: its background is set to the cell's Color and it is
     * returned for painting, so no text is drawn.
     */
    final class ColorCellRenderer extends JPanel implements TableCellRenderer {

      public final Component getTableCellRendererComponent(JTable table, Object value,
          boolean isSelected, boolean hasFocus, int rowNum, int colNum) {
        setBackground((Color) value);
        return this;
      }

    }

  }

  /**
   * Owns the per-connection part of the tree. Its own view is only a hint label. Under its helper
   * node it puts one SettingsTreeNode per configured connection and tracks, in children, those
   * nodes together with what buildChildren returns for each. reloadConnections removes all of
   * these and builds them again.
   */
  final class ConnectionsPage extends TabPanel {

    // tree nodes and pages added for the configured connections
    private Vector children = new Vector();

    /**
     * Runs while buildTree is still filling the tree, so treeReady is false and the connection
     * nodes go straight under the helper node.
     */
    public ConnectionsPage() {
      loadConnections(false);
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel(false);
      this.component = main;
      JLabel label = new JLabel(Lang.getStringOrEmpty("set.conns.select"));
      addToGrid(main, label, 0, 0, 1, 1, 0.0, 0.0);
    }

    public final String getTitle() {
      return Lang.getEscapedString("set.conns.title");
    }

    public final void reset() {
    }

    public final void refresh() {
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      return true;
    }

    /**
     * With reset set, every tracked page is first marked dirty, then pages are removed through
     * removePage and plain nodes through treeModel, and the list is cleared. After that one node
     * is added per entry of config.connections, or none if that list is null. The dirty mark
     * matters when a removed page is on screen: removing its node changes the selection, and
     * selectNode then returns without validating it.
     */
    private void loadConnections(boolean reset) {
      DefaultMutableTreeNode node = getHelper();
      if (reset) {
        for (int i = 0; i < children.size(); i++) {
          Object obj;
          if ((obj = children.elementAt(i)) instanceof TabPanel) {
            TabPanel tabEla;
            tabEla = (TabPanel) obj;
            tabEla.markDirty();
          }
        }
        for (int i = 0; i < children.size(); i++) {
          Object obj;
          if ((obj = children.elementAt(i)) instanceof TabPanel) {
            TabPanel tabEla = (TabPanel) obj;
            removePage(tabEla);
          } else {
            DefaultMutableTreeNode subNode = (DefaultMutableTreeNode) obj;
            // This branch relies on the tree already existing, since it goes through treeModel;
            // reset is passed as true only from reloadConnections.
            treeModel.removeNodeFromParent(subNode);
          }
        }
        children.removeAllElements();
      }
      Vector conns;
      if ((conns = config.connections) == null) {
        return;
      }
      for (int i = 0; i < conns.size(); i++) {
        ServerConfig conf = (ServerConfig) conns.elementAt(i);
        SettingsTreeNode connNode = new SettingsTreeNode(conf.name, Lang
            .getStringOrEmpty("set.conns.selectSub"));
        // buildChildren receives this dialog, the connection's node and the shared offers page;
        // its result is kept in children so a later reload can remove it.
        Vector objs = conf.buildChildren(SettingsDialog.this, connNode, dccSettings);
        // Same split as in addPage: direct insertion before the JTree exists, insertion through
        // the model afterwards.
        if (treeReady) {
          treeModel.insertNodeInto(connNode, node, node.getChildCount());
        } else {
          node.add(connNode);
        }
        children.addElement(connNode);
        children.addAll(objs);
      }
    }

    /**
     * Called from refresh(IrcSession) to bring the tree in line with the current connection list.
     */
    public final void reloadConnections() {
      loadConnections(true);
    }

  }

  /**
   * Edits config's master key and its unlockAtStart flag.
   */
  final class EncryptionPage extends TabPanel {

    private JTextField keyField;

    private JCheckBox unlockBox;

    public final String getTitle() {
      return Lang.getEscapedString("set.encryption.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      TitleLabel label = new TitleLabel(Lang.getStringOrEmpty("set.encryption.warn"));
      label.setForeground(Color.RED);
      addToGrid(main, label, 0, 0, 2, 1, 1.0, 0.0);
      JLabel label2 = new FormLabel(Lang.getEscapedString("set.encryption.key") + ": ");
      addToGrid(main, label2, 0, 1, 1, 1, 0.0, 0.0);
      keyField = new JTextField(config.masterKey);
      addToGrid(main, keyField, 1, 1, 1, 1, 1.0, 0.0);
      unlockBox = new JCheckBox(Lang.getStringOrEmpty("set.encryption.unlock"));
      unlockBox.setMnemonic(Lang.getChar("set.encryption.unlockChar"));
      unlockBox.setSelected(config.unlockAtStart);
      addToGrid(main, unlockBox, 0, 2, 2, 1, 1.0, 0.0);
    }

    /**
     * An empty key field is stored as null, not as an empty string; the null test comes first so
     * an empty getText result is turned into null and a null result is passed through.
     */
    public final void reset() {
      String key;
      if ((key = keyField.getText()) != null && key.length() == 0) {
        key = null;
      }
      config.setMasterKey(key);
      config.unlockAtStart = unlockBox.isSelected();
    }

    public final void refresh() {
      keyField.setText(config.masterKey);
      unlockBox.setSelected(config.unlockAtStart);
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      return true;
    }

  }

  /**
   * Edits IrcDocument's fixed and proportional fonts; nothing changes there until reset.
   */
  final class FontsPage extends TabPanel {

    private FontChooserPanel fixedChooser;

    private FontChooserPanel propChooser;

    public final String getTitle() {
      return Lang.getEscapedString("set.fonts.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      fixedChooser = new FontChooserPanel(IrcDocument.fixedFont, IrcDocument.monoFont, true);
      fixedChooser.setBorder(BorderFactory.createTitledBorder(Lang
          .getEscapedString("set.fonts.fixedFont")));
      addToGrid(main, fixedChooser, 0, 0, 3, 1, 1.0, 0.0);
      propChooser = new FontChooserPanel(IrcDocument.propFont, IrcDocument.sansFont, true);
      propChooser.setBorder(BorderFactory.createTitledBorder(Lang
          .getEscapedString("set.fonts.propFont")));
      addToGrid(main, propChooser, 0, 1, 3, 1, 1.0, 0.0);
    }

    public final void reset() {
      IrcDocument.setFixedFont(fixedChooser.getSelectedFont());
      IrcDocument.setPropFont(propChooser.getSelectedFont());
    }

    public final void refresh() {
      fixedChooser.setSelectedFont(IrcDocument.fixedFont);
      propChooser.setSelectedFont(IrcDocument.propFont);
    }

    /**
     * Both fonts must be chosen; the first one missing is reported and its chooser gets focus.
     */
    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      if (fixedChooser.getSelectedFont() == null) {
        msg.value = Lang.getStringOrEmpty("set.fonts.errNoFixed");
        focus.value = fixedChooser;
        return false;
      } else if (propChooser.getSelectedFont() == null) {
        msg.value = Lang.getStringOrEmpty("set.fonts.errNoProp");
        focus.value = propChooser;
        return false;
      }
      return true;
    }

  }

  /**
   * Edits the nick, real name and password kept in config.
   */
  final class IdentityPage extends TabPanel {
    private JTextField nickField;
    private JTextField nameField;
    private JTextField passwordField;

    public final String getTitle() {
      return Lang.getEscapedString("set.identity.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      JLabel label = new FormLabel(Lang.getEscapedString("set.identity.nick") + ": ");
      addToGrid(main, label, 0, 0, 1, 1, 0.0, 0.0);
      nickField = new JTextField(config.nick);
      addToGrid(main, nickField, 1, 0, 1, 1, 1.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.identity.name") + ": ");
      addToGrid(main, label, 0, 1, 1, 1, 0.0, 0.0);
      nameField = new JTextField(config.realName);
      addToGrid(main, nameField, 1, 1, 1, 1, 1.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.identity.password") + ": ");
      addToGrid(main, label, 0, 2, 1, 1, 0.0, 0.0);
      passwordField = new JTextField(config.password);
      addToGrid(main, passwordField, 1, 2, 1, 1, 1.0, 0.0);
    }

    public final void reset() {
      // The nick goes through setNick, while the other two fields are assigned directly.
      config.setNick(nickField.getText());
      config.realName = nameField.getText();
      config.password = passwordField.getText();
    }

    public final void refresh() {
      nickField.setText(config.nick);
      nameField.setText(config.realName);
      passwordField.setText(config.password);
    }

    /**
     * An unchanged nick, compared with IrcCollator.DEFAULT, passes at once even if isValidNick
     * would reject it. A changed invalid nick needs confirmation; any answer other than 0 fails
     * with focus on the nick field and no message, so showError only moves the focus.
     */
    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      String nick = nickField.getText();
      String oldNick = config.nick;
      if (IrcCollator.DEFAULT.compare2(nick, oldNick) == 0) {
        return true;
      }
      // an invalid nick is kept only if the user confirms it
      if (!WindowManager.isValidNick(nick, true)) {
        int choice;
        if ((choice = showConfirm(Lang.getStringOrEmpty("set.identity.errNick"))) != 0) {
          focus.value = nickField;
          return false;
        }
      }
      return true;
    }

  }

  /**
   * Switches ident on or off and sets its port, limited to 0 through 65535.
   */
  final class IdentPage extends TabPanel {

    private JCheckBox identBox;

    private NumberField portField;

    /**
     * Labels enabled and disabled together with the port field; buildComponent creates one.
     */
    private JLabel[] labels;

    public final String getTitle() {
      return Lang.getEscapedString("set.ident.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      labels = new JLabel[1];
      identBox = new JCheckBox(Lang.getEscapedString("set.ident.use"));
      identBox.setMnemonic(Lang.getChar("set.ident.useChar"));
      identBox.setSelected(config.useIdent);
      identBox.addChangeListener(new ChangeListener() {

        public final void stateChanged(ChangeEvent e) {
          updateEnabled();
        }

      });
      addToGrid(main, identBox, 0, 0, 2, 1, 0.0, 0.0);
      labels[0] = new FormLabel(Lang.getEscapedString("set.ident.port") + ": ");
      portField = new NumberField(config.identPort, 0L, 65535L, 5);
      addToGrid(main, labels[0], 0, 1, 1, 1, 0.0, 0.0);
      addToGrid(main, portField, 1, 1, 1, 1, 0.0, 0.0);
      // Run once after building so the port field starts disabled when ident is off; the change
      // listener keeps it in step after that.
      updateEnabled();
    }

    private void updateEnabled() {
      boolean on = identBox.isSelected();
      portField.setEnabled(on);
      for (int i = 0; i < labels.length; i++) {
        labels[i].setEnabled(on);
      }
    }

    public final void reset() {
      config.useIdent = identBox.isSelected();
      config.setIdentPort(portField.intValue());
    }

    public final void refresh() {
      identBox.setSelected(config.useIdent);
      portField.setValue(config.identPort);
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      if (!portField.isTextValid()) {
        msg.value = Lang.getStringOrEmpty("set.ident.errPort");
        focus.value = portField;
        return false;
      }
      return true;
    }

  }

  /**
   * Picks the UI language from Lang's supported locales. Each locale is listed by its name in its
   * own language, the first one wrapped in the set.lang.defLang format. The combo index is also
   * the index into locales.
   */
  final class LanguagePage extends TabPanel {

    private Locale[] locales;

    private DefaultComboBoxModel model;

    private JComboBox localeBox;

    public final String getTitle() {
      return Lang.getEscapedString("set.lang.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      locales = Lang.getSupportedLocales();
      model = new DefaultComboBoxModel();
      // found stays 0 when the bundle's locale is not in the list, so the first entry is selected.
      int found = 0;
      Locale curLocale = Lang.getBundleLocale();
      for (int i = 0; i < locales.length; i++) {
        Locale loc = locales[i];
        String description = loc.getDisplayName(loc);
        String line;
        if (i == 0) {
          line = Lang.formatOne("set.lang.defLang", description);
        } else {
          line = description;
        }
        if (loc.equals(curLocale)) {
          found = i;
        }
        model.addElement(line);
      }
      JLabel label = new FormLabel(Lang.getEscapedString("set.lang.locale") + ": ");
      addToGrid(main, label, 0, 0, 1, 1, 0.0, 0.0);
      localeBox = new JComboBox(model);
      localeBox.setSelectedIndex(found);
      addToGrid(main, localeBox, 1, 0, 1, 1, 1.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.lang.system") + ": ");
      addToGrid(main, label, 0, 1, 1, 1, 0.0, 0.0);
      // The system locale is shown only for reference; it cannot be edited here.
      Locale defLocale = Lang.getDefaultLocale();
      label = new JLabel(defLocale.getDisplayName());
      addToGrid(main, label, 1, 1, 1, 1, 0.0, 0.0);
    }

    public final void reset() {
      int index = localeBox.getSelectedIndex();
      // Indexes locales directly with the combo index; when Lang.setLocale returns true, the user
      // is shown the set.lang.warnNew notice.
      if (Lang.setLocale(locales[index])) {
        showInfo(Lang.getStringOrEmpty("set.lang.warnNew"));
      }
    }

    /**
     * Selects the entry for the bundle's current locale, or the first entry if none matches.
     */
    public final void refresh() {
      Locale curLocale = Lang.getBundleLocale();
      int found = 0;
      for (int i = 0; i < locales.length; i++) {
        Locale loc = locales[i];
        if (loc.equals(curLocale)) {
          found = i;
        }
      }
      localeBox.setSelectedIndex(found);
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      int index;
      if ((index = localeBox.getSelectedIndex()) == -1) {
        msg.value = Lang.getStringOrEmpty("set.lang.errNoSel");
        focus.value = localeBox;
        return false;
      }
      return true;
    }

  }

  /**
   * Chooses the Swing look and feel and two window flags. classNames runs parallel to the combo
   * model, so a combo index picks the class name that is passed to config.changeLookAndFeel.
   */
  final class LookAndFeelPage extends TabPanel {

    private JComboBox lookAndFeelBox;

    private DefaultComboBoxModel lookAndFeelModel;

    private Vector classNames = new Vector();

    private JCheckBox decoBox;

    private JCheckBox allTabsBox;

    public final String getTitle() {
      return Lang.getEscapedString("set.ui.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      String className = config.getLookAndFeelName();
      lookAndFeelModel = new DefaultComboBoxModel();
      UIManager.LookAndFeelInfo[] look = UIManager.getInstalledLookAndFeels();
      int found = -1;
      for (int i = 0; i < look.length; i++) {
        lookAndFeelModel.addElement(look[i].getName());
        classNames.addElement(look[i].getClassName());
        if (className != null && className.equals(look[i].getClassName())) {
          found = i;
        }
      }
      // Auxiliary look and feels are appended after the installed ones, so their index is offset
      // by look.length; with 4 installed ones, auxiliary entry 1 sits at index 5.
      LookAndFeel[] looks;
      if ((looks = UIManager.getAuxiliaryLookAndFeels()) != null) {
        for (int i = 0; i < looks.length; i++) {
          lookAndFeelModel.addElement(looks[i].getName());
          String name = looks[i].getClass().getName();
          classNames.addElement(name);
          if (className != null && className.equals(name)) {
            found = look.length + i;
          }
        }
      }
      JLabel label = new FormLabel(Lang.getEscapedString("set.ui.lnf") + ": ");
      addToGrid(main, label, 0, 0, 1, 1, 0.0, 0.0);
      lookAndFeelBox = new JComboBox(lookAndFeelModel);
      // -1 leaves the combo with no selection when config's look and feel is not listed.
      lookAndFeelBox.setSelectedIndex(found);
      addToGrid(main, lookAndFeelBox, 1, 0, 1, 1, 1.0, 0.0);
      JButton button = new JButton(Lang.getEscapedString("set.ui.change"));
      button.setMnemonic(Lang.getChar("set.ui.changeChar"));
      button.addActionListener(new ActionListener() {

        // The Change button applies the choice at once instead of waiting for OK. A false result
        // from changeLookAndFeel is reported as unavailable; when it sets eh.value, the dialog
        // runs refreshLookAndFeel.
        public final void actionPerformed(ActionEvent e) {
          int index;
          if ((index = lookAndFeelBox.getSelectedIndex()) == -1) {
            showError(Lang.getStringOrEmpty("set.ui.errNoLNFSel"));
            return;
          }
          MutableBoolean eh = new MutableBoolean();
          if (!config.changeLookAndFeel((String) classNames.elementAt(index), eh)) {
            showError(Lang.getStringOrEmpty("set.ui.errLNFAvail"));
            return;
          }
          if (eh.value) {
            refreshLookAndFeel();
          }
        }

      });
      addToGrid(main, button, 2, 0, 1, 1, 0.0, 0.0);
      decoBox = new JCheckBox(Lang.getEscapedString("set.ui.deco"));
      decoBox.setMnemonic(Lang.getChar("set.ui.decoChar"));
      decoBox.setSelected(config.lfDecoration);
      addToGrid(main, decoBox, 0, 1, 3, 1, 0.0, 0.0);
      allTabsBox = new JCheckBox(Lang.getEscapedString("set.ui.allTabs"));
      allTabsBox.setMnemonic(Lang.getChar("set.ui.allTabsChar"));
      allTabsBox.setSelected(config.tabbedWindows);
      addToGrid(main, allTabsBox, 0, 2, 3, 1, 0.0, 0.0);
    }

    /**
     * Applies the selected look and feel the same way as the Change button, then stores the
     * decoration and tabbed-window flags; with no selection only the flags are stored.
     */
    public final void reset() {
      int index;
      if ((index = lookAndFeelBox.getSelectedIndex()) != -1) {
        MutableBoolean eh = new MutableBoolean();
        if (!config.changeLookAndFeel((String) classNames.elementAt(index), eh)) {
          showError(Lang.getStringOrEmpty("set.ui.errLNFAvail"));
        } else if (eh.value) {
          refreshLookAndFeel();
        }
      }
      config.setLookAndFeelDecorated(decoBox.isSelected());
      config.tabbedWindows = allTabsBox.isSelected();
    }

    /**
     * Same lookup as in buildComponent, done over classNames; -1 when nothing matches.
     */
    public final void refresh() {
      String className = config.getLookAndFeelName();
      int found = -1;
      for (int i = 0; i < classNames.size(); i++) {
        String f = (String) classNames.elementAt(i);
        if (className != null && className.equals(f)) {
          found = i;
        }
      }
      lookAndFeelBox.setSelectedIndex(found);
      decoBox.setSelected(config.lfDecoration);
      allTabsBox.setSelected(config.tabbedWindows);
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      return true;
    }

  }

  /**
   * Edits the sender name, email address, SMTP server and SMTP port kept in config.
   */
  final class MailPage extends TabPanel {

    private JTextField nameField;

    private JTextField emailField;

    private JTextField smtpServerField;

    private NumberField smtpPortField;

    private JButton checkButton;

    public final String getTitle() {
      return Lang.getEscapedString("set.mail.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      JLabel label = new FormLabel(Lang.getEscapedString("set.mail.name") + ": ");
      addToGrid(main, label, 0, 0, 1, 1, 0.0, 0.0);
      nameField = new JTextField(config.mailName);
      addToGrid(main, nameField, 1, 0, 1, 1, 1.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.mail.email") + ": ");
      addToGrid(main, label, 0, 1, 1, 1, 0.0, 0.0);
      emailField = new JTextField(config.emailAddress);
      addToGrid(main, emailField, 1, 1, 1, 1, 1.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.mail.smtpServ") + ": ");
      addToGrid(main, label, 0, 2, 1, 1, 0.0, 0.0);
      smtpServerField = new JTextField(config.smtpServer);
      addToGrid(main, smtpServerField, 1, 2, 1, 1, 1.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.mail.smtpPort") + ": ");
      addToGrid(main, label, 0, 3, 1, 1, 0.0, 0.0);
      smtpPortField = new NumberField(config.smtpPort, 0L, 65535L, 5);
      addToGrid(main, smtpPortField, 1, 3, 1, 1, 0.0, 0.0);
      checkButton = new JButton(Lang.getEscapedString("set.mail.checkServ"));
      checkButton.setMnemonic(Lang.getChar("set.mail.checkServChar"));
      checkButton.addActionListener(new ActionListener() {

        // Checks the server and port as currently typed, not the stored config values.
        public final void actionPerformed(ActionEvent e) {
          String server = smtpServerField.getText();
          int port = smtpPortField.intValue();
          MailDialog.checkServer(main, server, port);
        }

      });
      addToGrid(main, checkButton, 0, 4, 2, 1, 0.0, 0.0);
    }

    public final void reset() {
      config.mailName = nameField.getText();
      config.emailAddress = emailField.getText();
      config.smtpServer = smtpServerField.getText();
      config.smtpPort = smtpPortField.intValue();
    }

    public final void refresh() {
      nameField.setText(config.mailName);
      emailField.setText(config.emailAddress);
      smtpServerField.setText(config.smtpServer);
      smtpPortField.setValue(config.smtpPort);
    }

    /**
     * Only the port is checked; an empty name, address or server passes.
     */
    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      if (!smtpPortField.isTextValid()) {
        msg.value = Lang.getStringOrEmpty("set.mail.errPort");
        focus.value = smtpPortField;
        return false;
      }
      return true;
    }

  }

  /**
   * Edits a copy of config's server list inside a HostsPanel. config receives the copy only when
   * reset calls setServers, and refresh replaces the copy with a fresh one from config.
   */
  final class ServersPage extends TabPanel {

    private ServerList serverList;

    private HostsPanel hostsPanel;

    public final String getTitle() {
      return Lang.getEscapedString("set.servers.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      serverList = config.getServers().copy();
      hostsPanel = new HostsPanel(config, serverList, true, preferredWidth, preferredHeight, 18);
      this.component = hostsPanel;
    }

    public final void reset() {
      config.setServers(serverList);
    }

    public final void refresh() {
      serverList = config.getServers().copy();
      hostsPanel.setHostList(serverList);
    }

    /**
     * Validation is left to the panel's validateAndCommit; no message or focus target is set here.
     */
    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      return hostsPanel.validateAndCommit();
    }

  }

  /**
   * Edits what happens for each sound event: nothing (type 0), a beep (type 1) or playing a file
   * or URL (type 2); the action combo index equals the type. Edits go into entries, which holds
   * clone() results of the SoundSet's entries, while the table's action column shows each entry's
   * text. reset writes entries back into the SoundSet.
   */
  final class SoundsPage extends TabPanel {

    private SoundSet soundSet;

    /**
     * Row whose entry the lower widgets show; storeCurrent writes into this row, so it runs before
     * selectedRow moves to the new selection.
     */
    private int selectedRow = -1;

    private JTable table;

    private RowTableModel model;

    /**
     * Event names from the SoundSet, index-aligned with the table rows and with entries.
     */
    private String[] names;

    // edited copies of the sound entries, one per name
    private Vector entries;

    private DefaultComboBoxModel actionModel;

    private JComboBox actionBox;

    private JTextField fileField;

    private JButton selectButton;

    private JButton playButton;

    public final String getTitle() {
      return Lang.getEscapedString("set.sounds.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      soundSet = SoundPlayer.getInstance();
      names = soundSet.getNames();
      entries = new Vector();
      Object[][] data = new Object[names.length][2];
      for (int i = 0; i < names.length; i++) {
        SoundSet.SoundEntry sound = soundSet.getSound(names[i]);
        // A missing entry stays null in entries; showSelected shows null as a beep, and reset
        // stores beeps as null.
        if (sound != null) {
          sound = (SoundSet.SoundEntry) sound.clone();
        }
        entries.addElement(sound);
        data[i][0] = SoundSet.lookupText(names[i]);
        data[i][1] = soundSet.getText(names[i]);
      }
      Object[] columnNames = new Object[2];
      columnNames[0] = Lang.getEscapedString("set.sounds.colEvent");
      columnNames[1] = Lang.getEscapedString("set.sounds.colAction");
      model = new RowTableModel(data, columnNames);
      table = new JTable(model);
      table.setSelectionMode(0);
      ListSelectionModel selModel = table.getSelectionModel();
      selModel.addListSelectionListener(new ListSelectionListener() {

        public final void valueChanged(ListSelectionEvent e) {
          onSelectionChanged();
        }

      });
      UiUtils.setVisibleRows(table, 10, 100);
      addToGridAligned(main, new JScrollPane(table), 0, 0, 3, 1, 1.0, 1.0, 1);
      JLabel label = new FormLabel(Lang.getEscapedString("set.sounds.event") + ": ");
      addToGrid(main, label, 0, 1, 1, 1, 0.0, 0.0);
      actionModel = new DefaultComboBoxModel();
      actionModel.addElement(Lang.getEscapedString("set.sounds.evNone"));
      actionModel.addElement(Lang.getEscapedString("set.sounds.evBeep"));
      actionModel.addElement(Lang.getEscapedString("set.sounds.evPlay"));
      actionBox = new JComboBox(actionModel);
      actionBox.setEnabled(false);
      actionBox.setEditable(false);
      actionBox.addItemListener(new ItemListener() {

        // the file can only be chosen for the "play" action
        public final void itemStateChanged(ItemEvent e) {
          int index;
          // Index 2 is the play action; any other index, including -1, disables file picking.
          if ((index = actionBox.getSelectedIndex()) != 2) {
            fileField.setEnabled(false);
            selectButton.setEnabled(false);
          } else {
            fileField.setEnabled(true);
            selectButton.setEnabled(true);
          }
        }

      });
      addToGrid(main, actionBox, 1, 1, 1, 1, 0.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.sounds.file") + ": ");
      addToGrid(main, label, 0, 2, 1, 1, 0.0, 0.0);
      fileField = new JTextField();
      fileField.setEnabled(false);
      addToGrid(main, fileField, 1, 2, 1, 1, 1.0, 0.0);
      selectButton = new JButton(Lang.getEscapedString("set.sounds.select") + "...");
      selectButton.setMnemonic(Lang.getChar("set.sounds.selectChar"));
      selectButton.setEnabled(false);
      selectButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          chooseFile();
        }

      });
      addToGrid(main, selectButton, 2, 2, 1, 1, 0.0, 0.0);
      playButton = new JButton(Lang.getEscapedString("set.sounds.play"));
      playButton.setMnemonic(Lang.getChar("set.sounds.playChar"));
      playButton.setEnabled(false);
      playButton.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent e) {
          playSound();
        }

      });
      addToGrid(main, playButton, 0, 3, 3, 1, 0.0, 0.0);
      // Selecting row 0 fires onSelectionChanged; storeCurrent does nothing at that point because
      // selectedRow is still -1.
      table.setRowSelectionInterval(0, 0);
    }

    /**
     * Opens the chooser in config.configFile2 and stores the chosen file's folder there for next
     * time. 0 is JFileChooser.APPROVE_OPTION; any other result leaves the field as it was.
     */
    private void chooseFile() {
      JFileChooser fileChooser = new JFileChooser(config.configFile2);
      int status;
      if ((status = fileChooser.showOpenDialog(null)) != 0) {
        return;
      }
      File file = fileChooser.getSelectedFile();
      config.configFile2 = file.getParentFile();
      fileField.setText(file.toString());
    }

    /**
     * Stores the widgets into the entry first, so the sound played is the one now shown, without
     * updating the table text.
     */
    private void playSound() {
      storeCurrent(false);
      SoundSet.SoundEntry ele = (SoundSet.SoundEntry) entries.elementAt(selectedRow);
      if (ele == null) {
        return;
      }
      ele.play();
    }

    /**
     * Turns the widgets into the selected row's entry, creating one if the row had none. Action
     * index 0, 1 or 2 becomes type 0, 1 or 2; with no action selected it returns false and stores
     * nothing. Only type 2 reads the file field, and other types keep the entry's previous URL.
     * With updateTable set, the action column is refreshed from asText.
     */
    private boolean storeCurrent(boolean updateTable) {
      if (selectedRow == -1) {
        return true;
      }
      SoundSet.SoundEntry ele = (SoundSet.SoundEntry) entries.elementAt(selectedRow);
      if (ele == null) {
        ele = new SoundSet.SoundEntry(names[selectedRow]);
        entries.setElementAt(ele, selectedRow);
      }
      int index = actionBox.getSelectedIndex();
      int type;
      URL url = ele.url;
      switch (index) {
      case 0:
        type = 0;
        break;
      case 1:
        type = 1;
        break;
      case 2:
        type = 2;
        String file = fileField.getText();
        // accept a URL or, failing that, a local file path
        try {
          // Text that carries a protocol, such as file:, parses directly. A plain path such as
          // sounds/a.wav throws MalformedURLException and is converted with File.toURL instead. If
          // that fails as well, the URL becomes null and the field is cleared.
          url = new URL(file);
        } catch (Exception ee) {
          try {
            url = new File(file).toURL();
          } catch (Exception eee) {
            if (Log.verbose) {
              eee.printStackTrace();
            }
            url = null;
            fileField.setText("");
          }
        }
        break;
      default:
        return false;
      }
      ele.set(type, url);
      if (updateTable) {
        model.setValueAt(ele.asText(), selectedRow, 1);
      }
      return true;
    }

    private void onSelectionChanged() {
      showSelected(true);
    }

    /**
     * Stores the previous row when store is set, then loads the newly selected row. With no
     * selection every control is disabled. A null entry shows as a beep, and for type 2 the URL is
     * shown as a file path when StringUtil.toFile can convert it, otherwise as URL text.
     */
    private void showSelected(boolean store) {
      if (store) {
        storeCurrent(true);
      }
      selectedRow = table.getSelectedRow();
      if (selectedRow == -1) {
        actionBox.setSelectedIndex(-1);
        actionBox.setEnabled(false);
        fileField.setText(null);
        fileField.setEnabled(false);
        selectButton.setEnabled(false);
        playButton.setEnabled(false);
        return;
      }
      actionBox.setEnabled(true);
      playButton.setEnabled(true);
      SoundSet.SoundEntry ele = (SoundSet.SoundEntry) entries.elementAt(selectedRow);
      int type = ele != null ? ele.type : 1;
      int index = 0;
      String path = null;
      switch (type) {
      case 0:
        index = 0;
        break;
      case 1:
        index = 1;
        break;
      case 2:
        index = 2;
        URL url;
        if ((url = ele.url) != null) {
          File file;
          path = (file = StringUtil.toFile(url)) != null ? file.toString() : url.toString();
        }
        break;
      }
      fileField.setEnabled(index == 2);
      selectButton.setEnabled(index == 2);
      actionBox.setSelectedIndex(index);
      fileField.setText(path);
    }

    /**
     * Puts a clone of each entry into the SoundSet; beep entries (type 1) and missing ones are
     * both stored as null, matching how showSelected shows null as a beep.
     */
    public final void reset() {
      for (int i = 0; i < names.length; i++) {
        SoundSet.SoundEntry ele = (SoundSet.SoundEntry) entries.elementAt(i);
        if (ele != null && ele.type == 1) {
          ele = null;
        }
        soundSet.putSound(names[i], ele != null ? (SoundSet.SoundEntry) ele.clone() : null);
      }
    }

    /**
     * Reloads entries from the SoundSet as clones and updates the action column, using an empty
     * SoundEntry for the text of missing ones. showSelected(false) skips storeCurrent, so the
     * stale widgets do not overwrite the entries just reloaded.
     */
    public final void refresh() {
      SoundSet.SoundEntry empty = new SoundSet.SoundEntry(null);
      for (int i = 0; i < names.length; i++) {
        SoundSet.SoundEntry ele = soundSet.getSound(names[i]);
        if (ele != null) {
          ele = (SoundSet.SoundEntry) ele.clone();
        }
        entries.setElementAt(ele, i);
        model.setValueAt((ele != null ? ele : empty).asText(), i, 1);
      }
      showSelected(false);
    }

    /**
     * Saves the shown row's widgets into entries and the table, so the following reset sees the
     * latest edit; it always passes.
     */
    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      storeCurrent(true);
      return true;
    }

  }

  /**
   * Edits the transfer port settings held by ConnectionHandler and three transfer flags in config.
   */
  final class TransfersPage extends TabPanel {

    private NumberField basePortField;

    private NumberField maxPortsField;

    private JCheckBox removeIncompBox;

    private JCheckBox closeWinBox;

    private JCheckBox openWinBox;

    public final String getTitle() {
      return Lang.getEscapedString("set.transfers.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      basePortField = new NumberField(ConnectionHandler.getBasePort(), 0L, 65535L, 5);
      JLabel label = new FormLabel(Lang.getEscapedString("set.transfers.basePort") + ": ");
      addToGrid(main, label, 0, 0, 1, 1, 0.0, 0.0);
      addToGrid(main, basePortField, 1, 0, 1, 1, 0.0, 0.0);
      // The port count gets only a lower bound of 0; no maximum is set.
      maxPortsField = new NumberField(ConnectionHandler.getPortRange(), 5);
      maxPortsField.setMinimum(0L);
      label = new FormLabel(Lang.getEscapedString("set.transfers.maxPorts") + ": ");
      addToGrid(main, label, 0, 1, 1, 1, 0.0, 0.0);
      addToGrid(main, maxPortsField, 1, 1, 1, 1, 0.0, 0.0);
      removeIncompBox = new JCheckBox(Lang.getEscapedString("set.transfers.remIncomp"));
      removeIncompBox.setMnemonic(Lang.getChar("set.transfers.remIncompChar"));
      removeIncompBox.setSelected(config.removeFiles);
      addToGrid(main, removeIncompBox, 0, 2, 2, 1, 0.0, 0.0);
      closeWinBox = new JCheckBox(Lang.getEscapedString("set.transfers.closeWin"));
      closeWinBox.setMnemonic(Lang.getChar("set.transfers.closeWinChar"));
      closeWinBox.setSelected(config.closeTransferWindow);
      addToGrid(main, closeWinBox, 0, 3, 2, 1, 0.0, 0.0);
      openWinBox = new JCheckBox(Lang.getEscapedString("set.transfers.openWin"));
      openWinBox.setMnemonic(Lang.getChar("set.transfers.openWinChar"));
      openWinBox.setSelected(config.openManager);
      addToGrid(main, openWinBox, 0, 4, 2, 1, 0.0, 0.0);
    }

    public final void reset() {
      ConnectionHandler.setBasePort(basePortField.intValue());
      ConnectionHandler.setPortRange(maxPortsField.intValue());
      config.removeFiles = removeIncompBox.isSelected();
      config.closeTransferWindow = closeWinBox.isSelected();
      config.openManager = openWinBox.isSelected();
    }

    public final void refresh() {
      basePortField.setValue(ConnectionHandler.getBasePort());
      maxPortsField.setValue(ConnectionHandler.getPortRange());
      removeIncompBox.setSelected(config.removeFiles);
      closeWinBox.setSelected(config.closeTransferWindow);
      openWinBox.setSelected(config.openManager);
    }

    /**
     * The base port is checked before the port count, and the first invalid field is reported.
     */
    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      if (!basePortField.isTextValid()) {
        msg.value = Lang.getStringOrEmpty("set.transfers.errPort");
        focus.value = basePortField;
        return false;
      } else if (!maxPortsField.isTextValid()) {
        msg.value = Lang.getStringOrEmpty("set.transfers.errPortNr");
        focus.value = maxPortsField;
        return false;
      }
      return true;
    }

  }

  /**
   * Edits whether URLs are collected and the list limit, both kept in Message.
   */
  final class UrlListPage extends TabPanel {

    private JCheckBox collectBox;

    private NumberField maxEntries;

    public final String getTitle() {
      return Lang.getEscapedString("set.urllist.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      collectBox = new JCheckBox(Lang.getEscapedString("set.urllist.collect"));
      collectBox.setMnemonic(Lang.getChar("set.urllist.collectChar"));
      collectBox.setSelected(Message.isUrlListEnabled());
      addToGrid(main, collectBox, 0, 0, 2, 1, 0.0, 0.0);
      maxEntries = new NumberField(Message.getUrlListLimit(), 5);
      JLabel label = new FormLabel(Lang.getEscapedString("set.urllist.maxEntries") + ": ");
      addToGrid(main, label, 0, 1, 1, 1, 0.0, 0.0);
      addToGrid(main, maxEntries, 1, 1, 1, 1, 0.0, 0.0);
    }

    public final void reset() {
      // Both values are passed in one setUrlListOptions call.
      Message.setUrlListOptions(collectBox.isSelected(), maxEntries.intValue());
    }

    public final void refresh() {
      collectBox.setSelected(Message.isUrlListEnabled());
      maxEntries.setValue(Message.getUrlListLimit());
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      if (!maxEntries.isTextValid()) {
        msg.value = Lang.getStringOrEmpty("set.urllist.errEntry");
        focus.value = maxEntries;
        return false;
      }
      return true;
    }

  }

  /**
   * Chooses between a native browser command, made of a program and parameter field, and the
   * internal browser. config.flags 0 means native and 1 internal; the two text fields are enabled
   * only for native.
   */
  final class WebBrowserPage extends TabPanel {

    private JRadioButton nativeRadio;

    private JRadioButton internalRadio;

    private JTextField programField;

    private JTextField paramField;

    private JButton selectButton;

    public final String getTitle() {
      return Lang.getEscapedString("set.webbrowser.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      ButtonGroup group = new ButtonGroup();
      nativeRadio = new JRadioButton(Lang.getEscapedString("set.webbrowser.radNative"));
      nativeRadio.setMnemonic(Lang.getChar("set.webbrowser.radNativeChar"));
      // Each radio enables or disables the fields on its own click, and the ButtonGroup keeps at
      // most one selected.
      nativeRadio.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent e) {
          setFieldsEnabled(nativeRadio.isSelected());
        }

      });
      group.add(nativeRadio);
      addToGrid(main, nativeRadio, 0, 0, 2, 1, 1.0, 0.0);
      GridPanel2 panel = new GridPanel2();
      panel.setBorder(new EmptyBorder(0, 10, 0, 0));
      JLabel label = new FormLabel(Lang.getEscapedString("set.webbrowser.prog") + ": ");
      addToGrid(panel, label, 0, 0, 1, 1, 0.0, 0.0);
      programField = new JTextField(config.title);
      addToGrid(panel, programField, 1, 0, 1, 1, 1.0, 0.0);
      selectButton = new JButton(Lang.getEscapedString("set.webbrowser.select") + "...");
      selectButton.setMnemonic(Lang.getChar("set.webbrowser.selectChar"));
      selectButton.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          chooseProgram();
        }

      });
      addToGrid(panel, selectButton, 2, 0, 1, 1, 0.0, 0.0);
      label = new FormLabel(Lang.getEscapedString("set.webbrowser.param") + ": ");
      addToGrid(panel, label, 0, 1, 1, 1, 0.0, 0.0);
      paramField = new JTextField(config.messageFormat);
      addToGrid(panel, paramField, 1, 1, 1, 1, 1.0, 0.0);
      addToGrid(main, panel, 0, 1, 2, 1, 1.0, 0.0);
      internalRadio = new JRadioButton(Lang.getEscapedString("set.webbrowser.radInternal"));
      internalRadio.setMnemonic(Lang.getChar("set.webbrowser.radInternalChar"));
      internalRadio.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent e) {
          setFieldsEnabled(!internalRadio.isSelected());
        }

      });
      group.add(internalRadio);
      addToGrid(main, internalRadio, 0, 2, 2, 1, 1.0, 0.0);
      // Any non-zero flags value is shown as the internal browser.
      if (config.flags == 0) {
        nativeRadio.setSelected(true);
      } else {
        internalRadio.setSelected(true);
        programField.setEnabled(false);
        paramField.setEnabled(false);
      }
    }

    public final void reset() {
      int mode = nativeRadio.isSelected() ? 0 : 1;
      config.flags = mode;
      String title;
      // An empty program field is stored as null, while the parameter field is stored as typed.
      if ((title = programField.getText()) != null && title.length() == 0) {
        title = null;
      }
      config.title = title;
      config.messageFormat = paramField.getText();
    }

    public final void refresh() {
      boolean enable = config.flags == 0;
      JRadioButton select = enable ? nativeRadio : internalRadio;
      select.setSelected(true);
      programField.setEnabled(enable);
      paramField.setEnabled(enable);
      programField.setText(config.title);
      paramField.setText(config.messageFormat);
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      return true;
    }

    private void setFieldsEnabled(boolean on) {
      programField.setEnabled(on);
      paramField.setEnabled(on);
    }

    /**
     * Opens the chooser at the current program path with the executable filter active and an
     * all-files filter to switch to; on approval (0) the chosen path replaces the program field.
     */
    private void chooseProgram() {
      ExtensionFileFilter filter1 = new ExtensionFileFilter("set.webbrowser.exec", true, "exe",
          1);
      ExtensionFileFilter filter2 = new ExtensionFileFilter("set.webbrowser.all", true, "*",
          1);
      String path = programField.getText();
      File file = new File(path);
      JFileChooser fileChooser = new JFileChooser(file);
      fileChooser.addChoosableFileFilter(filter1);
      fileChooser.addChoosableFileFilter(filter2);
      fileChooser.setFileFilter(filter1);
      int status;
      if ((status = fileChooser.showOpenDialog(null)) != 0) {
        return;
      }
      file = fileChooser.getSelectedFile();
      programField.setText(file.toString());
    }

  }

  /**
   * Edits config's enabled and confirmWeblinks flags.
   */
  final class WebLinksPage extends TabPanel {

    private JCheckBox useLinksBox;

    private JCheckBox confirmBox;

    public final String getTitle() {
      return Lang.getEscapedString("set.weblinks.title");
    }

    public final void buildComponent() {
      if (this.component != null) {
        return;
      }
      SizedPanel main = new SizedPanel();
      this.component = main;
      useLinksBox = new JCheckBox(Lang.getEscapedString("set.weblinks.use"));
      useLinksBox.setMnemonic(Lang.getChar("set.weblinks.useChar"));
      useLinksBox.setSelected(config.enabled);
      addToGrid(main, useLinksBox, 0, 0, 1, 1, 0.0, 0.0);
      confirmBox = new JCheckBox(Lang.getEscapedString("set.weblinks.confirm"));
      confirmBox.setMnemonic(Lang.getChar("set.weblinks.confirmChar"));
      confirmBox.setSelected(config.confirmWeblinks);
      addToGrid(main, confirmBox, 0, 1, 1, 1, 0.0, 0.0);
    }

    public final void reset() {
      config.enabled = useLinksBox.isSelected();
      config.confirmWeblinks = confirmBox.isSelected();
    }

    public final void refresh() {
      useLinksBox.setSelected(config.enabled);
      confirmBox.setSelected(config.confirmWeblinks);
    }

    public final boolean handleEvent(MutableString msg, ValueHolder focus) {
      return true;
    }

  }

  /**
   * Group node of the settings tree. Its user object is its title, which rememberSelection saves
   * and refresh(IrcSession) matches. Selecting it shows a description view instead of a page.
   */
  public static final class SettingsTreeNode extends DefaultMutableTreeNode {

    private String title;

    private String description;

    private JComponent content;

    public SettingsTreeNode(String title, String description) {
      super(title);
      this.title = title;
      this.description = description;
    }

    /**
     * Builds the view on the first call and returns the same one afterwards. content first holds
     * the description panel and is then replaced by the scroll pane wrapping it, which gets the
     * titled border and is what callers receive.
     */
    public final JComponent getContent() {
      if (this.content != null) {
        return this.content;
      }
      DescriptionPanel content = new DescriptionPanel();
      this.content = content;
      JLabel label = new JLabel(description);
      BaseDialog.addToLayout(content, label, 0, 0, 1, 1, 0.0, 0.0);
      this.content = new JScrollPane(this.content);
      TabPanel.setTitledBorder(this.content, title);
      return this.content;
    }

    /**
     * Keeps the description view at least 600 by 400 while keeping any larger preferred size; a
     * 700 by 300 preference becomes 700 by 400.
     */
    final class DescriptionPanel extends GridPanel2 {

      public final Dimension getMinimumSize() {
        return new Dimension(600, 400);
      }

      public final Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        return new Dimension(Math.max(pref.width, 600), Math.max(pref.height, 400));
      }

    }

  }

}
