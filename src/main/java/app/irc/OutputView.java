package app.irc;

import javax.swing.JPopupMenu;
import javax.swing.text.Style;

/**
 * A class that does output in a specialized way
 */
public interface OutputView {
	/**
	 * Submits the text typed into the input pane, which is cleared.
	 * @param input The input pane.
	 */
    public void submitInput(InputPane input);
    /**
     * Tests whether the view has a selection.
     */
    public boolean hasSelection();
    /**
     * Returns the selected text of this view.
     */
    public String getSelectedText();
    /**
     * Copies the view's selection, with its styles, into the document at the position.
     */
    public boolean copySelectionTo(IrcDocument outputDocument, int position, Style style);
    /**
     * Populates a JPopupMenu for this window
     */
    public void populateMenu(JPopupMenu result);
}
