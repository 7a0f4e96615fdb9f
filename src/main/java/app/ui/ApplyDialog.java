/*
 * Adds an Apply button to the button row that the OkCancelDialog superclass builds, and sends each
 * click to the subclass's apply method. The click handler only calls apply and ignores its result,
 * so applying does not by itself close the dialog.
 */
package app.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import app.lang.Lang;
import app.util.ValueHolder;

public abstract class ApplyDialog extends OkCancelDialog {
    private JButton applyButton;

    public ApplyDialog(Frame frame, String title, int mode, boolean pad) {
        super(frame, title, mode, pad);
    }

    public final boolean createButtons(JPanel panel, ValueHolder holder) {
        super.createButtons(panel, holder);
        applyButton = new JButton(Lang.getStringOrEmpty("ui.button.apply"));
        applyButton.setMnemonic(Lang.getChar("ui.button.applyChar"));
        applyButton.setDefaultCapable(true);
        applyButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                apply();
            }
        });
        // Index 1 inserts Apply right after the first component the superclass put in the panel,
        // instead of appending it at the end of the row.
        panel.add(applyButton, 1);
        return true;
    }

    protected abstract boolean apply();
}
