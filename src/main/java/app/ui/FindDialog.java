/*
 * Shows a find dialog while it is being constructed and moves the selection of a text component to
 * matches of the typed text. build keeps the component, the start text and the mode, adds only the
 * controls the flags ask for, and shows the dialog; Find Next calls findNext. findNext and
 * getCeObject both run readInput first, so searchText and mode follow the controls, and a caller
 * can read them through getSearchText and getMode after Close or the close box has run
 * getCeObject.
 */
package app.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import app.lang.Lang;

/**
 * Finds text in a text component and selects each match, searching forward or backward from the
 * selection, with or without matching case. The flags say which options are offered (1 the
 * direction, 2 match case); the mode holds the chosen options (1 backward, 2 match case).
 */
public class FindDialog extends BaseDialog {
	/**
	 * DIRECTION and MATCH_CASE are bits of the flags argument, while BACKWARD and MATCH_CASE are
	 * bits of the mode, so the value 1 means direction in one and backward in the other.
	 */
	public static final int DIRECTION = 1;
	public static final int MATCH_CASE = 2;
	public static final int BACKWARD = 1;

	private JTextComponent text;
	private JComboBox searchBox;
	private JCheckBox caseBox;
	private JRadioButton backwardButton;
	private String searchText;
	/**
	 * Only bits 1 and 2 are ever changed here; other bits of the given mode are kept and returned
	 * by getMode.
	 */
	private int mode;

	public FindDialog(Frame owner, int type, JTextComponent text, int flags,
		String[] history, String match, int mode) {
		super(owner, Lang.getDecodedString("ui.find.title"), type);
		build(text, flags, history, match, mode);
	}

	public FindDialog(Dialog owner, int type, JTextComponent text, int flags,
		String[] history, String match, int mode) {
		super(owner, Lang.getDecodedString("ui.find.title"), type);
		build(text, flags, history, match, mode);
	}

	private void build(JTextComponent text, int flags, String[] history, String match, int mode) {
		this.text = text;
		this.mode = mode;
		searchText = match;
		// Closing the window goes through getCeObject, like Close, so the controls are still read
		// before disposal.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				getCeObject();
			}
		});

		GridPanel2 panel = new GridPanel2();
		addToLayout(panel, new FormLabel(Lang.getEscapedString("ui.find.text") + ": "), 0, 0, 1, 1, 0, 0);
		searchBox = new JComboBox(history);
		searchBox.setEditable(true);
		// The combo box is editable, so the match shows in its editor even when it is not among
		// the history items.
		searchBox.setSelectedItem(match);
		addToLayout(panel, searchBox, 1, 0, 2, 1, 1, 0);
		// Without bit 2 in the flags there is no checkbox, caseBox stays null, and readInput keeps
		// the match-case bit of the mode as given.
		if ((flags & MATCH_CASE) != 0) {
			caseBox = new JCheckBox(Lang.getStringOrEmpty("ui.find.matchCase"), (mode & MATCH_CASE) != 0);
			caseBox.setMnemonic(Lang.getChar("ui.find.matchCaseChar"));
			addToLayout(panel, caseBox, 0, 1, 1, 1, 0, 0);
		}
		if ((flags & DIRECTION) != 0) {
			JRadioButton forwardButton = new JRadioButton(Lang.getStringOrEmpty("ui.find.forward"), (mode & BACKWARD) == 0);
			forwardButton.setMnemonic(Lang.getChar("ui.find.forwardChar"));
			backwardButton = new JRadioButton(Lang.getStringOrEmpty("ui.find.backward"), (mode & BACKWARD) != 0);
			backwardButton.setMnemonic(Lang.getChar("ui.find.backwardChar"));
			ButtonGroup group = new ButtonGroup();
			group.add(forwardButton);
			group.add(backwardButton);
			addToLayout(panel, forwardButton, 1, 1, 1, 1, 0, 0);
			addToLayout(panel, backwardButton, 2, 1, 1, 1, 0, 0);
		}
		getContentPane().add("Center", panel);

		JPanel buttons = new JPanel();
		JButton findButton = new JButton(Lang.getStringOrEmpty("ui.find.findNext"));
		findButton.setMnemonic(Lang.getChar("ui.find.findNextChar"));
		findButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNext();
			}
		});
		buttons.add(findButton);
		JButton closeButton = new JButton(Lang.getStringOrEmpty("ui.button.close"));
		closeButton.setMnemonic(Lang.getChar("ui.button.closeChar"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getCeObject();
			}
		});
		buttons.add(closeButton);
		getContentPane().add("South", buttons);
		setDefaultButton(findButton);

		pack();
		centerOnParent();
		setVisible(true);
	}

	/** Reads the search text and the chosen options from the controls. */
	private void readInput() {
		// The editor's item is read, not the selected item, so typed text not yet committed is
		// searched; a null item becomes an empty string, which findNext rejects.
		Object item = searchBox.getEditor().getItem();
		searchText = item != null ? item.toString() : "";
		if (caseBox != null) {
			mode = caseBox.isSelected() ? mode | MATCH_CASE : mode & ~MATCH_CASE;
		}
		if (backwardButton != null) {
			mode = backwardButton.isSelected() ? mode | BACKWARD : mode & ~BACKWARD;
		}
	}

	/**
	 * Selects the next match after the selection (or the one before it, searching backward).
	 * Returns false and says so when there is none.
	 */
	public boolean findNext() {
		readInput();
		int length = searchText.length();
		// An empty search returns false without the not-found message.
		if (length == 0) {
			return false;
		}
		Document doc = text.getDocument();
		String content;
		try {
			content = doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			return false;
		}
		// Case is ignored unless the match-case bit is set.
		boolean ignoreCase = (mode & MATCH_CASE) == 0;
		if ((mode & BACKWARD) != 0) {
			// The start is one before the selection start and never past the last place a whole
			// match fits. Example: content abcabc, search abc, selection 3 to 6: start is min(2,
			// 3) = 2, positions 2 and 1 fail, 0 matches and 0 to 3 is selected. With the selection
			// at 0 the loop never runs.
			for (int i = Math.min(text.getSelectionStart() - 1, content.length() - length); i >= 0; i--) {
				if (content.regionMatches(ignoreCase, i, searchText, 0, length)) {
					select(i, i + length);
					return true;
				}
			}
		} else {
			// Starting at the selection end skips a match that is already selected, and there is
			// no wrap: in abcabc with 0 to 3 selected the hit is 3 to 6, and the next call finds
			// nothing.
			for (int i = text.getSelectionEnd(); i + length <= content.length(); i++) {
				if (content.regionMatches(ignoreCase, i, searchText, 0, length)) {
					select(i, i + length);
					return true;
				}
			}
		}
		showInfo(Lang.formatOne("ui.find.notFound", searchText));
		return false;
	}

	private void select(int start, int end) {
		text.select(start, end);
		// Shows the selection even while the focus stays in the dialog.
		text.getCaret().setSelectionVisible(true);
	}

	public boolean getCeObject() {
		readInput();
		setVisible(false);
		dispose();
		return true;
	}

	/** The text searched for last, or the text in the field when the dialog closed. */
	public String getSearchText() {
		return searchText;
	}

	/** The chosen options: 1 backward, 2 match case. */
	public int getMode() {
		return mode;
	}
}
