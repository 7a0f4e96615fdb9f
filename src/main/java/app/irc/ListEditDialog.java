/*
 * A base window for editing one of a channel's lists. A JList shows a caller-supplied
 * DefaultListModel, and a text field with Add and Remove buttons hands the typed text to the
 * subclass's onAdd and onRemove. Picking a list entry copies it into the text field. sendMode
 * builds the MODE command that subclasses use to send changes to the server. The constructor
 * builds the components, then calls reset, then shows the window, so reset can use the components.
 */
package app.irc;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.ManagedFrame;
import app.ui.Refreshable;

/**
 * This is the base class for the channel list dialogs.
 */

public abstract class ListEditDialog extends ManagedFrame
implements EventSink, ItemSource, Refreshable {

    // information about the session and channel
    public IrcSession session;
    public String channel;
    /**
     * Shared with the caller; the list shows this model directly, so changes to it appear at once.
     */
    private DefaultListModel listModel;
    public WindowManager settings;

    // GUI components
    private JList list;
    private JTextField input;
    private JButton addButton, removeButton;

    public ListEditDialog(String title, IrcSession session, String channel,
        DefaultListModel listModel, WindowManager settings, WindowManager.FrameOwner parent) {

        super(title, parent);
        this.session = session;
        this.channel = channel;
        this.listModel = listModel;
        this.settings = settings;

        // construct the GUI elements
        buildUi();
        // reset runs inside this constructor, before any subclass field initializers have run, so
        // it must not rely on them.
        reset();
        setVisible(true);
    }

    // called once the GUI elements have been built
    public abstract void reset();

    public abstract String getWindowKey();

    public final IrcSession getTarget() {
        return session;
    }

    private void buildUi() {
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent p1) {
                // Closing the window calls hideWindow.
                hideWindow();
            }
            public void windowActivated(WindowEvent p1) {
                // Activation and deactivation are forwarded with true and false.
                fireWindowEvent(p1, true);
            }
            public void windowDeactivated(WindowEvent p1) {
                fireWindowEvent(p1, false);
            }
        });
        fireClose();
        Container top = getContentPane();

        // the list
        list = new JList(listModel);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // Selecting an entry copies it into the text field, so Remove acts on it; an index
                // of -1 means the selection was cleared.
                int index = list.getSelectedIndex();
                if(index != -1)
                    input.setText((String)listModel.elementAt(index));
            }
        });

        // the bottom panel
        GridPanel2 bottom = new GridPanel2();
        FormLabel label = new FormLabel(Lang.getEscapedString("ui.chanmodelist.change") + ": ");
        addToGrid(bottom, label, 0, 0, 1, 1, 0, 0);
        input = new JTextField();
        addToGrid(bottom, input, 1, 0, 1, 1, 1, 0);
        addButton = new JButton(Lang.getStringOrEmpty("ui.button.add"));
        addButton.setMnemonic(Lang.getChar("ui.button.addChar"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent p1) {
                // The text is passed on exactly as typed, without trimming.
                onAdd(input.getText());
            }
        });
        addToGrid(bottom, addButton, 2, 0, 1, 1, 0, 0);
        removeButton = new JButton(Lang.getStringOrEmpty("ui.button.remove"));
        removeButton.setMnemonic(Lang.getChar("ui.button.removeChar"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent p1) {
                onRemove(input.getText());
            }
        });
        addToGrid(bottom, removeButton, 3, 0, 1, 1, 0, 0);

        // add the components to the window
        top.add("Center", new JScrollPane(list));
        top.add("South", bottom);
    }

    public final void focusInput() {
        input.requestFocus();
    }

    // the add button is clicked
    protected abstract void onAdd(String arg);

    // the remove button is clicked
    protected abstract void onRemove(String arg);

    // sends a MODE to the server
    public final void sendMode(char code, String arg, boolean add) {
        // For channel "#a", code 'b', argument "x!*@*" and add true, this sends "MODE" with "#a +b
        // x!*@*" to the channel's target.
        session.sendCommandToTarget(channel, "MODE", channel + " " +
            (add ? "+" : "-") + code + " " + arg);
    }

    // drops the UI delegate of the list
    public final void release() {
        // Setting the UI delegate to null detaches the list's look-and-feel delegate.
        list.setUI(null);
    }

}
