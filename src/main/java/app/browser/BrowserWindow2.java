package app.browser;

import app.irc.WindowManager;
import app.lang.Lang;
import sound.SoundPlayer;
import app.ui.ConfirmingFileChooser;
import app.ui.DownloadDialog;
import app.ui.GridPanel2;
import app.ui.StatusBar;
import app.ui.UiUtils;
import app.util.MutableBoolean;
import app.util.MutableString;
import app.util.ValueHolder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Web browser pane.
 */

public final class BrowserWindow2 implements BookmarkVisitor {	

	private String title;
	private BookmarkContainer container;
	private String initialUrl;	
	private JButton backButton, forwardButton;
	private JButton refreshButton, stopButton;
	private JTextField addressField;
	private PageBrowser htmlPane;
	private JScrollPane scrollPane;
	private StatusBar statusBar;
	private boolean loadOnShow = false;
	private String emptyStatus = " ";
		
	/** Parent window. */
	private java.awt.Window window;
	private BrowserWindow frame = null;
	private UrlBrowserDialog dialog = null;
	private int width, height;
	private Vector bookmarks;
	private JMenu bookmarksMenu;
	private JMenuItem addBookmarkItem;	
	private int fixedMenuItemCount;
	private boolean bookmarksMenuOpen = false;
	private BookmarkDialog bookmarkEditor;
		
	/** Bookmark icon. */
	public static final ImageIcon bookmarkIcon = new IconLoader("bookmark2.gif").load();

