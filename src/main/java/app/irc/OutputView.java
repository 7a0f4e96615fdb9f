package app.irc;

import javax.swing.JPopupMenu;
import javax.swing.text.Style;

/**
 * A class that does output in a specialized way
 */
public interface OutputView {
	/**
	 * Append a line of text to the output view.
	 * @param line The line to append.
	 */
    public void appendLine(InputPane line);
    /**
     * Tests whether the view is at its bottom.
     */
    public boolean isAtBottom();
    /**
     * Returns the title of this view.
     */
    public String getTitle2();
    /**
     * Handle a line by this output view
     */
    public boolean handleLine(IrcDocument outputDocument, int messageType, Style style);
    /**
     * Populates a JPopupMenu for this window
     */
    public void populateMenu(JPopupMenu result);
}
