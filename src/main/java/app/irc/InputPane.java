/*
 * Provides the multi-line chat input box: a styled text pane whose key bindings, popup menu and
 * formatting actions edit IRC-style formatting, and whose overridden getText turns the styled runs
 * back into formatted text through ColorStyleFormatter. Keys registered in the constructor arrive
 * in actionPerformed as command names, which it dispatches to the same private helpers the popup
 * menu items call. The format toggles read an "on"/"off" marker from the caret's input attributes
 * and write the flipped marker and its visible style through
 * StyledTextAction.setCharacterAttributes. Command history browsing shares historyIndex and
 * savedInput with submit, which resets both after the handler takes the input.
 */
package app.irc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import app.lang.Lang;
import sound.SoundPlayer;
import app.ui.Refreshable;
import app.ui.UiUtils;
import app.util.MutableInt;

public final class InputPane extends JTextPane implements ActionListener, Refreshable
{
	/**
	 * When null, Enter is not bound, submit and pasteSelection do nothing, the paste-selection
	 * items are left out of the popup and no handler items are appended to it.
	 */
	private OutputView inputHandler;
	/**
	 * Tab is bound only when this is non-null; completeWord asks it for the replacement of the
	 * word at the caret.
	 */
	private WindowManager.FrameOwner completer;
	/**
	 * Ctrl+Up and Ctrl+Down are bound only when this is non-null, and the two history methods read
	 * it without a null check.
	 */
	private WindowManager.FrameOwner history;
	private ChatToolbarPanel caretListener;
	/**
	 * Selects which formatting works: 1 enables bold, underline, reverse, plain and color; 2 and 3
	 * add italic, strike and link, with 3 moving those three into a submenu. Levels 1 and 3 pick
	 * colors from Message.paletteAlt and level 2 from Message.palette; any other value disables
	 * every toggle and the color picker.
	 */
	private int formatLevel;
	private Style defaultStyle;

	/**
	 * Kept so the popup items can show the same accelerators that the constructor registered as
	 * keyboard bindings.
	 */
	private KeyStroke copyKey;
	private KeyStroke cutKey;
	private KeyStroke pasteKey;

	private KeyStroke boldKey;
	private KeyStroke underlineKey;
	private KeyStroke italicKey;
	private KeyStroke strikeKey;
	private KeyStroke reverseKey;
	private KeyStroke colorKey;
	private KeyStroke linkKey;
	private KeyStroke plainKey;

	private IrcDocument document;
	private StyledEditorKit editorKit;

	/**
	 * -1 means the live input is shown; 0 to count-1 is the history entry on screen. savedInput
	 * holds the live input captured when browsing starts, so wrapping past either end can bring it
	 * back.
	 */
	private int historyIndex = -1;
	private String savedInput = null;

