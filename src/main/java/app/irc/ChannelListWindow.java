/*
 * Shows one server's channel list in a Swing frame: a main table over a shared Vector of
 * ChannelEntry2 rows, plus extra tabs that hold search results. updateChannels swaps in a new
 * Vector as more channels arrive and enables the search, goto and export controls once its
 * connected flag is true. Searches run on a SearchThread, which either selects the next match in
 * the main table or fills a ChannelTab; the controls stay disabled until enableControls runs, and
 * model changes and dialogs are pushed to the event thread. Tab 0 is the main list and tab n
 * belongs to tabEntries element n-1, so adding or closing a tab updates both. Export writes the
 * selected tab's model to an HTML file on a background thread and turns styled topics into HTML
 * markup.
 */
package app.irc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import app.Log;
import app.browser.HtmlWriter;
import app.lang.Lang;
import sound.SoundPlayer;
import app.ui.ConfirmingFileChooser;
import app.ui.ExtensionFileFilter;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.ManagedFrame;
import app.ui.UiUtils;
import app.util.StringUtil;

public final class ChannelListWindow extends ManagedFrame
	implements EventSink, ItemSource
{
	/**
	 * ChannelEntry2 rows for the main table. updateChannels replaces the whole Vector, and both
	 * the search thread and the goto binary search read it; the binary search relies on the rows
	 * being ordered the way the collator compares names.
	 */
	private Vector channels;
	/**
	 * Number of rows shown, taken from channels.size() each time channels is set; it is the upper
	 * bound of the goto binary search.
	 */
	private int channelCount;
	/**
	 * Passed to IrcSession.runQueued when the window is hidden before the listing is complete.
	 */
	public Object context;
	/**
	 * True once the listing is done: the status then shows a done text and the search, goto and
	 * export controls are enabled; while it is false, hideWindow calls runQueued.
	 */
	private boolean connected;
	/**
	 * Read only when connected is true, where it picks the partial-done status text over the plain
	 * done text.
	 */
	private boolean partial;
	private WindowManager windowManager;
	public IrcSession network;
	/**
	 * When true, the topic column's value is the ChannelEntry2 itself, drawn by
	 * ChannelCellRenderer as styled text; otherwise the value is the formatted topic string.
	 */
	private boolean richText;
	private JMenuItem exportItem;
	private JTabbedPane tabs;
	private JLabel countLabel;
	private JLabel statusLabel;
	private JTextField searchField;
	private JButton searchButton;
	private JButton findAllButton;
	private JTextField gotoField;
	/**
	 * Headers from ChannelEntry2.getHeaders(); their length is the column count of every
	 * ChannelTableModel.
	 */
	private Object[] columnNames;
	/**
	 * Model of tab 0, wrapping channels; export uses it when the main tab is selected.
	 */
	private ChannelTableModel allModel;
	private JTable table;
	private JScrollPane scrollPane;
	/**
	 * The running search, or null after enableControls has run.
	 */
	private Thread searchThread;
	/**
	 * One ChannelTab per result tab, created on the first Find all; element n-1 belongs to tab n.
	 */
	private Vector tabEntries;
	
	/**
	 * Creates a new channel list window.
	 */
	public ChannelListWindow(Vector channels, Object context, 
		boolean connected, boolean partial, WindowManager windowManager,
		IrcSession network, WindowManager.FrameOwner parentWindow,
		boolean richText)
	{
		// The title is formatted with network.host, so network must be non-null before any field
		// is set.
		super(Lang.formatMaybeEscaped("ui.channellist.title", network.host,
			false), parentWindow);
		this.channels = channels;
		channelCount = channels.size();
		this.context = context;
		this.connected = connected;
		this.partial = partial;
		this.windowManager = windowManager;
		this.network = network;
		this.richText = richText;
		// Order matters: buildUi creates the table, reset restores or sets the frame size, and
		// packColumns then sizes the columns before the frame is shown.
		buildUi();
		reset();
		packColumns(table);
		setVisible(true);
	}
	
	/** ItemSource method. */
	public final void reset()
	{
		// Restores saved bounds under the same key and number that hideWindow saves them with; if
		// nothing is restored, the frame falls back to 480x400 and is centred.
		if (!windowManager.restoreWindowState(this, "channellist", 6))
		{
			// size and center the frame
			setSize(480, 400);
			center();
		}
	}
	
	/** ItemSource method. */
	public final String getWindowKey()
	{
		return ("channellist");
	}
	
	/** ItemSource method. */
	public final boolean accepts(String windowType, String details)
	{
		boolean result;
		
		// Accepts only the type "channellist", compared case-insensitively, with empty details;
		// any details string makes it decline.
		result = (StringUtil.equalsIgnoreCaseNullSafe(windowType,
			"channellist") && StringUtil.isEmpty(details));
		return (result);
	}
	
	/** ItemSource method. */
	public final IrcSession getTarget()
	{
		return (network);
	}
	
	private void buildUi()
	{
		GridPanel2 grid, searchGrid;
		JMenu menu;
		JMenuItem item;
		JMenuBar menuBar;
		Container c;
		
		// Closing the frame only hides it through hideWindow, which also saves the window state;
		// activation changes are forwarded through fireWindowEvent.
		addWindowListener(new WindowAdapter()
		{
			public final void windowClosing(WindowEvent event)
			{
				hideWindow();
			}
			
			public final void windowActivated(WindowEvent event)
			{
				fireWindowEvent(event, true);
			}
			 
			public final void windowDeactivated(WindowEvent event)
			{
				fireWindowEvent(event, false);
			}
		});
		fireClose();
		
		// menu bar
		menuBar = new JMenuBar();
		menu = new JMenu(Lang.getEscapedString("ui.channellist.menuList"));
		menu.setMnemonic(Lang.getChar("ui.channellist.menuListChar"));
		exportItem = new JMenuItem(Lang.getEscapedString(
			"ui.channellist.menuExport") + "...", Lang.getChar(
			"ui.channellist.menuExportChar"));
		// Export, search and goto controls start disabled until the listing is complete;
		// updateChannels or enableControls turns them on.
		exportItem.setEnabled(connected);
		exportItem.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				exportList();
			}
		});
		menu.add(exportItem);
		menu.addSeparator();
		item = new JMenuItem(Lang.getEscapedString("ui.channellist.menuClose"),
			Lang.getChar("ui.channellist.menuCloseChar"));
		item.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				closeWindow();
			}
		});
		menu.add(item);
		menuBar.add(menu);
		setJMenuBar(menuBar);
		
		// other controls
		c = getContentPane();
		addToGrid(grid = new GridPanel2(), new FormLabel(Lang.getEscapedString(
			"ui.channellist.number") + ": "), 0, 0, 1, 1, 0, 0);
		countLabel = new JLabel(Integer.toString(channelCount));
		addToGrid(grid, countLabel, 1, 0, 1, 1, 1, 0);
		addToGrid(grid, new FormLabel(Lang.getEscapedString(
			"ui.channellist.status") + ": "), 0, 1, 1, 1, 0, 0);
		statusLabel = new JLabel(getStatusText());
		addToGrid(grid, statusLabel, 1, 1, 1, 1, 1, 0);
		addToGrid(grid, new JSeparator(), 0, 2, 2, 1, 0, 0);
		addToGrid(grid, new FormLabel(Lang.getEscapedString(
			"ui.channellist.search") + ": "), 0, 3, 1, 1, 0, 0);
		addToGrid(searchGrid = new GridPanel2(false),
			searchField = new JTextField(), 0, 0, 1, 1, 1, 0);
		searchField.setEnabled(connected);
		// Enter in the search field does the same as Find all, opening or reusing a result tab;
		// only the Search button does a single find in the main list.
		searchField.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				searchOrOpenTab();
			}
		});
		searchButton = new JButton(Lang.getStringOrEmpty("ui.button.search"));
		searchButton.setMnemonic(Lang.getChar("ui.button.searchChar"));
		searchButton.setEnabled(connected);
		searchButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				startSearch();
			}
		});
		addToGrid(searchGrid, searchButton, 1, 0, 1, 1, 0, 0);
		findAllButton = new JButton(Lang.getEscapedString(
			"ui.channellist.findAll"));
		findAllButton.setMnemonic(Lang.getChar("ui.channellist.findAllChar"));
		findAllButton.setEnabled(connected);
		findAllButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				searchOrOpenTab();
			}
		});
		addToGrid(searchGrid, findAllButton, 2, 0, 1, 1, 0, 0);
		addToGrid(grid, searchGrid, 1, 3, 1, 1, 1, 0);
		addToGrid(grid, new FormLabel(Lang.getEscapedString(
			"ui.channellist.gotoChan") + ": "), 0, 4, 1, 1, 0, 0);
		addToGrid(grid, gotoField = new JTextField(), 1, 4, 1, 1, 1, 0);
		gotoField.setEnabled(connected);
		// Each insert or removal in the goto field runs gotoChannel again, so the main table jumps
		// as the user types; changedUpdate only reports attribute changes and is ignored.
		gotoField.getDocument().addDocumentListener(new DocumentListener()
		{
			public final void insertUpdate(DocumentEvent event)
			{
				gotoChannel();
			}
			
			public final void removeUpdate(DocumentEvent event)
			{
				gotoChannel();
			}
			
			public final void changedUpdate(DocumentEvent event)
			{
			}
		});
		
		// tabs
		tabs = new JTabbedPane();
		tabs.addChangeListener(new ChangeListener()
		{
			public final void stateChanged(ChangeEvent event)
			{
			}
		});
		// The tab popup is checked on click, press and release because the platform decides which
		// mouse event is the popup trigger.
		tabs.addMouseListener(new MouseAdapter()
		{
			public final void mouseClicked(MouseEvent event)
			{
				showTabPopup(event);
			}
			
			public final void mousePressed(MouseEvent event)
			{
				showTabPopup(event);
			}
			
			public final void mouseReleased(MouseEvent event)
			{
				showTabPopup(event);
			}
		});
		channels.elementAt(0);
		columnNames = ChannelEntry2.getHeaders();
		// The main model shows the first channelCount rows of the channels Vector.
		allModel = new ChannelTableModel(channels, channelCount);
		table = createTable(allModel);
		scrollPane = new JScrollPane(table);
		tabs.addTab(Lang.getEscapedString("ui.channellist.channels"),
			scrollPane);
		
		// The form rows sit at the top and the tabs fill the rest of the frame.
		c.add("North", grid);
		c.add("Center", tabs);
	}
	
	/**
	 * Main-table variant: with null entries, the listeners read the channels field when each event
	 * happens, so rows swapped in by updateChannels are the ones used.
	 */
	private JTable createTable(TableModel model)
	{
		return (createTable(model, null));
	}
	
	private JTable createTable(TableModel model, final Vector entries)
	{
		JTable table;
		
		// Columns keep their own widths (AUTO_RESIZE_OFF) while the table still stretches to the
		// viewport width; packColumns later switches to resizing only the last column.
		table = new JTable(model)
		{
			// make the table take the full width of the scroll pane's
			// viewport
			public final boolean getScrollableTracksViewportWidth()
			{
				return (true);
			}
		};
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.addMouseListener(new MouseAdapter()
		{
			public final void mouseClicked(MouseEvent event)
			{
				int row;
				int column;
				ChannelEntry2 info;
				
				// A double-click maps the point to a row, selects it and joins that channel; a
				// click on no row (-1) does nothing. Single clicks go to handlePopup.
				if (event.getClickCount() == 2)
				{
					row = table.rowAtPoint(event.getPoint());
					column = table.columnAtPoint(event.getPoint());
					if (row == -1)
						return;
					selectRow(table, row);
					// The view row is used directly as the Vector index; no row sorter is set, so
					// view row n is element n.
					info = (ChannelEntry2)((entries != null) ? entries :
						channels).elementAt(row);
					joinChannel(info);
				}
				else
					handlePopup(table, ((entries != null) ? entries :
						channels), event);
			}
			
			public final void mousePressed(MouseEvent event)
			{
				handlePopup(table, ((entries != null) ? entries : channels),
					event);
			}
			
			public final void mouseReleased(MouseEvent event)
			{
				handlePopup(table, ((entries != null) ? entries : channels),
					event);
			}
		});
		
		final Action enterAction;
		final String enterActionName = "enter-join";
		
		// Enter in the table joins the single selected row and replaces JTable's default move to
		// the next row.
		table.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),
			enterActionName);
		enterAction = new AbstractAction()
		{
			public final void actionPerformed(ActionEvent e)
			{
				joinSelected(table, ((entries != null) ? entries : channels));
			}
		};
		table.getActionMap().put(enterActionName, enterAction);
		if (richText)
		{
			TableColumnModel model2;
			TableColumn column;
			
			// add support for styled text for the topic
			model2 = table.getColumnModel();
			// Column 2 is the topic; in rich mode its values are ChannelEntry2 objects, which this
			// renderer draws with their styles.
			column = model2.getColumn(2);
			column.setCellRenderer(new ChannelCellRenderer(table, network));
		}
		
		// take the table and its header out of the tooltip manager
		ToolTipManager.sharedInstance().unregisterComponent(table);
		// Both the table and its header are removed from the shared tooltip manager, so hovering
		// shows no tooltips.
		ToolTipManager.sharedInstance().unregisterComponent(table.
			getTableHeader());
		return (table);
	}
	
	/**
	 * Sets each column's preferred width once and then lets only the last column absorb resizing.
	 * Every column but the topic column gets its current width plus one margin on each side.
	 */
	private static void packColumns(JTable table)
	{
		TableColumnModel model;
		int columnCount;
		int margin;
		int width;
		
		model = table.getColumnModel();
		columnCount = model.getColumnCount();
		margin = model.getColumnMargin();
		for (int i = 0; i < columnCount; i++)
		{
			TableColumn column;
			
			column = model.getColumn(i);
			if (i == 2)
			{
				// the topic column takes the remaining width
				width = (table.getPreferredScrollableViewportSize().width -
					model.getTotalColumnWidth());
				width += column.getWidth();
			}
			else
				width = (column.getWidth() + (2 * margin));
			column.setPreferredWidth(width);
		}
		table.doLayout();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	}
	
	private void showTabPopup(MouseEvent event)
	{
		JPopupMenu menu;
		JMenuItem item;
		final TabbedPaneUI ui;
		final int tabNr;
		
		ui = tabs.getUI();
		// tabForCoordinate gives -1 when the point is on no tab and 0 for the main list, so only
		// result tabs, index 1 and up, offer a Close item.
		if (event.isPopupTrigger() && (tabNr = ui.tabForCoordinate(tabs,
			event.getX(), event.getY())) > 0)
		{
			menu = new JPopupMenu();
			item = new JMenuItem(Lang.getEscapedString(
				"ui.channellist.menuClose"), Lang.getChar(
				"ui.channellist.menuCloseChar"));
			item.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent actionEvent)
				{
					// tabNr is captured when the menu opens; closeTab removes that tab together
					// with tabEntries element tabNr - 1.
					closeTab(tabNr);
				}
			});
			menu.add(item);
			menu.show(event.getComponent(), event.getX(), event.getY());
		}
	}
	
	private String getStatusText()
	{
		if (connected)
		{
			if (partial)
				return (Lang.getStringOrEmpty("ui.channellist.stDonePart"));
			return (Lang.getStringOrEmpty("ui.channellist.stDone"));
		}
		return (Lang.getStringOrEmpty("ui.channellist.stTransfer"));
	}
	
	private void closeWindow()
	{
		hideWindow();
	}
	
	public final void hideWindow()
	{
		// While the listing is still incomplete, hiding first hands context to
		// IrcSession.runQueued; the state is then saved under the key reset reads, and the frame
		// is hidden.
		if (!connected)
			IrcSession.runQueued(context);
		windowManager.saveWindowState(this, "channellist", 6);
		super.hideWindow();
	}
	
	/**
	 * The file dialog runs on the event thread and the file is written on a new thread, so a large
	 * list doesn't block the UI; a failure is reported by a message posted back to the event
	 * thread.
	 */
	private void exportList()
	{
		int index;
		ExtensionFileFilter htmlFilter;
		JFileChooser chooser;
		File file;
		TableModel model;
		Thread thread;
		
		// With no tab selected there is nothing to export, so only the error sound plays.
		if ((index = tabs.getSelectedIndex()) == -1)
		{
			SoundPlayer.play("error");
			return;
		}
		htmlFilter = new ExtensionFileFilter("ui.channellist.fltHTML", true,
			"html", 2);
		chooser = new ConfirmingFileChooser(windowManager.saveDir);
		chooser.addChoosableFileFilter(htmlFilter);
		chooser.setFileFilter(htmlFilter);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		file = chooser.getSelectedFile();
		// The chosen folder is stored in windowManager.saveDir, where the next chooser opens.
		windowManager.saveDir = file.getParentFile();
		// Tab 0 exports the main model; tab n exports the model of tabEntries element n-1.
		if (index == 0)
			model = allModel;
		else
		{
			ChannelTab tab;
			
			tab = (ChannelTab)tabEntries.elementAt(index - 1);
			model = tab.model;
		}
		final TableModel exportModel = model;
		thread = new Thread()
		{
			public final void run()
			{
				boolean result;
				
				if (!(result = exportHtml(file, exportModel)))
				{
					UiUtils.runOnEdt(new Runnable()
					{
						public final void run()
						{
							showMessage(Lang.formatOne("ui.channellist.errExport",
								file.toString()), Lang.getEscapedString(
								"ui.channellist.errExportTitle"));
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns false if the file can't be opened for UTF-8 writing. Otherwise it writes the whole
	 * page, a heading and one table row per model row, and the result comes from checkError after
	 * closing.
	 */
	private boolean exportHtml(File file, TableModel model)
	{
		final HtmlWriter html;
		
		try
		{
			String charset;
			
			charset = "UTF-8";
			html = new HtmlWriter(new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), charset)), 2, charset);
		}
		catch (Exception e)
		{
			return (false);
		}
		
		final String title;
		final Color fg;
		final Color bg;
		
		fg = Color.BLACK;
		bg = Color.WHITE;
		title = Lang.formatOne("ui.channellist.htmlTitle", network.host);
		html.beginWithColors(title, bg, fg);
		html.println("<h1>" + HtmlWriter.escape(title) + "</h1>");
		
		final int rowCount;
		final int columnCount;
		
		rowCount = model.getRowCount();
		columnCount = model.getColumnCount();
		
		// headers
		html.println("<table border>");
		html.println(" <tr>");
		for (int i = 0; i < columnCount; i++)
			html.println("  <th>" + HtmlWriter.escape(model.getColumnName(i)) +
				"</th>");
		html.println(" </tr>");
		
		// table
		final String urlPrefix;
		
		urlPrefix = "irc://" + network.getServerName() + ":" +
			network.serverPort + "/";
		final IrcDocument doc;
		final ChannelHtmlText htmlText;
		final ElementSpecIterator iterator;
		final HtmlTagWriter writer;
		
		// This scratch document records element specs. Applying htmlText to it turns a raw topic
		// into the same kind of specs that entries cache, and HtmlTagWriter then converts them to
		// HTML.
		doc = new IrcDocument(-1, 1, false, false);
		htmlText = new ChannelHtmlText(network);
		iterator = new ElementSpecIterator();
		writer = new HtmlTagWriter(iterator, fg, bg);
		doc.setRecording(true);
		htmlText.flags = network.getStyles();
		for (int i = 0; i < rowCount; i++)
		{
			Object o;
			DefaultStyledDocument.ElementSpec[] specs;
			
			html.println(" <tr>");
			for (int j = 0; j < columnCount; j++)
			{
				String s;
				ChannelEntry2 e;
				
				o = model.getValueAt(i, j);
				html.print("  <td>");
				specs = null;
				switch (j)
				{
					case 0:
						s = (String)o;
						html.print("<a href=\"" + HtmlWriter.escape(urlPrefix +
							s) + "\">");
						html.print(HtmlWriter.escape(s));
						html.print("</a>");
						break;
					// Column 2 holds a String in plain mode, which is escaped as it is, and a
					// ChannelEntry2 in rich mode.
					case 2:
						if (!(o instanceof String))
						{
							e = (ChannelEntry2)o;
							
							// topic
							if (e.isReady(false))
								specs = e.getElements(false);
							else if ((s = e.topic) != null)
							{
								htmlText.text = s;
								doc.applyUpdate(htmlText);
								specs = doc.takeRecordedSpecs();
								doc.clearRecording();
							}
							s = null;
							if (specs != null)
							{
								iterator.setElements(specs);
								s = writer.decode();
							}
							if ((s == null) || (s.length() == 0))
							{
								// put a non-breaking space in an empty cell
								html.print("&#160;");
							}
							else
								html.print(s);
							break;
						}
						html.print(HtmlWriter.escape((String)o));
						break;
					// The remaining column is the user count, already turned into a String by the
					// model.
					default:
						if ((s = o.toString()) != null)
							html.print(HtmlWriter.escape(s));
						else
							html.print("&#160;");
						break;
				}
				html.println("</td>");
			}
			html.println(" </tr>");
		}
		html.println();
		html.end();
		html.close();
		if (!html.checkError())
			return (true);
		return (false);
	}
	
	/**
	 * On a popup trigger over a row, selects that row and offers a Join item for its entry;
	 * entries is the Vector behind this particular table.
	 */
	private void handlePopup(JTable table, final Vector entries,
		MouseEvent event)
	{
		if (event.isPopupTrigger())
		{
			int row;
			int column;
			final ChannelEntry2 info;
			JPopupMenu menu;
			JMenuItem item;
			
			// determine the row that was clicked
			row = table.rowAtPoint(event.getPoint());
			column = table.columnAtPoint(event.getPoint());
			if (row == -1)
				return;
			
			// select the row
			selectRow(table, row);
			
			// and show the menu
			info = (ChannelEntry2)entries.elementAt(row);
			menu = new JPopupMenu();
			item = new JMenuItem(Lang.formatEscapedOne("ui.channellist.menuJoin",
				info.name), Lang.getChar("ui.channellist.menuJoinChar"));
			item.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent actionEvent)
				{
					joinChannel(info);
				}
			});
			menu.add(item);
			if (menu.getComponentCount() == 0)
				return;
			menu.show(event.getComponent(), event.getX(), event.getY());
		}
	}
	
	private void joinChannel(ChannelEntry2 info)
	{
		network.joinChannelByName(info.name);
	}
	
	/**
	 * Updates the channel list after more channels have been received.
	 */
	public final void updateChannels(Vector channels, boolean connected,
		boolean partial)
	{
		// The new Vector replaces the old one, and its size becomes the row count of the main
		// model.
		this.channels = channels;
		channelCount = channels.size();
		this.connected = connected;
		this.partial = partial;
		
		// update the UI
		countLabel.setText(Integer.toString(channelCount));
		// Controls are only ever enabled here, never disabled, so a later call with connected
		// false leaves them as they are and leaves the status label unchanged.
		if (connected)
		{
			statusLabel.setText(getStatusText());
			exportItem.setEnabled(true);
			searchField.setEnabled(true);
			searchButton.setEnabled(true);
			findAllButton.setEnabled(true);
			gotoField.setEnabled(true);
		}
		// The model swap runs on the event thread. When called from another thread, invokeAndWait
		// blocks until the table has the new rows, and a failure is printed only in verbose mode.
		if (SwingUtilities.isEventDispatchThread())
			allModel.setRows(this.channels, channelCount);
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public final void run()
					{
						allModel.setRows(ChannelListWindow.this.channels,
							channelCount);
					}
				});
			}
			catch (Exception e)
			{
				if (Log.verbose)
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * Enter joins only when exactly one row is selected; any other selection plays the error
	 * sound.
	 */
	private void joinSelected(JTable table, Vector entries)
	{
		if (table.getSelectedRowCount() != 1)
		{
			SoundPlayer.play("error");
			return;
		}
		joinChannel((ChannelEntry2)entries.elementAt(table.getSelectedRow()));
	}
	
	/**
	 * Called before a search starts, so neither another search nor an export can begin while it
	 * runs.
	 */
	private void disableControls()
	{
		exportItem.setEnabled(false);
		searchField.setEnabled(false);
		searchButton.setEnabled(false);
		findAllButton.setEnabled(false);
		gotoField.setEnabled(false);
	}
	
	/**
	 * Runs at the end of a search on the search thread: it clears searchThread and re-enables the
	 * controls on the event thread.
	 */
	private void enableControls()
	{
		searchThread = null;
		UiUtils.runOnEdt(new Runnable()
		{
			public final void run()
			{
				exportItem.setEnabled(true);
				searchField.setEnabled(true);
				searchButton.setEnabled(true);
				findAllButton.setEnabled(true);
				gotoField.setEnabled(true);
			}
		});
	}
	
	/**
	 * Single find: empty text shows an error. Otherwise it switches to the main tab, where the
	 * match will be selected, disables the controls and starts a SearchThread with no tab.
	 */
	private void startSearch()
	{
		String s;
		
		s = searchField.getText();
		if ((s == null) || (s.length() == 0))
		{
			showError(Lang.getStringOrEmpty("ui.channellist.errEmptySearch"));
			return;
		}
		tabs.setSelectedIndex(0);
		disableControls();
		searchThread = new SearchThread(s);
		searchThread.start();
	}
	
	private void selectRow(JTable table, int row)
	{
		selectRowWithScroll(table, row, false);
	}
	
	private void selectRowInTable(int row, boolean scrollTo)
	{
		selectRowWithScroll(table, row, scrollTo);
	}
	
	/**
	 * With scrollTo, the selection is posted with invokeLater and redone on the event thread
	 * without scrollTo, which lets the search thread call it; without scrollTo, the row is
	 * selected and scrolled into view at once, so the caller must already be on the event thread.
	 */
	private void selectRowWithScroll(final JTable table, final int row,
		boolean scrollTo)
	{
		if (scrollTo)
		{
			try
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public final void run()
					{
						selectRow(table, row);
					}
				});
			}
			catch (Exception e)
			{
				if (Log.verbose)
					e.printStackTrace();
			}
		}
		else
		{
			table.setRowSelectionInterval(row, row);
			UiUtils.scrollCellVisible(table, row, 0);
		}
	}
	
	// returns -1 if not found
	private int findTabIndex(String s)
	{
		// Names are compared case-insensitively, and i + 1 is returned because tab 0 is the main
		// list.
		for (int i = 0; i < tabEntries.size(); i++)
			if (((ChannelTab)tabEntries.elementAt(i)).name.equalsIgnoreCase(
				s))
				return (i + 1);
		return (-1);
	}
	
	/**
	 * Find all: an existing tab with the same name (any case) is simply selected. Otherwise a new
	 * ChannelTab gets its own table and tab, and a SearchThread fills it.
	 */
	private void searchOrOpenTab()
	{
		String tabName;
		JTable newTable;
		int index;
		
		tabName = searchField.getText();
		if ((tabName == null) || (tabName.length() == 0))
		{
			showError(Lang.getStringOrEmpty("ui.channellist.errEmptySearch"));
			return;
		}
		if (tabEntries != null)
		{
			if ((index = findTabIndex(tabName)) != -1) 
			{
				tabs.setSelectedIndex(index);
				return;
			}
		}
		else
			tabEntries = new Vector();
		
		// existing tab not found
		
		disableControls();
		ChannelTab tab = new ChannelTab(tabName);
		newTable = createTable(tab.model, tab.entries);
		tabs.addTab(tabName, new JScrollPane(newTable));
		packColumns(newTable);
		tabEntries.addElement(tab);
		// The new tab's index equals tabEntries.size() because tab 0 is the main list.
		tabs.setSelectedIndex(tabEntries.size());
		
		// start search
		searchThread = new SearchThread(tabName, tab);
		searchThread.start();
	}
	
	private void closeTab(int id)
	{
		tabs.removeTabAt(id);
		tabEntries.removeElementAt(id - 1);
	}
	
	private void gotoChannel()
	{
		int low, high, i;
		String text;
		IrcCollator collator;
		
		// The main tab is selected first, even when the list is empty.
		tabs.setSelectedIndex(0);
		
		// if the list is empty, do nothing
		if (channelCount == 0)
			return;
		
		// go to the top of the list
		text = gotoField.getText();
		if ((text == null) || (text.length() == 0))
		{
			selectRowInTable(0, true);
			return;
		}
		
		// use binary search algorithm
		if (!network.isChannelName(text))
			text = ("#" + text);
		collator = network.ignoreList;
		// Binary search over [low, high) with compare2. Example with rows #a,#b,#d,#e,#f and text
		// #c: i=2 (#d) gives high=2, then i=1 (#b) gives low=2, and the loop ends at row 2, #d.
		low = 0;
		high = channelCount;
		i = (low + high) / 2;
		while (low < high)
		{
			int result;
			
			result = collator.compare2(text, ((ChannelEntry2)channels.
				elementAt(i)).name);
			if (result == 0)
				break;
			else if (result < 0)
			{
				// branch into lower level
				high = i;
			}
			else
			{
				// branch into higher level
				low = (i + 1);
			}
			i = (low + high) / 2;
		}
		
		// select the row if we got the exact match
		if (low < high)
		{
			selectRowInTable(i, true);
			return;
		}
		else
		{
			// no exact match; move to the next row on the list instead
			if (low >= channelCount)
				low = (channelCount - 1);
			selectRowInTable(low, true);
		}
	}
	
	/**
	 * Shows only the first rowCount rows of its Vector; the count is kept apart from the Vector's
	 * size so the two can differ.
	 */
	final class ChannelTableModel extends AbstractTableModel
	{
		private Vector rows;
		private int rowCount;
		
		/**
		 * Creates a new model based on the passed set of rows. The rows are
		 * <code>ChannelEntry2</code> objects. Only <code>rowCount</code>
		 * rows are displayed.
		 */
		public ChannelTableModel(Vector rows, int rowCount)
		{
			this.rows = rows;
			this.rowCount = rowCount;
		}
		
		/**
		 * Sets the rows.
		 *
		 * @see #ChannelTableModel
		 */
		public final void setRows(Vector rows, int rowCount)
		{
			this.rows = rows;
			this.rowCount = rowCount;
			// Tells the table to read every row again; callers run this on the event thread.
			fireTableDataChanged();
		}
		
		/**
		 * Adds a row.
		 *
		 * @see #ChannelTableModel
		 */
		public final void addRow(Object row)
		{
			int rowNr;
			
			// Appends and reports the new last index: with 3 rows, the added row is index 3.
			rows.addElement(row);
			rowCount++;
			rowNr = (rowCount - 1);
			fireTableRowsInserted(rowNr, rowNr);
		}
		
		public final boolean isCellEditable(int row, int column)
		{
			return (false);
		}
		
		public final int getRowCount()
		{
			return (rowCount);
		}
		
		public final int getColumnCount()
		{
			return (columnNames.length);
		}
		
		public final Object getValueAt(int rowNr, int columnNr)
		{
			ChannelEntry2 info;
			
			info = (ChannelEntry2)rows.elementAt(rowNr);
			switch (columnNr)
			{
				case 0:
					return (info.name);
				case 1:
					return (Integer.toString(info.userCount));
				case 2:
					// In rich mode the renderer needs the whole entry for its cached styled specs,
					// so the entry is returned instead of a string.
					if (richText)
						return (info);
					return (info.formatTopic());
			}
			return (null);
		}
		
		public final Class getColumnClass(int column)
		{
			// Every column reports String, even when column 2 holds ChannelEntry2; rich mode sets
			// the renderer on that column directly.
			return (String.class);
		}
		
		public final String getColumnName(int column)
		{
			return ((String)(columnNames[column]));
		}
	}
	
	/**
	 * State of one result tab. The model wraps the same Vector as entries, so model.addRow is what
	 * adds to entries.
	 */
	final class ChannelTab
	{
		public String name;
		public Vector entries;
		public int entryCount;
		public ChannelTableModel model;
		
		public ChannelTab(String name)
		{
			this.name = name;
			entries = new Vector();
			entryCount = 0;
			model = new ChannelTableModel(entries, entryCount);
		}
		
		public final void addEntry(final ChannelEntry2 info)
		{
			// entryCount grows right away on the search thread and feeds the final tab title,
			// while the row reaches the model later on the event thread.
			entryCount++;
			UiUtils.runOnEdt(new Runnable()
			{
				public final void run()
				{
					model.addRow(info);
				}
			});
		}
	}
	
	/**
	 * With no tab, finds the first match after the current selection and wraps around the list;
	 * with a tab, collects every match into it.
	 */
	final class SearchThread extends Thread
	{
		private String query;
		private ChannelTab tab;
		
		public SearchThread(String query, ChannelTab tab)
		{
			this.query = query;
			this.tab = tab;
		}
		
		public SearchThread(String query)
		{
			this(query, null);
		}
		
		public final void run()
		{
			int selectedRow;
			int i, iCount;
			int j;
			int k, kCount;
			IrcCollator collator;
			
			// Example: 10 channels with row 3 selected: pass 1 scans rows 4 to 9 and pass 2 scans
			// rows 0 to 3. With a tab, selectedRow is -1, so pass 1 covers all rows and pass 2
			// scans none.
			selectedRow = ((tab == null) ? table.getSelectedRow() : -1);
			kCount = channels.size();
			collator = network.ignoreList;
			i = selectedRow;
			for (j = 1; j <= 2; j++)
			{
				if (j == 1)
				{
					i++;
					iCount = kCount;
				}
				else
				{
					i = 0;
					iCount = (selectedRow + 1);
				}
				for (k = i; k < iCount; k++)
				{
					ChannelEntry2 channel;
					String topic;
					
					// search the channel name
					channel = (ChannelEntry2)channels.elementAt(k);
					// The name is matched through the collator's indexOf. The topic is checked,
					// case-insensitively, only when the name misses, so each channel is added at
					// most once.
					if (collator.indexOf(channel.name, query) != -1)
					{
						if (tab == null)
						{
							selectRowInTable(k, true);
							enableControls();
							return;
						}
						tab.addEntry(channel);
					}
					else
					{
						// search the channel topic
						topic = channel.formatTopic();
						if (StringUtil.indexOfIgnoreCase(topic, query) != -1)
						{
							if (tab == null)
							{
								selectRowInTable(k, true);
								enableControls();
								return;
							}
							tab.addEntry(channel);
						}
					}
				}
			}
			
			// search is unsuccessful
			if (tab == null)
			{
				String msg;
				
				msg = Lang.formatOne("ui.channellist.errNotFound", query);
				showError(msg);
			}
			else
			{
				final int pos;
				
				// The tab's position is looked up when the search ends, plus one for the main tab;
				// its title then shows the query and the number of matches.
				pos = tabEntries.indexOf(tab) + 1;
				UiUtils.runOnEdt(new Runnable()
				{
					public final void run()
					{
						tabs.setTitleAt(pos, Lang.formatStringInteger(
							"ui.channellist.tabTitle", query, new Integer(
							tab.entryCount)));
					}
				});
			}
			// Runs after both a failed single find and a finished tab search; a successful single
			// find re-enables the controls before it returns early.
			enableControls();
		}
	}
	
	/**
	 * One JTextPane renders every topic cell. Each call fills the pane's IrcDocument from specs
	 * cached on the entry, or renders the topic once and caches the result.
	 */
	private final static class ChannelCellRenderer extends JTextPane
		implements TableCellRenderer
	{
		private JTable table;
		private IrcDocument document;
		private RendererStyleWriter writer;
		private Style plainStyle;
		private Style selectedStyle;
		private boolean initialized = false;
		
		ChannelCellRenderer(JTable table, IrcSession network)
		{
			this.table = table;
			document = new IrcDocument(-1, 1, false, false);
			writer = new RendererStyleWriter(network);
			writer.flags = network.getStyles();
			setEditable(false);
			setDocument(document);
			setBorder(null);
		}
		
		/**
		 * Runs once, at the first render, so the styles take the table's font and colours as they
		 * are then; plain and selected styles differ only in their colours.
		 */
		private void initStyles()
		{
			if (initialized)
				return;
			setFont(table.getFont());
			plainStyle = addStyle(null, getLogicalStyle());
			StyleConstants.setForeground(plainStyle, table.getForeground());
			StyleConstants.setBackground(plainStyle, table.getBackground());
			selectedStyle = addStyle(null, getLogicalStyle());
			StyleConstants.setBackground(selectedStyle, table.
				getSelectionBackground());
			StyleConstants.setForeground(selectedStyle,
				table.getSelectionForeground());
			initialized = true;
		}
		
		public final Component getTableCellRendererComponent(JTable table,
			Object value, boolean selected, boolean focus, int rowIndex,
			int columnIndex)
		{
			ChannelEntry2 entry;
			Style style;
			DefaultStyledDocument.ElementSpec[] specs;
			
			initStyles();
			
			// clear the document, to prepare it for reuse
			document.clear();
			// Separate styles and separate cached specs are kept for the selected and unselected
			// states, because the colours in the specs differ between them.
			if (selected)
			{
				style = selectedStyle;
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				style = plainStyle;
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			setLogicalStyle(style);
			if (value instanceof String)
				setText((String)value);
			else
			{
				entry = (ChannelEntry2)value;
				if (entry.isReady(selected))
				{
					// insert colored text
					if ((specs = entry.getElements(selected)) != null)
						document.insertSpecs(specs);
				}
				else
				{
					// no cached text yet
					if ((value = entry.topic) == null)
						entry.setElements(null, selected);
					else
					{
						// render the topic
						writer.setTextStyle((String)value, style);
						// Recording is on only while the writer is applied, so just the specs for
						// this topic are taken and stored in the entry.
						document.setRecording(true);
						document.applyUpdate(writer);
						specs = document.takeRecordedSpecs();
						document.setRecording(false);
						
						// and cache the elements in the entry
						entry.setElements(specs, selected);
					}
				}
			}
			return (this);
		}
		
		/**
		 * Overridden to do nothing.
		 */
		public final void validate()
		{
		}
		
		/**
		 * Overridden to do nothing.
		 */
		public final void revalidate()
		{
		}
		
		/**
		 * Message that writes a styled text into the renderer's document.
		 */
		private final class RendererStyleWriter extends Message
		{
			private String text;
			private Style style;
			
			public RendererStyleWriter(IrcSession network)
			{
				super(-1, null, network);
			}
			
			public final void setTextStyle(String text, Style style)
			{
				this.text = text;
				this.style = style;
			}
			
			/**
			 * Writes the stored text with the stored style; setTextStyle must be called before
			 * document.applyUpdate uses this writer.
			 */
			public final void writeContent(IrcDocument document)
			{
				writeText(document, text, style);
			}
			
			public final boolean writeLine(PrintWriter writer, int maxColumns)
			{
				// ignored
				return (false);
			}
		}
	}
	
	/**
	 * Message that writes a plain text, used for the HTML export.
	 */
	public final static class ChannelHtmlText extends Message
	{
		public String text;
		
		public ChannelHtmlText(IrcSession session)
		{
			super(-1, null, session);
		}
		
		public final void writeContent(IrcDocument document)
		{
			// Writes text with no style of its own; exportHtml sets text before each applyUpdate.
			writeText(document, text);
		}
		
		public final boolean writeLine(PrintWriter writer, int maxColumns)
		{
			// ignored; only writeContent is used
			return (false);
		}
	}
}
