package app.irc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.lang.Lang;
import app.util.MutableBoolean;
import app.util.StringUtil;
import app.ui.FormLabel;
import app.ui.GridPanel2;
import app.ui.ItemListModel;
import app.ui.ManagedFrame;
import app.ui.MessageDialog;
import app.ui.Refreshable;
import app.ui.SortedTableModel;
import app.filter.level.ScriptEngine;
import sound.SoundPlayer;

// this class manages the frame for aliases and script variables
public final class ScriptCenter extends ManagedFrame implements EventSink
{
    /**
     * WindowManager that owns this frame; it is told when the window opens and hides so it can restore
     * and store the frame's placement.
     */
    private WindowManager scriptManager;  // our containing manager
    private ScriptEngine scriptStore;
    private JTabbedPane tabs;
    /**
     * Holds only the tab panels built so far, in creation order; hideWindow checks and saves just
     * these, so a tab never opened has nothing to save.
     */
    private Vector panels = new Vector();

    // creates the panel
    public ScriptCenter(WindowManager manager, WindowManager.FrameOwner parent)
    {   super(Lang.getDecodedString("ui.scrcenter.title"), parent);

	// set our atrributes
	scriptManager = manager;
	// Both tab panels take their list and table models from this store, so edits made through it
	// show up in the views directly.
	scriptStore = manager.getScripts();

	// initialize and make visible
	buildUi();
	reset();
	setVisible(true);
    }

    // sets the attributes back to defaults and makes the window visible
    public final void reset()
    {
	// When the manager does not place the window, it falls back to a centered 600 by 400 frame.
	if (!scriptManager.restoreWindowState(this, "scriptcenter", 7))
	{   setSize(600, 400);
	    center();
	}
    }

    // returns the name of this window
    public final String getWindowKey()
    {	return "scriptcenter";
    }

    // returns whether or not we're associated with the specified window name and qualifier
    public final boolean accepts(String target, String qualification)
    {	if (StringUtil.equalsIgnoreCaseNullSafe(target, "scriptcenter") && StringUtil.isEmpty(qualification)) return true;
	// Only the unqualified name "scriptcenter" matches, compared ignoring case; any non-empty
	// qualification is rejected.
	return false;
    }

    // builds the user interface
    private void buildUi()
    {
	// listen for window events
	addWindowListener(new WindowAdapter()
	{   public final void windowClosing(WindowEvent event)
	    {	hideWindow();
	    }

	    public final void windowActivated(WindowEvent event)
	    {	fireWindowEvent(event, true);
	    }

	    public final void windowDeactivated(WindowEvent event)
	    {	fireWindowEvent(event, false);
	    }
	});
	fireClose();

	// get the container to populate
	Container c = getContentPane();

	// add the tab control
	tabs = new JTabbedPane();
	// The listener is registered before the tabs are added because adding the first tab selects
	// index 0 and fires this event, which builds the alias panel; the later setSelectedIndex(0)
	// fires nothing when index 0 is already selected.
	tabs.addChangeListener(new ChangeListener()
	{   public final void stateChanged(ChangeEvent event)
	    {	onTabChanged();
	    }
	});
	// Tabs start with no component; each panel is built the first time its tab is selected.
	tabs.addTab(Lang.getDecodedString("ui.scrcenter.alias.title"), null, null, Lang.getStringOrEmpty("ui.scrcenter.alias.tooltip"));
	tabs.addTab(Lang.getDecodedString("ui.scrcenter.vars.title"), null, null, Lang.getStringOrEmpty("ui.scrcenter.vars.tooltip"));
	tabs.setSelectedIndex(0);
	c.add("Center", tabs);
    }