	public InputPane(OutputView inputHandler, WindowManager.FrameOwner completer,
			WindowManager.FrameOwner history, ChatToolbarPanel caretListener,
			int formatLevel)
	{
		super(new IrcDocument(-1, 1, false));

		this.inputHandler = inputHandler;
		this.completer = completer;
		this.history = history;
		this.caretListener = caretListener;
		this.formatLevel = formatLevel;

		// The cast holds because the constructor passed an IrcDocument to the superclass.
		this.document = (IrcDocument)this.getDocument();
		this.editorKit = this.getStyledEditorKit();
		Font oldFont = this.getFont();
		int size = oldFont.getSize();
		String monoFamily = IrcDocument.monoFont.getFamily();
		// Keeps the inherited font size and switches only the family to the monospaced one.
		this.setFont(new Font(monoFamily, Font.PLAIN, size));

		Color fg = IrcDocument.palette[0];
		Color bg = IrcDocument.palette[1];

		// The input attributes and the "default" style get the same colors and font, so typed text
		// and text inserted with the default style look alike.
		MutableAttributeSet in = this.editorKit.getInputAttributes();
		StyleConstants.setForeground(in, fg);
		StyleConstants.setBackground(in, bg);
		StyleConstants.setFontFamily(in, monoFamily);
		StyleConstants.setFontSize(in, size);

		this.defaultStyle = this.getStyle("default");
		StyleConstants.setForeground(this.defaultStyle, fg);
		StyleConstants.setBackground(this.defaultStyle, bg);
		StyleConstants.setFontFamily(this.defaultStyle, monoFamily);
		StyleConstants.setFontSize(this.defaultStyle, size);

		this.setBackground(bg);

		if (inputHandler != null)
		{
			// registerKeyboardAction delivers the string given here as the action command, which
			// is what actionPerformed compares against.
			this.bindKey(KeyStroke.getKeyStroke("ENTER"), "enter");
		}

		if (completer != null)
		{
			this.bindKey(KeyStroke.getKeyStroke("TAB"), "tab");
		}

		// Each formatting key is Ctrl plus the letter, for example Ctrl+B for "bold".
		this.boldKey = this.bindKeyCode(KeyEvent.VK_B, "bold");
		this.underlineKey = this.bindKeyCode(KeyEvent.VK_U, "underline");
		this.italicKey = this.bindKeyCode(KeyEvent.VK_I, "italic");
		this.strikeKey = this.bindKeyCode(KeyEvent.VK_S, "strike");
		this.reverseKey = this.bindKeyCode(KeyEvent.VK_R, "reverse");
		this.colorKey = this.bindKeyCode(KeyEvent.VK_K, "color");
		this.linkKey = this.bindKeyCode(KeyEvent.VK_L, "link");
		this.plainKey = this.bindKeyCode(KeyEvent.VK_O, "plain");

		this.copyKey = this.bindKey(KeyStroke.getKeyStroke(
			KeyEvent.VK_INSERT, InputEvent.CTRL_MASK), "copy");
		this.cutKey = this.bindKey(KeyStroke.getKeyStroke(
			KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK), "cut");
		this.pasteKey = this.bindKey(KeyStroke.getKeyStroke(
			KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK), "paste");

		if (history != null)
		{
			// bindKeyCode adds Ctrl, so history needs Ctrl+Up or Ctrl+Down and the plain arrow
			// keys still move the caret between lines.
			this.bindKeyCode(KeyEvent.VK_UP, "prev command");
			this.bindKeyCode(KeyEvent.VK_DOWN, "next command");
		}

		// All three mouse events are forwarded because which one reports isPopupTrigger differs by
		// platform; showPopupMenu ignores the rest.
		this.addMouseListener(new MouseAdapter()
		{
			public final void mouseClicked(MouseEvent event)
			{
				InputPane.this.showPopupMenu(event);
			}

			public final void mousePressed(MouseEvent event)
			{
				InputPane.this.showPopupMenu(event);
			}

			public final void mouseReleased(MouseEvent event)
			{
				InputPane.this.showPopupMenu(event);
			}
		});

		if (caretListener != null)
		{
			this.addCaretListener(new CaretListener()
			{
				public final void caretUpdate(CaretEvent event)
				{
					// The mark is the selection anchor; with no selection it equals the caret
					// position, so the label shows where typing happens.
					int inputPosition = event.getMark();

					if (InputPane.this.caretListener != null)
					{
						InputPane.this.caretListener.setCaretLabel(
							InputPane.this.getLineNumber(inputPosition),
							InputPane.this.getColumn(inputPosition));
					}
				}
			});
		}
	}

	/**
	 * Binds with WHEN_FOCUSED, so the keys fire only while this pane has focus, and returns the
	 * stroke so callers can keep it for menu accelerators.
	 */
	private KeyStroke bindKey(KeyStroke key, String actionName)
	{
		this.registerKeyboardAction(this, actionName, key,
			WHEN_FOCUSED);
		return key;
	}

	private KeyStroke bindKeyCode(int keyCode, String actionName)
	{
		KeyStroke key = KeyStroke.getKeyStroke(
			keyCode, InputEvent.CTRL_MASK);
		this.bindKey(key, actionName);
		return key;
	}

	/**
	 * Keeps the width the superclass computes but fixes the height at three text lines plus the
	 * top and bottom insets.
	 */
	public final Dimension getPreferredScrollableViewportSize()
	{
		Dimension result = super.getPreferredScrollableViewportSize();
		FontMetrics metrics = this.getFontMetrics(this.getFont());
		int lineHeight = metrics.getHeight();
		Insets insets = this.getInsets();

		// For example a line height of 15 and insets of 2 and 2 give 3 * 15 + 4 = 49 pixels.
		result.height = 3 * lineHeight + insets.top + insets.bottom;

		return result;
	}

	public final boolean hasHandler()
	{
		return (this.inputHandler != null);
	}

	public final boolean hasHistory()
	{
		return (this.history != null);
	}

