/*
 * Shows a caller's vector of Bookmark, SeparatorBookmark and Folder objects as an editable JTree,
 * and on OK writes the tree back into that same vector. createContent builds the menus, turns the
 * vector into nodes through buildNode and wires up mouse, edit-menu and drag-and-drop handling.
 * This class is the drag gesture, drag source and drop target listener at once, and dragData links
 * the source side to the target side. A placeholder InsertionNode marks where a drop would land. A
 * drop inserts duplicates of the dragged nodes, and for a move dragDropEnd then removes the
 * originals, so the two halves must run in that order. Renames are written into the shared
 * Bookmark and Folder objects right away, while the vector itself is rebuilt only in onOk through
 * collectBookmarks.
 */
package app.browser;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import app.Log;
import app.lang.Lang;
import sound.SoundPlayer;
import app.ui.OkCancelDialog;
import app.util.MutableInt;

public final class BookmarkDialog extends OkCancelDialog
		implements DragGestureListener, DragSourceListener, DropTargetListener {
	/**
	 * Created with asksAllowsChildren set to true, so whether a node is a leaf follows its
	 * allowsChildren flag: folders are never leaves, even when empty, and all other nodes are.
	 */
	private DefaultTreeModel treeModel;

	private DefaultMutableTreeNode rootNode;

	private JTree tree;

	/**
	 * The caller's vector. addBookmarks reads it once to build the tree, and onOk clears and
	 * refills it in place.
	 */
	private Vector bookmarks;

	private ImageIcon bookmarkIcon = new ImageIcon(getClass().getResource("bookmark.gif"));

	private ImageIcon separatorIcon = null;

	private ImageIcon folderIcon = new ImageIcon(getClass().getResource("folder.gif"));

	private JMenu editMenu;

	/**
	 * Guards setDropHighlight so savedBorder is taken only on the switch to highlighted and is
	 * never overwritten by the red border itself.
	 */
	private boolean dropHighlighted = false;

	private Border savedBorder;

	/**
	 * Non-null only while a drag that started in this tree is running. findDropTarget reads it to
	 * check the dragged nodes against the target, and a null value means the drag came from
	 * elsewhere.
	 */
	private Transferable dragData;

	/**
	 * Target actions last seen by updateDragCursor, where -1 means none yet in this drag.
	 */
	private int dragAction = -1;

	/**
	 * Placeholder row kept in the model at the spot where the drop would land. It must be taken
	 * out before a drop inserts, and whenever the pointer leaves the tree.
	 */
	private InsertionNode insertionNode = null;

	/**
	 * Set by updateDropTarget on every drag event over the tree and consumed by drop, which resets
	 * all four fields afterwards.
	 */
	private DefaultMutableTreeNode dropTargetNode = null;

	private DefaultMutableTreeNode dropParentNode = null;

	private int dropIndex = 0;

	private int dropActions;

	/**
	 * Both constructors store the vector and then call build(); they differ only in the owner
	 * type.
	 */
	public BookmarkDialog(Frame owner, Vector bookmarks) {
		super(owner, Lang.getDecodedString("ui.bookmark.title"), 2, false);
		this.bookmarks = bookmarks;

		build();
	}

	public BookmarkDialog(Dialog owner, Vector bookmarks) {
		super(owner, Lang.getDecodedString("ui.bookmark.title"), 2, false);
		this.bookmarks = bookmarks;

		build();
	}

	/**
	 * Builds a File menu with new bookmark, separator, folder and close items, plus an Edit menu
	 * whose items are filled in only while it is open, then the tree. Returns the tree inside a
	 * scroll pane as the dialog content.
	 */
	protected final Component createContent() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menuFile = new JMenu(Lang.getEscapedString("ui.bookmark.menuFile"));
		menuFile.setMnemonic(Lang.getChar("ui.bookmark.menuFileChar"));
		JMenuItem menuFileAdd = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuNew") + "...",
				Lang.getChar("ui.bookmark.menuNewChar"));

		menuFileAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBookmark();
			}
		});
		menuFile.add(menuFileAdd);

		JMenuItem menuFileAddSeparator = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuNewSep"),
				Lang.getChar("ui.bookmark.menuNewSepChar"));

		menuFileAddSeparator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addSeparator();
			}
		});
		menuFile.add(menuFileAddSeparator);
		JMenuItem menuFileAddFolder = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuNewFolder") + "...",
				Lang.getChar("ui.bookmark.menuNewFolderChar"));

		menuFileAddFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFolder();
			}
		});
		menuFile.add(menuFileAddFolder);
		menuFile.addSeparator();

		JMenuItem menuFileClose = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuClose"),
				Lang.getChar("ui.bookmark.menuCloseChar"));

		menuFileClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		menuFile.add(menuFileClose);

		menuBar.add(menuFile);

		// The Edit menu items are rebuilt each time the menu opens so that their enabled state
		// matches the current selection, and they are emptied again when it closes.
		editMenu = new JMenu(Lang.getEscapedString("ui.bookmark.menuEdit"));
		editMenu.setMnemonic(Lang.getChar("ui.bookmark.menuEditChar"));

		editMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				updateEditMenu(true);
			}

			public void menuDeselected(MenuEvent e) {
				updateEditMenu(false);
			}

			public void menuCanceled(MenuEvent e) {
				updateEditMenu(false);
			}
		});
		menuBar.add(editMenu);

		setJMenuBar(menuBar);

		// The nodes are attached to the root before the model is created, so building them fires
		// no model events.
		rootNode = new DefaultMutableTreeNode(Lang.getEscapedString("ui.bookmark.bookmarks"));
		addBookmarks();

		treeModel = new DefaultTreeModel(rootNode, true);

		treeModel.addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getTreePath().getLastPathComponent();

				// For a changed child, the event path names its parent and the first child index
				// names the child. When the root itself changed, the indices are null; the
				// NullPointerException is swallowed and node stays the path's last node. Only the
				// first index is handled.
				try {
					int index = e.getChildIndices()[0];

					node = (DefaultMutableTreeNode) node.getChildAt(index);
				}
				catch (NullPointerException npe) {
				}

				// Writes an edited label back into the Bookmark or Folder name so that onOk saves it.
				if (node instanceof BookmarkNode) {
					((BookmarkNode) node).bookmark.name = (String) node.getUserObject();
				}
				else if (node instanceof FolderNode) {
					((FolderNode) node).folder.name = (String) node.getUserObject();
				}
			}

			public void treeNodesInserted(TreeModelEvent e) {}

			public void treeNodesRemoved(TreeModelEvent e) {}

			public void treeStructureChanged(TreeModelEvent e) {}
		});
		tree = new JTree(treeModel) {
			// In-place renaming is refused for the root and for separators; bookmarks and folders
			// can be renamed.
			public boolean isPathEditable(TreePath path) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

				if (node == rootNode) {
					return false;
				}

				if (node instanceof SeparatorNode) {
					return false;
				}

				return true;
			}
		};

		tree.setVisibleRowCount(10);
		tree.setCellRenderer(new BookmarkCellRenderer());
		tree.setEditable(true);

		// The popup trigger is checked on click, press and release because platforms raise it on
		// different mouse events.
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showPopupIfTrigger(e);
			}

			public void mousePressed(MouseEvent e) {
				if (showPopupIfTrigger(e)) {
					return;
				}

				// A double-click with button 1 on any row other than the root opens the full
				// editor for that node; a click on empty space is ignored.
				if (e.getClickCount() != 2) {
					return;
				}

				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK) {
					return;
				}

				TreePath parentPath = tree.getPathForLocation(e.getX(), e.getY());

				if (parentPath == null) {
					return;
				}

				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) parentPath.getLastPathComponent();

				if (parent == rootNode) {
					return;
				}
				openEditor(parent);
			}

			public void mouseReleased(MouseEvent e) {
				showPopupIfTrigger(e);
			}
		});
		// Cell tooltips (a bookmark's URL, set by the renderer) appear only once the tree is
		// registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setShowsRootHandles(true);
		tree.putClientProperty("JTree.lineStyle", "Angled");

		configureDragAndDrop();

		JScrollPane treeScrollPane = new JScrollPane(tree);

		return treeScrollPane;
	}

	/**
	 * Each top-level element becomes a direct child of the root, in vector order.
	 */
	private void addBookmarks() {
		for (int i = 0; i < bookmarks.size(); i++) {
			Object object = bookmarks.elementAt(i);

			buildNode(rootNode, object);
		}
	}

	/**
	 * Builds nodes recursively, so folders nested at any depth are rebuilt with their contents. A
	 * folder with null children becomes an empty folder, and an element of any other type is left
	 * out of the tree.
	 */
	private void buildNode(DefaultMutableTreeNode parent, Object object) {
		BookmarkTreeNode newNode;

		if (object instanceof Bookmark) {
			Bookmark bookmark = (Bookmark) object;

			newNode = new BookmarkNode(bookmark);
		}
		else if (object instanceof SeparatorBookmark) {
			newNode = new SeparatorNode();
		}
		else if (object instanceof Folder) {
			Folder folder = (Folder) object;
			Vector data = folder.children;
			FolderNode folderNode = new FolderNode(folder);

			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					buildNode(folderNode, data.elementAt(i));
				}
			}
			newNode = folderNode;
		}
		else {
			return;
		}
		parent.add(newNode);
	}

	/**
	 * The tree is both drag source and drop target, with this dialog as the listener for both
	 * roles, allowing copy and move.
	 */
	private void configureDragAndDrop() {
		DragSource dragSource = DragSource.getDefaultDragSource();

		dragSource.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY_OR_MOVE, this);

		new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, this, true);

		tree.setAutoscrolls(true);
	}

	private void setDropHighlight(boolean b) {
		if (dropHighlighted != b) {
			dropHighlighted = b;

			if (dropHighlighted) {
				savedBorder = tree.getBorder();
				tree.setBorder(BorderFactory.createLineBorder(Color.red, 3));
			}
			else {
				tree.setBorder(savedBorder);
			}
		}
	}

	/**
	 * Starts a drag from the row under the press point. Any rename in progress is cancelled first.
	 * If that row is selected, the whole selection is dragged; otherwise only that row is selected
	 * and dragged. A selection that includes the root plays an error sound and starts no drag.
	 */
	public void dragGestureRecognized(DragGestureEvent e) {
		tree.cancelEditing();
		tree.stopEditing();

		Point pressLocation = e.getDragOrigin();

		TreePath path = tree.getPathForLocation(pressLocation.x, pressLocation.y);

		if (path == null) {
			return;
		}
		DefaultMutableTreeNode dragNode = (DefaultMutableTreeNode) path.getLastPathComponent();

		if (dragNode == rootNode) {
			return;
		}

		BookmarkTransferable selectedData = new BookmarkTransferable();

		if (tree.isPathSelected(path)) {
			TreePath[] paths = tree.getSelectionPaths();

			if (paths == null || paths.length == 0) {
				return;
			}
			for (int i = 0; i < paths.length; i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();

				if (node == rootNode) {
					SoundPlayer.play("error");
					return;
				}

				boolean selectable = true;
				Vector moreToRemove = null;

				// Keeps a node and any of its descendants from both being dragged. If the ancestor
				// came first, the descendant is skipped. If the descendant came first, it is dropped
				// when the ancestor arrives.
				for (int j = 0; j < selectedData.size(); j++) {
					DefaultMutableTreeNode otherNode = (DefaultMutableTreeNode) selectedData.elementAt(j);

					if (otherNode.isNodeDescendant(node)) {
						selectable = false;
						break;
					}

					if (node.isNodeDescendant(otherNode)) {
						if (moreToRemove == null) {
							moreToRemove = new Vector();
						}
						moreToRemove.addElement(otherNode);
					}
				}

				if (moreToRemove != null) {
					selectedData.removeAll(moreToRemove);
				}

				if (selectable) {
					selectedData.addElement(node);
				}
			}
		}
		else {
			tree.setSelectionPath(path);
			selectedData.add(dragNode);
		}

		// The starting cursor is the no-drop form, copy or move according to the gesture;
		// updateDragCursor replaces it once a target reports its actions.
		Cursor cursor = DragSource.DefaultMoveNoDrop;
		int action = e.getDragAction();

		if (action == DnDConstants.ACTION_COPY) {
			cursor = DragSource.DefaultCopyNoDrop;
		}

		BufferedImage image = null;
		Point imagePt = new Point(0, 0);

		// The drag image stacks at most three rows. Its width is the widest row and its height the
		// sum of the row heights; rows of 80x18, 120x18 and 60x18 give a 120x54 image. Each row is
		// painted through the renderer at 50% alpha, shifted down by the heights already drawn.
		if (DragSource.isDragImageSupported()) {
			int maxDisplay = 3;
			int n = selectedData.size();
			int nData = Math.min(n, maxDisplay);
			int x = 0;
			int y = 0;

			for (int i = 0; i < nData; i++) {
				dragNode = (DefaultMutableTreeNode) selectedData.elementAt(i);
				path = new TreePath(dragNode.getPath());

				Rectangle r = tree.getPathBounds(path);

				x = Math.max(r.width, x);
				y += r.height;
			}

			image = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB_PRE);

			if (Log.verbose) {
				Log.log("Drag images are supported");
				Log.log("image: " + x + " " + y);
			}

			int offset = 0;

			for (int i = 0; i < nData; i++) {
				dragNode = (DefaultMutableTreeNode) selectedData.elementAt(i);
				path = new TreePath(dragNode.getPath());

				Rectangle r = tree.getPathBounds(path);
				Component comp = tree.getCellRenderer().getTreeCellRendererComponent(tree, dragNode, false, // selected
						false, // expanded?
						treeModel.isLeaf(dragNode), 0, // row
						false);

				comp.setBounds(r);

				Graphics2D g = image.createGraphics();

				g.translate(0, offset);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				((JComponent) comp).setOpaque(false);
				((JComponent) comp).paint(g);
				g.dispose();
				offset += comp.getHeight();
			}
		}
		// Editing stays off until dragDropEnd so that clicks during the drag cannot start a
		// rename. dragData lets the drop-target side recognise this drag as its own.
		tree.setEditable(false);
		dragData = selectedData;
		dragAction = -1;
		if (image != null) {
			e.startDrag(cursor, image, imagePt, selectedData, this);
		}
		else {
			e.startDrag(cursor, selectedData, this);
		}
	}

	/**
	 * Ends a drag started here: editing comes back on and the drag state is cleared. On a
	 * successful move, the originals in the transferable are removed now, after drop has already
	 * inserted their duplicates.
	 */
	public void dragDropEnd(DragSourceDropEvent e) {
		tree.setEditable(true);
		dragData = null;
		dragAction = -1;

		if (!e.getDropSuccess()) {
			return;
		}
		int dropAction = e.getDropAction();

		if (dropAction == DnDConstants.ACTION_MOVE) {
			DragSourceContext context = e.getDragSourceContext();
			Transferable transferable = context.getTransferable();

			try {
				BookmarkTransferable xfer = (BookmarkTransferable) transferable
						.getTransferData(BOOKMARK_FLAVOR);

				if (xfer != null) {
					removeNodes(xfer);
				}
			}
			catch (Exception ex) {
				if (Log.verbose) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * A target action of COPY or MOVE picks the matching drop cursor. Otherwise a no-drop cursor
	 * is used, in its copy form only when the previous target action was COPY. The new action is
	 * then stored as the previous one.
	 */
	private void updateDragCursor(DragSourceDragEvent e) {
		DragSourceContext context = e.getDragSourceContext();
		Cursor cursor;
		int action = e.getTargetActions();

		if (action == DnDConstants.ACTION_COPY) {
			cursor = DragSource.DefaultCopyDrop;
		}
		else if (action == DnDConstants.ACTION_MOVE) {
			cursor = DragSource.DefaultMoveDrop;
		}
		else {
			if (dragAction != -1) {
				if (dragAction == DnDConstants.ACTION_COPY) {
					cursor = DragSource.DefaultCopyNoDrop;
				}
				else if (dragAction == DnDConstants.ACTION_MOVE) {
					cursor = DragSource.DefaultMoveNoDrop;
				}
				else {
					cursor = DragSource.DefaultMoveNoDrop;
				}
			}
			else {
				cursor = DragSource.DefaultMoveNoDrop;
			}
		}
		context.setCursor(cursor);
		dragAction = action;
	}

	public void dragEnter(DragSourceDragEvent e) {
		updateDragCursor(e);
	}

	public void dragExit(DragSourceEvent e) {}

	public void dragOver(DragSourceDragEvent e) {
		updateDragCursor(e);
	}

	public void dropActionChanged(DragSourceDragEvent e) {
		updateDragCursor(e);
	}

	/**
	 * Applies the same flavor and source-action tests that begin findDropTarget, so dragEnter can
	 * reject early.
	 */
	private static boolean canAcceptDrop(DropTargetDragEvent e) {
		if (!e.isDataFlavorSupported(BOOKMARK_FLAVOR)) {
			return false;
		}
		int sourceActions = e.getSourceActions();

		if ((sourceActions & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE)) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Placeholder row shown during a drag, labelled for one item or with the item count. It is not
	 * a BookmarkTreeNode, so collectBookmarks skips it and it is never duplicated; it cannot take
	 * children.
	 */
	public final class InsertionNode extends DefaultMutableTreeNode {
		public InsertionNode(int size) {
			super(size == 1 ? Lang.getStringOrEmpty("ui.bookmark.insert") : Lang.formatOne(
					"ui.bookmark.insert2", Integer.toString(size)), false);
		}
	}

	/**
	 * A drop on the root or a folder inserts as its first child; on any other node it inserts just
	 * after that node among its siblings. For example, a target at index 2 puts the new node at
	 * index 3.
	 */
	private void insertBookmarkNode(DefaultMutableTreeNode node, DefaultMutableTreeNode dropNode) {
		DefaultMutableTreeNode parentNode = dropNode;
		int childIndex = 0;

		if (dropNode != rootNode && !(dropNode instanceof FolderNode)) {
			parentNode = (DefaultMutableTreeNode) dropNode.getParent();
			childIndex = parentNode.getIndex(dropNode) + 1;
		}
		treeModel.insertNodeInto(node, parentNode, childIndex);
	}

	/**
	 * Recomputes the drop point on every drag event. Parent and index follow the same rule as
	 * insertBookmarkNode, except over the placeholder itself, where the index is the placeholder's
	 * own, so the drop takes its place and the placeholder does not jump. The placeholder is then
	 * moved to the new spot and selected, and the allowed actions that the source also offers are
	 * accepted.
	 */
	private void updateDropTarget(DropTargetDragEvent e) {
		MutableInt actions = new MutableInt(0);
		MutableInt size = new MutableInt();
		DefaultMutableTreeNode target = findDropTarget(e, actions, size);

		dropTargetNode = target;
		dropParentNode = null;
		dropIndex = 0;
		dropActions = actions.value;

		if (target != null) {
			int index = 0;

			if (target != rootNode && !(target instanceof FolderNode)) {
				dropParentNode = (DefaultMutableTreeNode) target.getParent();
				if (target == insertionNode) {
					index = dropParentNode.getIndex(target);
				}
				else {
					index = dropParentNode.getIndex(target) + 1;
				}
			}
			else {
				TreePath path = new TreePath(target.getPath());

				// Dropping into a folder or the root expands it so that the placeholder inserted
				// as its first child is visible.
				tree.expandPath(path);
				dropParentNode = target;
				index = 0;
			}
			dropIndex = index;
			if (target != insertionNode) {
				if (insertionNode == null) {
					// The placeholder is created once per hover with the dragged item count and
					// then only repositioned until the pointer leaves or a drop happens.
					insertionNode = new InsertionNode(size.value);
				}
				else {
					removeNode(insertionNode);
				}
				insertBookmarkNode(insertionNode, target);
				tree.clearSelection();

				TreePath insertionPath = new TreePath(insertionNode.getPath());

				tree.addSelectionPath(insertionPath);
			}
			int action = actions.value & e.getSourceActions();

			if (action == DnDConstants.ACTION_NONE) {
				e.rejectDrag();
				return;
			}
			e.acceptDrag(action);
		}
		else {
			// With no valid target the placeholder is withdrawn, so a later drop cannot land at a
			// stale spot.
			if (insertionNode != null) {
				removeNode(insertionNode);
				insertionNode = null;
			}
			e.rejectDrag();
		}
	}

	/**
	 * Returns the node under the pointer, or null when there is none or the drop is impossible. A
	 * foreign drag is allowed both actions with no further checks. For a drag from this tree, COPY
	 * is always offered and MOVE only when the move would change something, and size receives the
	 * number of dragged items.
	 */
	private DefaultMutableTreeNode findDropTarget(DropTargetDragEvent e, MutableInt actions, MutableInt size) {
		if (actions != null) {
			actions.value = 0;
		}

		if (!e.isDataFlavorSupported(BOOKMARK_FLAVOR)) {
			return null;
		}
		int sourceActions = e.getSourceActions();

		if ((sourceActions & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE)) == 0) {
			return null;
		}

		Point location = e.getLocation();
		TreePath path = tree.getPathForLocation(location.x, location.y);

		if (path == null) {
			return null;
		}
		DefaultMutableTreeNode target = (DefaultMutableTreeNode) path.getLastPathComponent();

		if (dragData == null) {
			if (actions != null) {
				actions.value = DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE;
			}
			return target;
		}

		BookmarkTransferable xfer;

		try {
			xfer = (BookmarkTransferable) dragData.getTransferData(BOOKMARK_FLAVOR);
		}
		catch (Exception ex) {
			if (Log.verbose) {
				ex.printStackTrace();
			}
			return null;
		}
		boolean canDrop = true;
		DefaultMutableTreeNode nextNode = null;

		// For a single dragged node, nextNode is the node the drop would land just before. If that
		// node is the dragged one, a move would leave it where it is. Example: with siblings A, B,
		// C, dragging C over B gives nextNode C, so only copy is allowed, while hovering over A
		// gives nextNode B and allows a move.
		if (xfer.size() == 1) {
			DefaultMutableTreeNode pNode;
			int n;
			int i;

			if (target == rootNode || target instanceof FolderNode) {
				pNode = target;
				n = 0;

				if (target.getChildCount() > 0) {
					nextNode = (DefaultMutableTreeNode) pNode.getChildAt(n);
				}
			}
			else {
				pNode = (DefaultMutableTreeNode) target.getParent();
				n = pNode.getChildCount();
				i = pNode.getIndex(target);

				if (i + 1 < n) {
					nextNode = (DefaultMutableTreeNode) pNode.getChildAt(i + 1);
				}
			}

			// The placeholder is removed before anything is inserted, so the node after it is the
			// real next node.
			if (nextNode != null && nextNode == insertionNode) {
				pNode = (DefaultMutableTreeNode) nextNode.getParent();
				n = pNode.getChildCount();
				i = pNode.getIndex(nextNode);
				if (i + 1 < n) {
					nextNode = (DefaultMutableTreeNode) pNode.getChildAt(i + 1);
				}
				else {
					nextNode = null;
				}
			}
		}
		for (int i = 0; i < xfer.size(); i++) {
			DefaultMutableTreeNode xferNode = (DefaultMutableTreeNode) xfer.elementAt(i);

			// Hovering over one of the dragged nodes offers no drop at all, not even a copy.
			if (target == xferNode) {
				return null;
			}

			if (xferNode == nextNode) {
				canDrop = false;
			}

			// isNodeDescendant tests the whole subtree, so this blocks a move onto any node
			// inside a dragged node.
			if (xferNode.isNodeDescendant(target)) {
				canDrop = false;
			}
		}

		if (actions != null) {
			actions.or(DnDConstants.ACTION_COPY);

			if (canDrop) {
				actions.or(DnDConstants.ACTION_MOVE);
			}
		}

		if (size != null) {
			size.value = xfer.size();
		}

		return target;
	}

	/**
	 * Rejects unusable drags at once; otherwise it turns on the red border and places the
	 * placeholder.
	 */
	public void dragEnter(DropTargetDragEvent e) {
		if (!canAcceptDrop(e)) {
			e.rejectDrag();
			return;
		}
		setDropHighlight(true);
		updateDropTarget(e);
	}

	/**
	 * Leaving the tree removes the border and the placeholder. The drop fields are left as they
	 * are, and the next drag event or drop overwrites or resets them.
	 */
	public void dragExit(DropTargetEvent e) {
		setDropHighlight(false);
		if (insertionNode != null) {
			removeNode(insertionNode);
			insertionNode = null;
		}
	}

	public void dragOver(DropTargetDragEvent e) {
		updateDropTarget(e);
	}

	/**
	 * The placeholder is removed first, so dropIndex refers to positions without it. The drop is
	 * refused when no target was found, the flavor is missing, or the final action is not among
	 * those allowed at the last hover. Duplicates are inserted here; a move is finished by
	 * dragDropEnd on the source side.
	 */
	public void drop(DropTargetDropEvent e) {
		setDropHighlight(false);
		if (insertionNode != null) {
			removeNode(insertionNode);
			insertionNode = null;
		}
		if (dropTargetNode == null
				|| !e.isDataFlavorSupported(BOOKMARK_FLAVOR)
				|| (e.getDropAction() & dropActions) == 0) {
			dropTargetNode = null;
			dropParentNode = null;
			dropIndex = 0;
			dropActions = 0;
			e.dropComplete(false);
			return;
		}
		e.acceptDrop(e.getDropAction());

		Transferable transferable = e.getTransferable();
		boolean status = false;

		try {
			BookmarkTransferable xfer = (BookmarkTransferable) transferable
					.getTransferData(BOOKMARK_FLAVOR);

			if (xfer != null) {
				insertNodes(xfer, dropParentNode, dropIndex);
				status = true;
			}
		}
		catch (Exception ex) {
			if (Log.verbose) {
				ex.printStackTrace();
			}
		}
		e.dropComplete(status);
		dropTargetNode = null;
		dropParentNode = null;
		dropIndex = 0;
		dropActions = 0;
	}

	public void dropActionChanged(DropTargetDragEvent e) {
		updateDropTarget(e);
	}

	/**
	 * Carries the dragged nodes themselves and returns itself as the transfer data, which relies
	 * on the JVM-local object-reference flavor to pass the objects by reference.
	 */
	public final class BookmarkTransferable extends Vector implements Transferable, ClipboardOwner {
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return this;
		}

		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] array = new DataFlavor[1];

			array[0] = BOOKMARK_FLAVOR;
			return array;
		}

		private static DataFlavor getBookmarkFlavor() {
			return BOOKMARK_FLAVOR;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(getBookmarkFlavor());
		}

		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}
	}

	/**
	 * Closes through onCancel, so the caller's vector is not rebuilt; renames already made in the
	 * tree stay in the shared objects.
	 */
	private void closeDialog() {
		onCancel();
	}

	/**
	 * Inserts a duplicate of each node at consecutive indices, keeping drag order. For example,
	 * [X, Y] at index 2 puts X at 2 and Y at 3. The originals stay untouched until dragDropEnd
	 * removes them on a move.
	 */
	private void insertNodes(Vector v, DefaultMutableTreeNode parentNode, int index) {
		for (int i = 0; i < v.size(); i++) {
			BookmarkTreeNode data = (BookmarkTreeNode) v.elementAt(i);
			BookmarkTreeNode newNode = data.duplicate();

			treeModel.insertNodeInto(newNode, parentNode, index);
			index++;
		}
	}

	/**
	 * A JVM-local object reference, so the transferable can only be exchanged within this JVM.
	 */
	public static final DataFlavor BOOKMARK_FLAVOR = new DataFlavor(
			"application/x-java-jvm-local-objectref", "data/bookmark-vector");

	private void addNode(DefaultMutableTreeNode node) {
		insertNode(node, true);
	}

	/**
	 * With nothing selected, the node is appended at the end of the root's children. Otherwise it
	 * goes in relative to the last selected path by the same rule as a drop: first inside a folder
	 * or the root, else just after the selected node. Only the second case scrolls to the new
	 * node.
	 */
	private void insertNode(DefaultMutableTreeNode newNode, boolean makeVisible) {
		TreePath[] paths;

		if ((paths = tree.getSelectionPaths()) == null || paths.length == 0) {
			treeModel.insertNodeInto(newNode, rootNode, rootNode.getChildCount());
		}
		else {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[paths.length - 1].getLastPathComponent();
			int insertIndex = 0;
			DefaultMutableTreeNode parent;

			if (node instanceof FolderNode || node == rootNode) {
				parent = node;
			}
			else {
				parent = (DefaultMutableTreeNode) node.getParent();
				insertIndex = parent.getIndex(node) + 1;
			}
			treeModel.insertNodeInto(newNode, parent, insertIndex);
			if (makeVisible) {
				TreePath newNodePath = new TreePath(newNode.getPath());
				tree.scrollPathToVisible(newNodePath);
			}
		}
	}

	/**
	 * Opens the bookmark or folder editor for the node. Afterwards the node's label is reloaded
	 * from the possibly changed name, and nodeChanged repaints it. Any other node type just gets a
	 * repaint.
	 */
	private void openEditor(DefaultMutableTreeNode node) {
		if (node instanceof BookmarkNode) {
			BookmarkNode bNode = (BookmarkNode) node;

			new BookmarkInfoDialog(this, bNode.bookmark);
			bNode.setUserObject(bNode.bookmark.name);
		}
		else if (node instanceof FolderNode) {
			FolderNode fNode = (FolderNode) node;

			new SimpleBrowserDialog(this, fNode.folder);
			fNode.setUserObject(fNode.folder.name);
		}
		// The tree shows the name the dialog may have changed.
		treeModel.nodeChanged(node);
	}

	/**
	 * Removes through the model so the tree receives removal events and updates its rows.
	 */
	private void removeNodes(Vector data) {
		for (int i = 0; i < data.size(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) data.elementAt(i);

			removeNode(node);
		}
	}

	private void removeNode(DefaultMutableTreeNode child) {
		treeModel.removeNodeFromParent(child);
	}

	/**
	 * Returns null when nothing is selected or when the root is part of the selection, which keeps
	 * the root from ever being removed.
	 */
	private Vector getSelectedNodes() {
		TreePath[] paths = tree.getSelectionPaths();

		if (paths == null || paths.length == 0) {
			return null;
		}
		Vector v = new Vector();

		for (int i = 0; i < paths.length; i++) {
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) paths[i].getLastPathComponent();

			if (parent == rootNode) {
				return null;
			}
			v.addElement(parent);
		}
		return v;
	}

	private boolean canRemove() {
		Vector selections = getSelectedNodes();

		if (selections == null) {
			return false;
		}
		return true;
	}

	/**
	 * Removes every selected node with its subtree. When nothing can be removed and the call came
	 * from the UI, an error sound is played.
	 */
	private boolean removeSelected(boolean isUI) {
		Vector selections = getSelectedNodes();

		if (selections == null) {
			if (isUI) {
				SoundPlayer.play("error");
			}
			return false;
		}
		removeNodes(selections);
		return true;
	}

	/**
	 * Called with true when the menu opens and false when it closes or is cancelled. The items
	 * exist only while it is open, each enabled according to the current selection.
	 */
	private void updateEditMenu(boolean isShowing) {
		editMenu.removeAll();

		if (!isShowing) {
			return;
		}

		JMenuItem menuEditOpenItem = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuChange") + "...",
				Lang.getChar("ui.bookmark.menuChangeChar"));

		menuEditOpenItem.setEnabled(canEditSelection());
		menuEditOpenItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSelected();
			}
		});
		editMenu.add(menuEditOpenItem);

		JMenuItem menuEditDeleteItem = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuRemove"),
				Lang.getChar("ui.bookmark.menuRemoveChar"));

		menuEditDeleteItem.setEnabled(canRemove());
		menuEditDeleteItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRemove();
			}
		});
		editMenu.add(menuEditDeleteItem);
	}

	// A single selected node other than the root or a separator
	private DefaultMutableTreeNode getEditableSelection() {
		TreePath[] paths = tree.getSelectionPaths();

		if (paths == null || paths.length != 1) {
			return null;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();

		if (node == rootNode || node instanceof SeparatorNode) {
			return null;
		}
		return node;
	}

	private boolean canEditSelection() {
		if (getEditableSelection() == null) {
			return false;
		}
		return true;
	}

	private void editSelected() {
		DefaultMutableTreeNode node = getEditableSelection();

		if (node == null) {
			SoundPlayer.play("error");
			return;
		}
		openEditor(node);
	}

	private void onRemove() {
		removeSelected(true);
	}

	/**
	 * A bookmark is added only when the dialog reports confirmed and yields a non-null Bookmark;
	 * it is placed by insertNode relative to the selection.
	 */
	private void addBookmark() {
		BookmarkInfoDialog dialog = new BookmarkInfoDialog(this);
		Bookmark bookmark;

		if (dialog.confirmed && (bookmark = dialog.asBookmark()) != null) {
			addNode(new BookmarkNode(bookmark));
		}
	}

	private void addSeparator() {
		addNode(new SeparatorNode());
	}

	/**
	 * Same flow as addBookmark, but a folder starts with no child nodes in the tree.
	 */
	private void addFolder() {
		SimpleBrowserDialog dialog = new SimpleBrowserDialog(this);
		Folder folder;

		if (dialog.confirmed && (folder = dialog.asItem()) != null) {
			addNode(new FolderNode(folder));
		}
	}

	/**
	 * The row under the pointer is selected first, replacing any multi-selection, so the menu acts
	 * on it; a click on empty space keeps the current selection. Returns true only when a menu was
	 * shown, which makes mousePressed skip its double-click handling.
	 */
	private boolean showPopupIfTrigger(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return false;
		}
		TreePath parentPath = tree.getPathForLocation(e.getX(), e.getY());

		if (parentPath != null) {
			tree.setSelectionPath(parentPath);
		}
		boolean canEdit = canEditSelection();
		boolean canRemove = canRemove();

		if (!canEdit && !canRemove) {
			return false;
		}

		JPopupMenu menu = new JPopupMenu();

		if (canEdit) {
			JMenuItem item = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuChange") + "...",
					Lang.getChar("ui.bookmark.menuChangeChar"));

			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editSelected();
				}
			});
			menu.add(item);
		}
		if (canRemove) {
			JMenuItem item = new JMenuItem(Lang.getEscapedString("ui.bookmark.menuRemove"),
					Lang.getChar("ui.bookmark.menuRemoveChar"));

			item.setEnabled(canRemove());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onRemove();
				}
			});
			menu.add(item);
		}

		menu.show(e.getComponent(), e.getX(), e.getY());
		return true;
	}

	/**
	 * Base for nodes that map to stored data. duplicate yields an independent copy for dropping.
	 */
	public abstract class BookmarkTreeNode extends DefaultMutableTreeNode implements Serializable {
		public BookmarkTreeNode(String s, boolean b) {
			super(s, b);
		}

		public abstract BookmarkTreeNode duplicate();
	}

	/**
	 * The label starts as the bookmark name, and the Bookmark is the same object that sits in the
	 * caller's vector.
	 */
	public final class BookmarkNode extends BookmarkTreeNode {
		public Bookmark bookmark;

		public BookmarkNode(Bookmark b) {
			super(b.name, false);
			bookmark = b;
		}

		/**
		 * The Bookmark is cloned so the copy and the original can be renamed independently.
		 */
		public BookmarkTreeNode duplicate() {
			return new BookmarkNode((Bookmark) bookmark.clone());
		}
	}

	public final class SeparatorNode extends BookmarkTreeNode {
		public SeparatorNode() {
			super("<" + Lang.getStringOrEmpty("ui.bookmark.separator") + ">", false);
		}

		/**
		 * Separators carry no data of their own, so a new SeparatorBookmark is made whenever the
		 * list is collected.
		 */
		public static SeparatorBookmark createSeparatorData() {
			return new SeparatorBookmark();
		}

		public BookmarkTreeNode duplicate() {
			return new SeparatorNode();
		}
	}

	public final class FolderNode extends BookmarkTreeNode {
		public Folder folder;

		public FolderNode(Folder f) {
			super(f.name, true);
			folder = f;
		}

		/**
		 * Clones the Folder and then duplicates each child node recursively, so a copied folder
		 * carries its whole subtree. The clone's children field is not used by the tree;
		 * collectBookmarks rewrites it on OK.
		 */
		public BookmarkTreeNode duplicate() {
			FolderNode d = new FolderNode((Folder) folder.clone());

			for (int i = 0, size = getChildCount(); i < size; i++) {
				BookmarkTreeNode data = (BookmarkTreeNode) this.getChildAt(i);
				BookmarkTreeNode child = data.duplicate();

				d.add(child);
			}
			return d;
		}
	}

	/**
	 * Folders use the folder icon whether open or closed. Since the model never treats a folder as
	 * a leaf, this applies to empty folders too.
	 */
	private final class BookmarkCellRenderer extends DefaultTreeCellRenderer {
		public BookmarkCellRenderer() {
			setClosedIcon(folderIcon);
			setOpenIcon(folderIcon);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			String tooltip = null;
			// Bookmarks get their icon and their URL as tooltip, separators get separatorIcon, and
			// the placeholder gets no icon.
			if (value instanceof BookmarkNode) {
				BookmarkNode d = (BookmarkNode) value;

				setIcon(bookmarkIcon);
				tooltip = d.bookmark.url;
			}
			else if (value instanceof SeparatorNode) {
				setIcon(separatorIcon);
			}
			else if (value instanceof InsertionNode) {
				setIcon(null);
			}
			// The tooltip is set on every call, null for non-bookmarks, because the one renderer
			// component is reused for every row.
			setToolTipText(tooltip);

			return this;
		}
	}

	/**
	 * Shows the localized warning text through showInfo.
	 */
	public final void showChangedWarning() {
		String message;

		message = Lang.getStringOrEmpty("ui.bookmark.warnChanged");
		showInfo(message);
	}

	/**
	 * Rebuilds the bookmark list from the tree. Separators become fresh SeparatorBookmark objects,
	 * insertion markers are skipped, and each folder's children are replaced, with an empty folder
	 * stored as null to match buildNode.
	 */
	private void collectBookmarks(DefaultMutableTreeNode parent, Vector list) {
		int size = parent.getChildCount();

		for (int i = 0; i < size; i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
			Object data;

			if (node instanceof BookmarkNode) {
				data = ((BookmarkNode) node).bookmark;
			}
			else if (node instanceof SeparatorNode) {
				data = SeparatorNode.createSeparatorData();
			}
			else if (node instanceof FolderNode) {
				Folder folder = ((FolderNode) node).folder;
				Vector children = new Vector();

				collectBookmarks(node, children);
				if (children.size() == 0) {
					children = null;
				}
				folder.children = children;

				data = folder;
			}
			else {
				continue;
			}
			list.addElement(data);
		}
	}

	/**
	 * Clears the caller's vector in place and refills it from the tree before the base OK handling
	 * runs, so the caller's own reference sees the new order and contents.
	 */
	protected final boolean onOk() {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();

		bookmarks.removeAllElements();
		collectBookmarks(rootNode, bookmarks);

		return super.onOk();
	}
}
