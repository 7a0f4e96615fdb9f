/*
 * Builds and shows a prompt dialog whose parts are chosen by bits in flags: input kind, button
 * set, icon, deferred building, a password confirmation row and a non-empty check. Constructors
 * store their arguments and, unless bit 0x200 is set, call createContents, which assembles, packs,
 * centers and shows the dialog. Every button and closing the window end in close, which records a
 * result code, then hides and disposes the dialog.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import app.lang.Lang;
import app.util.StringUtil;

public class MessageDialog extends BaseDialog {
	private int flags;
	private String title;
	private String message;
	private JTextField inputField;
	private JTextField confirmField;
	private String label;
	private String initialText;
	private String confirmLabel;
	private int columns;
	private JButton okButton;
	private JButton cancelButton;
	private JButton yesButton;

	/**
	 * Stays -1 until close runs; then 0 means OK, 1 Cancel or window closing, 2 Yes and 3 No.
	 */
	public int result = -1;
	public boolean confirmed = false;

	/** @param columns number of columns of input */
	public MessageDialog(Frame owner, String name, String windowTitle, String label,
		String initialText, int flags, int columns, String message) {
		super(owner, name, 2);
		// Every field is stored before createContents runs, because the build methods read flags,
		// title, label, initialText, columns and message.
		title = windowTitle;
		this.label = label;
		this.initialText = initialText;
		this.flags = flags;
		this.columns = columns;
		this.message = message;
		// flag 0x200 defers building the dialog
		if ((flags & 0x200) != 0x200)
			createContents();
	}

	public MessageDialog(Frame owner, String name, String windowTitle, String label,
		String initialText, int flags, int columns) {
		this(owner, name, windowTitle, label, initialText, flags, columns, null);
	}

	/**
	 * Passes a null label, so buildInputPanel lets the input field span two grid columns with no
	 * form label beside it.
	 */
	public MessageDialog(Frame owner, String name, String windowTitle, String initialText,
		int flags, int columns, String message) {
		this(owner, name, windowTitle, null, initialText, flags, columns, message);
	}

	public MessageDialog(Frame owner, String name, String windowTitle, String initialText,
		int flags, int columns) {
		this(owner, name, windowTitle, initialText, flags, columns, null);
	}

	// -- Dialog versions

	public MessageDialog(Dialog owner, String name, String windowTitle, String label,
		String initialText, int flags, int columns, String message) {
		// As with the Frame constructor, flag 0x200 defers building the dialog.
		super(owner, name, 2);
		title = windowTitle;
		this.label = label;
		this.initialText = initialText;
		this.flags = flags;
		this.columns = columns;
		this.message = message;
		if ((flags & 0x200) != 0x200)
			createContents();
	}

	public MessageDialog(Dialog owner, String name, String windowTitle, String initialText,
		int flags, int columns, String message) {
		this(owner, name, windowTitle, null, initialText, flags,
			columns, message);
	}

	public MessageDialog(Dialog owner, String name, String windowTitle, String initialText,
		int flags, int columns) {
		this(owner, name, windowTitle, initialText, flags, columns,
			null);
	}

	/**
	 * Public so a caller who passed bit 0x200 can build and show the dialog later.
	 */
	public final void createContents() {
		addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				// Closing the window counts as Cancel, since getCeObject calls onCancel, which
				// sets result 1.
				getCeObject();
			}
		});
		setResizable(true);
		Container cp = getContentPane();
		JPanel buttonPanel = buildButtons();
		JPanel iconPanel = buildIcon();
		// Both helpers run before anything is added, because the title alignment in the input
		// panel depends on whether an icon panel exists.
		cp.add(BorderLayout.CENTER, buildInputPanel(iconPanel != null));
		if (iconPanel != null) {
			cp.add(BorderLayout.WEST, iconPanel);
		}
		// if there's a message to show
		if (message != null) {
			// we need a panel to contain the buttons and message
			GridPanel2 buttonsAndMessage = new GridPanel2(false);
			// With a message, the south region holds a two-row grid: buttons on row 0 and the red,
			// centered message on row 1.
			JLabel messageLabel = new JLabel(message);
			buttonsAndMessage.addComponent(buttonPanel, 0, 0, 1, 1, 1.0, 0.0);
			messageLabel.setForeground(Color.red);
			messageLabel.setHorizontalAlignment(JLabel.CENTER);
			buttonsAndMessage.addComponent(messageLabel, 0, 1, 1, 1, 1.0,  0.0);
			cp.add(BorderLayout.SOUTH, buttonsAndMessage);
		} else {
			cp.add(BorderLayout.SOUTH, buttonPanel);
		}

		pack();
		centerOnParent();
		setVisible(true);
	}

	/**
	 * Only the first matching button bit counts, tested as 4, then 8, then 0x10; with none, OK and
	 * Cancel are made. For example flags 0x18 has bit 8 set, so only Yes and No appear.
	 */
	private JPanel buildButtons() {
		JPanel buttons = new JPanel();
		JButton primaryButton = null;
		// Create any buttons
		if ((flags & 4) == 4) {
			okButton = createOkButton(buttons);
			primaryButton = okButton;
		} else if ((flags & 8) == 8) {
			yesButton = createYesButton(buttons);
			createNoButton(buttons);
			primaryButton = yesButton;
		} else if ((flags & 0x10) == 0x10) {
			yesButton = createYesButton(buttons);
			createNoButton(buttons);
			cancelButton = createCancelButton(buttons);
			// In the Yes/No/Cancel set the default button is Cancel, not Yes.
			primaryButton = cancelButton;
		} else {
			// assume OK/Cancel button config
			okButton = createOkButton(buttons);
			cancelButton = createCancelButton(buttons);
			primaryButton = okButton;
		}
		if (primaryButton != null) {
			setDefaultButton(primaryButton);
		}
		return buttons;
	}

	/**
	 * Each create helper adds its button to the panel in call order and wires its click to the
	 * matching on handler.
	 */
	private JButton createOkButton(JPanel buttons) {
		JButton okButton = new JButton(Lang.getStringOrEmpty("ui.button.ok"));
		okButton.setMnemonic(Lang.getChar("ui.button.okChar"));
		okButton.setDefaultCapable(true);
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		buttons.add(okButton);
		return okButton;
	}

	private JButton createCancelButton(JPanel buttons) {
		JButton cancelButton = new JButton(Lang.getStringOrEmpty("ui.button.cancel"));
		cancelButton.setMnemonic(Lang.getChar("ui.button.cancelChar"));
		cancelButton.setDefaultCapable(true);
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		buttons.add(cancelButton);
		return cancelButton;
	}

	private JButton createYesButton(JPanel buttons) {
		JButton yesButton = new JButton(Lang.getStringOrEmpty("ui.button.yes"));
		yesButton.setMnemonic(Lang.getChar("ui.button.yesChar"));
		yesButton.setDefaultCapable(true);
		yesButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onYes();
			}
		});
		buttons.add(yesButton);
		return yesButton;
	}

	private JButton createNoButton(JPanel buttons) {
		JButton noButton = new JButton(Lang.getStringOrEmpty("ui.button.no"));
		noButton.setMnemonic(Lang.getChar("ui.button.noChar"));
		noButton.setDefaultCapable(true);
		noButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onNo();
			}
		});
		buttons.add(noButton);
		return noButton;
	}

	/** Create a small dialog icon column if requested */
	private JPanel buildIcon() {
		// Icon bits are tested as 0x20, 0x40, 0x80, then 0x100, and the first one set picks the
		// look-and-feel icon; with none set, or no icon for that key, null is returned and no west
		// panel is added.
		String key = null;
		Icon iconImage = null;
		if ((flags & 0x20) == 0x20) {
			key = "OptionPane.informationIcon";
			iconImage = UIManager.getIcon(key);
		} else if ((flags & 0x40) == 0x40) {
			key = "OptionPane.questionIcon";
			iconImage = UIManager.getIcon(key);
		} else if ((flags & 0x80) == 0x80) {
			key = "OptionPane.warningIcon";
			iconImage = UIManager.getIcon(key);
		} else if ((flags & 0x100) == 0x100) {
			key = "OptionPane.errorIcon";
			iconImage = UIManager.getIcon(key);
		}
		if (iconImage == null) return null;

		JPanel p = new JPanel();
		p.add(new JLabel(iconImage));
		return p;
	}

	private JPanel buildInputPanel(boolean hasIcon) {
		// gridy advances after each filled row; a title, a labeled password field and bit 0x400
		// give rows 0, 1 and 2 for title, label plus field, and confirm label plus field.
		GridPanel2 p = new GridPanel2();
		int gridy = 0;
		// label the page
		if (title != null) {
			TitleLabel titleLabel = new TitleLabel(title,
				hasIcon ? SwingConstants.LEFT : SwingConstants.CENTER);
			addToLayout(p, titleLabel, 0, gridy++, 2, 1, 1.0, 0.0);
		}
		// Bit 2 wins over bit 1 and gives a masked field; with neither bit, inputField stays null
		// and no input row is added.
		if ((flags & 2) == 2) {
			inputField = new JPasswordField(this.initialText, columns);
		} else if ((flags & 1) == 1) {
			inputField = new JTextField(this.initialText, columns);
		}
		if (inputField != null) {
			if (label != null) {
				addToLayout(p, new FormLabel(label), 0, gridy, 1, 1, 0.0, 0.0);
				addToLayout(p, inputField, 1, gridy++, 1, 1, 1.0, 0.0);
			} else {
				addToLayout(p, inputField, 1, gridy++, 2, 1, 1.0, 0.0);
			}
		}
		// The confirmation row needs both bits 2 and 0x400; bit 0x400 alone adds nothing.
		if ((flags & 2) == 2
			&& (flags & 0x400) == 0x400) {
			confirmField = new JPasswordField("", columns);
			// The confirm label is built from the ui.confirm text with a trailing colon and space
			// the first time it is needed.
			if (confirmLabel == null) {
				confirmLabel = Lang.getEscapedString("ui.confirm") + ": ";
			}
			addToLayout(p, new FormLabel(confirmLabel), 0, gridy, 1, 1, 0.0, 0.0);
			addToLayout(p, confirmField, 1, gridy++, 1, 1, 1.0, 0.0);
		}
		return p;
	}

	public final String getInput() {
		// Requires an input field: with neither bit 1 nor 2 set, inputField is null and this call
		// throws NullPointerException.
		return inputField.getText();
	}

	public final boolean isConfirmed() {
		// Counts both OK (0) and Yes (2) as agreement, whereas the confirmed field is true only
		// for OK.
		if (result == 0 || result == 2) return true;
		return false;
	}

	public final boolean hasInputField() {
		if (inputField != null)
			return true;
		return false;
	}

	public final boolean getCeObject() {
		return onCancel();
	}

	protected boolean validateInput() {
		String text;
		// A mismatch between the two password fields shows an error, empties only the confirm
		// field, and returns false so onOk skips close and the dialog stays open for another try.
		if ((flags & 0x400) == 0x400 && confirmField != null) {
			if (!StringUtil.equalsNullSafe(inputField.getText(), confirmField.getText())) {
				showError(Lang.getStringOrEmpty("ui.errConfirm"));
				confirmField.setText("");
				return false;
			}
		}
		// Bit 0x800 rejects empty input, but passes when there is no input field at all.
		if ((flags & 0x800) == 0x800) {
			if (inputField != null &&
				((text = inputField.getText()) == null || text.length() == 0)) {
				showError(Lang.getStringOrEmpty("ui.errEmpty"));
				return false;
			}
		}
		return true;
	}

	private void close(int result) {
		this.result = result;
		// Both fields are set before the dialog is hidden and disposed, so they still hold the
		// outcome once it is gone.
		confirmed = (this.result == 0);
		setVisible(false);
		dispose();
	}

	protected final boolean onOk() {
		if (!validateInput())
			return false;
		close(0);
		return true;
	}

	protected final boolean onCancel() {
		close(1);
		return true;
	}

	protected final boolean onYes() {
		close(2);
		return true;
	}

	protected final boolean onNo() {
		close(3);
		return true;
	}
}
