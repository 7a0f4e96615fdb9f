/*
 * Lets the user pick entries from a shared address list and send them to a mail dialog. The list
 * model reads the caller's vector directly, so adding and removing entries here changes that
 * vector too. Selection changes turn the remove button on or off. On OK, the selected addresses
 * are joined with commas and handed to the target through setTo().
 */
package app.browser;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.lang.Lang;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

public final class AddressBookDialog extends OkCancelDialog
{
	private MailDialog target;
	/**
	 * The caller's own vector of AddressEntry objects; it is never copied, so every change made
	 * here is visible to the caller.
	 */
	private Vector addresses;

	private AddressListModel model;
	private JList list;
	private JButton addButton, removeButton;


	public AddressBookDialog(Frame parent, MailDialog target, Vector addresses)
	{
		super(parent, Lang.getDecodedString("ui.addrbook.title"),
			2, false);

		this.target = target;
		this.addresses = addresses;

		build();
	}


	protected final Component createContent()
	{
		GridPanel2 mainPanel = new GridPanel2();

		model = new AddressListModel();
		list = new JList(model);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.addListSelectionListener(new ListSelectionListener()
		{
			public final void valueChanged(ListSelectionEvent e)
			{ updateButtonState(); }
		});
		addToLayout(mainPanel, new JScrollPane(list), 0, 0, 2, 1, 1.0, 0.0);

		addButton = new JButton(
			Lang.getEscapedString("ui.button.add") + "...");
		addButton.setMnemonic(Lang.getChar("ui.button.addChar"));
		addButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{ addAddress(); }
		});
		addToLayout(mainPanel, addButton, 0, 1, 1, 1, 1.0, 0.0);

		removeButton = new JButton(Lang.getEscapedString("ui.button.remove"));
		removeButton.setMnemonic(Lang.getChar("ui.button.removeChar"));
		removeButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{ removeSelected(); }
		});
		addToLayout(mainPanel, removeButton, 1, 1, 1, 1, 1.0, 0.0);

		updateButtonState();

		return mainPanel;
	}


	/**
	 * Remove is enabled only while at least one row is selected; add stays enabled at all times.
	 */
	private void updateButtonState()
	{
		int[] selections = list.getSelectedIndices();

		removeButton.setEnabled(selections != null
			&& selections.length != 0);
	}


	private void addAddress()
	{
		// show the address editor
		AddressEditor editor = new AddressEditor(this);
		// Nothing is added when the editor was closed without confirming.
		if(!editor.confirmed) return;

		// get the contact
		AddressEntry entry = editor.getContact();

		// add it to the list
		addresses.addElement(entry);

		// update the model
		model.notifyAdded();
		updateButtonState();
	}


	private void removeSelected()
	{
		int[] selections = list.getSelectedIndices();
		// The size is taken before removal so that the change event below covers every old row,
		// from 0 to count - 1.
		int count = addresses.size();
		if(selections == null) return;

		// remove the selected entries from the vector
		Vector toRemove = new Vector();
		for(int i = 0; i < selections.length; i++)
			toRemove.addElement(addresses.elementAt(selections[i]));
		addresses.removeAll(toRemove);
		// The selection is cleared because the old indices no longer match the shortened list.
		list.clearSelection();

		// send notification to the model
		model.notifyChanged(0, count - 1);

		// update the remove button
		updateButtonState();
	}


	/**
	 * OK needs at least one selected address. Otherwise the error text goes to showError and false is
	 * returned.
	 */
	protected final boolean validateInput()
	{
		int[] selections = list.getSelectedIndices();

		if(selections == null || selections.length == 0)
		{
			showError(Lang.getStringOrEmpty("ui.addrbook.errAddr"));
			return false;
		}

		return true;
	}


	protected final boolean onOk()
	{
		if(super.onOk())
		{
			// get the selected addresses
			int[] selections = list.getSelectedIndices();

			// append the addresses to the target's text
			String string = "";
			// Puts commas only between addresses. Example: selected "a@x" and "b@y" give
			// "a@x,b@y".
			boolean first = true;
			for(int i = 0; i < selections.length; i++)
			{
				// get the address
				AddressEntry address = (AddressEntry) addresses.
					elementAt(selections[i]);

				// append it to the string
				if(!first) string += ",";
				else first = false;
				string += address.address;
			}

			// set the text
			target.setTo(string);

			return true;
		}

		return false;
	}


	/**
	 * Shows the addresses vector in the JList; the size and the rows are read live from the vector
	 * on each call.
	 */
	final class AddressListModel extends AbstractListModel
	{
		public final int getSize()
		{
			return addresses.size();
		}


		public final Object getElementAt(int index)
		{
			// get the address entry
			AddressEntry entry = (AddressEntry) addresses.elementAt(index);
			String firstName = entry.firstName;
			String name = entry.name;
			String address = entry.address;

			// build "first name, name, address" from the parts present
			String entryString;
			// Leaves out the missing name parts. Example: "Ann", "Lee", "a@x" gives "Ann Lee a@x";
			// only the name "Lee" gives "Lee a@x"; with neither name it is just "a@x".
			if(firstName != null)
			{
				entryString = firstName;
				if(name != null) entryString += " " + name;
				entryString += " " + address;
			}
			else if(name != null)
			{
				entryString = name + " " + address;
			}
			else entryString = address;

			return entryString;
		}


		public final void notifyAdded()
		{
			int count = addresses.size();
			// Reports one row added at the last index. Example: a size of 3 after the add gives
			// the interval 2..2.
			fireIntervalAdded(this, count - 1, count - 1);
		}


		public final void notifyChanged(int index1, int index2)
		{
			// Fires through the outer model field, which is the same object as this inner
			// instance.
			model.fireContentsChanged(model, index1, index2);
		}
	}
}
