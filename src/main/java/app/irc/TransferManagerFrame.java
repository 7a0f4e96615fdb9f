/*
 * Shows every transfer record from the window manager's shared transfers vector as a table row,
 * one column per entry in columnNames, and keeps those rows current as transfers progress. Calls
 * from other threads are handed to the Swing event thread with invokeAndWait and then applied
 * under lock. Row i of the model is read and written as element i of transfers, so every add,
 * update and removal must keep the two in the same order. The Edit menu and the right-click popup
 * are rebuilt from the current selection each time they open, and user edits to the comment column
 * are written back to the record.
 */
package app.irc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import app.Log;
import app.lang.Lang;
import sound.SoundPlayer;
import app.ui.LinkEntry;
import app.ui.ManagedFrame;
import app.ui.StatusBar;
import app.ui.TransferDialog;
import app.ui.TransferRecord;
import app.util.StringUtil;

/**
 * TransferManagerFrame - Window listing file transfers
 */
public final class TransferManagerFrame extends ManagedFrame implements ListSelectionListener, EventSink {
	
	/**
	 * Supplies the transfers vector and saves and restores this window's geometry under the key
	 * "transfermanager".
	 */
	private WindowManager net;
	/**
	 * Same vector object that net returns, not a copy; table rows are looked up by their index in
	 * it.
	 */
	private Vector transfers;
	private JTable table;
	private TransferTableModel model;
	private JMenu editMenu;
	private StatusBar sb;
	/**
	 * Guards compound reads and writes of transfers and model inside this class.
	 */
	private Object lock = new Object();
	
	// column names
	private String[] columnNames = { Lang.getStringOrEmpty("ui.transman.colName"),
	                                 Lang.getStringOrEmpty("ui.transman.colType"),
	                                 Lang.getStringOrEmpty("ui.transman.colDate"),
	                                 Lang.getStringOrEmpty("ui.transman.colSource"),
	                                 Lang.getStringOrEmpty("ui.transman.colTarget"),
	                                 Lang.getStringOrEmpty("ui.transman.colProgress"),
	                                 Lang.getStringOrEmpty("ui.transman.colTransfered"),
	                                 Lang.getStringOrEmpty("ui.transman.colSpeed"),
	                                 Lang.getStringOrEmpty("ui.transman.colComment")};
	
	
	/**
	 * transfers is read before buildUi because buildUi fills the first rows from it, and reset
	 * runs after the UI exists so restored geometry applies to the built frame.
	 */
	public TransferManagerFrame(WindowManager net, WindowManager.FrameOwner owner) {
		super(Lang.getDecodedString("ui.transman.title"), owner);
		this.net = net;
		this.transfers = net.getTransfers();
		buildUi();
		reset();
		setVisible(true);
	}
	
	public final void reset() {
		// When no saved state is restored, the window falls back to 600x400 and is centered.
		if (!net.restoreWindowState(this, "transfermanager", 3)) {
			setSize(600, 400);
			center();
		}
	}
	
	public final String getWindowKey() {
		return "transfermanager";
	}
	