	/**
	 * Builds a new menu on each popup trigger from the current state: copy and cut need a
	 * selection, paste needs text on the system clipboard, and a disabled pane shows no menu.
	 */
	private void showPopupMenu(MouseEvent event)
	{
		if (!event.isPopupTrigger() || !this.isEnabled())
		{
			return;
		}

		JPopupMenu popup = new JPopupMenu();

		if (this.getSelectionStart() != this.getSelectionEnd())
		{
			JMenuItem i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuCopy"),
				Lang.getChar("ui.input.menuCopyChar"));
			i.setAccelerator(this.copyKey);
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.copySelection();
				}
			});
			popup.add(i);

			i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuCut"),
				Lang.getChar("ui.input.menuCutChar"));
			i.setAccelerator(this.cutKey);
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.cutSelection();
				}
			});
			popup.add(i);
		}

		Clipboard clip =
			Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable data = clip.getContents(this);

		if ((data != null) &&
			data.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
			JMenuItem i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuPaste"),
				Lang.getChar("ui.input.menuPasteChar"));
			i.setAccelerator(this.pasteKey);
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.pasteClipboard();
				}
			});
			popup.add(i);
		}

		// Both paste-selection items need a handler whose view has a selection. pasteSelection
		// checks the same condition again.
		if ((this.inputHandler != null) && this.inputHandler.hasSelection())
		{
			JMenuItem i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuPasteSel"),
				Lang.getChar("ui.input.menuPasteSelChar"));
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.pasteSelection(false);
				}
			});
			popup.add(i);

			i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuPasteSelStyle"),
				Lang.getChar("ui.input.menuPasteSelStyleChar"));
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.pasteSelection(true);
				}
			});
			popup.add(i);
		}

		JMenuItem i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuSelAll"),
			Lang.getChar("ui.input.menuSelAllChar"));
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.selectAllText();
			}
		});
		popup.add(i);

		popup.addSeparator();

		i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuClear"),
			Lang.getChar("ui.input.menuClearChar"));
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.clearText();
			}
		});
		popup.add(i);

		popup.addSeparator();

		i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuBold"),
			Lang.getChar("ui.input.menuBoldChar"));
		// Bold, underline, reverse, color and plain are listed at every format level; the methods
		// they call check formatLevel themselves and do nothing when it is unsupported.
		i.setAccelerator(this.boldKey);
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.toggleBold();
			}
		});
		popup.add(i);

		i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuUnderline"),
			Lang.getChar("ui.input.menuUnderlineChar"));
		i.setAccelerator(this.underlineKey);
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.toggleUnderline();
			}
		});
		popup.add(i);

		// Italic, strike and link appear only at levels 2 and 3; sub stays null at level 2, so the
		// items go straight into the popup.
		if ((this.formatLevel == 3) || (this.formatLevel == 2))
		{
			JMenu sub = null;

			if (this.formatLevel == 3)
			{
				sub = new JMenu(
					Lang.getEscapedString("ui.input.menuExtended"));
				sub.setMnemonic(
					Lang.getChar("ui.input.menuExtendedChar"));
				popup.add(sub);
			}

			i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuItalic"),
				Lang.getChar("ui.input.menuItalicChar"));
			i.setAccelerator(this.italicKey);
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.toggleItalic();
				}
			});
			if (sub != null)
			{
				sub.add(i);
			}
			else
			{
				popup.add(i);
			}

			i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuStrike"),
				Lang.getChar("ui.input.menuStrikeChar"));
			i.setAccelerator(this.strikeKey);
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.toggleStrike();
				}
			});
			if (sub != null)
			{
				sub.add(i);
			}
			else
			{
				popup.add(i);
			}

			i = new JMenuItem(
				Lang.getEscapedString("ui.input.menuLink"),
				Lang.getChar("ui.input.menuLinkChar"));
			i.setAccelerator(this.linkKey);
			i.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent event)
				{
					InputPane.this.toggleLink();
				}
			});
			if (sub != null)
			{
				sub.add(i);
			}
			else
			{
				popup.add(i);
			}
		}

		i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuReverse"),
			Lang.getChar("ui.input.menuReverseChar"));
		i.setAccelerator(this.reverseKey);
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.toggleReverse();
			}
		});
		popup.add(i);

		i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuColor") + "...",
			Lang.getChar("ui.input.menuColorChar"));
		i.setAccelerator(this.colorKey);
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.chooseColor();
			}
		});
		popup.add(i);

		i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuPlain"),
			Lang.getChar("ui.input.menuPlainChar"));
		i.setAccelerator(this.plainKey);
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.applyPlain();
			}
		});
		popup.add(i);

		i = new JMenuItem(
			Lang.getEscapedString("ui.input.menuClearStyles"),
			Lang.getChar("ui.input.menuClearStylesChar"));
		i.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent event)
			{
				InputPane.this.clearStyles();
			}
		});
		popup.add(i);

		// The handler appends its own items after the formatting ones.
		if (this.inputHandler != null)
		{
			this.inputHandler.populateMenu(popup);
		}

		popup.show(event.getComponent(), event.getX(), event.getY());
	}

	/**
	 * These wrappers let the key bindings and the popup items share one entry point each.
	 */
	private void copySelection()
	{
		super.copy();
	}

	private void cutSelection()
	{
		super.cut();
	}

	private void pasteClipboard()
	{
		super.paste();
	}

	/**
	 * With useStyles the handler copies its selection into this document at the caret with its own
	 * styling; without it only the selected plain text is inserted, with no extra spaces added.
	 */
	private void pasteSelection(boolean useStyles)
	{
		if (this.inputHandler == null)
		{
			return;
		}

		// Refused with an error sound when the view has no selection.
		if (!this.inputHandler.hasSelection())
		{
			SoundPlayer.play("error");
			return;
		}

		if (useStyles)
		{
			int insertPosition = this.getCaretPosition();
			Style styleToUse = this.getStyle("default");
			this.inputHandler.copySelectionTo(this.document,
				insertPosition, styleToUse);
		}
		else
		{
			this.insertHandlerText(
				this.inputHandler.getSelectedText());
		}
	}

	private void selectAllText()
	{
		super.selectAll();
	}

	private void clearText()
	{
		super.setText("");
	}

	/**
	 * Replaces the content with the unformatted text read through the superclass, not the
	 * formatted getText of this class.
	 */
	private void clearStyles()
	{
		this.setText(super.getText());
	}

	/**
	 * Command strings must match the names given to bindKey; an unknown command is ignored.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		String cmd = event.getActionCommand();

		if (cmd.equals("enter"))
		{
			this.submit();
		}
		else if (cmd.equals("tab"))
		{
			this.completeWord();
		}
		else if (cmd.equals("bold"))
		{
			this.toggleBold();
		}
		else if (cmd.equals("underline"))
		{
			this.toggleUnderline();
		}
		else if (cmd.equals("italic"))
		{
			this.toggleItalic();
		}
		else if (cmd.equals("strike"))
		{
			this.toggleStrike();
		}
		else if (cmd.equals("reverse"))
		{
			this.toggleReverse();
		}
		else if (cmd.equals("color"))
		{
			this.chooseColor();
		}
		else if (cmd.equals("link"))
		{
			this.toggleLink();
		}
		else if (cmd.equals("plain"))
		{
			this.applyPlain();
		}
		else if (cmd.equals("copy"))
		{
			this.copySelection();
		}
		else if (cmd.equals("cut"))
		{
			this.cutSelection();
		}
		else if (cmd.equals("paste"))
		{
			this.pasteClipboard();
		}
		else if (cmd.equals("prev command"))
		{
			this.showPreviousCommand();
		}
		else if (cmd.equals("next command"))
		{
			this.showNextCommand();
		}
	}

	/**
	 * Finds the word around the caret mark as the half-open range [prevSpace, nextSpace), asks the
	 * completer for its replacement, and swaps it in. super.getText is used so the offsets match
	 * the document rather than the formatted text.
	 */
	private void completeWord()
	{
		if (this.completer == null)
		{
			return;
		}

		String inputText = super.getText();
		int insertPosition = this.getCaret().getMark();
		int prevSpace = insertPosition;
		int nextSpace = insertPosition;

		if ((inputText == null) || (inputText.length() == 0))
		{
			// no change in prevSpace or nextSpace
		}
		else if (insertPosition == inputText.length())
		{
			if ((prevSpace > 0) && (inputText.charAt(prevSpace - 1) != ' '))
			{
				--prevSpace;
				while (prevSpace > 0)
				{
					if (inputText.charAt(prevSpace) == ' ')
					{
						break;
					}

					--prevSpace;
				}

				if (inputText.charAt(prevSpace) == ' ')
				{
					++prevSpace;
				}
			}
		}
		else
		{
			// Caret on a space: the word is the one ending right before it, and nextSpace stays at
			// the caret; if the previous character is also a space the range is empty.
			if (inputText.charAt(insertPosition) == ' ')
			{
				if ((insertPosition > 0) && (inputText.charAt(insertPosition - 1) != ' '))
				{
					--prevSpace;

					while (prevSpace > 0)
					{
						if (inputText.charAt(prevSpace) == ' ')
						{
							break;
						}

						--prevSpace;
					}

					if (inputText.charAt(prevSpace) == ' ')
					{
						++prevSpace;
					}
				}
			}
			else
			{
				// Caret inside a word: nextSpace moves forward to the next space or the text end
				// and prevSpace moves back past the word start. For "ab cd" with the caret at 4,
				// the range becomes [3, 5) and the word is "cd".
				while (nextSpace < inputText.length())
				{
					if (inputText.charAt(nextSpace) == ' ')
					{
						break;
					}

					++nextSpace;
				}

				while (prevSpace > 0)
				{
					if (inputText.charAt(prevSpace) == ' ')
					{
						break;
					}

					--prevSpace;
				}

				if (inputText.charAt(prevSpace) == ' ')
				{
					++prevSpace;
				}
			}
		}

		String currentString;
		String word;

		// An empty range passes a null word, and currentString is "" so any non-null replacement
		// gets inserted at the caret.
		if (prevSpace == nextSpace)
		{
			currentString = "";
			word = null;
		}
		else
		{
			word = inputText.substring(prevSpace,
				nextSpace);
			currentString = word;
		}

		inputText.substring(0, prevSpace);

		String replacement = this.completer.completeWord(
			prevSpace, word);

		if (replacement == null)
		{
			// no matches, so beep
			SoundPlayer.play("error");
		}
		else
		{
			// A replacement equal to the current word leaves the text and caret untouched;
			// otherwise the word is replaced and the caret is collapsed right after the new text.
			if (!currentString.equals(replacement))
			{
				this.setSelectionStart(prevSpace);
				this.setSelectionEnd(nextSpace);
				this.replaceSelection(replacement);

				int newPosition = prevSpace + replacement.length();
				this.setSelectionStart(newPosition);
				this.setSelectionEnd(newPosition);
			}
		}
	}

	/**
	 * The source is this pane, so getEditor in each action resolves to it and ColorAction's source
	 * check passes.
	 */
	private ActionEvent createActionEvent()
	{
		return new ActionEvent(this, 0, "");
	}

	public final boolean supportsBold()
	{
		return ((this.formatLevel == 3) ||
			(this.formatLevel == 1) ||
			(this.formatLevel == 2));
	}

	/**
	 * A fresh action runs on each call; it toggles from the marker in the current input
	 * attributes, not from a state kept here.
	 */
	public final void toggleBold()
	{
		if (this.supportsBold())
		{
			ActionEvent event = this.createActionEvent();
			new BoldAction().actionPerformed(event);
		}
	}

	public final boolean supportsUnderline()
	{
		return ((this.formatLevel == 3) ||
			(this.formatLevel == 1) ||
			(this.formatLevel == 2));
	}

	public final void toggleUnderline()
	{
		if (this.supportsUnderline())
		{
			ActionEvent event = this.createActionEvent();
			new UnderlineAction().actionPerformed(event);
		}
	}

	public final boolean supportsItalic()
	{
		return ((this.formatLevel == 3) ||
			(this.formatLevel == 2));
	}

	public final void toggleItalic()
	{
		if (this.supportsItalic())
		{
			ActionEvent event = this.createActionEvent();
			new InputPane.ItalicAction().actionPerformed(event);
		}
	}

	private boolean supportsStrike()
	{
		return ((this.formatLevel == 3) ||
			(this.formatLevel == 2));
	}

	public final void toggleStrike()
	{
		if (this.supportsStrike())
		{
			ActionEvent event = this.createActionEvent();
			new InputPane.StrikeAction().actionPerformed(event);
		}
	}

	private boolean supportsReverse()
	{
		return ((this.formatLevel == 3) ||
			(this.formatLevel == 1) ||
			(this.formatLevel == 2));
	}

	public final void toggleReverse()
	{
		if (this.supportsReverse())
		{
			ActionEvent event = this.createActionEvent();
			new InputPane.ReverseAction().actionPerformed(event);
		}
	}

	public static boolean isColorAllowed()
	{
		return true;
	}

	/**
	 * The picker starts at the palette indexes of the current input colors and, when confirmed,
	 * applies the chosen pair through ColorAction, which both colors the text and records the
	 * colors for ReverseAction.
	 */
	public final void chooseColor()
	{
		if (!InputPane.isColorAllowed())
		{
			return;
		}

		MutableAttributeSet in = this.editorKit.getInputAttributes();
		Color initFG = StyleConstants.getForeground(in);
		Color initBG = StyleConstants.getBackground(in);

		if ((this.formatLevel == 3) || (this.formatLevel == 1))
		{
			int fgIndex = ColorPickerDialog.indexOfColor(
				Message.paletteAlt, initFG);

			// A color not in the palette starts the picker at index 1 for foreground and 0 for
			// background at levels 1 and 3.
			if (fgIndex == -1)
			{
				fgIndex = 1;
			}

			MutableInt fgResult = new MutableInt(fgIndex);

			int bgIndex = ColorPickerDialog.indexOfColor(
				Message.paletteAlt, initBG);

			if (bgIndex == -1)
			{
				bgIndex = 0;
			}

			MutableInt bgResult = new MutableInt(bgIndex);

			Component frame = UiUtils.findFrameOrDialog(this);
			ColorPickerDialog dialog;

			// The dialog is parented to the enclosing dialog when there is one, otherwise to the
			// enclosing frame.
			if (frame instanceof Dialog)
			{
				dialog = new ColorPickerDialog(
					(Dialog)frame,
					2,
					Message.paletteAlt, fgResult, bgResult);
			}
			else
			{
				dialog = new ColorPickerDialog(
					(Frame)frame,
					2,
					Message.paletteAlt, fgResult, bgResult);
			}

			// The results are read back from the MutableInt holders as soon as the constructor
			// returns and used as indexes into the same palette passed in.
			if (dialog.confirmed)
			{
				Color fg = Message.paletteAlt[fgResult.value];
				Color bg = Message.paletteAlt[bgResult.value];
				ActionEvent event = this.createActionEvent();
				new InputPane.ColorAction(fg, bg).actionPerformed(event);
			}
		}
		else if (this.formatLevel == 2)
		{
			int fgIndex = ColorPickerDialog.indexOfColor(
				Message.palette, initFG);

			if (fgIndex == -1)
			{
				fgIndex = 0;
			}

			MutableInt fgResult = new MutableInt(fgIndex);

			int bgIndex = ColorPickerDialog.indexOfColor(
				Message.palette, initBG);

			// At level 2 the defaults are index 0 for foreground and 15 for background.
			if (bgIndex == -1)
			{
				bgIndex = 15;
			}

			MutableInt bgResult = new MutableInt(bgIndex);
			ColorPickerDialog dialog = new
				ColorPickerDialog(
					UiUtils.findFrame(this),
					2,
					Message.palette, fgResult, bgResult);

			if (dialog.confirmed)
			{
				Color fg = Message.palette[fgResult.value];
				Color bg = Message.palette[bgResult.value];
				ActionEvent event = this.createActionEvent();
				new InputPane.ColorAction(fg, bg).actionPerformed(event);
			}
		}
	}

	private boolean supportsLink()
	{
		return ((this.formatLevel == 3) ||
			(this.formatLevel == 2));
	}

	public final void toggleLink()
	{
		if (this.supportsLink())
		{
			ActionEvent event = this.createActionEvent();
			new LinkAction().actionPerformed(event);
		}
	}

	public final boolean supportsPlain()
	{
		return ((this.formatLevel == 3) ||
			(this.formatLevel == 1) ||
			(this.formatLevel == 2));
	}

	public final void applyPlain()
	{
		if (this.supportsPlain())
		{
			ActionEvent event = this.createActionEvent();
			new InputPane.PlainAction().actionPerformed(event);
		}
	}

	// Returns the styled input converted to formatted text.
	public final String getText()
	{
		// The formatter walks the document's runs and encodes their attributes by formatLevel, so
		// callers that need raw characters must use super.getText instead.
		ColorStyleFormatter helper = new ColorStyleFormatter(
			new TextRunIterator(this.document), this.formatLevel);

		return helper.decode();
	}

	public final void appendMessage(String message)
	{
		// Passes the fixed type 376, which TextPart stores in its flags.
		this.appendStyledMessage(message, 376);
	}

	private void appendStyledMessage(String message, int type)
	{
		// Clearing first means the pane holds only this message afterwards; a null message just
		// leaves it empty with the default logical style.
		this.document.clear();
		this.setLogicalStyle(this.defaultStyle);

		if (message != null)
		{
			Message m = new TextPart(message, type);
			this.document.applyUpdate(m);
		}
	}

	/**
	 * Inserts at offset 0, ahead of any existing input, in the default style; any exception from
	 * the insert is reported as false.
	 */
	public final boolean insertRaw(String text)
	{
		try
		{
			this.document.insertString(0, text,
				this.getStyle("default"));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	private boolean insertHandlerText(String text)
	{
		return this.insertWithSpacing(text, false);
	}

	/**
	 * When style is true, spaces are added so the text does not run into its neighbours: "ab|cd"
	 * with "x" at the caret becomes "ab x cd". Existing spaces on either side are reused, and
	 * false returns report a failed insert.
	 */
	public final boolean insertWithSpacing(
		String text, boolean style)
	{
		try
		{
			int start = this.getCaretPosition();

			if (style)
			{
				String inputText = super.getText();

				if (start > 0)
				{
					if (inputText.charAt(start - 1) != ' ')
					{
						text = " " + text;
					}
				}

				if ((start >= inputText.length()) ||
					(inputText.charAt(start) != ' '))
				{
					text = text + " ";
				}
			}

			this.document.insertString(start, text,
				this.getStyle("default"));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Each call moves historyIndex forward one entry; moving past the last entry sets it back to
	 * -1 and restores the saved input. With three entries the shown text runs entry 0, 1, 2, then
	 * the saved input.
	 */
	public final void showPreviousCommand()
	{
		int lineCount = this.history.getEntryCount();

		if (lineCount == 0)
		{
			SoundPlayer.play("error");
			return;
		}

		if (this.historyIndex == -1)
		{
			// The live input is captured only when browsing starts, so returning to -1 restores
			// what was being typed, as formatted text.
			this.savedInput = this.getText();
		}

		String line;

		if ((++this.historyIndex) >= lineCount)
		{
			this.historyIndex = -1;
			line = this.savedInput;
		}
		else
		{
			line = this.history.getEntry(
				this.historyIndex);
		}

		this.appendMessage(line);
	}

	public final void showNextCommand()
	{
		int lineCount = this.history.getEntryCount();

		if (lineCount == 0)
		{
			SoundPlayer.play("error");
			return;
		}

		if (this.historyIndex == -1)
		{
			this.savedInput = this.getText();
		}

		// Moves the other way: from -1 it wraps to the last entry, for example index 2 with three
		// entries, and from 0 it goes back to the saved input.
		int index = this.historyIndex - 1;

		if (index < -1)
		{
			index = lineCount - 1;
		}

		String line;

		if (index == -1)
		{
			this.historyIndex = index;
			line = this.savedInput;
		}
		else
		{
			this.historyIndex = index;
			line = this.history.getEntry(
				this.historyIndex);
		}

		this.appendMessage(line);
	}

	public final boolean hasHistoryEntries()
	{
		return ((this.history != null) &&
			(this.history.getEntryCount() > 0));
	}

	/**
	 * After the handler takes the input, browsing state is reset so the next history key captures
	 * fresh input.
	 */
	public final void submit()
	{
		if (this.inputHandler != null)
		{
			this.inputHandler.submitInput(this);
			this.historyIndex = -1;
			this.savedInput = null;
		}
	}

	/**
	 * Columns are 1-based from the start of the paragraph element holding the offset: offset 12 on
	 * a line starting at 10 gives column 3.
	 */
	public final int getColumn(int offset)
	{
		Element root = this.getDocument().getDefaultRootElement();
		int index = root.getElementIndex(offset);
		Element line = root.getElement(index);
		int start = line.getStartOffset();
		return (offset - start) + 1;
	}

	/**
	 * The element index of the root is 0-based, so adding 1 gives the line number shown in the
	 * caret label.
	 */
	public final int getLineNumber(int offset)
	{
		Element root = this.getDocument().getDefaultRootElement();
		int index = root.getElementIndex(offset);
		return index + 1;
	}

	/**
	 * Removes the UI delegate and swaps in an empty document, detaching the pane from its
	 * IrcDocument.
	 */
	public final void release()
	{
		this.setUI(null);
		this.setDocument(new DefaultStyledDocument());
	}

	/**
	 * Lets appendStyledMessage feed plain text through IrcDocument.applyUpdate; its content is
	 * written in the pane's default style.
	 */
	public final class TextPart extends Message
	{
		private String text;

		public TextPart(String text, int type)
		{
			super(-1, null, null);
			this.text = text;
			this.flags = type;
		}

		public final void writeContent(IrcDocument document)
		{
			writeText(document, this.text,
				InputPane.this.getStyle("default"));
		}

		/**
		 * Always returns false without writing anything to out.
		 */
		public final boolean writeLine(
			PrintWriter out, int globalPrefixLength)
		{
			return false;
		}
	}

	/**
	 * Replaces the character attributes with only the base palette colors; replace is true, so
	 * every irc-* marker is dropped too and each toggle reads as off afterwards.
	 */
	public static final class PlainAction
		extends StyledEditorKit.StyledTextAction
	{
		public PlainAction()
		{
			super("font-plain");
		}

		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet in = kit.getInputAttributes();

				SimpleAttributeSet set = new SimpleAttributeSet();

				StyleConstants.setForeground(set, IrcDocument.palette[0]);
				StyleConstants.setBackground(set, IrcDocument.palette[1]);

				setCharacterAttributes(editor, set, true);
			}
		}
	}

	/**
	 * Toggles the "irc-link" marker, setting underline and the link color when turning on and
	 * plain foreground without underline when turning off.
	 */
	public static final class LinkAction
		extends StyledEditorKit.StyledTextAction
	{
		public LinkAction()
		{
			super("font-link");
		}

		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet in = kit.getInputAttributes();

				SimpleAttributeSet set = new SimpleAttributeSet();
				Color c;
				String on = (String)in.getAttribute("irc-link");

				if (on == null || on.equals("off"))
				{
					set.addAttribute("irc-link", "on");
					StyleConstants.setUnderline(set, true);
					c = IrcDocument.linkUnderlineColor;
				}
				else
				{
					set.addAttribute("irc-link", "off");
					StyleConstants.setUnderline(set, false);
					c = IrcDocument.palette[0];
				}

				StyleConstants.setForeground(set, c);

				setCharacterAttributes(editor, set, false);
			}
		}
	}

	/**
	 * Records the colors as irc-color-fg and irc-color-bg as well as setting them, so
	 * ReverseAction can find the chosen colors while the visible ones are swapped.
	 */
	public static final class ColorAction
		extends StyledEditorKit.StyledTextAction
	{
		private Color foreground;
		private Color background;

		public ColorAction(Color foreground, Color background)
		{
			super("color-fg-bg");
			this.foreground = foreground;
			this.background = background;
		}

		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			// Acts only when invoked with the editor itself as the event source, as
			// createActionEvent does.
			if ((editor != null) && (event != null) &&
				(event.getSource() == editor))
			{
				SimpleAttributeSet set = new SimpleAttributeSet();

				StyleConstants.setForeground(set, this.foreground);
				StyleConstants.setBackground(set, this.background);
				set.addAttribute("irc-color-fg", this.foreground);
				set.addAttribute("irc-color-bg", this.background);
				setCharacterAttributes(editor, set, false);
			}
		}
	}

	public static final class ReverseAction
		extends StyledEditorKit.StyledTextAction
	{
		public ReverseAction()
		{
			super("font-reverse");
		}

		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet in = kit.getInputAttributes();

				SimpleAttributeSet set = new SimpleAttributeSet();
				// A missing marker counts as off, so the first call turns reverse on.
				String on = (String)in.getAttribute("irc-color-inverse");

				if ((on == null) || on.equals("off"))
				{
					set.addAttribute("irc-color-inverse", "on");
				}
				else
				{
					set.addAttribute("irc-color-inverse", "off");
				}

				Color fg = (Color)in.getAttribute("irc-color-fg");
				Color bg = (Color)in.getAttribute("irc-color-bg");

				// Colors missing or identical to IrcDocument.clearColor fall back to the base
				// palette pair.
				if ((fg == null) || (fg == IrcDocument.clearColor))
				{
					fg = IrcDocument.palette[0];
				}
				if ((bg == null) || (bg == IrcDocument.clearColor))
				{
					bg = IrcDocument.palette[1];
				}

				// Turning on swaps the recorded colors, foreground taking the background color and
				// the reverse; turning off puts them back in place.
				StyleConstants.setForeground(set, (on == null) || on.equals("off") ? bg : fg);
				StyleConstants.setBackground(set, (on == null) || on.equals("off") ? fg : bg);

				setCharacterAttributes(editor, set, false);
			}
		}
	}

	/**
	 * Like the other toggles, state comes from the "irc-overstrike" marker, with null counting as
	 * off, and the visible strike-through follows it.
	 */
	public static final class StrikeAction
		extends StyledEditorKit.StyledTextAction
	{
		public StrikeAction()
		{
			super("font-strikethrough");
		}

		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet in = kit.getInputAttributes();

				SimpleAttributeSet set = new SimpleAttributeSet();
				boolean on;
				String state = (String)in.getAttribute("irc-overstrike");

				if (state == null || state.equals("off"))
				{
					set.addAttribute("irc-overstrike", "on");
					on = true;
				}
				else
				{
					set.addAttribute("irc-overstrike", "off");
					on = false;
				}

				StyleConstants.setStrikeThrough(set, on);

				setCharacterAttributes(editor, set, false);
			}
		}
	}

	/**
	 * Replaces the inherited toggle, which reads the font style, with one keyed on the
	 * "irc-italic" marker, so italic from any other source does not count as on.
	 */
	public static final class ItalicAction
		extends StyledEditorKit.ItalicAction
	{
		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet in = kit.getInputAttributes();

				SimpleAttributeSet set = new SimpleAttributeSet();
				boolean on;
				String state = (String)in.getAttribute("irc-italic");

				if (state == null || state.equals("off"))
				{
					set.addAttribute("irc-italic", "on");
					on = true;
				}
				else
				{
					set.addAttribute("irc-italic", "off");
					on = false;
				}

				StyleConstants.setItalic(set, on);

				setCharacterAttributes(editor, set, false);
			}
		}
	}

	/**
	 * Flips the "irc-underline" marker and underline together; a missing marker counts as off.
	 */
	public static final class UnderlineAction
		extends StyledEditorKit.UnderlineAction
	{
		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet in = kit.getInputAttributes();

				SimpleAttributeSet set = new SimpleAttributeSet();
				boolean on;
				String state = (String)in.getAttribute("irc-underline");

				if (state == null || state.equals("off"))
				{
					set.addAttribute("irc-underline", "on");
					on = true;
				}
				else
				{
					set.addAttribute("irc-underline", "off");
					on = false;
				}

				StyleConstants.setUnderline(set, on);

				setCharacterAttributes(editor, set, false);
			}
		}
	}

	/**
	 * The "irc-bold" marker, not the font's bold flag, decides the toggle direction; replace is
	 * false so other attributes on the text are kept.
	 */
	public static final class BoldAction
		extends StyledEditorKit.BoldAction
	{
		public final void actionPerformed(ActionEvent event)
		{
			JEditorPane editor = getEditor(event);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet in = kit.getInputAttributes();

				SimpleAttributeSet set = new SimpleAttributeSet();
				boolean on;
				String state = (String)in.getAttribute("irc-bold");

				if (state == null || state.equals("off"))
				{
					set.addAttribute("irc-bold", "on");
					on = true;
				}
				else
				{
					set.addAttribute("irc-bold", "off");
					on = false;
				}

				StyleConstants.setBold(set, on);

				setCharacterAttributes(editor, set,
					false);
			}
		}
	}
}
