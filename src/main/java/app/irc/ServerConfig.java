/*
 * Holds the per-server settings of an IRC connection on top of ConnectionConfig, saves them as XML
 * attributes, and builds the settings pages that edit them. Each page is an inner class that reads
 * and writes the enclosing config's fields directly. buildComponent creates the widgets from the
 * current values, refresh reloads them, and handleEvent reports the first invalid field through
 * the error and focus holders. reset then writes the widgets back to the config. List pages edit
 * cloned entries and store copies only in reset. Window owners registered as listeners hear of
 * changes to name, description or mnemonics, and fill popup menus for this config.
 */
package app.irc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Style;
import javax.swing.tree.DefaultMutableTreeNode;

import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;
import sound.SoundPlayer;
import app.ui.FormLabel;
import app.ui.GridPanel;
import app.ui.GridPanel2;
import app.ui.LongComboBox;
import app.ui.MessageDialog;
import app.ui.NumberField;
import app.ui.UiUtils;
import app.util.MutableInt;
import app.util.MutableString;
import app.util.StringUtil;
import app.util.ValueHolder;

public final class ServerConfig extends ConnectionConfig implements OutputView {
	public String name;
	public String description;
	public String mnemonics;
	
	/**
	 * Registered window owners, held in an exact-size array that is replaced on each add or
	 * remove. It is null, not empty, when no one is registered, so every reader checks for null
	 * first.
	 */
	private WindowManager.FrameOwner[] listeners = null;
	
	public LinkTextPane connection;
	public JScrollPane scrollPane;
	public ChatToolbarPanel modeField;
	public JPanel panel;
	public String notes;
	/**
	 * Index into PALETTE, or -1 for no color; getColor wraps larger values with a modulo.
	 */
	public int colorIndex = -1;
	
	/**
	 * Fixed set of tab colors picked by getColor; its length sets the wrap-around for colorIndex.
	 */
	public static final Color[] PALETTE = { new Color(0x56, 0xda, 0xfe),
							  new Color(0x82, 0xda, 0xaa),
							  new Color(0x82, 0x92, 0xfe),
							  new Color(0xd6, 0xb6, 0xaa),
							  new Color(0xfe, 0xfe, 0xaa),
							  new Color(0xaa, 0x92, 0xaa),
							  new Color(0xfe, 0x92, 0x56),
							  new Color(0xfe, 0xda, 0x56),
							  new Color(0xfe, 0xb6, 0xaa),
							  new Color(0xfe, 0xda, 0xaa) };
	