	/**
	 * Matches only "transfermanager", ignoring case, and only with an empty where argument.
	 */
	public final boolean accepts(String what, String where) {
		if (StringUtil.equalsIgnoreCaseNullSafe(what, "transfermanager") &&
				StringUtil.isEmpty(where)) return true;
		return false;
	}
	
	
	private void buildUi() {
		
		// Closing hides the frame through hideWindow, which also saves its geometry.
		addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent evt) { hideWindow(); }
			public final void windowActivated(WindowEvent evt) { fireWindowEvent(evt, true); }
			public final void windowDeactivated(WindowEvent evt) { fireWindowEvent(evt, false); }
		});
		fireClose();
		
		JMenuBar mb = new JMenuBar();
		
		JMenu subMenu = new JMenu(Lang.getEscapedString("ui.transman.menuManager"));
		subMenu.setMnemonic(Lang.getChar("ui.transman.menuManagerChar"));
		
		JMenuItem item = new JMenuItem(Lang.getEscapedString("ui.transman.menuClose"),
		                               Lang.getChar("ui.transman.menuCloseChar"));
		item.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) { closeFromMenu(); }
		});
		subMenu.add(item);
		mb.add(subMenu);
		
		editMenu = new JMenu(Lang.getEscapedString("ui.transman.menuEdit"));
		editMenu.setMnemonic(Lang.getChar("ui.transman.menuEditChar"));
		// Items are rebuilt each time the menu opens and cleared when it closes or is canceled, so
		// they always reflect the selection at that moment.
		editMenu.addMenuListener(new MenuListener() {
			public final void menuSelected(MenuEvent evt) { refreshEditMenu(true); }
			public final void menuDeselected(MenuEvent evt) { refreshEditMenu(false); }
			public final void menuCanceled(MenuEvent evt) { refreshEditMenu(false); }
		});
		mb.add(editMenu);
		
		setJMenuBar(mb);
		
		Container con = getContentPane();
		// Row i is built from transfers element i; records added later arrive through addTransfer.
		if (transfers != null && transfers.size() > 0) {
			Object[][] objs = new Object[transfers.size()][columnNames.length];
			for (int i = 0; i < transfers.size(); i++) {
				TransferRecord ti = (TransferRecord) transfers.elementAt(i);
				fillRow(objs[i], ti);
			}
			model = new TransferTableModel(objs, columnNames);
		} else {
			model = new TransferTableModel(columnNames, 0);
		}
		table = new JTable(model);
		
		// renderer
		TableColumnModel cm = table.getColumnModel();
		// Column 5 holds either an Integer percentage or a state string, and ProgressRenderer
		// handles both.
		TableColumn col = cm.getColumn(5);
		col.setCellRenderer(new ProgressRenderer());
		
		// set listeners
		table.getSelectionModel().addListSelectionListener(this);
		// All three mouse events are checked because platforms differ in which one reports
		// isPopupTrigger.
		table.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent evt) { showPopup(evt); }
			public final void mousePressed(MouseEvent evt) { showPopup(evt); }
			public final void mouseReleased(MouseEvent evt) { showPopup(evt); }
		});
		
		// unregister table and header from the tooltip manager
		ToolTipManager.sharedInstance().unregisterComponent(table);
		ToolTipManager.sharedInstance().unregisterComponent(table.getTableHeader());
		
		con.add("Center", new JScrollPane(table));
		
		sb = new StatusBar();
		sb.setText(" ");
		con.add("South", sb);
	}
	
	
	private void closeFromMenu() {
		hideWindow();
	}
	
	/**
	 * Both the menu item and the window-close path come through here, so the geometry is saved on
	 * either route.
	 */
	public final void hideWindow() {
		net.saveWindowState(this, "transfermanager", 3);
		super.hideWindow();
	}
	
	
	/**
	 * Fills a table row
	 * @param row Gets filled with info
	 * @param tr Some TransferRecord with info
	 */
	private static void fillRow(Object[] row, TransferRecord tr) {
		// Values are copied to locals once, so the whole row is built from a single snapshot of
		// the record.
		int status         = tr.status;
		long transferred   = tr.transferred;
		long startSize     = tr.startSize;
		long totalSize     = tr.totalSize;
		Date startTime     = tr.startTime;
		Date endTime       = tr.endTime;
		String cmt         = tr.comment;
		
		// A transferred count of -1 is shown as zero bytes.
		if (transferred == -1) transferred = 0;
		row[0] = tr.name;
		// Only status 0 with a known total size (not -1) gets Integer 0, which makes the renderer
		// draw a bar; any other case shows the state text.
		if (status == 0 && totalSize != -1) row[5] = new Integer(0);
		else row[5] = TransferDialog.describeState(status, true);
		row[2] = "" + startTime;
		
		String sizes = StringUtil.formatSize(transferred);
		// With an unknown total (-1) the sizes column shows only the transferred amount, with no
		// "/total" part.
		if (totalSize != -1) sizes += "/" + StringUtil.formatSize(totalSize);
		row[6] = sizes;
		
		// show speed
		if (endTime != null) {
			String speed = null;
			// Speed counts only bytes beyond startSize per elapsed millisecond, times 1000.
			// Example: transferred 3,000,000, startSize 1,000,000, diff 4,000 ms gives 2,000,000 /
			// 4,000 * 1000 = 500,000 bytes per second.
			long diff = (endTime.getTime() - startTime.getTime());
			// A zero duration leaves speed null instead of dividing by zero.
			if (diff != 0) {
				double speedCont = (((double) (transferred - startSize)) / diff * 1000.0);
				speed = Lang.formatOne("ui.transman.speed", StringUtil.formatSize((long) speedCont));
			}
			row[7] = speed;
		} else {
			row[7] = null;
		}
		
		row[8] = cmt;
		
		// transfer type
		String infoStr;
		if (tr instanceof LinkEntry) {
			infoStr = Lang.getStringOrEmpty("ui.transman.infDownload");
		} else if (tr instanceof ServerLink) {
			// useAddress chooses between the DCC send and DCC receive labels.
			boolean useAddress = ((ServerLink) tr).useAddress;
			infoStr = Lang.getStringOrEmpty(useAddress ?
			                                        "ui.transman.infDCCSnd" :
			                                        "ui.transman.infDCCRcv");
		} else {
			infoStr = Lang.getStringOrEmpty("ui.transman.infUnknown");
		}
		row[1] = infoStr;
		row[3] = tr.getLabel();
		row[4] = tr.getDetail();
	}
	
	
	/**
	* Adds transfer listing to manager.
	*/
	public final void addTransfer(final TransferRecord transferRecord) {
	
		// invokeAndWait cannot be called from the event thread itself, so on that thread the row
		// is added directly.
		if (SwingUtilities.isEventDispatchThread()) {
			addTransferRow(transferRecord);
			return;
		}
		
		try {
			// Blocks the caller until the row exists. An interruption or a failure inside run is
			// swallowed and is printed only when Log.verbose is set.
			SwingUtilities.invokeAndWait(new Runnable() {
				public final void run() {
					addTransferRow(transferRecord);
				}
			});
		} catch (Exception e) {
			if (Log.verbose) e.printStackTrace();
		}
	}
	
	/**
	 * Appends at the end of the model. This lines up with transfers only if the record is also
	 * last in that vector.
	 */
	private void addTransferRow(TransferRecord tr) {
		synchronized (lock) {
			Object[] row = new Object[columnNames.length];
			fillRow(row, tr);
			model.addRow(row);
		}
	}
	
	/**
	* Updates transfer listing in manager.
	* @param transferRecord Transfer holding new info
	* @param rx_p Transfer percent
	* @param transferred Transferred bytes
	*/
	public final void updateTransfer(final TransferRecord transferRecord, final double rx_p, final long transferred) {
		
		if (SwingUtilities.isEventDispatchThread()) {
			updateTransferNow(transferRecord, rx_p, transferred);
			return;
		}
		
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public final void run() { updateTransferNow(transferRecord, rx_p, transferred); }
			});
		} catch (Exception e) {
			if (Log.verbose) e.printStackTrace();
		}
	}
	
	/**
	 * A record no longer in transfers, for example one already removed, is silently ignored.
	 */
	private void updateTransferNow(TransferRecord tr, double rx_p, long transferred) {
		synchronized (lock) {
			int pos;
			if ((pos = transfers.indexOf(tr)) != -1) {
				Date startTime = tr.startTime;
				long startDate = startTime.getTime();
				// Unlike fillRow, elapsed time runs up to now rather than to endTime, giving the
				// average speed so far.
				long endDate   = new Date().getTime();
				long diff      = (endDate - startDate);
				long totalSize = tr.totalSize;
				
				// Only with a known total is the percentage written. For example, rx_p 42.6 rounds
				// to 43; otherwise column 5 keeps its text.
				if (totalSize != -1)
					model.setValueAt(new Integer((int) Math.round(rx_p)), pos, 5);
				
				String sizes = StringUtil.formatSize(transferred);
				if (totalSize != -1) sizes += "/" + StringUtil.formatSize(totalSize);
				model.setValueAt(sizes, pos, 6);
				
				// When no time has elapsed, the previous speed text stays.
				if (diff != 0) {
					String speed;
					double speedCont = (((double) (transferred - tr.startSize)) / ((double) diff) * 1000.0);
					speed = Lang.formatOne("ui.transman.speed", StringUtil.formatSize((long) speedCont));
					
					model.setValueAt(speed, pos, 7);
				}
			}
		}
	}
	
	/**
	 * Sets transfer progress status.
	 * @param transferRecord Transfer
	 */
	public final void refreshProgress(final TransferRecord transferRecord) {
		if (SwingUtilities.isEventDispatchThread()) {
			refreshRow(transferRecord);
			return;
		}
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public final void run() {
					refreshRow(transferRecord);
				}
			});
		} catch (Exception e) {
			if (Log.verbose) e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites column 5 with state text, so a row that showed a bar switches to the colored text
	 * rendering.
	 */
	private void refreshRow(TransferRecord tr) {
		synchronized (lock) {
			int pos;
			if ((pos = transfers.indexOf(tr)) != -1) {
				String s = TransferDialog.describeState(tr.status, true);
				model.setValueAt(s, pos, 5);
			}
		}
	}
	
	/**
	 * Returns transfer's associated file
	 * @param record Transfer
	 * @return returned File object
	 */
	private static File getFile(TransferRecord record) {
		// Other record types have no file. Callers treat null as "nothing to show or delete".
		if (record instanceof LinkEntry) {
			LinkEntry le = (LinkEntry) record;
			return le.dest;
			
		} else if (record instanceof ServerLink) {
			ServerLink dt = (ServerLink) record;
			return dt.file;
		}
		
		return null;
	}
	
	
	/**
	 * The status bar shows the file path only when exactly one row is selected; otherwise it holds
	 * a single space.
	 */
	public final void valueChanged(ListSelectionEvent evt) {
		int[] rows = table.getSelectedRows();
		if (rows != null && rows.length == 1) {
			TransferRecord tr = (TransferRecord) transfers.elementAt(rows[0]);
			String text = " ";
			File f;
			if ((f = getFile(tr)) != null) {
				text = "" + f;
			}
			sb.setText(text);
			
		} else {
			sb.setText(" ");
		}
	}
	
	// common context menu
	private void buildContextMenu(JMenu menu, JPopupMenu popup) {
	
		// Items go into menu when it is non-null, otherwise into popup. With no selection, nothing
		// is added.
		synchronized (lock) {
			// get selection
			int[] rows = table.getSelectedRows();
			if (rows == null || rows.length == 0) return;
			
			// allCanAbort stays true only if every selected record has status 0, and allRemovable
			// only if none does. A mixed selection, for example one status 0 and one status 1,
			// clears both, so only Remove is offered.
			boolean allCanAbort = true, allRemovable = true;
			TransferRecord tr;
			for (int i = 0;i < rows.length;i++) {
				tr = (TransferRecord) transfers.elementAt(rows[i]);
				int status = tr.status;
				if (status == 0) allRemovable = false;
				else allCanAbort = false;
			}
			
			JMenuItem item;
			int itemCount = 0;
			
			// copy source/destination
			if (rows.length == 1) {
				tr = (TransferRecord) transfers.elementAt(rows[0]);
				
				item = new JMenuItem(Lang.getEscapedString("ui.transman.menuCopySrc"),
				                     Lang.getChar("ui.transman.menuCopySrcChar"));
				item.addActionListener(new ActionListener() {
					public final void actionPerformed(ActionEvent evt) { copySource(); }
				});
				itemCount++;
				if (menu != null) menu.add(item); else popup.add(item);
				
				item = new JMenuItem(Lang.getEscapedString("ui.transman.menuCopyDst"),
				                     Lang.getChar("ui.transman.menuCopyDstChar"));
				item.addActionListener(new ActionListener() {
					public final void actionPerformed(ActionEvent evt) { copyTarget(); }
				});
				itemCount++;
				if (menu != null) menu.add(item); else popup.add(item);
				
				// file deleting
				File dest;
				// Delete File needs a single non-status-0 record whose file currently exists on
				// disk.
				if (allRemovable && (dest = getFile(tr)) != null && dest.exists()) {
					if (menu != null) menu.addSeparator(); else popup.addSeparator();
					item = new JMenuItem(Lang.getEscapedString("ui.transman.menuDelFile"),
					                     Lang.getChar("ui.transman.menuDelFileChar"));
					item.addActionListener(new ActionListener() {
						public final void actionPerformed(ActionEvent evt) { deleteFile(); }
					});
					itemCount++;
					if (menu != null) menu.add(item); else popup.add(item);
				}
				
			}
			
			// abort transfers
			if (allCanAbort) {
				item = new JMenuItem(Lang.getEscapedString("ui.transman.menuAbort"),
				                     Lang.getChar("ui.transman.menuAbortChar"));
				item.addActionListener(new ActionListener() {
					public final void actionPerformed(ActionEvent evt) { abortSelected(); }
				});
				itemCount++;
				if (menu != null) menu.add(item); else popup.add(item);
			}
			
			// separator before removing commands
			if (itemCount > 0) {
				if (menu != null) menu.addSeparator(); else popup.addSeparator();
			}
			
			// remove transfers - always applicable
			item = new JMenuItem(Lang.getEscapedString("ui.transman.menuRemove"),
			                     Lang.getChar("ui.transman.menuRemoveChar"));
			item.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent evt) { removeSelected(); }
			});
			if (menu != null) menu.add(item); else popup.add(item);
			
		}
	}
	
	private void copyToClipboard(String text) {
		StringSelection sel = new StringSelection(text);
		// The selection object also serves as the clipboard owner.
		getToolkit().getSystemClipboard().setContents(sel, sel);
	}
	
	/**
	 * Copies transfer's source/target info to clipboard.
	 * @param copySource True for source, false for target/destination
	 */
	private void copySelected(boolean copySource) {
		synchronized (lock) {
			int[] rows = table.getSelectedRows();
			// Needs exactly one selected row; otherwise the error sound plays and nothing is
			// copied.
			if (rows == null || rows.length != 1) {
				SoundPlayer.play("error");
				return;
			}
			TransferRecord tr = (TransferRecord) transfers.elementAt(rows[0]);
			String name;
			if (copySource) name = tr.getLabel();
			else name = tr.getDetail();
			copyToClipboard(name);
		}
	}
	
	private void copySource() { copySelected(true); }
	private void copyTarget() { copySelected(false); }
	
	/**
	 * Deletes a file associated to a transfer, after asking the user
	 */
	private void deleteFile() {
		synchronized (lock) {
			int[] rows = table.getSelectedRows();
			if (rows == null || rows.length != 1) {
				SoundPlayer.play("error");
				return;
			}
			TransferRecord tr = (TransferRecord) transfers.elementAt(rows[0]);
			int status = tr.status;
			File dest = getFile(tr);
			// The conditions from menu building are checked again because the selection or the
			// record's status may have changed since the menu opened.
			if (status == 0 || dest == null || !dest.exists()) {
				SoundPlayer.play("error");
				return;
			}
			// The file is deleted only when the dialog returns option 0; the result of delete is
			// not checked.
			if (super.showOption(Lang.formatOne("ui.transman.askDel", dest.toString())) == 0) {
				dest.delete();
			}
			return;
		}
	}
	
	/**
	 * Abort selected transfers
	 */
	private void abortSelected() {
		Vector transfersToAbort = new Vector();
		
		// Records are collected under the lock and cancel runs after it is released, so cancel
		// work does not hold the lock.
		synchronized (lock) {
			int[] rows = table.getSelectedRows();
			if (rows == null || rows.length == 0) {
				SoundPlayer.play("error");
				return;
			}
			
			for (int i = 0; i < rows.length; i++) {
				TransferRecord tr = (TransferRecord) transfers.elementAt(rows[i]);
				// Only status 0 records are canceled; if none qualify, the error sound plays.
				if (tr.status == 0)
					transfersToAbort.addElement(tr);
			}
		}
		
		if (transfersToAbort.size() == 0) {
			SoundPlayer.play("error");
			return;
		}
		
		for (int i = 0; i < transfersToAbort.size(); i++) {
			TransferRecord tr = (TransferRecord) transfersToAbort.elementAt(i);
			tr.cancel();
		}
	}
	
	private void removeSelected() {
		synchronized (lock) {
			int[] rows = table.getSelectedRows();
			if (rows == null || rows.length == 0) {
				SoundPlayer.play("error");
				return;
			}
			// Each index is removed from transfers and from the model in the same step, keeping
			// element i and row i paired. The sorted order decides whether later indices still
			// point at the intended rows after earlier removals.
			StringUtil.sortInts(rows, false);
			for (int i = 0; i < rows.length; i++) {
				transfers.removeElementAt(rows[i]);
				model.removeRow(rows[i]);
			}
		}
	}
	
	private void populateMenu(JMenu menu) { buildContextMenu(menu, null); }
	private void populatePopup(JPopupMenu popup) { buildContextMenu(null, popup); }
	
	private void refreshEditMenu(boolean doUpdate) {
		// removeAll runs on every menu event, so a closed menu holds no stale items.
		synchronized (editMenu) {
			editMenu.removeAll();
			if (!doUpdate) return;
			populateMenu(editMenu);
		}
	}
	
	// popup
	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			int row = table.rowAtPoint(e.getPoint());
			if (row == -1) return;
			
			// Right-clicking an unselected row makes it the only selection; right-clicking inside
			// a selection keeps the multi-row selection.
			if (!table.isRowSelected(row)) {
				table.clearSelection();
				table.addRowSelectionInterval(row, row);
			}
			
			JPopupMenu popup = new JPopupMenu();
			populatePopup(popup);
			// An empty popup, which happens when nothing is selected, is not shown.
			if (popup.getComponentCount() == 0) return;
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	
	/**
	 * Renderer used for progress bars
	 */
	final class ProgressRenderer extends JLabel implements TableCellRenderer {
		
		/**
		 * Created on first use and reused for every Integer cell.
		 */
		private JProgressBar progressBar;
		
		public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
			if (value instanceof Integer) {
				int progress = ((Integer) value).intValue();
				if (progressBar == null) {
					progressBar = new JProgressBar();
					progressBar.setBorderPainted(false);
					progressBar.setBorder(null);
					progressBar.setStringPainted(true);
				}
				progressBar.setValue(progress);
				return progressBar;
			
			} else {
				// The view row is used directly as an index into transfers, which holds only while
				// the two stay in the same order.
				TransferRecord tr = (TransferRecord) transfers.elementAt(row);
				String valueStr = (String) value;
				
				setText(valueStr);
				// Text color follows the record's status: 0 blue, 1 black, 2 yellow, 3 red, any
				// other value black.
				switch (tr.status) {
					case 0:
						setForeground(Color.blue);
						break;
						
					case 1:
						setForeground(Color.black);
						break;
						
					case 2:
						setForeground(Color.yellow);
						break;
						
					case 3:
						setForeground(Color.red);
						break;
						
					default:
						setForeground(Color.black);
				}
				setFont(table.getFont());
				// Opaque with an explicit background, so selected rows show the selection
				// highlight behind the label.
				setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				setOpaque(true);
				return this;
			}
		}
	}
	
	/**
	 * Table model used for transfer manager frame
	 */
	final class TransferTableModel extends DefaultTableModel implements TableModelListener {
		
		public TransferTableModel(Object[][] data, Object[] columns) {
			super(data, columns);
			// set editing listener
			addTableModelListener(this);
		}
		
		public TransferTableModel(Object[] columns, int rows) {
			super(columns, rows);
			addTableModelListener(this);
		}
		
		/**
		 * Only the comment column can be edited. Model changes from this class's own updates touch
		 * columns 5 to 7.
		 */
		public final boolean isCellEditable(int row, int col) {
			if (col == 8) return true;
			return false;
		}
		
		/**
		 * Listens to edits in comments, and modifies the Transfer object accordingly
		 */
		public final void tableChanged(TableModelEvent evt) {
			// Row-add and row-remove events carry the all-columns marker rather than 8, so only
			// single-cell changes to column 8 reach the record.
			int row = evt.getFirstRow();
			int col = evt.getColumn();
			if (col == 8) {
				TransferRecord tr = (TransferRecord) transfers.elementAt(row);
				String newStr = (String) getValueAt(row, col);
				// The edited cell text becomes the record's comment, which fillRow shows if the
				// table is rebuilt.
				tr.comment = newStr;
			}
		}
	}
}