	/**
	 * Constructor.
	 */	
	public BrowserWindow2(java.awt.Window window, String title, 
							BookmarkContainer container, String initialUrl, 
							int width, int height) {
		// The window must be either a BrowserWindow or a UrlBrowserDialog, because any other type
		// fails the cast below. Exactly one of frame and dialog is set from then on.
		this.title = title;
		this.container = container;
		this.initialUrl = initialUrl;		
		this.window = window;
		this.width = width;
		this.height = height;
		if (window instanceof BrowserWindow) {
			frame = (BrowserWindow)window;
		} else {
			dialog = (UrlBrowserDialog)window;
		}
		
		// Add a window listener to close the window when the close button
		// is clicked.
		window.addWindowListener(new WindowAdapter() {
			// The window's close box takes the same path as File > Close, so the owner
			// unregistering and the dispose happen either way.
			public void windowClosing(WindowEvent evt) { closeWindow(); }
		});
		
		// Get the content area.
		java.awt.Container contentPane = 
		 frame != null ? frame.getContentPane() : dialog.getContentPane();
		
		// Build menu.
		JMenuBar menuBar = new JMenuBar();
		
		// File menu.
		JMenu fileMenu = new JMenu(Lang.getEscapedString("ui.browser.menuFile"));
		fileMenu.setMnemonic(Lang.getChar("ui.browser.menuFileChar"));

		// Close the dialog.
		JMenuItem menuClose = new JMenuItem(
								Lang.getEscapedString("ui.browser.menuClose"),
								Lang.getChar("ui.browser.menuCloseChar")
							  );
		menuClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				close();
			}
		});
		fileMenu.add(menuClose);
		menuBar.add(fileMenu);
		
		// Get bookmarks.
		bookmarks = container != null ? container.getChildren() : null;
		if (bookmarks != null) {		
			// Bookmarks menu.
			bookmarksMenu = new JMenu(
								Lang.getEscapedString("ui.browser.menuBookmarks")
							    );
			bookmarksMenu.setMnemonic(Lang.getChar(
									  "ui.browser.menuBookmarksChar"));
		
			// Update the menu when it is opened.
			bookmarksMenu.addMenuListener(new MenuListener() {
				// The flag is set before the rebuild so that onShow can tell whether the menu is
				// visible and needs redrawing.
				public void menuSelected(MenuEvent evt) {
					bookmarksMenuOpen = true;				
					rebuildBookmarksMenu(true);
				}
				// Bookmark entries are removed while the menu is closed, so the next opening
				// always shows the current list.
				public void menuDeselected(MenuEvent evt) {
					rebuildBookmarksMenu(false);					
					bookmarksMenuOpen = false;
				}
				public void menuCanceled(MenuEvent evt) {
					rebuildBookmarksMenu(false);
					bookmarksMenuOpen = false;
				}
			});
			
			// Add bookmark.
			addBookmarkItem = new JMenuItem(
							Lang.getEscapedString("ui.browser.menuAdd"),
							Lang.getChar("ui.browser.menuAddChar")
							 );
			// This stays disabled until RefreshControlsTask finds that the pane has a current
			// page.
			addBookmarkItem.setEnabled(false);
			addBookmarkItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					addBookmark();
				}
			});			
			bookmarksMenu.add(addBookmarkItem);
						
			// Edit bookmarks.
			JMenuItem menuEdit = new JMenuItem(
				Lang.getEscapedString("ui.browser.menuEdit") + "...",
				Lang.getChar("ui.browser.menuEditChar")
				);
			menuEdit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					editBookmarks();
				}
			});
			bookmarksMenu.add(menuEdit);
						
			// Separator.
			bookmarksMenu.addSeparator();
			// This counts Add, Edit and the separator, which is 3. Every item past this index is a
			// bookmark entry that gets rebuilt.
			fixedMenuItemCount = bookmarksMenu.getItemCount();
			
			// Add menu to menu bar.
			menuBar.add(bookmarksMenu);
		}
		
		// Add menu bar to dialog.
		if (frame != null) {
			frame.setJMenuBar(menuBar);
		} else {
			dialog.setJMenuBar(menuBar);
		}
		
		// Create navigation panel.
		GridPanel2 navBar = new GridPanel2();
		
		// Go back.
		backButton = new JButton(new ImageIcon(getClass().getResource("back.gif")));
		backButton.setEnabled(false);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				goBack();
			}
		});
		
		// Go forward.
		forwardButton = new JButton(new ImageIcon(getClass().getResource("forward.gif")));
		forwardButton.setEnabled(false);
		forwardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				goForward();
			}
		});
		
		// Refresh.
		refreshButton = new JButton(new ImageIcon(getClass().getResource("refresh.gif")));
		refreshButton.setEnabled(false);
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				reload();
			}
		});
				
		// Stop.
		stopButton = new JButton(new ImageIcon(getClass().getResource("stop.gif")));
		stopButton.setEnabled(false);
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				stop();
			}
		});
		
		// Add navigation components.
		addToGrid(navBar, backButton, 0, 1, 1, 1, 0D, 0D);
		addToGrid(navBar, forwardButton, 1, 1, 1, 1, 0D, 0D);	
		addToGrid(navBar, refreshButton, 2, 1, 1, 1, 0D, 0D);			
		addToGrid(navBar, stopButton, 3, 1, 1, 1, 0D, 0D);		
		
		// Address label.
		addToGrid(navBar, new JLabel(" " + 
			Lang.getEscapedString("ui.browser.address") + ": "), 
				4, 1, 1, 1, 0D, 0D, true);
		
		// Address field.
		addressField = new JTextField();
		addressField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {				
				String url = addressField.getText();
				navigate(url);
			}
		});
		addToGrid(navBar, addressField, 5, 1, 1, 1, 1D, 0D, true);
 		
		// Add navigation bar to content area.
		contentPane.add("North", navBar);
		
		// Create HTML pane.
		htmlPane = new PageBrowser(this);
		scrollPane = new JScrollPane(htmlPane);
		// The page browser is given its scroll pane before the scroll pane is added to the window.
		htmlPane.scrollPane = scrollPane;
		contentPane.add("Center", scrollPane);

		// Add status bar.
		statusBar = new StatusBar();
		statusBar.setText("");
		contentPane.add("South", statusBar);

		
		// Register the frame with its owner.
		if (container != null) {
			// A frame requires a container that is a WindowManager.FrameOwner. For a dialog the
			// container is cast to ItemFilter elsewhere.
			if (frame != null) {
				WindowManager.FrameOwner owner = (WindowManager.FrameOwner)container;
				owner.showFrame(frame);
				owner.addWindow(frame);
			}
		}
		
		// Load page.
		navigate(initialUrl);
		
		// Set size of the window.
		sizeWindow();
		window.setVisible(true);		
	}
	
	/**
	 * Size the window.
	 */
	public void sizeWindow() {
		// For a frame, restoreBounds returning true keeps the saved bounds. For a dialog, a
		// read-only filter skips the default size and the centring.
		boolean setSize = false;
		if (container != null) {
			if (frame != null) {
				setSize = ((WindowManager.FrameOwner)container).restoreBounds(frame);
			} else {
				setSize = ((ItemFilter)container).isReadOnly();
			}
		}		
		if (!setSize) {
			window.setSize(width, height);
			centerWindow();
		}	
	}
	
	/**
	 * Add a new component to a panel using a GridBagLayout, setting the
	 * constraints in the process.
	 */
	private static void addToGrid(JPanel p, JComponent comp,
			int x, int y, int w, int h, double wx, double wy) {
		UiUtils.addToGrid(p, comp, x, y, w, h, wx, wy);
	}
	
	/**
	 * Add a new component to a panel using a GridBagLayout, setting the
	 * constraints in the process.
	 */
	private static void addToGrid(JPanel p, JComponent comp,
			int x, int y, int w, int h, double wx, double wy, boolean horiz) {
		UiUtils.addToGrid(p, comp, x, y, w, h, wx, wy, horiz);
	}	
	
	/**
	 * Centers the dialog on its parent. If no parent is set, the dialog is
	 * centered on the screen.
	 */
	private void centerWindow() {
		Rectangle dimensions = window.getBounds();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x, y;
		// Centring on the parent is clamped to the screen. For example, a parent at x=100 with
		// width 800 and a 600-wide window gives x = 100 + (800-600)/2 = 200.
		if (window.getParent() != null) {
			Rectangle parentBounds = window.getParent().getBounds();
			x = parentBounds.x + (parentBounds.width - dimensions.width) / 2;
			y = parentBounds.y + (parentBounds.height - dimensions.height) / 2;
			if (x < 0) {
				x = 0;
			} else if (x + dimensions.width >= screenSize.width) {
				// This pulls the window back so its right edge stays on the screen, but never past
				// x=0 when the window is wider than the screen.
				x = Math.max(0, screenSize.width - dimensions.width);
			}
			if (y < 0) {
				y = 0;
			} else if (y + dimensions.height >= screenSize.height) {
				y = Math.max(0, screenSize.height - dimensions.height);
			}
		} else {
			x = (screenSize.width - dimensions.width) / 2;
			y = (screenSize.height - dimensions.height) / 2;
		}
		window.setBounds(new Rectangle(x, y, dimensions.width, dimensions.height));
	}	
		
	/**
	 * Update title.
	 */
	private void updateTitle() {
		String title = htmlPane.getTitle();
		String titleStr = null;
		// Without a page title the URL is shown, and with neither only the base title is shown.
		if (title == null) {
			String url = htmlPane.getCurrentUrl();
			if (url != null) {
				titleStr = Lang.formatTwo("ui.browser.title", 
										  this.title, url);
			} else {
				titleStr = this.title;
			}
		} else {
			titleStr = Lang.formatTwo("ui.browser.title", this.title, title);
		}
		if (frame != null) {
			frame.setTitle(titleStr);
		} else {
			dialog.setTitle(titleStr);	
		}		
	}		
	
	/**
	 * Navigate to the previous page.
	 */
	public void goBack() {
		// Create a goBack thread.
		Thread goBackThread = new Thread() {
			
			/**
			 * A new thread passes the request to the browser.
			 */
			public void run() {
				// History navigation runs off the event thread. The controls are updated through
				// the listener callbacks that post to the event thread.
				htmlPane.goBack();
			}
			
		};
		goBackThread.start();
	}
	
	/**
	 * Navigate to the next page.
	 */
	public void goForward() {
		// Create a goForward thread.
		Thread goForwardThread = new Thread() {
			/**
			 * A new thread passes the request to the browser.
			 */
			public void run() {
				htmlPane.goForward();
			}
		};
		goForwardThread.start();
	}
	
	/**
	 * Reload the current page.
	 */
	public void reload() {
		// Create a reload thread.
		Thread reloadThread = new Thread() {
			/**
			 * A new thread passes the request to the browser.
			 */
			public void run() {
				htmlPane.reload();
			}
		};
		reloadThread.start();
	}
	
	/**
	 * Stop loading the current page.
	 */
	public void stop() {
		// This runs on the calling thread, so it can interrupt a load that is running on one of
		// the worker threads.
		htmlPane.cancelLoad();
	}
	
	/**
	 * Close the dialog.
	 */
	public void close() {
		closeWindow();
	}		
		
	/**
	 * Add bookmark.
	 */
	public void addBookmark() {
		
		// Get the current URL and title.
		String url = htmlPane.getCurrentUrl();
		// There is no page to bookmark, so only a sound is given.
		if (url == null) {
			SoundPlayer.play("error");
			return;
		}
		String name = htmlPane.getTitle();
		if (name == null) {
			name = url;
		}		
		
		// Add the URL to the list of bookmarks.
		Bookmark b = new Bookmark(name, url);
		// This is reached only when the Bookmarks menu exists, which means bookmarks is non-null
		// here.
		bookmarks.addElement(b);	
		
		// Rebuild the tree.
		if (container != null) {
			container.rebuild();
		}
	}
	
	/**
	 * Get a copy of the bookmarks.
	 */
	private Vector getBookmarks() {
		return flattenBookmarks(bookmarks);
	}
	
	/**
	 * Copy the top level of a bookmark list.
	 */
	public static Vector flattenBookmarks(Vector src) {
		// Bookmarks go through copy() and folders through deepCopy(). Separators are added as the
		// same object. Elements of any other type are dropped.
		Vector dest = new Vector();
		for (int i = 0; i < src.size(); i++) {
			Object obj = src.elementAt(i);
			if (obj instanceof Bookmark) {
				dest.addElement(((Bookmark)obj).copy());
			} else if (obj instanceof SeparatorBookmark) {
				dest.addElement(obj);
			} else if (obj instanceof Folder) {
				dest.addElement(((Folder)obj).deepCopy());
			}
		}
		return dest;
	}
	
	/**
	 * Edit bookmarks.
	 */
	public void editBookmarks() {
		// The editor works on a copy, so cancelling leaves the live list untouched.
		Vector bms = getBookmarks();
		if (frame != null) {	
			// confirmed is read as soon as the constructor returns. bookmarkEditor stays set until
			// then, so onShow can warn about changes made elsewhere.
			bookmarkEditor = new BookmarkDialog(frame, bms);
		} else {
			bookmarkEditor = new BookmarkDialog(dialog, bms);
		}
		if (bookmarkEditor.confirmed) {
			// The live Vector is refilled in place rather than replaced, because the container and
			// other windows may hold a reference to it.
			bookmarks.removeAllElements();
			bookmarks.addAll(bms);
			bookmarkEditor = null;
			if (container != null) {
				container.rebuild();
			}
		} else {
			bookmarkEditor = null;
		}	
	}
	
	/**
	 * Refresh the open bookmarks menu and notify an open bookmark editor.
	 */
	public void onShow() {
		if (bookmarksMenuOpen) {
			rebuildBookmarksMenu(true);
		}
		
		if (bookmarkEditor != null) {
			bookmarkEditor.showChangedWarning();
		}
	}
	
	/**
	 * Rebuild bookmarks menu.
	 */
	private void rebuildBookmarksMenu(boolean redraw) {
		synchronized (bookmarksMenu) {
			// The loop repeatedly removes the item at the first bookmark index. For example, 8
			// items with 3 fixed removes 5.
			for (int i = bookmarksMenu.getItemCount(); i > fixedMenuItemCount; i--) {
				bookmarksMenu.remove(fixedMenuItemCount);
			}
			if (redraw) {
				buildBookmarksMenu(bookmarksMenu, bookmarks, this);
			}
		}
	}		
	
	/**
	 * Visit a URL (implements BookmarkVisitor).
	 */
	public void visit(Bookmark b) {
		navigate(b.url);
	}	
	
	/**
	 * Build a tree of folders and bookmarks.
	 * @param menu the menu
	 * @param obj the object to be traversed
	 * @param listener the BookmarkVisitor listening for bookmark activations
	 */
	public static void buildBookmarksMenu(JMenu menu, Object obj, final BookmarkVisitor listener) {
		// A Vector is flattened into the given menu rather than nested under a submenu.
		if (obj instanceof Vector) {
			Vector v = (Vector)obj;
			for (int i = 0; i < v.size(); i++) {
				buildBookmarksMenu(menu, v.elementAt(i), listener);
			}
			return;
		}
		
		// Bookmark item.
		if (obj instanceof Bookmark) {
			final Bookmark b = (Bookmark)obj;
			JMenuItem bookmark = new JMenuItem(b.name, bookmarkIcon);
			bookmark.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {				
					listener.visit(b);
				}
			});
			menu.add(bookmark);
			return;
		}
		
		// Separator.
		if (obj instanceof SeparatorBookmark) {
			menu.addSeparator();
			return;
		}
		
		// Folder.
		
		// Get name and children.
		Folder f = (Folder)obj;
		Vector children = f.children;
		
		// Create menu.
		JMenu fmenu = new JMenu(f.name);
		
		// Traverse children.
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				buildBookmarksMenu(fmenu, children.elementAt(i), listener);
			}
		}
		menu.add(fmenu);
	}
		
	/**
	 * Navigate to the given URL.
	 */
	public void navigate(String url) {
		// The address field is updated at once on the calling thread, before the load begins.
		addressField.setText(url);
		// Create a navigate thread.
		Thread navigateThread = new Thread() {
			/**
			 * New thread passes to the browser.
			 */
			public void run() {
				htmlPane.load(url);
			}
		};
		navigateThread.start();
	}	
	
	/**
	 * Close window.
	 */
	public boolean closeWindow() {
		// The window is hidden before focus goes back to the parent, and it is disposed last. The
		// return value is always true.
		window.setVisible(false);
		java.awt.Component parent = window.getParent();
		if (parent != null) {
			parent.requestFocus();
		}	
		// Only frames are registered with the owner in the constructor, so only frames are removed
		// here.
		if (container != null && frame != null) {
			((WindowManager.FrameOwner)container).removeWindow(frame);
		}	
		if (frame != null) {
			frame.dispose();
		} else {
			dialog.dispose();
		}
		return true;
	}
	
	/**
	 * Show the hyperlink's URL in the status bar.
	 */
	public void onHyperlinkEntered(PageBrowser browser, HyperlinkEvent evt) {
		UiUtils.runOnEdt(new HyperlinkStatusTask(browser, evt));		
	}	
	
	/**
	 * Reset the status bar.
	 */
	public void onHyperlinkExited(PageBrowser browser, HyperlinkEvent evt) {
		UiUtils.runOnEdt(new StatusResetTask(browser, evt));	
	}
	
	public boolean isBusy() {
		return false;
	}
	
	public void visit(final PageBrowser browser) {
		UiUtils.runOnEdt(new ButtonStateTask(browser));
	}
	
	/**
	 * Refresh the controls on the event thread.
	 */
	private void refreshControls(boolean edtThread) {
		UiUtils.runOnEdt(new RefreshControlsTask(edtThread));
	}
	
	/**
	 * Refresh the controls when the status changes.
	 */
	public void onStatusChange(int status) {
		// Status values 0 and -1 pass false, and every other value passes true.
		refreshControls(status != 0 && 
		 			    status != -1);
	}
	
	/**
	 * Refresh the button states.
	 */
	public void onBackChanged(boolean edtThread) {
		refreshControls(edtThread);
	}
	
	/**
	 * Refresh the button states.
	 */
	public void onForwardChanged(boolean edtThread) {
		refreshControls(edtThread);
	}
	
	/**
	 * Refresh the button states.
	 */
	public void onReload(boolean edtThread) {
		refreshControls(edtThread);
	}
	
	/**
	 * Refresh the controls after loading.
	 */
	public void onLoadEnd() {
		refreshControls(false);
	}
	
	public boolean isFrameBased() {
		boolean isFrame = false;
		if (frame != null) {
			isFrame = true;
		}
		return isFrame;
	}
	
	/**
	 * Open a new browser window with the contents of the URL.
	 */
	public void openInNewWindow(final PageBrowser browser, final URL url) {
		UiUtils.runOnEdt(new OpenWindowTask(browser, url));
	}
		
	/**
	 * Pass a URL to the bookmark container. Returns true if the URL was
	 * handled.
	 */
	public boolean resolveLocation(String protocol, String rest, 
					 MutableString content, MutableString contentType,
					 MutableBoolean draw, MutableString title) {
		boolean handled = false;
		// Only handle if there is a bookmark container.
		if (container != null) {
			if (frame != null) {
				handled = ((WindowManager.FrameOwner)container).handleUrl(
					protocol, rest, content, contentType, draw, title);
			} else {
				if (((ItemFilter)container).isBookmark()) {
					handled = true;					
				}
			}
		}
		return handled;
	}
	
	/**
	 * Download a file.
	 */
	public void onDownload(final URL url, URLConnection uc) {
		if (container != null) {
			WindowManager.FrameOwner root = container.getRoot();
			ValueHolder holder = new ValueHolder();			
			if (frame != null) {
				// The chooser opens only when setDefaultDirectory returns false. holder.value is
				// used as the starting directory.
				if (!((WindowManager.FrameOwner)container).setDefaultDirectory(holder)) {
					saveUrlToFile(url, window, (File)holder.value, root, 
								  container);					
				}
			} else {
				if (!((ItemFilter)container).isFolder()) {
					saveUrlToFile(url, window, (File)holder.value, root,
								  container);
				}
			}
		} else {
			// Without a container, downloads happen only after markLoadOnShow has been called.
			if (loadOnShow) {
				saveUrlToFile(url, window, null, null, null);
			}
		}
	}
	
	/**
	 * Save a URL to a file on the event thread.
	 */
	private static boolean saveUrlToFile(final URL url, final Component owner, 
								   final File dir, final WindowManager.FrameOwner root,
								   final BookmarkContainer container) {
		SaveFileTask sft = new SaveFileTask(url, owner, dir, root, container);
		UiUtils.runOnEdt(sft);
		return sft.saved;
	}
	
	/** 
	 * Allow downloads when there is no bookmark container.
	 */
	protected void markLoadOnShow() {
		loadOnShow = true;
	}
		
	/**
	 * Get the current page URL.
	 */
	public String getPageUrl() {
		return htmlPane.getCurrentUrl();
	}	
	
	/**
	 * Show an error for a URL that could not be opened.
	 */
	public void showLoadError(PageBrowser browser, String url) {
		UiUtils.runOnEdt(new ErrorMessageTask(browser, url));
	}
		
	/**
	 * Show error message.
	 */
	public void showErrorMessage(String msg) {
		JOptionPane.showMessageDialog(window, msg, this.title, 
									  JOptionPane.ERROR_MESSAGE);
	}
	
	////////////////////////////////////////////////////////////////////////
	// Inner classes.
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Thread to update the state of the buttons.
	 */
	private final class ButtonStateTask implements Runnable {
		
		private PageBrowser browser;
		
		public ButtonStateTask(PageBrowser browser) {
			this.browser = browser;
		}
		
		public void run() {
			// Refresh and stop are enabled as soon as a load starts. RefreshControlsTask sets
			// their final state when the load ends.
			refreshButton.setEnabled(true);
			stopButton.setEnabled(true);
			backButton.setEnabled(browser.canGoBack());
			forwardButton.setEnabled(browser.canGoForward());
		}
	}
	
	/**
	 * Task to update the state of the screen.
	 */
	private final class RefreshControlsTask implements Runnable {
		
		public RefreshControlsTask(boolean edtThread) {}
		
		public void run() {
			statusBar.setText(emptyStatus);
			addressField.setText(htmlPane.getCurrentUrl());
			updateTitle();			
			if (addBookmarkItem != null) {
				addBookmarkItem.setEnabled(htmlPane.hasCurrent());
			}
			backButton.setEnabled(htmlPane.canGoBack());
			forwardButton.setEnabled(htmlPane.canGoForward());
			refreshButton.setEnabled(htmlPane.hasHistory());
			stopButton.setEnabled(htmlPane.isLoading());						
		}
	}
	
	/**
	 * Task to erase the status message.
	 */
	private final class StatusResetTask implements Runnable {
		
		public StatusResetTask(PageBrowser browser, HyperlinkEvent evt) {}
		
		public void run() {
			statusBar.setText(emptyStatus);
		}
	} 	
	
	/**
	 * Task to show a hyperlink's URL in the status bar.
	 */
	private final class HyperlinkStatusTask implements Runnable {
		
		private HyperlinkEvent e;		
		
		public HyperlinkStatusTask(PageBrowser browser, HyperlinkEvent e) {
			this.e = e;			
		}
		
		public void run() {
			URL url = e.getURL();
			String text = emptyStatus;
			if (url != null) {
				text = url.toString();
			}
			statusBar.setText(text);
		}		
	}
	
	/**
	 * Task to open a new top-level window with a URL.
	 */
	private final class OpenWindowTask implements Runnable {
		
		private URL url;
		
		public OpenWindowTask(PageBrowser browser, URL url) {
			this.url = url;
		}
		
		public void run() {
			if (frame != null) {
				new BrowserWindow(url, ((WindowManager.FrameOwner)container));
			} else {
				new UrlBrowserDialog(
					dialog, url, (ItemFilter)container); 
			}
		}
	}
	
	/**
	 * Save file task.
	 */	
	private static final class SaveFileTask implements Runnable {
		private URL url;
		private Component owner;
		private File dir;
		private WindowManager.FrameOwner root;
		private BookmarkContainer container;
		public boolean saved;
		
		/**
		 * Constructor.
		 */
		public SaveFileTask(final URL url, final Component owner, 
									   final File dir, final WindowManager.FrameOwner root,
									   final BookmarkContainer container) {
			this.url = url;
			this.owner = owner;
			this.dir = dir;
			this.root = root;	
			this.container = container;
		}
		
		public void run() {
			
			// If the URL is null, return.
			if (url == null) {
				saved = false;
				return;
			}
	
			// Choose a name for the file to be created.		
			String name = url.toString();
			int idx = name.lastIndexOf('/');
			String filename = null;
			if (idx == -1) {
				filename = Lang.getStringOrEmpty(
						  "ui.browser.file");
			} else {	
				filename = name.substring(idx + 1, 
							name.length());
			}		
			final ConfirmingFileChooser chooser = new ConfirmingFileChooser(dir);
			chooser.setSelectedFile(new File(filename));
			int status = chooser.showSaveDialog(owner);
			if (status != JFileChooser.APPROVE_OPTION) {
			    saved = false;
			    return;
			}
			String fn = chooser.getSelectedFile().getName();
			if (fn == null) {
				saved = false;
				return;
			}	
			String dir = chooser.getSelectedFile().getParent();
			if (dir != null) {
				// A separator is added only when the parent path lacks one, so the name is never
				// joined without a separator or with a doubled one.
				if (!dir.endsWith(java.io.File.separator)) {
					dir += java.io.File.separator;
				}
				fn = dir + fn;
			}			
			File f = new File(fn);
			
			// Save the directory used for file downloads.
			if (container != null && container instanceof WindowManager.FrameOwner) {
				((WindowManager.FrameOwner)container).setDirectory(f);
			}
			
			// Download the file.
			DownloadDialog dlg = null;
			// The owner must be a Dialog or a Frame, because any other Component fails the cast.
			if (owner instanceof java.awt.Dialog) {
				dlg = new DownloadDialog((java.awt.Dialog)owner, root, url, f, 1);				
			} else {
				dlg = new DownloadDialog((java.awt.Frame)owner, root, url, f, 1);				
			}
			// The dialog's own thread has started the download.
			saved = true;
		}
	}
	
	/**
	 * ErrorMessageTask.
	 */
	private final class ErrorMessageTask implements Runnable {
		
		private String text;
		
		/**
		 * Constructor.
		 */
		public ErrorMessageTask(PageBrowser browser, String text) {		
			this.text = text;
		}
		
		public void run() {
			showErrorMessage(Lang.formatOne("ui.browser.errURL", text));
		}
	}
}
