/*
 * Edits the name and description of a bookmark or a folder, and the URL for bookmarks. Each
 * constructor picks one mode: editing an existing bookmark, creating a new bookmark with or
 * without a URL field, or editing a folder, which always hides the URL. createContent fills the
 * fields from whichever object was given. onOk writes them back into it. asBookmark and asItem
 * return either that object or a new one built from the field contents.
 */
package app.browser;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.lang.Lang;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

public class BookmarkInfoDialog extends OkCancelDialog
{
	private Bookmark bookmark;
	private Folder item;  // replace this with an interface “HasANameAndDescription”
	private boolean hideUrl;
	
	private JTextField nameField;
	private JTextField urlField;
	private JTextArea descriptionArea;

	
	/*----------------------------------------------------------.
	| constructor                                               |
	`----------------------------------------------------------*/
	public BookmarkInfoDialog(Dialog parent, Bookmark bookmark)
	{
		// create the dialog
		super(parent, Lang.getDecodedString("ui.bmkinfo.title"),
			2, false);

		// store the parameters
		this.bookmark = bookmark;
		this.hideUrl = false;

		// build the UI
		build();
	}
	
	/**
	 * With no bookmark or folder, the fields start empty; hideUrl also chooses the title key.
	 */
	public BookmarkInfoDialog(Dialog parent, boolean hideUrl)
	{
		super(parent, Lang.getDecodedString(hideUrl
			? "ui.bmkinfo.title2" : "ui.bmkinfo.title3"),
				2, false);
		this.hideUrl = hideUrl;
		build();
	}
	
	public BookmarkInfoDialog(Dialog parent)
	{
		this(parent, false);
	}
	
	/**
	 * Folders have no URL, so the URL row is always hidden.
	 */
	public BookmarkInfoDialog(Dialog parent, Folder item)
	{
		super(parent, Lang.getDecodedString("ui.bmkinfo.title4"),
			2, false);
		this.item = item;
		this.hideUrl = true;
		build();
	}
	
	
	/*----------------------------------------------------------.
	| createContent()                                           |
	`----------------------------------------------------------*/
	protected final Component createContent()
	{
		// Row counter for the grid; each full row takes y and then moves it on.
		int y = 0;

		// create the main panel
		GridPanel2 mainPanel = new GridPanel2();

		// create the name label
		addToLayout(mainPanel, new FormLabel(
			Lang.getEscapedString("ui.bmkinfo.name") + ": "),
				0, y, 1, 1, 0.0, 0.0);

		// create the name field
		nameField = new JTextField();
		// The bookmark has priority over the folder when filling in the fields.
		if(bookmark != null)
			nameField.setText(bookmark.name);
		else if(item != null)
			nameField.setText(item.name);
		addToLayout(mainPanel, nameField, 1, y++, 1, 1, 1.0, 0.0);

		// create the url label
		if(!hideUrl)
		{
			// The URL row, with its label and field, exists only when hideUrl is false; otherwise
			// urlField stays null.
			addToLayout(mainPanel, new FormLabel(
			Lang.getEscapedString("ui.bmkinfo.url") + ": "),
				0, y, 1, 1, 0.0, 0.0);

			// create the url field
			urlField = new JTextField();
			if(bookmark != null) urlField.setText(bookmark.url);
			addToLayout(mainPanel, urlField, 1, y++, 1, 1, 1.0, 0.0);
		}

		// create the description area
		String description = "";
		// Starts empty for a new entry and is replaced by the description of the bookmark or the
		// folder.
		if(bookmark != null)
			description = bookmark.description;
		else if(item != null)
			description = item.description;
		descriptionArea = new JTextArea(description, 3, 20);
		JScrollPane descriptionView = new JScrollPane(descriptionArea);
		descriptionView.setBorder(BorderFactory.createTitledBorder(
			Lang.getDecodedString("ui.bmkinfo.description")));
		addToLayout(mainPanel, descriptionView, 0, y++, 2, 1, 1.0, 0.0);

		// creation date/time
		if(bookmark != null || item != null)
		{
			// Dates appear only for existing objects; the value is shown through Date's
			// toString().
			addToLayout(mainPanel, new FormLabel(
			Lang.getEscapedString("ui.bmkinfo.creation") + ": "),
				0, y, 1, 1, 0.0, 0.0);
			addToLayout(mainPanel, new JLabel("" + (bookmark != null
				? bookmark.creation : item.creation)), 1, y++, 1, 1, 1.0, 0.0);

			// last visit
			Date lastAccess = null;
			// Folders never show a last visit; bookmarks show it only when lastAccess is not null.
			if(bookmark != null && ((lastAccess = bookmark.lastAccess) != null))
			{
				addToLayout(mainPanel, new FormLabel(
				Lang.getEscapedString("ui.bmkinfo.lastAccess") + ": "),
					0, y, 1, 1, 0.0, 0.0);
				addToLayout(mainPanel, new JLabel("" + lastAccess),
					1, y, 1, 1, 1.0, 0.0);
			}
		}

		return mainPanel;
	}


	/*----------------------------------------------------------.
	| onOk()                                                    |
	`----------------------------------------------------------*/
	protected final boolean onOk()
	{
		// The changes are written into the object in place before super.onOk() runs, whatever that
		// call returns.
		if(bookmark != null)
		{
			bookmark.name = nameField.getText();
			bookmark.url = urlField.getText();
			bookmark.description = descriptionArea.getText();
		}
		else if(item != null)
		{
			item.name = nameField.getText();
			item.description = descriptionArea.getText();
		}
		
		return super.onOk();
	}


	/*----------------------------------------------------------.
	| asBookmark()                                              |
	`----------------------------------------------------------*/
	public final Bookmark asBookmark()
	{
		// When editing, the same bookmark is returned with its changes already applied by onOk.
		if(bookmark != null) return bookmark;

		String name, url, description;
		name = nameField.getText();
		url = urlField.getText();
		description = descriptionArea.getText();

		// A bookmark built here gets the current time as its creation date.
		return new Bookmark(name, url, description);
	}
	
	
	/*----------------------------------------------------------.
	| asItem()                                                  |
	`----------------------------------------------------------*/
	public final Folder asItem()
	{
		// Like asBookmark: returns the edited folder, or builds a new Folder from the fields.
		if(item != null) return item;
		
		String name, description;
		name = nameField.getText();
		description = descriptionArea.getText();
	
		return new Folder(name, description);
	}
}
