/*
 * A Swing panel that puts an InputPane editor in a scroll pane with a fixed toolbar above it.
 * Formatting, color, history and send buttons are created only for features the editor (or
 * InputPane for color) reports, and each one forwards its click to the editor. History buttons
 * start disabled until setHistoryEnabled() checks the editor's entries. A caret label shows
 * "line:col" and is updated through setCaretLabel(). All public constructors funnel into the
 * private one with listener 3 or the caller's value.
 */
package app.irc;

import app.lang.Lang;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public final class ChatToolbarPanel extends JPanel {

    private JButton boldButton;
    private JButton italicButton;
    private JButton plainButton;
    private JButton underlineButton;
    private JButton colorButton;
    private JButton prevButton;
    private JButton nextButton;
    private JButton sendButton;
    private JLabel caretLabel;
    private JToolBar toolBar;
    public InputPane editor;


    /**
     * Text-only form: no output, owners or background, listener 3, no border, and the editor is
     * then preloaded with the text.
     */
    public ChatToolbarPanel(
            String text) {
        this(null, null, null, 3, null, false, null, false);
        appendText(text);
    }

    /**
     * A titled border is shown only when messageTitle is non-null; variant true makes the vertical
     * scrollbar always visible.
     */
    public ChatToolbarPanel(
            String message,
            String messageTitle,
            boolean variant) {
        this(null, null, null, 3, null,
                messageTitle != null, messageTitle, variant);
        appendText(message);
    }

    /**
     * This form always shows a border titled with the localized "ui.message.title" and lets the
     * vertical scrollbar appear only when needed.
     */
    public ChatToolbarPanel(
            OutputView output,
            WindowManager.FrameOwner owner,
            WindowManager.FrameOwner alternateOwner,
            int listener,
            Color background) {
        this(output, owner, alternateOwner, listener, background,
                true,
                Lang.getDecodedString("ui.message.title"),
                false);
    }

    // commonly used internal constructor
    private ChatToolbarPanel(
            final OutputView output,
            final WindowManager.FrameOwner window,
            final WindowManager.FrameOwner alternateWindow,
            final int listener,
            final Color background,
            boolean showBorder,
            String title,
            boolean variant) {
        super(new BorderLayout());

        // The editor is built first because every feature check below queries it.
        editor = new InputPane(output, window, alternateWindow, this, listener);
        final JScrollPane editorScroll = new JScrollPane(
                editor,
                variant
                        ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
                        : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(BorderLayout.CENTER, editorScroll);

        // The toolbar's setEnabled forwards the flag to each child, so disabling the panel greys
        // out every button and the caret label together.
        toolBar = new JToolBar() {
            public final void setEnabled(boolean en) {
                Component comps[], comp;
                if ((comps = getComponents()) == null) return;
                for (int n = 0; n < comps.length; n++) {
                    comp = comps[n];
                    comp.setEnabled(en);
                }
            }
        };
        toolBar.setFloatable(false);

        if (background != null) toolBar.setBackground(background);
        add(BorderLayout.NORTH, toolBar);

        // Each button is made non-focusable so a click leaves keyboard focus and the selection in
        // the editor, where the toggles act.
        if (editor.supportsBold()) {
            boldButton = new JButton(
                    new ImageIcon(getClass().getResource("Bold16.gif")));
            boldButton.setFocusable(false);
            boldButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.bold"));
            boldButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.toggleBold();
                }
            });
            toolBar.add(boldButton);
        }
        if (editor.supportsItalic()) {
            italicButton = new JButton(
                    new ImageIcon(getClass().getResource("Italic16.gif")));
            italicButton.setFocusable(false);
            italicButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.italic"));
            italicButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.toggleItalic();
                }
            });
            toolBar.add(italicButton);
        }
        if (editor.supportsPlain()) {
            plainButton = new JButton(
                    new ImageIcon(getClass().getResource("Normal16.gif")));
            plainButton.setFocusable(false);
            plainButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.plain"));
            plainButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.applyPlain();
                }
            });
            toolBar.add(plainButton);
        }
        if (editor.supportsUnderline()) {
            underlineButton = new JButton(
                    new ImageIcon(getClass().getResource("Underline16.gif")));
            underlineButton.setFocusable(false);
            underlineButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.underline"));
            underlineButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.toggleUnderline();
                }
            });
            toolBar.add(underlineButton);
        }
        // Color is gated by the static InputPane.isColorAllowed() rather than by this editor
        // instance.
        if (InputPane.isColorAllowed()) {
            colorButton = new JButton(
                    new ImageIcon(getClass().getResource("Color16.gif")));
            colorButton.setFocusable(false);
            colorButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.color"));
            colorButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.chooseColor();
                }
            });
            toolBar.add(colorButton);
        }

        // Previous and next start disabled and are enabled together only by setHistoryEnabled().
        if (editor.hasHistory()) {
            toolBar.addSeparator();
            prevButton =
                    new JButton(new ImageIcon(getClass().getResource("Up16.gif")));
            prevButton.setEnabled(false);
            prevButton.setFocusable(false);
            prevButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.prevCmd"));
            prevButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.showPreviousCommand();
                }
            });
            toolBar.add(prevButton);
            nextButton =
                    new JButton(
                            new ImageIcon(
                                    getClass().getResource("Down16.gif")));
            nextButton.setEnabled(false);
            nextButton.setFocusable(false);
            nextButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.nextCmd"));
            nextButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.showNextCommand();
                }
            });
            toolBar.add(nextButton);
        }

        // Send appears only when the editor has a handler; clicking it calls editor.submit().
        if (editor.hasHandler()) {
            toolBar.addSeparator();
            sendButton =
                    new JButton(
                            new ImageIcon(getClass().getResource("Send16.gif")));
            sendButton.setFocusable(false);
            sendButton.setToolTipText(
                    Lang.getStringOrEmpty("ui.message.send"));
            sendButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent ev) {
                    editor.submit();
                }
            });
            toolBar.add(sendButton);
        }

        // The label starts at "1:1" and is added last, so it sits at the end of the toolbar after
        // a separator.
        caretLabel = new JLabel("1:1");
        toolBar.addSeparator();
        toolBar.add(caretLabel);

        if (showBorder) setBorder(BorderFactory.createTitledBorder(title));
    }


    /**
     * Order is toolbar children, then editor, then the panel itself.
     */
    public final void setEnabled(boolean enabled) {
        toolBar.setEnabled(enabled);
        editor.setEnabled(enabled);
        super.setEnabled(enabled);
    }


    /**
     * Both history buttons share one state: enabled when the editor reports any history entries.
     */
    public final void setHistoryEnabled() {
        boolean h;
        h = editor.hasHistoryEntries();
        prevButton.setEnabled(h);
        nextButton.setEnabled(h);
    }


    public final void setCaretLabel(int line, int col) {
        if (caretLabel != null)
            caretLabel.setText(new StringBuffer().append(Integer.toString(line)).append(":").append(col).
                    toString());
    }


    /**
     * Uses requestFocusInWindow, so focus moves only if this panel's window already holds focus.
     */
    public final void focusInput() {
        editor.requestFocusInWindow();
    }


    public final int getCaretPosition() {
        return editor.getCaretPosition();
    }


    public final void setCaretPosition(int pos) {
        editor.setCaretPosition(pos);
    }


    /**
     * Goes through the editor's appendMessage rather than replacing the text.
     */
    public final void appendText(String text) {
        editor.appendMessage(text);
    }


    public final String getText() {
        return editor.getText();
    }

}// ChatToolbarPanel
