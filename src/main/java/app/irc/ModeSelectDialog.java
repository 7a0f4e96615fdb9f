/*
 * An abstract dialog that lists mode letters as checkboxes. A subclass calls init with the
 * supported mode letters, an initial selection keyed by boxedKey, all known entries and a map from
 * Character to entry; init then builds the UI. createContent keeps the entries whose key occurs in
 * the letters (or all of them when no letters are given) and lays them out in two columns around a
 * vertical separator. Each checkbox has a combo box of values or a clickable name label beside it.
 * OK collects the checked entries under their boxedKey and hands them to applySelection.
 */
package app.irc;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import app.Log;
import app.ui.GridPanel2;
import app.ui.OkCancelDialog;

//-----------------------------------------------------------------------------
abstract class ModeSelectDialog extends OkCancelDialog
{
  protected abstract String getModeName();
  protected abstract boolean applySelection(
		java.util.Hashtable initialSelection);

  private String modes;
  private java.util.Hashtable initialSelection;
  private java.util.Vector allItems;
  private java.util.Hashtable modeMap;

  private java.util.Vector shownItems;
  private JCheckBox[] checkBoxes;

  //---------------------------------------------------------------------------
  public ModeSelectDialog(Frame parent, String title)
  {
    super(parent, title, 2, false);
  }

  //---------------------------------------------------------------------------
  protected final void init(String modes,
    java.util.Hashtable initialSelection, java.util.Vector allItems,
	java.util.Hashtable modeMap)
  {
    // These fields must be set before build, because createContent reads all four of them.
    this.modes = modes;
    this.initialSelection = initialSelection;
    this.allItems = allItems;
    this.modeMap = modeMap;

    build();
  }

  //---------------------------------------------------------------------------
  // Create the content panel
  //---------------------------------------------------------------------------
  protected final Component createContent()
  {
    GridPanel2 panel;
    GridPanel2 separator;
    JSeparator sep;
    JCheckBox box;
	IrcSession.ModeEntry entry;
    Vector values;

    int count, rows, cols;
	int colGap, index, index2;
    int index3, index4;
    char last, lc1;

    shownItems = new java.util.Vector();
    if (modes != null)
    {
      for (index = 0; index < allItems.size(); index++)
      {
		entry = (IrcSession.ModeEntry)allItems.elementAt(index);
        // An entry is shown only if its letter occurs in the mode string.
        if (modes.indexOf(entry.key) != -1)
          shownItems.addElement(entry);
      }

      // List all unknown servermodes
      if (Log.verbose)
      {
		for (index = 0; index < modes.length(); index++)
		{
		  lc1 = modes.charAt(index);
		  Character ch = new Character(lc1);
		  // The map is keyed by Character, so a letter with no entry is reported as unknown.
		  entry = (IrcSession.ModeEntry)modeMap.get(ch);
		  if (entry == null)
			Log.log("Unknown "+getModeName()+" mode: "+lc1);
		}
      }
    }
    else
    {
      // A null mode string shows every known entry.
      shownItems.addAll(allItems);
    }

    cols = shownItems.size();
    // The first column takes any extra item: for 5 items Math.round(2.5) gives 3 rows, for 4 items
    // 2 rows, and for 1 item 1 row.
    rows = (int)Math.round((double)cols / 2);
    panel = new GridPanel2();
    // The array runs parallel to shownItems, and collectSelection relies on the shared index.
    checkBoxes = new JCheckBox[cols];

    // Skip if no modes are shown
    if (cols > 0)
    {
		// Insert separator between the columns
		separator = new GridPanel2(false);
		sep = new JSeparator(SwingConstants.VERTICAL);
		colGap = panel.getGap();

		separator.addComponent(sep, 0, 0, 1, 1, 1.0, 1.0,
		  3);
		separator.setBorder(BorderFactory.createEmptyBorder(0,
		  colGap, 0, colGap));
		// The separator sits in grid column 2 and spans every row, between the left pair of
		// columns (0 and 1) and the right pair (3 and 4).
		panel.addComponent(separator, 2, 0, 1, rows, 0.0, 0.0,
		  3);
    }

    last = ' ';
	for (index2 = 0; index2 < cols; index2++)
    {
      // The first rows items fill the left pair of columns and the rest fill the right pair,
      // skipping separator column 2. For example, with rows 3, item 4 gives 4/3 = 1, doubled to 2,
      // plus one to 3, so its checkbox lands at column 3, row 1.
      index3 = index2 / rows;
      index3 *= 2;
      index4 = index2 % rows;
      if (index3 > 0) index3++;

	  entry = (IrcSession.ModeEntry)shownItems.elementAt(index2);
	  lc1 = entry.key;
      box = new JCheckBox("+"+lc1+" ");
      checkBoxes[index2] = box;
      // The post-increment leaves index3 pointing at the next column, where the combo box or label
      // goes.
      panel.addComponent(box, index3++, index4, 1, 1, 0.0, 0.0);

      // Set mnemonics
      if(Character.toUpperCase(lc1) !=
        Character.toUpperCase(last))
      {
        box.setMnemonic(lc1);
      }

      // A box is preselected when the initial selection holds any value under the entry's
      // boxedKey.
      if (initialSelection.get(entry.boxedKey) != null)
        box.setSelected(true);

      if (entry.hasValues())
      {
		// The entry name comes first and is selected, followed by the entry's values.
		JComboBox<Object> combo = new JComboBox();
		combo.addItem(entry.name);
		values = entry.values;
		for (index = 0; index < values.size(); index++)
		  combo.addItem(values.elementAt(index));
		combo.setEditable(false);
		combo.setSelectedIndex(0);
		panel.addComponent(combo, index3, index4, 1, 1, 0.0, 0.0);
      }
      else
        panel.addComponent(new ModeLabel(entry.name, box),
		  index3, index4, 1, 1, 0.0, 0.0);

      last = lc1;
    }

    return panel;
  }

  //---------------------------------------------------------------------------
  // OK handling
  //---------------------------------------------------------------------------
  protected final boolean onOk()
  {
    // The base check runs first, and applySelection's result then decides whether OK succeeds.
    if (!super.onOk()) return false;
    if (!collectSelection()) return false;
    return true;
  }

  //---------------------------------------------------------------------------
  private boolean collectSelection()
  {
    int index;
	IrcSession.ModeEntry entry;
    java.util.Hashtable selection;

    selection = new java.util.Hashtable();
    for (index = 0; index < checkBoxes.length; index++)
    {
      // Collect active modes
      if (checkBoxes[index].isSelected())
      {
		// Checkbox indexes match shownItems, so each checked box gives its own entry.
		entry = (IrcSession.ModeEntry)shownItems.elementAt(index);
        selection.put(entry.boxedKey, entry);
      }
    }

    return applySelection(selection);
  }

  // Inner classes ------------------------------------------------------------
  final class ModeLabel extends JLabel implements MouseListener
  {
    private JCheckBox checkBox;

    public ModeLabel(String text, JCheckBox checkBox)
    {
      super(text);
      this.checkBox = checkBox;
      addMouseListener(this);
    }

    public final void mouseClicked(MouseEvent e)
    {
      // Only the left button toggles the box, but the event is consumed for every button.
      if (SwingUtilities.isLeftMouseButton(e))
        checkBox.setSelected(!checkBox.isSelected());
      e.consume();
    }

    public final void mousePressed(MouseEvent e) { }
    public final void mouseReleased(MouseEvent e) { }
    public final void mouseEntered(MouseEvent e) { }
    public final void mouseExited(MouseEvent e) { }
  }
}
