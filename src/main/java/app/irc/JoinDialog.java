/*
 * A dialog that asks for a channel to join through an editable combo box. The box lists the keys
 * of the given channel entries in collator order and starts with "#" typed in. validateInput
 * accepts only a non-empty name that the session recognizes as a channel name, and getChannel
 * returns the chosen text afterwards.
 */
package app.irc;

import java.awt.Component;
import java.awt.Frame;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

/**
 * A dialog for choosing a channel to join.
 */

public final class JoinDialog extends OkCancelDialog {

    // parameters
    private IrcSession session;
    private Vector channels;

    // GUI elements
    private JComboBox channelBox;
    private DefaultComboBoxModel channelModel;

    // constructor
    public JoinDialog(Frame parent, IrcSession session, Vector channels) {
        super(parent, Lang.getDecodedString("ui.join.title"), 2, false);
        this.session = session;
        this.channels = channels;
        build();
    }

    protected final Component createContent() {
        GridPanel2 top = new GridPanel2();

        channelModel = new DefaultComboBoxModel();

        // add the channel names to the combo box
        if(channels != null) {
            Vector values = new Vector();
            values.addAll(channels);
            // A copy is sorted, so the caller's vector keeps its order; every element must be a
            // WindowManager.NameValue, and only its key is shown.
            Collections.sort(values, IrcCollator.getDefaultComparator());
            for(int i = 0; i < values.size(); i++) {
                WindowManager.NameValue entry =
                    (WindowManager.NameValue)values.elementAt(i);
                channelModel.addElement(entry.key);
            }
        }

        // build the channel combo box
        FormLabel label = new FormLabel(Lang.getEscapedString("ui.join.channel") + ": ");
        addToLayout(top, label, 0, 0, 1, 1, 0, 0);
        channelBox = new JComboBox(channelModel);
        channelBox.setEditable(true);
        // The "#" prefill gives the user the usual channel prefix to type after.
        channelBox.setSelectedItem("#");
        addToLayout(top, channelBox, 1, 0, 1, 1, 1, 0);

        return top;
    }

    protected final boolean validateInput() {
        // check if the user has entered valid information
        String name = (String)channelBox.getSelectedItem();
        // A null or empty entry, or text the session does not accept as a channel name, shows an
        // error and returns false.
        if(name == null || name.length() == 0 || !session.isChannelName(name)) {
            showError(Lang.getStringOrEmpty("ui.join.errChan"));
            return false;
        }
        return true;
    }

    // get the channel name
    public final String getChannel() {
        // Returns the text as entered, without checking it again.
        return (String)channelBox.getSelectedItem();
    }

}