    // saves the current tab settings and hides the window
    public final void hideWindow()
    {
	// check for unsaved changes
	boolean unsaved = false;
	for (int p = 0; p < panels.size(); p++)
	{   TabPanel panel;

	    panel = (TabPanel)panels.elementAt(p);
	    if (panel.isModified()) unsaved = true;
	}

	// if there are changes, prompt before continuing
	if (unsaved)
	{   int result;

	    // A result of 0 saves every built panel, 2 cancels, and any other result hides the window
	    // without saving.
	    result = showOption(Lang.getStringOrEmpty("ui.scrcenter.askSave"));
	    // Returning here keeps the window open with the edits still pending.
	    if (result == 2) return; // cancel
	    if (result == 0) // yes
	    {   for (int p = 0; p < panels.size(); p++)
		{   TabPanel panel;
	
		    panel = (TabPanel)panels.elementAt(p);
		    panel.saveChanges();
		}
	    }
	}

	// notify the manager and hide the window
	scriptManager.saveWindowState(this, "scriptcenter", 7);
	// The manager is notified before the frame is actually hidden.
	super.hideWindow();
    }

    // called to handle a changed tab
    private void onTabChanged()
    {
	Component c;
	int s;

	// The index is -1 only when no tab is selected.
	if ((s = tabs.getSelectedIndex()) == -1) return;
	c = tabs.getComponentAt(s);
	// A null component marks a tab not yet visited; its panel is built once and recorded in panels
	// so unsaved changes can be checked on hide.
	if (c == null)
	{
	    switch (s)
	    {   case 0 : c = new AliasPanel(); panels.addElement(c); break;
		case 1 : c = new VariablesPanel(); panels.addElement(c); break;
	    }
	    // Any index other than 0 or 1 leaves c null and the tab stays empty.
	    tabs.setComponentAt(s, c);
	}
    }

    // superclass for panels on tabs
    private abstract class TabPanel extends GridPanel2
    {
	public abstract boolean isModified(); // returns whether there are unsaved changes
	public abstract boolean saveChanges(); // commits any changes so that they're no longer "modified"
    }

    // panel for aliases
    private final class AliasPanel extends TabPanel implements Refreshable
    {
	/**
	 * Shared model from the script store; adding, renaming and removing go through the store, and
	 * the list reflects the result.
	 */
	private ItemListModel aliasModel;
	private JList aliasList;
	/**
	 * Index of the alias currently loaded into the editor, or -1 when zero or several aliases are
	 * selected.
	 */
	private int selectedIndex = -1;

	private ChatToolbarPanel codeEditor;
	private JTextField commentField;
	private JCheckBox enabledBox;
	private JButton newButton, renameButton, removeButton, undoButton, saveButton, checkButton;

	// creates the panel
	public AliasPanel()
	{
	    // call superclass
	    super();

	    // initialize
	    aliasModel = scriptStore.getAliasModel();

	    // create listbox for holding configuration entries
	    aliasList = new JList(aliasModel);
	    // The row count sets the list's preferred viewport size, which the scroll pane below
	    // reports as its minimum size.
	    aliasList.setVisibleRowCount(5);
	    aliasList.addListSelectionListener(new ListSelectionListener()
	    {   public final void valueChanged(ListSelectionEvent event)
		{   updateButtons();
		}
	    });
	    // The minimum size is the five-row viewport plus the border insets, so the layout cannot
	    // shrink the list below that; with insets of 2 on each side, a 100 by 80 viewport gives
	    // 104 by 84.
	    JScrollPane scroll = new JScrollPane(aliasList)
	    {   public final Dimension getMinimumSize()
		{
		    // get the preferred size of the list and add our margins
		    Insets insets = getInsets();
		    Dimension d = aliasList.getPreferredScrollableViewportSize();
		    d.width += insets.left + insets.right;
		    d.height += insets.top + insets.bottom;
		    return d;
		}
	    };

	    // create the buttons panel
	    GridPanel2 buttons = new GridPanel2();

	    newButton = new JButton(Lang.getEscapedString("ui.scrcenter.alias.new") + "...");
	    newButton.setMnemonic(Lang.getChar("ui.scrcenter.alias.newChar"));
	    newButton.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { addAlias();
	    }   });
	    buttons.addComponent(newButton, 0, 0, 1, 1, 1, 0);