	/**
	 * Creates a config from scratch. mnemonics and notes stay null, so writeXml leaves their
	 * attributes out until they are set.
	 */
	public ServerConfig(String name, String description, 
						int id, WindowManager manager) {
		super(manager, id);
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Reads the four attributes that writeXml writes; the description is stored under the
	 * attribute name info. Only load calls this constructor.
	 */
	private ServerConfig(XmlParser parser, ParentElement elem, 
			WindowManager manager) {
		super(parser, elem, manager);
		name = parser.getAttributeValue(elem, "name");
		description = parser.getAttributeValue(elem, "info");
		mnemonics = parser.getAttributeValue(elem, "mnemonics");
		notes = parser.getAttributeValue(elem, "notes");
	}

	// adds a listener that is notified when this configuration changes
	public final void addListener(WindowManager.FrameOwner window) {
		// The first listener creates a one-slot array. Later adds skip a window that is already
		// present, compared by identity, and copy into an array one longer, so adding the same
		// window twice leaves a single entry.
		if (listeners == null) {
			listeners = new WindowManager.FrameOwner[1];
			listeners[0] = window;
			return;
		}
		
		if (hasListener(window)) return;
		
		int nr = listeners.length;
		WindowManager.FrameOwner[] lists = new WindowManager.FrameOwner[nr + 1];
		System.arraycopy(listeners, 0, lists, 0, nr);
		lists[nr] = window;
		listeners = lists;
	}
	
	/**
	 * Compares by identity rather than equals, the same way removeListener finds its entry.
	 */
	private boolean hasListener(WindowManager.FrameOwner window) {
		if (listeners == null) return false;
		
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == window) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first identical entry by copying the slots before and after it into an
	 * array one shorter. Example: removing index 1 of [a,b,c] copies a, then c, giving [a,c].
	 * Removing the last listener sets the field back to null instead of leaving an empty array,
	 * and an unknown window changes nothing.
	 */
	public final void removeListener(WindowManager.FrameOwner window) {
		if (listeners == null) return;
		
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == window) {
				int nr = listeners.length;
				if (nr == 1) {
					listeners = null;
				} else {
					WindowManager.FrameOwner[] lists = new WindowManager.FrameOwner[nr - 1];
					System.arraycopy(listeners, 0, lists, 0, i);
					System.arraycopy(listeners, i + 1, lists, i, nr - 1 - i);
					listeners = lists;
				}
				break;
			}
		}
	}
	
	/**
	 * Runs from update only when a field really changed, and passes this config to
	 * scheduleChannelOpen on each registered owner in registration order.
	 */
	private void fireChanged() {
		if (listeners == null) return;
		
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].scheduleChannelOpen(this);
		}
	}
	
	/**
	 * Lets each registered owner add its items to the popup, in registration order; with no
	 * listeners the menu is left untouched.
	 */
	private void populateMenu2(JPopupMenu popup) {
		if (listeners == null) return;
		
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].populateMenu(popup);
		}
	}
	
	/**
	 * Compares each field null-safely and replaces only those that differ. Listeners are then
	 * notified at most once, even when all three fields changed, and identical values cause no
	 * notification. GeneralPage.reset goes through here, so a rename made in the settings reaches
	 * the open windows.
	 */
	public final void update(String name, String description, String mnemonics) {
		boolean changed = false;
		if (!StringUtil.equalsNullSafe(this.name, name)) {
			this.name = name;
			changed = true;
		}
		if (!StringUtil.equalsNullSafe(this.description, description)) {
			this.description = description;
			changed = true;
		}
		if (!StringUtil.equalsNullSafe(this.mnemonics, mnemonics)) {
			this.mnemonics = mnemonics;
			changed = true;
		}
		
		if (changed) fireChanged();	
	}
	
	/**
	 * Returns null when no color is set. Example: with ten palette colors, colorIndex 13 picks
	 * PALETTE[3].
	 */
	public final Color getColor() {
		if (colorIndex == -1)  return null;
		return PALETTE[colorIndex % PALETTE.length];
	}
	
	/**
	 * Reads the typed line and clears the pane before handing the line to the manager, with null
	 * for the first two arguments.
	 */
	public final void submitInput(InputPane pane) {
		String line = pane.getText();
		pane.setText("");
		manager.submit(null, null, line);
	}
	
	/**
	 * The selection helpers return false or null until the connection pane has been set.
	 */
	public final boolean hasSelection() {
		if (connection == null) return false;
		return connection.hasSelection();
	}

	public final String getSelectedText() {
		if (connection == null) return null;
		if (!connection.hasSelection()) return null;
		return connection.selectedText();
	}
	
	/**
	 * Hands the document, line and style to the pane's applyStyleToSelection and returns its
	 * result; returns false without a pane.
	 */
	public final boolean copySelectionTo(IrcDocument doc, int line, Style style) {
		if (connection == null) return false;
		return connection.applyStyleToSelection(doc, line, style);
	}
	
	public final void populateMenu(JPopupMenu popup) {
		populateMenu2(popup);
	}

	/**
	 * Builds the same pages as buildChildren, but registers none of them in a dialog tree and
	 * gives the offers page no parent.
	 */
	public final Vector getChildren() {
		return buildChildren(null, null, null);
	}
	
	/**
	 * Creates one instance of each of the fifteen pages and returns them in a fixed order. With a
	 * dialog, the first eight pages go directly under the given node. The CTCP and offers pages go
	 * under a new DCC subnode, and the five nick-list pages under a new nicks subnode. Each
	 * subnode is attached to node only after its pages were added. The returned vector has the
	 * same order either way.
	 */
	public final Vector buildChildren(SettingsDialog parent, 
						DefaultMutableTreeNode node, OffersPage root) {
		Vector children = new Vector();
		GeneralPage general = new GeneralPage();
		StartupPage startup = new StartupPage();
		ReconnectPage reconnect = new ReconnectPage();
		if (parent != null) {
			parent.addPage(general, node);
			parent.addPage(startup, node);
			parent.addPage(reconnect, node);
		}
		
		children.addElement(general);
		children.addElement(startup);
		children.addElement(reconnect);
		
		DisplayPage disp = new DisplayPage();
		MessagesPage msgs = new MessagesPage();
		FloodPage flood = new FloodPage();
		CommandsPage cmds = new CommandsPage();
		ChannelsPage chans = new ChannelsPage();
		if (parent != null) {
			parent.addPage(disp, node);
			parent.addPage(msgs, node);
			parent.addPage(flood, node);
			parent.addPage(cmds, node);
			parent.addPage(chans, node);
		}
		
		children.addElement(disp);
		children.addElement(msgs);
		children.addElement(flood);
		children.addElement(cmds);
		children.addElement(chans);
		
		CtcpPage ctcp = new CtcpPage();
		// This offers page becomes a child of root. Its constructor registers it with root so that
		// root can reload it, and it shares root's entry vector and list model.
		OffersPage offer = new OffersPage(false, root);
		if (parent != null) {
			String title = Lang.getEscapedString("set.conns.dcc.title");
			String hint = Lang.getStringOrEmpty("set.conns.dcc.tooltip");
			SettingsDialog.SettingsTreeNode sub = new SettingsDialog.SettingsTreeNode(title, hint);
			
			parent.addPage(ctcp, sub);
			parent.addPage(offer, sub);
			// node is only touched when parent is non-null, which is why getChildren may pass null
			// for both.
			node.add(sub);
		}
		
		children.addElement(ctcp);
		children.addElement(offer);
		
		NotifyPage notify = new NotifyPage();
		IgnorePage ignore = new IgnorePage();
		AutoOpPage ao = new AutoOpPage();
		AutoVoicePage av = new AutoVoicePage();
		AutoProtectPage ap = new AutoProtectPage();
		if (parent != null) {
			String title = Lang.getEscapedString("set.conns.nicks.title");
			String hint = Lang.getStringOrEmpty("set.conns.nicks.tooltip");
			SettingsDialog.SettingsTreeNode sub = new SettingsDialog.SettingsTreeNode(title, hint);
			
			parent.addPage(notify, sub);
			parent.addPage(ignore, sub);
			parent.addPage(ao, sub);
			parent.addPage(av, sub);
			parent.addPage(ap, sub);
			node.add(sub);
		}
		
		children.addElement(notify);
		children.addElement(ignore);
		children.addElement(ao);
		children.addElement(av);
		children.addElement(ap);
		
		return children;
	}
	
	/**
	 * Makes the root offers page, which owns the offer list that the child offers pages share.
	 */
	public final OffersPage createNode() {
		return new OffersPage(true, null);
	}
	
	/**
	 * Builds one attribute for each non-null field, escaping its value; the description is written
	 * as info to match the XML constructor. The string goes to the base writer one indent level
	 * deeper. With all four fields null it passes null rather than an empty string.
	 */
	public final void writeXml(PrintWriter writer, int indent) {
		StringBuffer extra = new StringBuffer();
		if (name != null) {
			extra.append(" name=\"");
			extra.append(StringUtil.escapeXml(name));
			extra.append("\"");
		}
		
		if (description != null) {
			extra.append(" info=\"");
			extra.append(StringUtil.escapeXml(description));
			extra.append("\"");
		}
		
		if (mnemonics != null) {
			extra.append(" mnemonics=\"");
			extra.append(StringUtil.escapeXml(mnemonics));
			extra.append("\"");	
		}
		
		if (notes != null) {
			extra.append(" notes=\"");
			extra.append(StringUtil.escapeXml(notes));
			extra.append("\"");
		}
		
		super.writeXml(writer, indent + 1, (extra.length() == 0 ? 
						null : extra.toString()));
	}

	/**
	 * Public way to read a saved config, since the XML constructor is private.
	 */
	public static ServerConfig load(XmlParser parser, ParentElement elem, 
								WindowManager manager) {
		return new ServerConfig(parser, elem, manager);
	}	
	
	/**
	 * Edits the CTCP and DCC settings. Timeouts are stored in milliseconds but shown in whole
	 * seconds, so refresh divides by 1000 and reset multiplies back. Example: a stored 2500 shows
	 * as 2 and is saved as 2000.
	 */
	private final class CtcpPage extends SettingsPage {
		private JCheckBox handleCheck, answerCheck, ignoreMp3Check, handleDccCheck,
						  turboCheck, sslCheck;
		private JComboBox chatReqCombo, sendReqCombo;
		private NumberField maxChatsField, maxSendsField;
		private LongComboBox sendBufferField, recvBufferField;
		private NumberField clientTimeoutField, accountTimeoutField, 
							socketTimeoutField, chatTimeoutField, resumeTimeoutField,
							reverseTimeoutField;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.ctcp.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.ctcp.tooltip");
		}
		
		public final void buildComponent() {
			// Widgets are built once. Later calls keep the existing panel, and refresh updates its
			// values instead.
			if (component != null) return;
			
			// ww and we are the column spans of labels and editors. The request and limit rows
			// give the editor two columns. The later rows use one column each and put a unit label
			// in column 2.
			int y = 0, ww = 1, we = 1;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			handleCheck = new JCheckBox(Lang.getEscapedString("set.ctcp.handle"));
			handleCheck.setMnemonic(Lang.getChar("set.ctcp.handleChar"));
			handleCheck.setSelected(ctcpUse);
			addToGrid(panel, handleCheck, 0, y++, 3, 1, 0, 0);
			
			answerCheck = new JCheckBox(Lang.getEscapedString("set.ctcp.answer"));
			answerCheck.setMnemonic(Lang.getChar("set.ctcp.answerChar"));
			answerCheck.setSelected(ctcpAnswerUnknown);
			addToGrid(panel, answerCheck, 0, y++, 3, 1, 0, 0);
			
			ignoreMp3Check = new JCheckBox(Lang.getEscapedString("set.ctcp.ignoreMP3"));
			ignoreMp3Check.setMnemonic(Lang.getChar("set.ctcp.ignoreMP3Char"));
			ignoreMp3Check.setSelected(ctcpIgnoreSlotsMp3);
			addToGrid(panel, ignoreMp3Check, 0, y++, 3, 1, 0, 0);
			
			handleDccCheck = new JCheckBox(Lang.getEscapedString("set.ctcp.handleDCC"));
			handleDccCheck.setMnemonic(Lang.getChar("set.ctcp.handleDCCChar"));
			handleDccCheck.setSelected(ctcpDccUse);
			addToGrid(panel, handleDccCheck, 0, y++, 3, 1, 0, 0);
			ww = 1; we = 2;
			
			// Both combos share this label array. reset maps the selected index through
			// reqModeValues, so the labels and that array must stay in the same order.
			String[] labels = ConnectionConfig.getDccReqLabels();
			JLabel lab = new FormLabel(Lang.getEscapedString("set.ctcp.onChatReq") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			chatReqCombo = new JComboBox(labels);
			chatReqCombo.setEditable(false);
			addToGrid(panel, chatReqCombo, 1, y++, we, 1, 0, 0);
			chatReqCombo.setSelectedIndex(getChatReqIndex());
			
			lab = new FormLabel(Lang.getEscapedString("set.ctcp.onSendReq") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			sendReqCombo = new JComboBox(labels);
			sendReqCombo.setEditable(false);
			addToGrid(panel, sendReqCombo, 1, y++, we, 1, 0, 0);
			sendReqCombo.setSelectedIndex(getSendReqIndex());
			
			maxChatsField = new NumberField(maxChats, 4);
			maxChatsField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.maxDCCChats") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, maxChatsField, 1, y++, we, 1, 0, 0);

			maxSendsField = new NumberField(maxSends, 4);
			maxSendsField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.maxDCCSends") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, maxSendsField, 1, y++, we, 1, 0, 0);
			ww = we = 1;
			
			turboCheck = new JCheckBox(Lang.getEscapedString("set.ctcp.turbo"));
			turboCheck.setMnemonic(Lang.getChar("set.ctcp.turboChar"));
			turboCheck.setSelected(defuseTurbo);
			addToGrid(panel, turboCheck, 0, y++, 3, 1, 0, 0);
			
			sslCheck = new JCheckBox(Lang.getEscapedString("set.ctcp.ssl"));
			sslCheck.setMnemonic(Lang.getChar("set.ctcp.sslChar"));
			sslCheck.setSelected(defuseSsl);
			addToGrid(panel, sslCheck, 0, y++, 3, 1, 0, 0);
			
			// The block size combos get these presets and the bounds 1 and 512 * 1024, which is
			// 524288 bytes.
			String bytes = Lang.getStringOrEmpty("base.bytes");
			String secs = Lang.getStringOrEmpty("base.secShort");
			Vector values = new Vector();
			values.addElement(new Integer(1024));
			values.addElement(new Integer(2048));
			values.addElement(new Integer(4096));
			values.addElement(new Integer(8192));
			values.addElement(new Integer(16384));
			sendBufferField = new LongComboBox(values, sendBlockSize, 
				1, 512 * 1024);
			lab = new FormLabel(Lang.getEscapedString("set.ctcp.sendBS") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, sendBufferField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + bytes), 2, y++, ww, 1, 0, 0);
			
			recvBufferField = new LongComboBox(values, recvBlockSize, 
				1, 512 * 1024);
			lab = new FormLabel(Lang.getEscapedString("set.ctcp.recvBS") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, recvBufferField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + bytes), 2, y++, ww, 1, 0, 0);
			
			clientTimeoutField = new NumberField(clientTimeout / 1000, 4);
			clientTimeoutField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.clientConnTO") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, clientTimeoutField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + secs), 2, y++, ww, 1, 0, 0);

			accountTimeoutField = new NumberField(serverTimeout / 1000, 4);
			accountTimeoutField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.servAccTO") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, accountTimeoutField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + secs), 2, y++, ww, 1, 0, 0);

			socketTimeoutField = new NumberField(ctcpIoTimeout / 1000, 4);
			socketTimeoutField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.socketTO") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, socketTimeoutField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + secs), 2, y++, ww, 1, 0, 0);

			chatTimeoutField = new NumberField(chatTimeout / 1000, 4);
			chatTimeoutField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.chatTO") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, chatTimeoutField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + secs), 2, y++, ww, 1, 0, 0);

			resumeTimeoutField = new NumberField(resumeTimeout / 1000, 4);
			resumeTimeoutField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.resumeTO") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, resumeTimeoutField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + secs), 2, y++, ww, 1, 0, 0);
			
			reverseTimeoutField = new NumberField(reverseTimeout / 1000, 4);
			reverseTimeoutField.setMinimum(0);
			lab = new FormLabel(
				Lang.getEscapedString("set.ctcp.reverseTO") + ": ");
			addToGrid(panel, lab, 0, y, ww, 1, 0, 0);
			addToGrid(panel, reverseTimeoutField, 1, y, ww, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + secs), 2, y++, ww, 1, 0, 0);
		}
		
		/**
		 * Reloads every widget from the config, discarding unsaved edits; the fields appear in the
		 * same order as in reset.
		 */
		public final void refresh() {
			handleCheck.setSelected(ctcpUse);
			answerCheck.setSelected(ctcpAnswerUnknown);
			ignoreMp3Check.setSelected(ctcpIgnoreSlotsMp3);
			handleDccCheck.setSelected(ctcpDccUse);
			chatReqCombo.setSelectedIndex(getChatReqIndex());
			sendReqCombo.setSelectedIndex(getSendReqIndex());
			maxChatsField.setValue(maxChats);
			maxSendsField.setValue(maxSends);
			turboCheck.setSelected(defuseTurbo);
			sslCheck.setSelected(defuseSsl);
			sendBufferField.setValue(sendBlockSize);
			recvBufferField.setValue(recvBlockSize);
			clientTimeoutField.setValue(clientTimeout / 1000);
			accountTimeoutField.setValue(serverTimeout / 1000);
			socketTimeoutField.setValue(ctcpIoTimeout / 1000);
			chatTimeoutField.setValue(chatTimeout / 1000);
			resumeTimeoutField.setValue(resumeTimeout / 1000);
			reverseTimeoutField.setValue(reverseTimeout / 1000);
		}
		
		/**
		 * Checks the fields in screen order and stops at the first failure, putting a localized
		 * message in error and the failing widget in focus. Nothing is written to the config here.
		 * An unselected combo (index -1) has to be refused before reset uses it as an index into
		 * reqModeValues.
		 */
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			if (chatReqCombo.getSelectedIndex() == -1) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errReq");
				focus.value = chatReqCombo;
				return false;
			}
			if (sendReqCombo.getSelectedIndex() == -1) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errReq");
				focus.value = sendReqCombo;
				return false;
			}
			if (!maxChatsField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errChatNr");
				focus.value = maxChatsField;
				return false;
			}
			if (!maxSendsField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errSendNr");
				focus.value = maxSendsField;
				return false;
			}
			if (!sendBufferField.isInputValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errSendBuf");
				focus.value = sendBufferField;
				return false;
			}
			if (!recvBufferField.isInputValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errRecvBuf");
				focus.value = recvBufferField;
				return false;
			}
			if (!clientTimeoutField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errConnTO");
				focus.value = clientTimeoutField;
				return false;
			}
			if (!accountTimeoutField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errAccTO");
				focus.value = accountTimeoutField;
				return false;
			}
			if (!socketTimeoutField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errSocketTO");
				focus.value = socketTimeoutField;
				return false;
			}
			if (!chatTimeoutField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errChatTO");
				focus.value = chatTimeoutField;
				return false;
			}
			if (!resumeTimeoutField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errResumeTO");
				focus.value = resumeTimeoutField;
				return false;
			}
			if (!reverseTimeoutField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.ctcp.errReverseTO");
				focus.value = reverseTimeoutField;
				return false;
			}
			return true;
		}
		
		/**
		 * Writes every widget back without checking it again, so it relies on handleEvent having
		 * passed. The seconds fields are multiplied by 1000 to get milliseconds, so 30 becomes
		 * 30000.
		 */
		public final void reset() {
			ctcpUse = handleCheck.isSelected();
			ctcpAnswerUnknown = answerCheck.isSelected();
			ctcpIgnoreSlotsMp3 = ignoreMp3Check.isSelected();
			ctcpDccUse = handleDccCheck.isSelected();
			chatReqMode = reqModeValues[chatReqCombo.getSelectedIndex()];
			sendReqMode = reqModeValues[sendReqCombo.getSelectedIndex()];
			maxChats = maxChatsField.intValue();
			maxSends = maxSendsField.intValue();
			defuseTurbo = turboCheck.isSelected();
			defuseSsl = sslCheck.isSelected();
			sendBlockSize = sendBufferField.getValue();
			recvBlockSize = recvBufferField.getValue();
			clientTimeout = clientTimeoutField.intValue() * 1000;
			serverTimeout = accountTimeoutField.intValue() * 1000;
			ctcpIoTimeout = socketTimeoutField.intValue() * 1000;
			chatTimeout = chatTimeoutField.intValue() * 1000;
			resumeTimeout = resumeTimeoutField.intValue() * 1000;
			reverseTimeout = reverseTimeoutField.intValue() * 1000;
		}
	}
	
	/**
	 * Edits the flood settings. The delay widgets depend on two check boxes, so change listeners
	 * keep their enabled state in sync.
	 */
	private final class FloodPage extends SettingsPage {
		private JCheckBox useCheck;
		private NumberField maxMsgsField;
		private NumberField timeField;
		private JCheckBox dropCheck, delayCheck;
		private NumberField delayField;
		private JLabel[] labels;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.flood.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.flood.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			// The five labels follow the enable state. Indices 0 and 1 label the message and time
			// rows and 2 is the time unit. Indices 3 and 4 belong to the delay row, which
			// updateDelayEnabled toggles on its own.
			labels = new JLabel[5];
			useCheck = new JCheckBox(Lang.getEscapedString("set.flood.use"));
			useCheck.setMnemonic(Lang.getChar("set.flood.useChar"));
			useCheck.setSelected(floodActive);
			// The listener is added after setSelected, so it cannot run before the fields it
			// touches exist; the updateEnabled call at the end sets the starting state.
			useCheck.addChangeListener(new ChangeListener() {
				public final void stateChanged(ChangeEvent event) {
					updateEnabled();
				}
			});
			addToGrid(panel, useCheck, 0, y++, 3, 1, 0, 0);
			
			maxMsgsField = new NumberField(maxMsgs, 3);
			maxMsgsField.setMinimum(1);
			labels[0] = new FormLabel(Lang.getEscapedString("set.flood.maxMsgs") + ": ");
			addToGrid(panel, labels[0], 0, y, 1, 1, 0, 0);
			addToGrid(panel, maxMsgsField, 1, y++, 1, 1, 0, 0);
			
			timeField = new NumberField(maxTime, 3);
			timeField.setMinimum(1);
			labels[1] = new FormLabel(Lang.getEscapedString("set.flood.time") + ": ");
			addToGrid(panel, labels[1], 0, y, 1, 1, 0, 0);
			addToGrid(panel, timeField, 1, y, 1, 1, 0, 0);
			labels[2] = new JLabel(" " + Lang.getStringOrEmpty("base.secShort"));
			addToGrid(panel, labels[2], 2, y++, 1, 1, 0, 0);
			
			dropCheck = new JCheckBox(Lang.getEscapedString("set.flood.drop"));
			dropCheck.setMnemonic(Lang.getChar("set.flood.dropChar"));
			dropCheck.setSelected(canDrop);
			addToGrid(panel, dropCheck, 0, y++, 3, 1, 0, 0);
			
			delayCheck = new JCheckBox(Lang.getEscapedString("set.flood.delayMsgs"));
			delayCheck.setMnemonic(Lang.getChar("set.flood.delayMsgsChar"));
			delayCheck.setSelected(doDelay);
			delayCheck.addChangeListener(new ChangeListener() {
				public final void stateChanged(ChangeEvent event) {
					updateDelayEnabled();
				}
			});
			addToGrid(panel, delayCheck, 0, y++, 3, 1, 0, 0);
			
			delayField = new NumberField(floodDelay, 3);
			delayField.setMinimum(1);
			labels[3] = new FormLabel(Lang.getEscapedString("set.flood.delay") + ": ");
			addToGrid(panel, labels[3], 0, y, 1, 1, 0, 0);
			addToGrid(panel, delayField, 1, y, 1, 1, 0, 0);
			labels[4] = new JLabel(" " + Lang.getStringOrEmpty("base.msShort"));
			addToGrid(panel, labels[4], 2, y, 1, 1, 0, 0);
			
			updateEnabled();
		}
		
		/**
		 * Enables or disables everything from the flood box, then lets the delay box narrow the
		 * delay row. With flooding on and delay off, only the delay field and labels 3 and 4 end
		 * up disabled.
		 */
		private void updateEnabled() {
			boolean enabled = useCheck.isSelected();
			maxMsgsField.setEnabled(enabled);
			timeField.setEnabled(enabled);
			dropCheck.setEnabled(enabled);
			delayCheck.setEnabled(enabled);
			delayField.setEnabled(enabled);
			for (int i = 0; i < labels.length; i++) {
				labels[i].setEnabled(enabled);
			}
			updateDelayEnabled();
		}
		
		private void updateDelayEnabled() {
			// With flooding off, updateEnabled has already disabled the delay row, and it must
			// stay disabled whatever the delay box shows.
			if (!useCheck.isSelected()) return;
			boolean enabled = delayCheck.isSelected();
			delayField.setEnabled(enabled);
			labels[3].setEnabled(enabled);
			labels[4].setEnabled(enabled);
		}

		public final void refresh() {
			useCheck.setSelected(floodActive);
			maxMsgsField.setValue(maxMsgs);
			timeField.setValue(maxTime);
			dropCheck.setSelected(canDrop);
			delayCheck.setSelected(doDelay);
			delayField.setValue(floodDelay); 
			updateEnabled();
		}
		
		/**
		 * All three fields are checked even while disabled, because reset stores them regardless
		 * of the check boxes.
		 */
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			if (!maxMsgsField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.flood.errMsgNr");
				focus.value = maxMsgsField;
				return false;
			}
			
			if (!timeField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.flood.errTime");
				focus.value = timeField;
				return false;
			}
			
			if (!delayField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.flood.errDelayTime");
				focus.value = delayField;
				return false;
			}
			return true;
		}
		
		public final void reset() {
			floodActive = useCheck.isSelected();
			maxMsgs = maxMsgsField.intValue();
			maxTime = timeField.intValue();
			canDrop = dropCheck.isSelected();
			doDelay = delayCheck.isSelected();
			floodDelay = delayField.intValue();
		}
	}
	
	/**
	 * Base for pages that show a single-selection list with add and remove buttons and per-entry
	 * editors below it. entries holds the edited objects and entryModel their display strings at
	 * the same indices. selectedIndex is the row whose data the editors currently show, and it can
	 * lag the list's own selection while applySelection runs.
	 */
	private abstract class ListPage extends SettingsPage {
		protected JList entryList;
		protected DefaultListModel entryModel;
		protected JButton addButton, removeButton;
		protected Vector entries;

		protected int selectedIndex = -1;
		/**
		 * Set while the listener puts the old selection back, so that this change made by code
		 * does not run applySelection again.
		 */
		protected boolean suppressSelection = false;
		
		public void addListPanel(SizedPanel panel, MutableInt y, int w) {
			addListPanel(panel, y, w, null);
		}
		
		/**
		 * Creates the list, the buttons and the model, places them at row y.value across w
		 * columns, and advances y. A model passed in is used instead of a new one, which lets
		 * pages share rows. reload must fill entries here, since nr reads its size. Row 0 is
		 * selected before the listener is attached, so no applySelection runs yet; subclasses call
		 * it at the end of buildComponent, once their editors exist.
		 */
		public final void addListPanel(SizedPanel panel, MutableInt y, int w, 
						DefaultListModel model) {
			JPanel listPanel = new JPanel(new BorderLayout());
			entryModel = model != null ? model : new DefaultListModel();
			entryList = new JList(entryModel);
			entryList.setVisibleRowCount(5);
			entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			GridPanel buttons = new GridPanel();
			addButton = new JButton(Lang.getStringOrEmpty("ui.button.add"));
			addButton.setMnemonic(Lang.getChar("ui.button.addChar"));
			addButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					addNew();
				}
			});
			addToGrid(buttons, addButton, 0, 0, 1, 1, 0, 0);
			
			removeButton = new JButton(Lang.getStringOrEmpty("ui.button.remove"));
			removeButton.setMnemonic(Lang.getChar("ui.button.removeChar"));
			removeButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					removeSelected();
				}
			});
			addToGrid(buttons, removeButton, 0, 1, 1, 1, 0, 0);
			
			listPanel.add(BorderLayout.CENTER, new JScrollPane(entryList));
			listPanel.add(BorderLayout.EAST, buttons);

			addToGrid(panel, listPanel, 0, y.value, w, 1, 1, 0);
			y.increment();
			
			reload();
			
			int nr = entries.size();
			if (nr > 0) {
				entryList.setSelectedIndex(0);				
			}
			removeButton.setEnabled(nr > 0);
			
			// When applySelection refuses to leave the current row because its edits are invalid,
			// the list is set back to that row. Example: row 2 holds a bad address and the user
			// clicks row 4. applySelection fails, row 2 is selected again, and suppressSelection
			// keeps the listener from reacting to that change.
			entryList.addListSelectionListener(new ListSelectionListener() {
				public final void valueChanged(ListSelectionEvent e) {
					if (suppressSelection) return;
					int old = selectedIndex;
					if (!applySelection()) {
						suppressSelection = true;
						entryList.setSelectedIndex(old);
						suppressSelection = false;
					}
				}
			});
		}
		
		/**
		 * Overridable hook for removal; OffersPage sends it to the page that owns the entries.
		 */
		public void deleteEntry(int index) {
			removeEntry(index);
		}
		
		/**
		 * Removes from both lists at the same index so that they stay aligned.
		 */
		public final void removeEntry(int index) {
			entries.removeElementAt(index);
			entryModel.removeElementAt(index);
		}
		
		public abstract void reload();
		public abstract boolean applySelection();
		public abstract void addNew();
		
		/**
		 * selectedIndex is cleared before deleting, so the selection change that follows does not
		 * validate or commit the removed row. The selection then stays at the same index or moves
		 * to the new last row: removing row 2 of 3 leaves two rows and selects row 1. Emptying the
		 * list selects nothing.
		 */
		private void removeSelected() {
			if (selectedIndex == -1) return;
			
			int index = selectedIndex;
			selectedIndex = -1;
			deleteEntry(index);
			int nr = entryModel.size();
			if (nr == 0) {
				entryList.setSelectedIndex(-1);
			} else {
				index = index < nr ? index : nr - 1;
				entryList.setSelectedIndex(index);
			}
		}
	}
	
	/**
	 * Adds a host mask editor and a check box below the list for rows that are HostMask objects.
	 * The rows are clones of the stored list. They are edited in place whenever the user leaves a
	 * row and are copied back only in reset.
	 */
	private abstract class AddressListPage extends ListPage {
		private JTextField nickField;
		private JCheckBox followCheck;

		public final void addListPanel(SizedPanel panel, MutableInt y, int w) {
			super.addListPanel(panel, y, w);
			
			JLabel label = new FormLabel(
				Lang.getEscapedString("set.address.nick") + ": ");
			addToGrid(panel, label, 0, y.value, 1, 1, 0, 0);
			
			nickField = new JTextField();
			addToGrid(panel, nickField, 1, y.value, 1, 1, 0, 0);
			y.increment();
			
			followCheck = new JCheckBox(Lang.getEscapedString("set.address.follow"));
			followCheck.setMnemonic(Lang.getChar("set.address.followChar"));
			addToGrid(panel, followCheck, 0, y.value, 2, 1, 0, 0);
			y.increment();
		}

		public abstract Vector getEntries();
		
		/**
		 * Clears and refills entries and the model from getEntries. Each mask is cloned and the
		 * list is sorted with the ignore list's comparator before the model is filled, so both
		 * lists end up in the same order. A null source list gives an empty page.
		 */
		public final void reload() {
			Vector ref = getEntries();
			if (entries == null) {
				entries = new Vector();
			} else {
				entries.removeAllElements();
			}
			entryModel.clear();

			if (ref != null) {
				for (int i = 0; i < ref.size(); i++) {
					HostMask entry = (HostMask)ref.elementAt(i);
					entries.addElement(entry.clone());
				}
				
				Collections.sort(entries, manager.ignoreList.getComparator());
				for (int i = 0; i < entries.size(); i++) {
					HostMask entry = (HostMask)entries.elementAt(i);
					entryModel.addElement(entry.address);
				}
			}
		}
		
		public abstract void loadEntry(HostMask entry);
		
		/**
		 * First commits the editors into the row shown so far. If that fails, it returns false and
		 * the list listener restores the old selection. Otherwise it takes the list's selection as
		 * the new selectedIndex. It fills the shared editors from that entry, or clears and
		 * disables them when nothing is selected, then calls loadEntry for the subclass fields.
		 */
		public final boolean applySelection() {
			if (!applyIndex(selectedIndex)) {
				return false;
			}
			
			selectedIndex = entryList.getSelectedIndex();
			HostMask entry = selectedIndex == -1 ? null : 
							(HostMask)entries.elementAt(selectedIndex);
			boolean enable = entry != null;
			nickField.setEnabled(enable);
			followCheck.setEnabled(enable);
			removeButton.setEnabled(enable);
			if (entry != null) {
				nickField.setText(entry.address);
				// The follow box shows the mask's inverted flag, and validateEntry writes it back.
				followCheck.setSelected(entry.inverted);
			} else {
				nickField.setText("");
				followCheck.setSelected(false);
			}
			
			loadEntry(entry);
			return true;
		}
		
		public abstract boolean applyAt(int index, MutableString error, 
			ValueHolder focus);
		
		/**
		 * Commits the editors to row index through applyAt. No row, or an index past the end of
		 * the model, counts as success, since there is nothing to commit. On failure the message
		 * is shown and the named widget gets focus.
		 */
		private boolean applyIndex(int index) {
			if (index == -1 || index >= entryModel.size()) {
				return true;
			}
			
			MutableString error = new MutableString();
			ValueHolder focus = new ValueHolder();
			if (!applyAt(index, error, focus)) {
				String msg;
				if ((msg = error.value) != null) {
					showError(msg);
				}			
				Component comp;
				if ((comp = (Component)focus.value) != null) {
					comp.requestFocus();
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Rejects the untouched placeholder nick!name@host that createEntry gives new rows, then
		 * lets the mask parse the trimmed text. On success it sets the inverted flag and writes
		 * the address into the model at selectedIndex, the row that applyIndex and handleEvent are
		 * committing. Any further fields of the entry are left to the caller.
		 */
		public final boolean validateEntry(HostMask entry, MutableString error, 
						ValueHolder focus) {
			String address = nickField.getText().trim();
			if (address.equals("nick!name@host")) {
				error.value = Lang.getStringOrEmpty("set.address.errInvalid");
				focus.value = nickField;
				return false;
			}
			if (!entry.parse(address)) {
				error.value = Lang.getStringOrEmpty("set.address.errNick");
				focus.value = nickField;
				return false;					
			}
			entry.inverted = followCheck.isSelected();
			entryModel.setElementAt(address, selectedIndex);
			return true;
		}
		
		public abstract HostMask createEntry();
		
		/**
		 * Commits the current row first, so an invalid row blocks adding. A null from createEntry
		 * is reported instead of added. The new row goes to the end of both lists and is selected,
		 * which makes the listener show it. It keeps the placeholder address until the user edits
		 * it.
		 */
		public final void addNew() {
			if (!applyIndex(selectedIndex)) {
				return;
			}

			HostMask entry = createEntry();
			if (entry == null) {
				showError(Lang.getStringOrEmpty("set.address.errAdd"));
				return;
			}

			entries.addElement(entry);
			entryModel.addElement(entry.address);
			entryList.setSelectedIndex(entryModel.size() - 1);
		}
		
		/**
		 * selectedIndex is cleared before reload, so the old editor contents are not committed
		 * into the freshly loaded entries. Row 0 is then shown with an explicit applySelection,
		 * because selecting an index that is already selected may not fire the listener.
		 */
		public void refresh() {
			selectedIndex = -1;
			reload();
			
			if (entries.size() > 0) {
				entryList.setSelectedIndex(0);
				applySelection();
			}
		}
		
		/**
		 * Validates and commits only the row being shown; with no row shown the page always
		 * passes.
		 */
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			if (selectedIndex == -1) return true;
			if (selectedIndex >= entryModel.size()) return true;
			return applyAt(selectedIndex, error, focus);
		}
		
		/**
		 * Stores clones, so further editing on the page does not change the stored list. An empty
		 * page stores null rather than an empty vector.
		 */
		public void reset() {
			Vector entriesList = null;
			if (entries.size() != 0) {
				entriesList = new Vector();
				for (int i = 0; i < entries.size(); i++) {
					HostMask entry = (HostMask)entries.elementAt(i);
					entriesList.addElement(entry.clone());
				}
			}
			storeEntries(entriesList);
		}
		
		public abstract void storeEntries(Vector list);
	}
	
	/**
	 * Rule list pages that add an on/off box above the list and, for each rule, a channel list
	 * plus an all-channels box. Subclasses supply the box, where the on/off value lives, and the
	 * entry type.
	 */
	private abstract class ChannelNickPage extends 
					AddressListPage {
		private JCheckBox enableCheck;
		private JTextField channelField;
		private JCheckBox allChansCheck;
		
		public abstract JCheckBox createEnableCheck();
		public abstract boolean isEnabledSetting();
		public abstract void setEnabledSetting(boolean enabled);
		
		public void addExtraFields(SizedPanel panel, int y) {}
		
		/**
		 * addExtraFields runs before applySelection because a subclass's loadEntry may use the
		 * extra widgets, as AutoProtectPage's does.
		 */
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			enableCheck = createEnableCheck();
			enableCheck.setSelected(isEnabledSetting());
			addToGrid(panel, enableCheck, 0, y++, 2, 1, 0, 0);
			
			MutableInt val = new MutableInt(y);
			addListPanel(panel, val, 2);
			y = val.value;
			
			JLabel chans = new FormLabel(
				Lang.getEscapedString("set.channick.chans") + ": ");
			addToGrid(panel, chans, 0, y, 1, 1, 0, 0);
			channelField = new JTextField();
			addToGrid(panel, channelField, 1, y++, 1, 1, 0, 0);
			
			allChansCheck = new JCheckBox(
				Lang.getEscapedString("set.channick.allChans"));
			allChansCheck.setMnemonic(Lang.getChar("set.channick.allChansChar"));
			addToGrid(panel, allChansCheck, 0, y++, 2, 1, 0, 0);
			
			addExtraFields(panel, y);
			applySelection();
		}
		
		public void loadEntry(HostMask entry) {
			boolean enable = entry != null;
			allChansCheck.setEnabled(enable);
			channelField.setEnabled(enable);
			
			if (entry == null) {
				allChansCheck.setSelected(false);
				channelField.setText("");
				return;
			}
			
			// Rows on these pages are AutoRule objects, and the channel text is produced by the
			// rule itself.
			AutoRule rule = (AutoRule)entry;
			allChansCheck.setSelected(rule.allChannels);
			channelField.setText(rule.channelList());
		}

		public boolean checkEntry(AutoRule entry) {
			return true;
		}
		
		/**
		 * Parses the channel field first, using the manager's channel types. Text that is
		 * non-empty but fails to parse is rejected before the address is checked, so a bad channel
		 * leaves the rule untouched. Only after validateEntry succeeds are the all-channels flag
		 * and the parsed channels stored. checkEntry then lets the subclass copy its extra fields.
		 */
		public final boolean applyAt(int index, MutableString error, 
						ValueHolder focus) {
			AutoRule rule = (AutoRule)entries.elementAt(index);
			String chans = channelField.getText().trim();
			Vector channels = WindowManager.parseServerEntries(chans, 
				manager.chanTypes, true);			
			if (chans != null && chans.length() > 0 && channels == null) {
				error.value = Lang.getStringOrEmpty("set.channick.errChanName");
				focus.value = channelField;
				return false;
			}
				
			if (!validateEntry(rule, error, focus)) {
				return false;
			}
			rule.allChannels = allChansCheck.isSelected();
			rule.channels = channels;
			return checkEntry(rule);
		}
		
		/**
		 * refresh and reset both handle the enable box and leave the list part to AddressListPage.
		 */
		public final void refresh() {
			enableCheck.setSelected(isEnabledSetting());
			super.refresh();
		}
		
		public final void reset() {
			setEnabledSetting(enableCheck.isSelected());
			super.reset();
		}
	}
	
	/**
	 * Protect rules with one kick reason per rule. The reason field is added through
	 * addExtraFields and filled in loadEntry.
	 */
	private final class AutoProtectPage extends ChannelNickPage {
		private JTextField kickReasonField;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.autoprotect.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.autoprotect.tooltip");
		}
		
		public final JCheckBox createEnableCheck() {
			JCheckBox check = new JCheckBox(
				Lang.getEscapedString("set.autoprotect.use"));
			check.setMnemonic(Lang.getChar("set.autoprotect.useChar"));
			return check;
		}
		
		public final void addExtraFields(SizedPanel panel, int y) {
			JLabel label = new FormLabel("Kick reason: ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			kickReasonField = new JTextField();
			addToGrid(panel, kickReasonField, 1, y, 1, 1, 0, 0);
		}
		
		/**
		 * Sets its own field before the base fields. Rows are ProtectEntry objects, and with no
		 * row the field is cleared and disabled.
		 */
		public final void loadEntry(HostMask entry) {
			kickReasonField.setEnabled(entry != null);
			String kickReason = entry != null ? 
				((ProtectEntry)entry).getKickReason() : "";
			kickReasonField.setText(kickReason);
			
			super.loadEntry(entry);
		}
		
		/**
		 * Always succeeds. The kick reason is copied without trimming.
		 */
		public final boolean checkEntry(AutoRule entry) {
			ProtectEntry protectEntry = (ProtectEntry)entry;
			protectEntry.kickReason = kickReasonField.getText();
			return true;
		}
		
		public final boolean isEnabledSetting() { 
			return protectsUse; 
		}
		
		public final void setEnabledSetting(boolean enabled) {
			protectsUse = enabled; 
		}
		
		public final Vector getEntries() { 
			return protects; 
		}
		
		/**
		 * New rows start with the placeholder address that validateEntry rejects, so the user must
		 * replace it before leaving the row or saving.
		 */
		public final HostMask createEntry() { 
			return new ProtectEntry("nick!name@host", null, true);
		}
		
		public final void storeEntries(Vector list) { 
			protects = list; 
		}
	}
	
	private final class AutoVoicePage extends ChannelNickPage {
		public final String getTitle() {
			return Lang.getEscapedString("set.autovoice.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.autovoice.tooltip");
		}
		
		public final JCheckBox createEnableCheck() {
			JCheckBox check = new JCheckBox(
				Lang.getEscapedString("set.autovoice.use"));
			check.setMnemonic(Lang.getChar("set.autovoice.useChar"));
			return check;
		}
		
		public final boolean isEnabledSetting() { 
			return autoVoicesUse; 
		}
		
		public final void setEnabledSetting(boolean enabled) { 
			autoVoicesUse = enabled;
		}
		
		public final Vector getEntries() { 
			return autoVoices; 
		}
		
		public final HostMask createEntry() { 
			return new AutoVoiceMode("nick!name@host", null, true);
		}
		
		public final void storeEntries(Vector list) { 
			autoVoices = list;
		}
	}
	
	private final class AutoOpPage extends ChannelNickPage {
		public final String getTitle() {
			return Lang.getEscapedString("set.autoop.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.autoop.tooltip");
		}
		
		public final JCheckBox createEnableCheck() {
			JCheckBox check = new JCheckBox(
				Lang.getEscapedString("set.autoop.use"));
			check.setMnemonic(Lang.getChar("set.autoop.useChar"));
			return check;
		}
		
		public final boolean isEnabledSetting() { 
			return autoOpsUse; 
		}
		
		public final void setEnabledSetting(boolean enabled) { 
			autoOpsUse = enabled;
		}
		
		public final Vector getEntries() { 
			return autoOps; 
		}
		
		public final HostMask createEntry() { 
			return new AutoOpList("nick!name@host", null, true);
		}
		
		public final void storeEntries(Vector list) { 
			autoOps = list;
		}
	}
	
	/**
	 * Ignore rules, whose flags are edited through one check box per IgnoreRule.bitValues entry.
	 */
	private final class IgnorePage extends AddressListPage {
		private JCheckBox useCheck;
		private JCheckBox[] checkBoxes;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.ignore.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.ignore.tooltip");
		}

		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;
			SizedPanel panel = new SizedPanel();
			component = panel;

			useCheck = new JCheckBox(Lang.getEscapedString("set.ignore.use"));
			useCheck.setMnemonic(Lang.getChar("set.ignore.useChar"));
			useCheck.setSelected(ignoresUse);
			addToGrid(panel, useCheck, 0, y++, 2, 1, 0, 0);
			
			MutableInt val = new MutableInt(y);
			addListPanel(panel, val, 2);
			y = val.value;

			int nr = IgnoreRule.bitValues.length;
			checkBoxes = new JCheckBox[nr];
			// Two columns with enough rows for every box: 5 flags give ceil(2.5) = 3 rows.
			GridLayout layout = new GridLayout((int)Math.ceil(nr / 2.0), 2);
			JPanel innerPanel = new JPanel(layout);
			String[] labels = IgnoreRule.getKeyNames();
			char[] chars = IgnoreRule.getKeyChars();
			for (int i = 0; i < nr; i++) {
				checkBoxes[i] = new JCheckBox(labels[i]);
				checkBoxes[i].setMnemonic(chars[i]);
				innerPanel.add(checkBoxes[i]);
			}
			
			Border border = BorderFactory.createTitledBorder(
				Lang.getEscapedString("set.ignore.ignore"));
			innerPanel.setBorder(border);
			addToGrid(panel, innerPanel, 0, y, 2, 1, 0, 0);
			
			applySelection();
		}
		
		public final Vector getEntries() { 
			return ignores; 
		}
		
		/**
		 * A box is checked only when every bit of its value is set in the rule's flags. With no
		 * row, all boxes are cleared and disabled.
		 */
		public final void loadEntry(HostMask entry) {
			for (int k = 0; k < checkBoxes.length; k++) {
				checkBoxes[k].setEnabled(entry != null);
			}
			if (entry == null) {
				for (int k = 0; k < checkBoxes.length; k++) {
					checkBoxes[k].setSelected(false);
				}
				return;
			}
			
			IgnoreRule rule = (IgnoreRule)entry;
			int flags = rule.flags;
			for (int k = 0; k < checkBoxes.length; k++) {
				checkBoxes[k].setSelected((flags & IgnoreRule.bitValues[k]) 
					== IgnoreRule.bitValues[k]);
			}
		}
		
		/**
		 * Rebuilds the flags from zero by OR-ing the values of the checked boxes; boxes with
		 * values 1 and 4 checked give 5. The flags are stored on the row's copy before the address
		 * is validated.
		 */
		public final boolean applyAt(int index, MutableString error, 
						ValueHolder focus) {
			IgnoreRule rule = (IgnoreRule)entries.elementAt(index);
			int flags = 0;
			for (int k = 0; k < checkBoxes.length; k++) {
				if (checkBoxes[k].isSelected()) {
					flags |= IgnoreRule.bitValues[k];
				}
			}
			rule.flags = flags;
			
			if (!validateEntry(rule, error, focus)) {
				return false;
			}
			return true;
		}
		
		public final HostMask createEntry() { 
			return new IgnoreRule("nick!name@host");
		}
		
		public final void refresh() {
			useCheck.setSelected(ignoresUse);
			super.refresh();
		}
		
		public final void reset() {
			ignoresUse = useCheck.isSelected();
			super.reset();
		}
		
		public final void storeEntries(Vector list) { 
			ignores = list;
		}
	}
	
	/**
	 * Notify list. The online label shows each entry's enabled flag and cannot be edited here. The
	 * stored entries go to the manager through setNotifyEntries, not to a field of this config.
	 */
	private final class NotifyPage extends AddressListPage {
		private JCheckBox useCheck;
		private JLabel statusLabel;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.notify.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.notify.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;			
			SizedPanel panel = new SizedPanel();
			component = panel;

			useCheck = new JCheckBox(Lang.getEscapedString("set.notify.use"));
			useCheck.setMnemonic(Lang.getChar("set.notify.useChar"));
			useCheck.setSelected(notifiesUse);
			addToGrid(panel, useCheck, 0, y++, 2, 1, 0, 0);
			
			MutableInt val = new MutableInt(y);
			addListPanel(panel, val, 2);
			y = val.value;

			JLabel label = new FormLabel(
				Lang.getEscapedString("set.notify.online") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			statusLabel = new JLabel();
			addToGrid(panel, statusLabel, 1, y, 1, 1, 0, 0);
			
			applySelection();
		}
		
		public final Vector getEntries() { 
			return notifies; 
		}

		public final void loadEntry(HostMask entry) {
			statusLabel.setText(entry == null ? "" :
				Lang.getStringOrEmpty(((NotifyEntry)entry).enabled ? 
				"set.notify.onlYes" : "set.notify.onlNo"));
		}
		
		public final boolean applyAt(int index, MutableString error, 
						ValueHolder focus) {
			NotifyEntry rule = (NotifyEntry)entries.elementAt(index);
			if (!validateEntry(rule, error, focus)) {
				return false;
			}
			return true;
		}
		
		public final HostMask createEntry() { 
			return new NotifyEntry("nick!name@host");
		}
		
		public final void refresh() {
			useCheck.setSelected(notifiesUse);
			super.refresh();
		}
		
		public final void reset() {
			notifiesUse = useCheck.isSelected();
			super.reset();
		}
		
		/**
		 * Receives null when the list is empty, as built in reset.
		 */
		public final void storeEntries(Vector list) { 
			manager.setNotifyEntries(list);
		}
	}

	/**
	 * Edits which message kinds are shown, held as a bit mask in styles, plus the buffer and
	 * recycling options.
	 */
	private final class DisplayPage extends SettingsPage {
		private JCheckBox[] lineChecks;
		private NumberField maxLinesField, minRemoveField;
		private JCheckBox recycleChanCheck, recycleQueryCheck, showPingsCheck;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.display.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.display.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			String[] labels = Message.getDisplayOptionKeys();
			char[] chars = Message.getDisplayOptionChars();
			int nr = labels.length;
			// This local copy shadows the outer field; the outer one is reached through
			// ServerConfig.this.
			int styles = ServerConfig.this.styles;
			lineChecks = new JCheckBox[nr];
			for (int i = 0; i < nr; i++) {
				final int index = i;
				lineChecks[i] = new JCheckBox(labels[i]);
				lineChecks[i].setMnemonic(chars[i]);
				// A box is checked when all bits of its slot are set in styles; reset ORs the
				// slots of the checked boxes back together.
				lineChecks[i].setSelected((Message.settingSlots[i] & styles) == 
					Message.settingSlots[i]);
				// When a box changes, it re-syncs the boxes nested below it. The listener is added
				// after setSelected, and syncAllLines sets the starting state once all boxes
				// exist.
				lineChecks[i].addChangeListener(new ChangeListener() {
					public final void stateChanged(ChangeEvent event) {
						syncLineChecks(index);
					}
				});
				addToGrid(panel, lineChecks[i], 0, y++, 2, 1, 0, 0);
			}
			syncAllLines();
			
			maxLinesField = new NumberField(maxLines, 4);
			maxLinesField.setMinimum(0);
			JLabel label = new FormLabel(
				Lang.getEscapedString("set.display.maxLines") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			addToGrid(panel, maxLinesField, 1, y++, 1, 1, 0, 0);
			
			minRemoveField = new NumberField(minRemove, 3);
			minRemoveField.setMinimum(1);
			label = new FormLabel(
				Lang.getEscapedString("set.display.minRemove") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			addToGrid(panel, minRemoveField, 1, y++, 1, 1, 0, 0);
			
			recycleChanCheck = new JCheckBox(
				Lang.getEscapedString("set.display.recycleChan"));
			recycleChanCheck.setMnemonic(Lang.getChar("set.display.recycleChanChar"));
			recycleChanCheck.setSelected(recycleChannels);
			addToGrid(panel, recycleChanCheck, 0, y++, 2, 1, 0, 0);
			
			recycleQueryCheck = new JCheckBox(
				Lang.getEscapedString("set.display.recycleQuery"));
			recycleQueryCheck.setMnemonic(Lang.getChar("set.display.recycleQueryChar"));
			recycleQueryCheck.setSelected(recycleQueries);
			addToGrid(panel, recycleQueryCheck, 0, y++, 2, 1, 0, 0);
			
			showPingsCheck = new JCheckBox(Lang.getEscapedString("set.display.showPings"));
			showPingsCheck.setMnemonic(Lang.getChar("set.display.showPingsChar"));
			showPingsCheck.setSelected(serverPings);
			addToGrid(panel, showPingsCheck, 0, y, 2, 1, 0, 0);
		}
		
		private void syncAllLines() {
			syncLineChecks(-1);
		}
		
		/**
		 * Message.defaultSettings gives each box a nesting level. For a given box, the boxes after
		 * it are scanned until one has a level no deeper than its own. Those exactly one level
		 * deeper are enabled only when the box is both checked and enabled, and each of them is
		 * synced in turn. Example: levels 0,1,2,1,0 with box 0 unchecked disable boxes 1 and 3,
		 * recursion disables box 2, and box 4 ends the scan. -1 syncs every box whose level equals
		 * the first box's.
		 */
		private void syncLineChecks(int line) {
			if (Message.defaultSettings.length == 0) return;
			if (line == -1) {
				int index = Message.defaultSettings[0];
				for (int i = 0; i < Message.defaultSettings.length; i++) {
					if (Message.defaultSettings[i] == 
						index) syncLineChecks(i);
				}
				return;
			}
			
			int curLine = Message.defaultSettings[line];
			boolean selected = lineChecks[line].isSelected();
			boolean enabled = lineChecks[line].isEnabled();
			for (int i = line + 1; i < Message.defaultSettings.length; i++) {
				int nextLine;
				if ((nextLine = Message.defaultSettings[i]) <= curLine) {
					return;
				}
				if (nextLine == curLine + 1) {
					lineChecks[i].setEnabled(selected && enabled);
					// recurse down
					syncLineChecks(i);
				}
			}
		}

		/**
		 * Box states are set first, so syncAllLines works out the enabling from the stored styles.
		 */
		public final void refresh() {
			int styles = ServerConfig.this.styles;
			for (int i = 0; i < lineChecks.length; i++) {
				lineChecks[i].setSelected((Message.settingSlots[i] & styles) == 
					Message.settingSlots[i]);
			}
			
			syncAllLines();
			
			maxLinesField.setValue(maxLines);
			minRemoveField.setValue(minRemove);
			recycleChanCheck.setSelected(recycleChannels);
			recycleQueryCheck.setSelected(recycleQueries);
			showPingsCheck.setSelected(serverPings);
		}
		
		/**
		 * Both fields share the same error message.
		 */
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			if (!maxLinesField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.display.errLines");
				focus.value = maxLinesField;
				return false;
			}

			if (!minRemoveField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.display.errLines");
				focus.value = minRemoveField;
				return false;
			}
			return true;
		}
		
		/**
		 * Builds the mask from the checked boxes, including disabled ones, so a box disabled by
		 * the nesting still sets its bits while it stays checked.
		 */
		public final void reset() {
			int styles = 0;
			for (int i = 0; i < lineChecks.length; i++) {
				if (lineChecks[i].isSelected()) {
					styles |= Message.settingSlots[i];
				}
			}
			ServerConfig.this.styles = styles;
			maxLines = maxLinesField.intValue();
			minRemove = minRemoveField.intValue();
			recycleChannels = recycleChanCheck.isSelected();
			recycleQueries = recycleQueryCheck.isSelected();
			serverPings = showPingsCheck.isSelected();
		}
	}
	
	/**
	 * Message handling options. The index of the unknown-message combo maps into unknownMsgValues.
	 */
	private final class MessagesPage extends SettingsPage {
		private JCheckBox beepCheck, skipIgnoreCheck, skipQueryCheck,
			nickFwdCheck, focusFwdCheck;
		private JComboBox unknownCombo;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.msgs.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.msgs.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0, w = 1;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			beepCheck = new JCheckBox(Lang.getEscapedString("set.msgs.beepPrivMsg"));
			beepCheck.setMnemonic(Lang.getChar("set.msgs.beepPrivMsgChar"));
			beepCheck.setSelected(beepOnPrivmsg);
			addToGrid(panel, beepCheck, 0, y++, 2, 1, 0, 0);
			
			skipIgnoreCheck = new JCheckBox(Lang.getEscapedString("set.msgs.skipIgnMsgs"));
			skipIgnoreCheck.setMnemonic(Lang.getChar("set.msgs.skipIgnMsgsChar"));
			skipIgnoreCheck.setSelected(skipIgnored);
			addToGrid(panel, skipIgnoreCheck, 0, y++, 2, 1, 0, 0);
			
			JLabel label = new FormLabel(Lang.getEscapedString("set.msgs.UnknMsgs")+": ");
			addToGrid(panel, label, 0, y, w, 1, 0, 0);
			String[] items = ConnectionConfig.getUnknownMsgLabels();
			unknownCombo = new JComboBox(items);
			unknownCombo.setEditable(false);
			addToGrid(panel, unknownCombo, w, y++, w, 1, 0, 0);
			unknownCombo.setSelectedIndex(getUnknownMsgIndex());
			
			skipQueryCheck = new JCheckBox(
				Lang.getEscapedString("set.msgs.skipQueryMsgs"));
			skipQueryCheck.setMnemonic(Lang.getChar("set.msgs.skipQueryMsgsChar"));
			skipQueryCheck.setSelected(skipQueries);	
			addToGrid(panel, skipQueryCheck, 0, y++, 2, 1, 0, 0);

			nickFwdCheck = new JCheckBox(Lang.getEscapedString("set.msgs.nickChanFwd"));
			nickFwdCheck.setMnemonic(Lang.getChar("set.msgs.nickChanFwdChar"));
			nickFwdCheck.setSelected(forwardNicks);
			addToGrid(panel, nickFwdCheck, 0, y++, 2, 1, 0, 0);
			
			focusFwdCheck = new JCheckBox(Lang.getEscapedString("set.msgs.focusFwd"));
			focusFwdCheck.setMnemonic(Lang.getChar("set.msgs.focusFwdChar"));
			focusFwdCheck.setSelected(forwardDefDoc);
			addToGrid(panel, focusFwdCheck, 0, y++, 2, 1, 0, 0);
		}

		public final void refresh() {
			beepCheck.setSelected(beepOnPrivmsg);
			skipIgnoreCheck.setSelected(skipIgnored);
			unknownCombo.setSelectedIndex(getUnknownMsgIndex());
			skipQueryCheck.setSelected(skipQueries);
			nickFwdCheck.setSelected(forwardNicks);
			focusFwdCheck.setSelected(forwardDefDoc);
		}
		
		/**
		 * Only the combo needs a check: reset uses its selection as an index into
		 * unknownMsgValues, so -1 must be refused here.
		 */
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			int sel;
			if ((sel = unknownCombo.getSelectedIndex()) == -1) {
				error.value = Lang.getStringOrEmpty("set.msgs.errUnkn");
				focus.value = unknownCombo;
				return false;
			}
			return true;
		}
		
		public final void reset() {
			beepOnPrivmsg = beepCheck.isSelected();
			skipIgnored = skipIgnoreCheck.isSelected();
			unknownMsgs = unknownMsgValues[unknownCombo.getSelectedIndex()];
			skipQueries = skipQueryCheck.isSelected();
			forwardNicks = nickFwdCheck.isSelected();
			forwardDefDoc = focusFwdCheck.isSelected();
		}
	}
	
	/**
	 * Reconnect options. The delay is stored and shown without conversion, next to the millisecond
	 * unit label.
	 */
	private final class ReconnectPage extends SettingsPage {
		private JCheckBox autoCheck;
		private NumberField delayField;
		private JCheckBox rejoinCheck;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.reconn.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.reconn.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			autoCheck = new JCheckBox(Lang.getEscapedString("set.reconn.autoReConn"));
			autoCheck.setMnemonic(Lang.getChar("set.reconn.autoReConnChar"));
			autoCheck.setSelected(reconnectAuto);
			addToGrid(panel, autoCheck, 0, y++, 3, 1, 0, 0);
			
			delayField = new NumberField(reconnectDelay, 4);
			delayField.setMinimum(0);
			JLabel label = new FormLabel(
				Lang.getEscapedString("set.reconn.delay") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			addToGrid(panel, delayField, 1, y, 1, 1, 0, 0);
			addToGrid(panel, new JLabel(" " + Lang.getStringOrEmpty("base.msShort")), 
						2, y++, 1, 1, 0, 0);
			
			rejoinCheck = new JCheckBox(
				Lang.getEscapedString("set.reconn.rejLastChans"));
			rejoinCheck.setMnemonic(Lang.getChar("set.reconn.rejLastChansChar"));
			rejoinCheck.setSelected(rejoin);
			addToGrid(panel, rejoinCheck, 0, y, 3, 1, 0, 0);
			
		}
		
		public final void refresh() {
			autoCheck.setSelected(reconnectAuto);
			delayField.setValue(reconnectDelay);
			rejoinCheck.setSelected(rejoin);
		}
		
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			if (!delayField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.reconn.errDelay");
				focus.value = delayField;
				return false;
			}
			return true;
		}
		
		public final void reset() {
			reconnectAuto = autoCheck.isSelected();
			reconnectDelay = delayField.intValue();
			rejoin = rejoinCheck.isSelected();
		}
	}
	
	/**
	 * Startup options. The default server is copied into this page when it is built or refreshed,
	 * and the chooser changes only that copy, so the config keeps its value until reset copies it
	 * back.
	 */
	private final class StartupPage extends SettingsPage {
		private JComboBox connectCombo;
		private JCheckBox joinCheck;
		private JLabel defServLabel;
		private JButton changeButton;
		private Server defaultServer;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.startup.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.startup.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0, w = 1;
			SizedPanel panel = new SizedPanel();
			this.defaultServer = ServerConfig.this.defaultServer;
			component = panel;
			
			String[] labels = ConnectionConfig.getConnModeLabels();
			JLabel label = new FormLabel(Lang.getEscapedString(
				"set.startup.connTo") + ": ");
			addToGrid(panel, label, 0, y, w, 1, 0, 0);
			connectCombo = new JComboBox(labels);
			connectCombo.setEditable(false);
			addToGrid(panel, connectCombo, 1, y++, w + 1, 1, 0, 0);
			connectCombo.setSelectedIndex(getConnModeIndex());
			
			joinCheck = new JCheckBox(Lang.getEscapedString("set.startup.joinLastChans"));
			joinCheck.setMnemonic(Lang.getChar("set.startup.joinLastChansChar"));
			joinCheck.setSelected(joinChannels);
			addToGrid(panel, joinCheck, 0, y++, w + 2, 1, 0, 0);
			
			label = new FormLabel(Lang.getEscapedString(
				"set.startup.defServ") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			defServLabel = new JLabel(describeServer());
			addToGrid(panel, defServLabel, 1, y, 1, 1, 1, 0);
			changeButton = new JButton(
				Lang.getEscapedString("set.startup.change") + "...");
			changeButton.setMnemonic(Lang.getChar("set.startup.changeChar"));
			changeButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					chooseServer();
				}
			});
			addToGrid(panel, changeButton, w + 1, y, 1, 1, 0, 0);
		}
		
		/**
		 * Shows the server's key, or the localized none text when no server is set.
		 */
		private String describeServer() {
			return defaultServer == null ? Lang.getStringOrEmpty("set.startup.none") :
					defaultServer.toKey();
		}
		
		/**
		 * Opens a ConnectDialog owned by the enclosing dialog or frame, since its constructors
		 * take one or the other. The result is read right after construction, and the page takes
		 * dlg.result only when connected is set.
		 */
		private void chooseServer() {
			Component parent = UiUtils.findFrameOrDialog(component);
			ConnectDialog dlg = parent instanceof JDialog ?
				new ConnectDialog((JDialog)parent, manager, true, defaultServer) :
				new ConnectDialog((JFrame)parent, manager, true, defaultServer);
			if (dlg.connected) {
				this.defaultServer = dlg.result;
				defServLabel.setText(describeServer());
			}
		}
		
		public final void refresh() {
			connectCombo.setSelectedIndex(getConnModeIndex());
			joinCheck.setSelected(joinChannels);
			defaultServer = ServerConfig.this.defaultServer;
			defServLabel.setText(describeServer());
		}
		
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			int sel;
			if ((sel = connectCombo.getSelectedIndex()) == -1) {
				error.value = Lang.getStringOrEmpty("set.startup.errMode");
				focus.value = connectCombo;
				return false;
			}			
			return true;
		}
		
		/**
		 * connModeValues must stay in the order of getConnModeLabels, because the combo index
		 * picks the stored mode.
		 */
		public final void reset() {
			connMode = connModeValues[connectCombo.getSelectedIndex()];
			joinChannels = joinCheck.isSelected();
			ServerConfig.this.defaultServer = defaultServer;
		}
	}
	
	/**
	 * Channel options: the join message is edited in a ChatToolbarPanel, and the invite mode is
	 * mapped through inviteModeValues.
	 */
	private final class ChannelsPage extends SettingsPage {
		private JCheckBox kickRejoinCheck, joinMsgCheck;
		private ChatToolbarPanel rejoinField;
		private JComboBox inviteModeCombo;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.chans.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.chans.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0, w = 2;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			kickRejoinCheck = new JCheckBox(Lang.getEscapedString("set.chans.kickRejoin"));
			kickRejoinCheck.setMnemonic(Lang.getChar("set.chans.kickRejoinChar"));
			kickRejoinCheck.setSelected(kickRejoin);
			addToGrid(panel, kickRejoinCheck, 0, y++, w, 1, 0, 0);
			
			joinMsgCheck = new JCheckBox(Lang.getEscapedString("set.chans.joinMsg"));
			joinMsgCheck.setMnemonic(Lang.getChar("set.chans.joinMsgChar"));
			joinMsgCheck.setSelected(sendJoinMsg);
			addToGrid(panel, joinMsgCheck, 0, y++, w, 1, 0, 0);
			
			rejoinField = new ChatToolbarPanel(joinMsg);
			addToGrid(panel, rejoinField, 0, y++, w, 1, 1, 0);
			
			String[] labels = ConnectionConfig.getInviteModeLabels();
			JLabel label = new FormLabel(
				Lang.getEscapedString("set.chans.onInv") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			inviteModeCombo = new JComboBox(labels);
			inviteModeCombo.setEditable(false);
			addToGrid(panel, inviteModeCombo, 1, y++, w, 1, 0, 0);
			inviteModeCombo.setSelectedIndex(getInviteModeIndex());
		}
		
		public final void refresh() {
			kickRejoinCheck.setSelected(kickRejoin);
			joinMsgCheck.setSelected(sendJoinMsg);
			rejoinField.appendText(ServerConfig.this.joinMsg);
			inviteModeCombo.setSelectedIndex(getInviteModeIndex());
		}
		
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			int sel;
			if ((sel = inviteModeCombo.getSelectedIndex()) == -1) {
				error.value = Lang.getStringOrEmpty("set.chans.errInvMode");
				focus.value = inviteModeCombo;
				return false;
			}
			return true;
		}
		
		/**
		 * Stores the panel text as the join message whether or not sending it is enabled.
		 */
		public final void reset() {
			kickRejoin = kickRejoinCheck.isSelected();
			sendJoinMsg = joinMsgCheck.isSelected();
			joinMsg = rejoinField.getText();
			inviteMode = inviteModeValues[inviteModeCombo.getSelectedIndex()];
		}
	}
	
	/**
	 * A single check box. There is nothing to validate, so handleEvent always passes.
	 */
	private final class CommandsPage extends SettingsPage {
		private JCheckBox listCheck;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.cmds.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.cmds.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			listCheck = new JCheckBox(Lang.getEscapedString("set.cmds.list"));
			listCheck.setMnemonic(Lang.getChar("set.cmds.listChar"));
			listCheck.setSelected(listGlist);
			addToGrid(panel, listCheck, 0, 0, 1, 1, 0, 0);
		}

		public final void refresh() {
			listCheck.setSelected(listGlist);
		}

		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			return true;
		}
		
		public final void reset() {
			listGlist = listCheck.isSelected();
		}
	}
	
	/**
	 * File offer list shared by a root page and one child page per server config. The root, made
	 * by createNode, loads clones of the server-wide offers and owns entries and the list model.
	 * Child pages reuse both objects, so adding, deleting or renaming on any page changes the rows
	 * every page shows. Child pages also show whether an offer is allowed for this config. After a
	 * child commits a row, the root reloads its other loaded children.
	 */
	protected final class OffersPage extends ListPage {
		private boolean root;
		private OffersPage parent;
		/**
		 * Server-wide holder of dccOffers and useOffers, read when loading and written in reset.
		 */
		private WindowManager config = manager.server;
		private Vector children;
		
		/**
		 * Set once the root has filled entries. getEntries and getModel call buildView(true) while
		 * it is still false, so a child never borrows state the root has not built.
		 */
		private boolean loaded;
		private JCheckBox useCheck;
		/** The use setting the box last showed; only a page whose box was changed writes it. */
		private boolean useShown;
		private JTextField nameField, urlField;
		private JButton browseButton;
		private DefaultListModel nickModel;
		private JList nickList;
		private JButton addNickButton, removeNickButton;
		private JCheckBox allServersCheck, thisServerCheck;
		
		/**
		 * A child registers itself with its parent here, so the parent can reload it later.
		 */
		public OffersPage(boolean root, OffersPage parent) {
			this.root = root;
			this.parent = parent;
			if (this.parent != null) this.parent.addChild(this);
		}
		
		private void addChild(OffersPage child) {
			if (children == null) {
				children = new Vector();
			}
			
			children.addElement(child);
		}
		
		private Vector getEntries() {
			if (!loaded) buildView(true);
			return entries;
		}
		
		private DefaultListModel getModel() {
			if (!loaded) buildView(true);
			return entryModel;
		}
		
		/**
		 * A child forwards the call to its parent, and the root reloads each child whose entries
		 * has been set. A non-root page without a parent does nothing.
		 */
		private void notifyChildren() {
			if (!root && parent != null) {
				parent.notifyChildren();
				return;
			}
			
			if (!root) return;
			
			if (children == null) return;
			
			for (int i = 0; i < children.size(); i++) {
				OffersPage child = (OffersPage)children.elementAt(i);
				child.reloadIfLoaded();
			}
		}
		
		/**
		 * Appends through the root's internal method, which adds to the shared entries and model.
		 * Until the root has loaded, its entries is null and the offer is dropped.
		 */
		private void addEntry(FileOffer offer) {
			if (!root && parent != null) {
				parent.addEntryInternal(offer);
				return;
			}
			
			addEntryInternal(offer);
		}
		
		private void addEntryInternal(FileOffer offer) {
			if (this.entries == null) return;
			
			entries.addElement(offer);
			entryModel.addElement(nameOrUnknown(offer.name));
		}
				
		/**
		 * A child removes through the root; since the vector and model are shared, the child's own
		 * list loses the row as well.
		 */
		public final void deleteEntry(int index) {
			if (!root && parent != null) {
				parent.removeEntry(index);
				return;
			}
			
			removeEntry(index);
		}
		
		/**
		 * Only child pages report changes; on the root this does nothing.
		 */
		private void notifyChanged(int index) {
			if (!root && parent != null) {
				parent.onSiblingChanged(index, this);
				return;
			}
		}
		
		/**
		 * Runs on the root with the committed row index and the child that committed it.
		 */
		private void onSiblingChanged(int index, OffersPage source) {
			// a root page reloads all of its child pages
			if (root && children != null) {
				for (int i = 0; i < children.size(); i++) {
					OffersPage child = (OffersPage)children.elementAt(i);
					if (child == source) continue;
					child.reloadIfLoaded();
				}
			}
			
			// skip, we originally caused the change
			if (this == source) {
				return;
			}

			// the row is shown again from the changed offer, without committing this page's copy
			if (index == selectedIndex) {
				selectedIndex = -1;
				applySelection();
			}
		}
		
		public final String getTitle() {
			return Lang.getEscapedString("set.offers.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.offers.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			useCheck = new JCheckBox(Lang.getEscapedString("set.offers.use"));
			useCheck.setMnemonic(Lang.getChar("set.offers.useChar"));
			useCheck.setSelected(useShown = config.useOffers);
			addToGrid(panel, useCheck, 0, y++, 3, 1, 0, 0);
			
			MutableInt val = new MutableInt(y);
			// a root page owns its model, a child page shares the parent's
			DefaultListModel model = null;
			if (root) {
				model = new DefaultListModel();
			} else if (parent != null) {
				model = parent.getModel();
			}
			// The root passes a new model here, which reload fills. A child passes the root's
			// model, and getModel builds the root first if needed.
			addListPanel(panel, val, 3, model);
			y = val.value;
			
			JLabel label = new FormLabel(
				Lang.getEscapedString("set.offers.name") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			nameField = new JTextField();
			addToGrid(panel, nameField, 1, y++, 2, 1, 1, 0);
			
			label = new FormLabel(
				Lang.getEscapedString("set.offers.fileURL") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			urlField = new JTextField();
			addToGrid(panel, urlField, 1, y, 1, 1, 1, 0);

			browseButton = new JButton(
				Lang.getEscapedString("set.offers.select") + "...");
			browseButton.setMnemonic(Lang.getChar("set.offers.selectChar"));
			browseButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					chooseFile();
				}
			});
			addToGrid(panel, browseButton, 2, y++, 1, 1, 0, 0);
			
			// panel for the nick list
			JPanel listPanel = new JPanel(new BorderLayout());
			nickModel = new DefaultListModel();
			nickList = new JList(nickModel);
			nickList.setVisibleRowCount(5);
			nickList.addListSelectionListener(new ListSelectionListener() {
				public final void valueChanged(ListSelectionEvent event) {
					updateRemoveButton();
				}
			});

			GridPanel buttons = new GridPanel();
			addNickButton = new JButton(Lang.getStringOrEmpty(
				"ui.button.add") + "...");
			addNickButton.setMnemonic(Lang.getChar("ui.button.addChar"));
			addNickButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					promptNick();
				}
			});
			addToGrid(buttons, addNickButton, 0, 0, 1, 1, 0, 0);
			
			removeNickButton = new JButton(
				Lang.getStringOrEmpty("ui.button.remove"));
			removeNickButton.setMnemonic(Lang.getChar("ui.button.removeChar"));
			removeNickButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					removeNicks();
				}
			});
			addToGrid(buttons, removeNickButton, 0, 1, 1, 1, 0, 0);
			
			listPanel.add(BorderLayout.CENTER, new JScrollPane(nickList));
			listPanel.add(BorderLayout.EAST, buttons);
			listPanel.setBorder(BorderFactory.createTitledBorder(
				Lang.getStringOrEmpty("set.offers.nicksPref")));
			addToGrid(panel, listPanel, 0, y++, 3, 1, 0, 0);
			
			allServersCheck = new JCheckBox(
				Lang.getEscapedString("set.offers.allServ"));
			allServersCheck.setMnemonic(Lang.getChar("set.offers.allServChar"));
			allServersCheck.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					toggleThisServer();
				}
			});
			addToGrid(panel, allServersCheck, 0, y++, 3, 1, 0, 0);
			
			// Only child pages get the this-server box, so every use of thisServerCheck checks for
			// null.
			if (!root) {
				thisServerCheck = new JCheckBox(
					Lang.getEscapedString("set.offers.thisServ"));
				thisServerCheck.setMnemonic(
					Lang.getChar("set.offers.thisServChar"));
				addToGrid(panel, thisServerCheck, 0, y++, 3, 1, 0, 0);
			}
			applySelection();
		}
		
		public final void reload() {
			// sub offers page always uses the entries of the parent
			if (!root && parent != null) {
				this.entries = parent.getEntries();
				return;
			}
			
			// The root reloads from the server-wide list. It keeps and clears its vector, clones
			// each offer, sorts them with the ignore list's comparator, and shows each by name or
			// a localized unknown label. Setting loaded and notifying the children lets child
			// pages pick up the new contents.
			Vector refOffers = config.dccOffers;
			if (entries == null) {
				entries = new Vector();
			} else {
				entries.removeAllElements();
			}
			entryModel.clear();

			if (refOffers != null) {
				for (int i = 0; i < refOffers.size(); i++) {
					FileOffer offer = (FileOffer)refOffers.elementAt(i);
					entries.addElement(offer.clone());
				}
				
				Collections.sort(entries, manager.ignoreList.getComparator());
				for (int i = 0; i < entries.size(); i++) {
					FileOffer offer = (FileOffer)entries.elementAt(i);
					entryModel.addElement(nameOrUnknown(offer.name));
				}
			}
			
			loaded = true;
			notifyChildren();
		}
		
		private static String nameOrUnknown(String name) {
			if (name == null) {
				return Lang.getStringOrEmpty("set.offers.unknown");
			}
			return name;
		}
		
		/**
		 * Works like the address list version and commits through validateIndex before switching
		 * rows. The editors are filled from the selected offer: the nick list from allowedValues
		 * with its first nick selected, and the all-servers box from allowAll. On child pages the
		 * this-server box comes from allows(this) and is disabled while all servers are allowed.
		 */
		public final boolean applySelection() {
			if (!validateIndex(selectedIndex)) {
				return false;
			}
			
			selectedIndex = entryList.getSelectedIndex();
			FileOffer offer = selectedIndex == -1 ? null : 
							(FileOffer)entries.elementAt(selectedIndex);
			boolean enable = offer != null;
			
			removeButton.setEnabled(enable);
			nameField.setEnabled(enable);
			urlField.setEnabled(enable);
			browseButton.setEnabled(enable);
			nickList.setEnabled(enable);
			addNickButton.setEnabled(enable);
			removeNickButton.setEnabled(enable);
			allServersCheck.setEnabled(enable);
			if (thisServerCheck != null) {
				thisServerCheck.setEnabled(enable);
			}
			
			nickModel.clear();
			if (offer != null) {
				nameField.setText(offer.name);
				URL url = offer.url;
				urlField.setText(FileOffer.toDisplayString(url));
				Vector allowed = offer.allowedValues;
				if (allowed != null) {
					for (int i = 0; i < allowed.size(); i++) {
						nickModel.addElement(allowed.elementAt(i));
					}
				}
				
				if (nickModel.size() > 0) {
					nickList.setSelectedIndex(0);
					removeNickButton.setEnabled(true);
				} else {
					removeNickButton.setEnabled(false);
				}
				
				boolean allServers = offer.allowAll;
				allServersCheck.setSelected(allServers);
				if (thisServerCheck != null) {
					thisServerCheck.setSelected(
						offer.allows(ServerConfig.this));
					thisServerCheck.setEnabled(!allServers);
				}
			} else {
				nameField.setText("");
				urlField.setText("");
				allServersCheck.setSelected(false);
				if (thisServerCheck != null) {
					thisServerCheck.setSelected(false);
				}
			}
			return true;
		}
		
		/**
		 * Commits the shown row first. The new offer is added through the root and the last row is
		 * selected, which also works on child pages because the model is shared.
		 */
		public final void addNew() {
			if (!validateIndex(selectedIndex)) {
				return;
			}
			addEntry(new FileOffer());
			entryList.setSelectedIndex(entryModel.size() - 1);
		}

		/**
		 * Starts the chooser at the location given by the current URL text. When the user
		 * approves, the chosen file's path goes into the field, and validateAt parses it later.
		 */
		private void chooseFile() {
			URL url = FileOffer.parseUrl(urlField.getText());
			JFileChooser fc = new JFileChooser(FileOffer.toDisplayString(url, true));
			int retVal = fc.showOpenDialog(component);
			if (retVal != JFileChooser.APPROVE_OPTION) return;
			File file = fc.getSelectedFile();
			urlField.setText(file.toString());
		}
		
		/**
		 * Enables removal only while at least one nick is selected; the nick list keeps JList's
		 * default multiple selection.
		 */
		private void updateRemoveButton() {
			boolean enabled = true;
			int[] indices = nickList.getSelectedIndices();
			if (indices == null || indices.length == 0) {
				enabled = false;
			}
			removeNickButton.setEnabled(enabled);
		}
		
		/**
		 * Asks for a host mask, starting from the placeholder. An untouched placeholder, or a
		 * value that splitHostMask cannot split, is refused with an error. Accepted masks go only
		 * into the nick model; the offer itself changes when validateAt copies the model.
		 */
		private void promptNick() {
			Component parent = UiUtils.findFrameOrDialog(component);
			String title = Lang.getStringOrEmpty("set.offers.addTitle");
			String text = Lang.getStringOrEmpty("set.offers.addText");
			MessageDialog dlg = parent instanceof JFrame ?
				new MessageDialog((JFrame)parent, title, text, 
					"nick!name@host", 1, 25) :
				new MessageDialog((JDialog)parent, title, text, 
					"nick!name@host", 1, 25);
			if (dlg.confirmed) {
				String userHost = dlg.getInput();
				String[] temp = HostMask2.splitHostMask(userHost);
				if (userHost.equals("nick!name@host") || temp == null) {
					showError(Lang.getStringOrEmpty("set.offers.errPrefix"));
					return;
				}
				nickModel.addElement(userHost);
			}
		}
		
		/**
		 * Plays the error sound when nothing is selected. Each removal shifts the later rows up,
		 * so the indices are sorted by sortInts before anything is removed.
		 */
		private void removeNicks() {
			int[] selected = nickList.getSelectedIndices();
			if (selected == null || selected.length == 0) {
				SoundPlayer.play("error");
				return;
			}
			
			StringUtil.sortInts(selected, false);
			for (int i = 0; i < selected.length; i++) {
				nickModel.removeElementAt(selected[i]);
			}
		}
		
		/**
		 * Allowing all servers forces the this-server box on and locks it. Clearing all-servers
		 * unlocks the box but leaves it checked or unchecked as it was.
		 */
		private void toggleThisServer() {
			if (thisServerCheck == null) return;
			
			boolean forceSelect = allServersCheck.isSelected();
			if (forceSelect) {
				thisServerCheck.setSelected(true);
				thisServerCheck.setEnabled(false);
				return;
			}
			thisServerCheck.setEnabled(true);
		}
		
		public final void refresh() {
			useCheck.setSelected(useShown = config.useOffers);
			selectedIndex = -1;
			reload();
			
			if (entries.size() > 0) {
				entryList.setSelectedIndex(0);
				// the listener may have shown row 0 already; showing it again must not commit it
				selectedIndex = -1;
				applySelection();
			}
		}
		
		/**
		 * A page whose entries was never set has no widgets to refresh, so it is skipped.
		 */
		private void reloadIfLoaded() {
			if (entries == null) return;
			refresh();
		}
		
		/**
		 * Only the shown row is validated and committed; with no row shown the page passes.
		 */
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			if (selectedIndex == -1) return true;
			if (selectedIndex >= entryModel.size()) return true;
			return validateAt(selectedIndex, error, focus);
		}
		
		/**
		 * Checks the trimmed name with FileOffer.isNonEmpty, choosing the empty or invalid
		 * message. Then it requires a URL that parses, and rejects a name equal, ignoring case, to
		 * another offer's (Songs and songs clash). Only when all checks pass is the offer updated:
		 * name, URL, a fresh vector of the listed nicks or null for none, allowAll, and on child
		 * pages this config's id permission. Finally the model row is renamed and the change is
		 * reported to the root.
		 */
		private boolean validateAt(int index, MutableString error, ValueHolder focus) {
			FileOffer offer = (FileOffer)entries.elementAt(index);
			String name = nameField.getText().trim();
			if (!FileOffer.isNonEmpty(name)) {
				error.value = Lang.getStringOrEmpty(StringUtil.isEmpty(name) ? 
										"set.offers.errEmptyName" : "set.offers.errName");
				focus.value = nameField;
				return false;
			}

			String urlField = this.urlField.getText().trim();
			URL url = FileOffer.parseUrl(urlField);
			if (StringUtil.isEmpty(urlField) || url == null) {
				error.value = Lang.getStringOrEmpty("set.offers.errFile");
				focus.value = this.urlField;
				return false;
			}
			
			for (int i = 0; i < entries.size(); i++) {
				FileOffer temp = (FileOffer)entries.elementAt(i);
				if (temp == offer) continue;
				if (StringUtil.equalsIgnoreCaseNullSafe(temp.name, name)) {
					error.value = Lang.getStringOrEmpty("set.offers.errDupName");
					focus.value = nameField;
					return false;
				}
			}
			offer.name = name;
			offer.url = url;
			
			Vector nickList = null;
			if (nickModel.size() > 0) {
				nickList = new Vector();
				for (int i = 0; i < nickModel.size(); i++) {
					nickList.addElement(nickModel.elementAt(i));
				}
			}
			offer.allowedValues = nickList;
			
			offer.allowAll = allServersCheck.isSelected();
			if (thisServerCheck != null) {
				offer.setIdAllowed(id, thisServerCheck.isSelected());
			}

			entryModel.setElementAt(offer.name, index);
			notifyChanged(index);
			return true;
		}
		
		/**
		 * Commits row index through validateAt. No row, or an index past the end of the model,
		 * counts as success. On failure the message is shown and the named widget gets focus.
		 */
		private boolean validateIndex(int index) {
			if (index == -1 || index >= entryModel.size()) {
				return true;
			}
			
			MutableString error = new MutableString();
			ValueHolder focus = new ValueHolder();
			if (!validateAt(index, error, focus)) {
				String msg;
				if ((msg = error.value) != null) {
					showError(msg);
				}			
				Component comp;
				if ((comp = (Component)focus.value) != null) {
					comp.requestFocus();
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Writes clones of the shared entries to the server-wide list, or null when it is empty;
		 * the root and every child run this, each writing the same contents. useOffers is written
		 * only by a page whose box differs from what it last showed, so an untouched page cannot
		 * overwrite a change made on another page.
		 */
		public final void reset() {
			Vector offers = null;
			if (entries.size() != 0) {
				offers = new Vector();
				for (int i = 0; i < entries.size(); i++) {
					FileOffer offer = (FileOffer)entries.elementAt(i);
					offers.addElement(offer.clone());
				}
			}
			config.dccOffers = offers;
			if (useCheck.isSelected() != useShown) config.useOffers = useShown = useCheck.isSelected();
		}
	}
	
	/**
	 * Common base that shows errors and status text, sent to innerComponent when it is set and
	 * otherwise to component; both are cast to SizedPanel.
	 */
	private abstract class SettingsPage extends TabPanel {
	
		private SizedPanel getPanel() {
			if (innerComponent != null) {
				return (SizedPanel)innerComponent;
			}
			return (SizedPanel)component;
				
		}
		
		public final void showError(String error) {
			getPanel().showError(error);
		}
		
		public final void showStatus(String status) {
			getPanel().showInfo(status);
		}
	}
	
	/**
	 * Name, description, mnemonics, notes, code page and connection timeouts. The timeouts are
	 * kept in milliseconds and shown in whole seconds.
	 */
	private final class GeneralPage extends SettingsPage {
		private JTextField nameField, descField, mnemonicField;
		private JTextArea notesArea;
		private JComboBox codepageCombo;
		private NumberField socketConnField, sslConnField, socketIoField, connField;
		
		public final String getTitle() {
			return Lang.getEscapedString("set.general.title");
		}
		
		public final String getHint() {
			return Lang.getStringOrEmpty("set.general.tooltip");
		}
		
		public final void buildComponent() {
			if (component != null) return;
			
			int y = 0;
			SizedPanel panel = new SizedPanel();
			component = panel;
			
			JLabel label = new FormLabel(Lang.getEscapedString(
				"set.general.name") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			nameField = new JTextField(name, 20);
			addToGrid(panel, nameField, 1, y++, 2, 1, 1, 0);
			
			label = new FormLabel(Lang.getEscapedString(
				"set.general.description") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			descField = new JTextField(description, 20);
			addToGrid(panel, descField, 1, y++, 2, 1, 1, 0);
			
			label = new FormLabel(Lang.getEscapedString(
				"set.general.mnemonics") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			mnemonicField = new JTextField(mnemonics, 20);
			addToGrid(panel, mnemonicField, 1, y++, 2, 1, 1, 0);
			
			notesArea = new JTextArea(notes, 3, 20);
			JScrollPane scroll = new JScrollPane(notesArea);
			GridPanel2 temp = new GridPanel2(false);
			temp.addComponent(scroll, 0, 0, 1, 1, 1, 1);
			temp.setBorder(BorderFactory.createTitledBorder(
				Lang.getDecodedString("set.general.notes")));
			addToGrid(panel, temp, 0, y++, 3, 1, 1, 0);
			
			label = new FormLabel(
				Lang.getEscapedString("set.general.codepage") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			// getCodePages returns a flat array of pairs. Even indices are shown in the combo, and
			// the odd index after each one is the charset actually used, so combo index 1 maps to
			// pages[3].
			Vector temp2 = new Vector();
			String[] pages = WindowManager.getCodePages();
			for (int i = 0; i < pages.length; i += 2) { 
				temp2.addElement(pages[i]);
			}
			codepageCombo = new JComboBox(temp2);
			// Editable so that any charset name can be typed. A typed value has no list index and
			// is used as typed.
			codepageCombo.setEditable(true);
			codepageCombo.setSelectedItem(codePage);
			addToGrid(panel, codepageCombo, 1, y++, 2, 1, 1, 0);
			
			String secs = " " + Lang.getStringOrEmpty("base.secShort");
			socketConnField = new NumberField(socketTimeout / 1000, 4);
			socketConnField.setMinimum(1);
			label = new FormLabel(Lang.getEscapedString(
				"set.general.socketConnTO") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			addToGrid(panel, socketConnField, 1, y, 1, 1, 0, 0);
			addToGrid(panel, new JLabel(secs), 2, y++, 1, 1, 0, 0);

			sslConnField = new NumberField(sslTimeout / 1000, 4);
			sslConnField.setMinimum(1);
			label = new FormLabel(Lang.getEscapedString(
				"set.general.sslSocketConnTO") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			addToGrid(panel, sslConnField, 1, y, 1, 1, 0, 0);
			addToGrid(panel, new JLabel(secs), 2, y++, 1, 1, 0, 0);

			socketIoField = new NumberField(ioTimeout / 1000, 4);
			socketIoField.setMinimum(0);
			label = new FormLabel(Lang.getEscapedString(
				"set.general.socketIOTO") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			addToGrid(panel, socketIoField, 1, y, 1, 1, 0, 0);
			addToGrid(panel, new JLabel(secs), 2, y++, 1, 1, 0, 0);

			connField = new NumberField(connectTimeout / 1000, 4);
			connField.setMinimum(1);
			label = new FormLabel(Lang.getEscapedString(
				"set.general.connTO") + ": ");
			addToGrid(panel, label, 0, y, 1, 1, 0, 0);
			addToGrid(panel, connField, 1, y, 1, 1, 0, 0);
			addToGrid(panel, new JLabel(secs), 2, y++, 1, 1, 0, 0);
		}
		
		public final void refresh() {
			nameField.setText(name);
			descField.setText(description);
			mnemonicField.setText(mnemonics);
			notesArea.setText(notes);
			codepageCombo.setSelectedItem(codePage);
			socketConnField.setValue(socketTimeout / 1000);
			sslConnField.setValue(sslTimeout / 1000);
			socketIoField.setValue(ioTimeout / 1000);
			connField.setValue(connectTimeout / 1000);
		}
		
		/**
		 * Requires a non-empty name, though spaces alone pass. It then resolves the code page the
		 * same way reset does and checks it with isValidCharset, followed by the four timeout
		 * fields in screen order.
		 */
		public final boolean handleEvent(MutableString error, ValueHolder focus) {
			String name = nameField.getText();
			if (name == null || name.length() == 0) {
				error.value = Lang.getStringOrEmpty("set.general.errTabName");
				focus.value = nameField;
				return false;
			}
			
			String page;
			int sel = codepageCombo.getSelectedIndex();
			if (sel == -1) {
				page = (String)codepageCombo.getSelectedItem();
				if (page == null) {
					error.value = Lang.getStringOrEmpty("set.general.errNoCP");
					focus.value = codepageCombo;
					return false;
				}
			} else {
				String[] pages = WindowManager.getCodePages();
				page = pages[(sel * 2) + 1];
			}
			
			if (!isValidCharset(page)) {
				error.value = Lang.getStringOrEmpty("set.general.errCP");
				focus.value = codepageCombo;
				return false;
			}
			
			if (!socketConnField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.general.errSocketConnTO");
				focus.value = socketConnField;
				return false;
			}
			
			if (!sslConnField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.general.errSSLSocketConnTO");
				focus.value = sslConnField;
				return false;
			}
			
			if (!socketIoField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.general.errSocketIOTO");
				focus.value = socketIoField;
				return false;
			}
			
			if (!connField.isTextValid()) {
				error.value = Lang.getStringOrEmpty("set.general.errConnTO");
				focus.value = connField;
				return false;
			}
			return true;
		}
		
		/**
		 * When the code page differs, ignoring case, from the stored one, the localized infCP
		 * status text is shown before saving. Name, description and mnemonics go through update so
		 * that listeners hear of a change, while the other fields are set directly. Seconds times
		 * 1000 give milliseconds, so 15 becomes 15000.
		 */
		public final void reset() {
			String name = nameField.getText();
			int sel = codepageCombo.getSelectedIndex();
			String page;
			if (sel == -1) {
				page = (String)codepageCombo.getSelectedItem();
			} else {
				String[] pages = WindowManager.getCodePages();
				page = pages[(sel * 2) + 1];
			}
			if (!codePage.equalsIgnoreCase(page)) {
				showStatus(Lang.getStringOrEmpty("set.general.infCP"));
			}
			ServerConfig.this.update(name, descField.getText(), mnemonicField.getText());
			notes = notesArea.getText();
			codePage = page;
			socketTimeout = socketConnField.intValue() * 1000;
			sslTimeout = sslConnField.intValue() * 1000;
			ioTimeout = socketIoField.intValue() * 1000;
			connectTimeout = connField.intValue() * 1000;	
		}
	}
}