	    renameButton = new JButton(Lang.getEscapedString("ui.scrcenter.alias.rename") + "...");
	    renameButton.setMnemonic(Lang.getChar("ui.scrcenter.alias.renameChar"));
	    renameButton.setEnabled(false);
	    renameButton.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { renameAlias();
	    }   });
	    buttons.addComponent(renameButton, 0, 1, 1, 1, 1, 0);

	    removeButton = new JButton(Lang.getEscapedString("ui.scrcenter.alias.remove"));
	    removeButton.setMnemonic(Lang.getChar("ui.scrcenter.alias.removeChar"));
	    removeButton.setEnabled(false);
	    removeButton.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { removeAliases();
	    }   });

	    buttons.addComponent(removeButton, 0, 2, 1, 1, 1, 0);

	    // add the listbox and buttons to a panel
	    GridPanel2 panel = new GridPanel2(false);
	    panel.addComponent(scroll, 0, 0, 1, 1, 1, 0);
	    panel.addComponent(buttons, 1, 0, 1, 1, 0, 0);
	    addComponent(panel, 0, 0, 2, 1, 1, 0);

	    // create a comment field
	    addComponent(new FormLabel(Lang.getEscapedString("ui.scrcenter.alias.comment") + ": "), 0, 1, 1, 1, 0, 0);
	    commentField = new JTextField();
	    commentField.setEnabled(false);
	    addComponent(commentField, 1, 1, 1, 1, 1, 0);

	    // add the code editor
	    codeEditor = new ChatToolbarPanel("", Lang.getDecodedString("ui.scrcenter.alias.code"), true);
	    codeEditor.setEnabled(false);
	    addComponent(codeEditor, 0, 2, 2, 1, 1, 1, GridBagConstraints.BOTH);

	    // add a checkbox for indicating whether the alias is active
	    enabledBox = new JCheckBox(Lang.getEscapedString("ui.scrcenter.alias.enabled"));
	    enabledBox.setMnemonic(Lang.getChar("ui.scrcenter.alias.enabledChar"));
	    enabledBox.setEnabled(false);
	    addComponent(enabledBox, 0, 3, 2, 1, 0, 0);

	    // add buttons for undoing any changes and saving the alias
	    JPanel buttonPanel = new JPanel(new FlowLayout());
	    undoButton = new JButton(Lang.getEscapedString("ui.scrcenter.alias.undo"));
	    undoButton.setMnemonic(Lang.getChar("ui.scrcenter.alias.undoChar"));
	    undoButton.setEnabled(false);
	    undoButton.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { undoEdits();
	    }   });
	    buttonPanel.add(undoButton);
	    saveButton = new JButton(Lang.getEscapedString("ui.scrcenter.alias.save"));
	    saveButton.setMnemonic(Lang.getChar("ui.scrcenter.alias.saveChar"));
	    saveButton.setEnabled(false);
	    saveButton.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { saveAlias();
	    }   });
	    buttonPanel.add(saveButton);
	    checkButton = new JButton(Lang.getEscapedString("ui.scrcenter.alias.check") + "...");
	    checkButton.setMnemonic(Lang.getChar("ui.scrcenter.alias.checkChar"));
	    checkButton.setEnabled(false);
	    checkButton.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { checkAlias();
	    }   });
	    buttonPanel.add(checkButton);
	    addComponent(buttonPanel, 0, 4, 2, 1, 1, 0);

	    // choose the first item
	    if (aliasModel.getItemCount() > 0) aliasList.setSelectedIndex(0);
	}

	// returns whether there are unsaved changes
	public final boolean isModified()
	{

	    // With nothing loaded there is nothing to compare.
	    if (selectedIndex == -1) return false;
	    
	    Alias alias;
	    String s;

	    alias = (Alias)aliasModel.itemAt(selectedIndex);
	    s = codeEditor.getText();
	    // Only the code text counts as a change, and differences in line endings alone do not.
	    if (!StringUtil.equalsIgnoreLineEnds(alias.name, s)) return true;
	    return false;
	}

	// commits any changes so that they're no longer "modified"
	public final boolean saveChanges()
	{   return commitCurrent();
	}

	// allows the user to add a new alias
	private void addAlias()
	{
	    String title, text, prompt;
	    MessageDialog d;

	    // prompt for the name of the new alias
	    title = Lang.getDecodedString("ui.scrcenter.alias.newTitle");
	    text = Lang.getStringOrEmpty("ui.scrcenter.alias.newText");
	    prompt = Lang.getEscapedString("ui.scrcenter.alias.newName") + ": ";
	    d = new MessageDialog(ScriptCenter.this, title, text, prompt, "", 513, 20)
	    {   public final boolean validateInput()
		{   if (!super.validateInput()) return false;
		    String name = getInput();
		    // While validateInput returns false the dialog shows the error and stays open.
		    if (!ScriptEngine.isValidName(name))
		    {   showError(Lang.getStringOrEmpty("ui.scrcenter.alias.errName"));
			return false;
		    }
		    if (scriptStore.findAlias(null, name, false) != null)
		    {   showError(Lang.getStringOrEmpty("ui.scrcenter.alias.errDupName"));
			return false;
		    }
		    return true;
	    }   };
	    d.createContents();

	    // if they confirmed the operation, add the new alias
	    if (d.confirmed)
	    {   if (!scriptStore.addAlias(d.getInput(), null, 0)) showError(Lang.getStringOrEmpty("ui.scrcenter.alias.errAdd"));
	    }
	    updateButtons();
	}

	// allows the user to edit the name of the currently selected alias
	private void renameAlias()
	{
	    String title, prompt, name;
	    int[] selection;
	    Alias alias;
	    MessageDialog d;

	    // verify that a single item is selected
	    selection = aliasList.getSelectedIndices();
	    // Renaming needs exactly one selected alias; anything else only sounds the error.
	    if (selection == null || selection.length != 1) { SoundPlayer.play("error"); return; }

	    // block changing the name of a built-in alias
	    alias = (Alias)aliasModel.itemAt(selection[0]);
	    // A non-null context marks a built-in alias (one from a script file), which cannot be renamed or removed.
	    if (alias.context != null) { SoundPlayer.play("error"); return; }

	    // prompt for a new name
	    name = alias.name2;
	    title = Lang.getDecodedString("ui.scrcenter.alias.renTitle");
	    prompt = Lang.getEscapedString("ui.scrcenter.alias.newName") + ": ";
	    d = new MessageDialog(ScriptCenter.this, title, null, prompt, name, 513, 20)
	    {   public final boolean validateInput()
		{   if (!super.validateInput()) return false;
		    String newName = getInput();
		    if (!ScriptEngine.isValidName(newName))
		    {   showError(Lang.getStringOrEmpty("ui.scrcenter.alias.errName"));
			return false;
		    }
		    // Keeping the current name, or changing only its letter case, is accepted, so the
		    // alias is not reported as a duplicate of itself.
		    if (newName.equalsIgnoreCase(name)) return true;
		    if (scriptStore.findAlias(null, newName, false) != null)
		    {   showError(Lang.getStringOrEmpty("ui.scrcenter.alias.errDupName"));
			return false;
		    }
		    return true;
	    }   };
	    d.createContents();

	    // if they confirmed the operation, rename the alias
	    if (d.confirmed)
	    {   if (!scriptStore.renameAlias(alias.name2, d.getInput())) showError(Lang.getStringOrEmpty("ui.scrcenter.alias.errRename"));
	    }
	    updateButtons();
	}

	// removes the selected aliases, but not built-in ones
	private void removeAliases()
	{
	    Vector aliases;
	    int[] selection;
	    Alias alias;
	    String name;

	    // verify that at least one item is selected
	    selection = aliasList.getSelectedIndices();
	    if (selection == null || selection.length == 0) { SoundPlayer.play("error"); return; }

	    // get a list of aliases to remove
	    aliases = new Vector();
	    for (int a = 0; a < selection.length; a++)
	    {   alias = (Alias)aliasModel.itemAt(selection[a]);
	
		// skip built-in aliases
		if (alias.context != null) continue;
	
		// track the alias for removal
		aliases.addElement(alias.name2);
	    }

	    // remove all aliases in the list
	    for (int a = 0; a < aliases.size(); a++)
	    {   name = (String)aliases.elementAt(a);
		scriptStore.removeAlias(name);
	    }
	    updateButtons();
	}

	// discards any pending changes to the current alias
	private void undoEdits()
	{
	    // reload the current item into the code editor
	    loadSelected();
	}

	// applies the changes made in the code editor to the current alias
	private void saveAlias()
	{
	    // commit the current item
	    commitCurrent();
	}

	// checks the code of the current alias for errors
	private void checkAlias()
	{
	    // check the current code
	    checkCode();
	}

	// updates the state of the buttons
	private void updateButtons()
	{
	    int[] selection;
	    int selCount;

	    selection = aliasList.getSelectedIndices();
	    selCount = selection == null ? 0 : selection.length;
	    // With zero or several aliases selected, editing is disabled and no alias counts as
	    // loaded.
	    if (selCount != 1)
	    {   selectedIndex = -1;
		codeEditor.appendText("");
		codeEditor.setEnabled(false);
		commentField.setEnabled(false);
		enabledBox.setEnabled(false);
		renameButton.setEnabled(false);
		// Remove is enabled only if something is selected and none of it is built in; two user
		// aliases plus one built-in leave it disabled.
		boolean enable = selCount > 0;
		for (int index = 0; enable && index < selection.length; index++)
		{   Alias alias = (Alias)aliasModel.itemAt(selection[index]);
		    if (alias.context != null) enable = false;
		}
		removeButton.setEnabled(enable);
		undoButton.setEnabled(false);
		saveButton.setEnabled(false);
		checkButton.setEnabled(false);
		return;
	    }

	    // if this is a different item than the one selected, try to commit changes to the previous selection
	    if (selection[0] != selectedIndex)
	    {   if (!commitCurrent()) return;

		// if the alias is read-only, disable the edit controls
		Alias alias;
		boolean enable;
		alias = (Alias)aliasModel.itemAt(selection[0]);
		enable = alias.context == null;
		codeEditor.setEnabled(enable);
		commentField.setEnabled(enable);
		enabledBox.setEnabled(enable);
		renameButton.setEnabled(enable);
		removeButton.setEnabled(enable);
		undoButton.setEnabled(enable);
		saveButton.setEnabled(enable);
		// Checking is allowed even for built-in aliases because it changes nothing.
		checkButton.setEnabled(true);

		// load the code into the edit control and move the caret to the top
		selectedIndex = selection[0];
		loadSelected();
		codeEditor.setCaretPosition(0);
	    }
	}

	// tries to save changes to the previous alias that was selected
	private boolean commitCurrent()
	{
	    Alias alias;

	    // if there isn't a previous alias selection, just return
	    if (selectedIndex == -1) return true;

	    // get the alias and block changing a read-only one
	    alias = (Alias)aliasModel.itemAt(selectedIndex);
	    // Built-in aliases are never written; the method still reports success for them.
	    if (alias.context == null)
	    {	alias.setName(codeEditor.getText());
		alias.comment = commentField.getText();
		alias.setEnabled(enabledBox.isSelected());
	    }
	    // Always returns true, so callers that stop on a failed commit never do.
	    return true;
	}

	// loads the text of the currently selected item into the code editor
	private void loadSelected()
	{
	    Alias alias;

	    // if nothing is selected, return
	    if (selectedIndex == -1) return;

	    // get the code
	    alias = (Alias)aliasModel.itemAt(selectedIndex);
	    codeEditor.appendText(alias.name);
	    commentField.setText(alias.comment);
	    enabledBox.setSelected(alias.isEnabled());
	}

	// checks the code of the specified alias for errors
	private void checkCode()
	{
	    String code, msg;
	    MutableBoolean err = new MutableBoolean();
	    ScriptEngine.CheckError error;

	    // if nothing is selected, return
	    if (selectedIndex == -1) return;

	    // check the code
	    code = codeEditor.getText();
	    // err.value reports whether the check failed; error can still be null, in which case a
	    // generic message is shown.
	    error = scriptStore.checkAlias(code, err);
	    // The code variable is reused here to hold the dialog title.
	    code = Lang.getDecodedString("ui.scrcenter.alias.checkTitle");
	    if (!err.value) showTitledMessage(Lang.getStringOrEmpty("ui.scrcenter.alias.checkOk"), code);
	    else
	    {   msg = error == null ? Lang.getStringOrEmpty("ui.scrcenter.alias.errCheck") : error.getMessage();
		showMessage(msg, code);
	    }
	}

	// releases the list UI and model
	public final void release()
	{
	    // After this the panel holds no model, so it must not be used for editing again.
	    aliasList.setUI(null);
	    aliasModel = null;
	}
    }

    // panel for variables
    private final class VariablesPanel extends TabPanel implements ListSelectionListener, Refreshable
    {
	/**
	 * Table model shared with the script store; variables are added and removed only through the
	 * store.
	 */
	private SortedTableModel variableModel;
	private JTable variableTable;
	private JTextField nameField, valueField;

	// creates the panel
	public VariablesPanel()
	{
	    // call superclass
	    super();

	    // initialize
	    variableModel = scriptStore.getVariableModel();
	    variableTable = new JTable(variableModel);
	    variableTable.getSelectionModel().addListSelectionListener(this);
	    // The popup trigger comes on press on some platforms and on release on others, so all
	    // three mouse events are checked.
	    variableTable.addMouseListener(new MouseAdapter()
	    {   public final void mouseClicked(MouseEvent event) { showPopupMenu(event);
	        }
		public final void mousePressed(MouseEvent event) { showPopupMenu(event);
	    }   public final void mouseReleased(MouseEvent event) { showPopupMenu(event);
	    }   });

	    // remove the table and its header from the tooltip manager so they don't display tooltips
	    ToolTipManager.sharedInstance().unregisterComponent(variableTable);
	    ToolTipManager.sharedInstance().unregisterComponent(variableTable.getTableHeader());

	    // create the panel to hold the editbox and "add" button
	    // create the text fields for editing the name and value
	    GridPanel2 panel = new GridPanel2(false);
	    nameField = new JTextField();
	    // Pressing Enter in either field adds the variable, just like the add button.
	    nameField.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { addVariable();
	    }   });
	    valueField = new JTextField();
	    valueField.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { addVariable();
	    }   });

	    // add a button for adding the item to the table
	    JButton b;
	    b = new JButton(Lang.getEscapedString("ui.scrcenter.vars.add"));
	    b.setMnemonic(Lang.getChar("ui.scrcenter.vars.addChar"));
	    b.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { addVariable();
	    }   });

	    // add the controls to the panel
	    panel.addComponent(new JLabel(Lang.getEscapedString("ui.scrcenter.vars.var") + ": "), 0, 0, 1, 1, 0, 0);
	    panel.addComponent(nameField, 1, 0, 1, 1, 1, 0);
	    panel.addComponent(new JLabel(Lang.getEscapedString("ui.scrcenter.vars.value") + ": "), 2, 0, 1, 1, 0, 0);
	    panel.addComponent(valueField, 3, 0, 1, 1, 1, 0);
	    panel.addComponent(b, 4, 0, 1, 1, 0, 0);

	    // create the panel to hold the "removeall" and "update" button
	    GridPanel2 panel2 = new GridPanel2(false);

	    // add a button for clearing all variables
	    b = new JButton(Lang.getEscapedString("ui.scrcenter.vars.removeAll"));
	    b.setMnemonic(Lang.getChar("ui.scrcenter.vars.removeAllChar"));
	    b.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { removeAllVariables();
	    }   });
	    panel2.addComponent(b, 0, 0, 1, 1, 1, 0);

	    // add a button for forcing the variables to be updated
	    b = new JButton(Lang.getEscapedString("ui.scrcenter.vars.update"));
	    b.setMnemonic(Lang.getChar("ui.scrcenter.vars.updateChar"));
	    b.addActionListener(new ActionListener()
	    {   public final void actionPerformed(ActionEvent event) { updateVariables();
	    }   });
	    panel2.addComponent(b, 1, 0, 1, 1, 1, 0);

	    // add the table and two panels to the window
	    addComponent(new JScrollPane(variableTable), 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH);
	    addComponent(panel, 0, 1, 1, 1, 1, 0);
	    addComponent(panel2, 0, 2, 1, 1, 1, 0);
	}

	// returns whether there are unsaved changes
	public final boolean isModified()
	{   return false; // there is no modified status for variables
	}

	// commits any changes so that they're no longer "modified"
	public final boolean saveChanges()
	{   return true; // since there is no modified status, there is nothing to save
	}

	// adds the variable using the name and value in the fields
	private void addVariable()
	{
	    String name, value, err;

	    name = nameField.getText();
	    value = valueField.getText();
	    // A non-null result is an error text; its first letter is capitalized and "!" appended, so
	    // "bad name" is shown as "Bad name!".
	    if ((err = scriptStore.setVariable(name, value)) != null) showError(Character.toUpperCase(err.charAt(0)) + err.substring(1) + "!");
	}

	// forces the variables to be updated
	private void updateVariables()
	{   scriptStore.updateVariables();
	}

	// removes all variables and their values from the table
	private void removeAllVariables()
	{   scriptStore.removeAllVariables();
	}

	// removes the currently selected variables
	private void removeSelectedVariables()
	{
	    int[] selected;
	    ScriptEngine.ValueLookup lookup;
	    Vector variables;

	    // get the selected variables
	    selected = variableTable.getSelectedRows();
	    if (selected == null || selected.length == 0) { SoundPlayer.play("error"); return; }

	    // remove the variables one at a time
	    variables = new Vector();
	    // Keys are read from the rows first and removed afterwards, so removals do not shift the
	    // row indexes still to be read.
	    for (int s = 0; s < selected.length; s++)
	    {   lookup = (ScriptEngine.ValueLookup)variableModel.getRow(selected[s]);
		variables.addElement(lookup.key);
	    }
	    for (int v = 0; v < variables.size(); v++)
	    {   scriptStore.removeVariable((String)variables.elementAt(v));
	    }
	}

	// displays the popup menu for the table
	private void showPopupMenu(MouseEvent event)
	{
	    JPopupMenu menu;
	    JMenuItem item;
	    int[] selected;
	    int row, column;
	    
	    // verify that this is the popup trigger
	    if (!event.isPopupTrigger()) return;

	    // if nothing is selected, select the row under the cursor
	    selected = variableTable.getSelectedRows();
	    // With no selection, the row under the pointer is selected first; a click outside any row
	    // shows no menu.
	    if (selected == null || selected.length == 0)
	    {   row = variableTable.rowAtPoint(event.getPoint());
		column = variableTable.columnAtPoint(event.getPoint());
		if (row == -1) return;
		variableTable.setRowSelectionInterval(row, row);
	    }

	    // show the menu
	    menu = new JPopupMenu();

	    // create the "remove" item
	    item = new JMenuItem(Lang.getEscapedString("ui.scrcenter.vars.menuRemove"), Lang.getChar("ui.scrcenter.vars.menuRemoveChar"));
	    item.addActionListener(new ActionListener()
	    {   public void actionPerformed(ActionEvent event) { removeSelectedVariables();
	    }   });
	    menu.add(item);

	    // display the menu
	    if (menu.getComponentCount() == 0) return;
	    menu.show(event.getComponent(), event.getX(), event.getY());
	}

	// called when the table selection changes
	public final void valueChanged(ListSelectionEvent event) {}

	// releases the table UI and model
	public final void release()
	{
	    variableTable.setUI(null);
	    variableModel = null;
	}
    }
}
