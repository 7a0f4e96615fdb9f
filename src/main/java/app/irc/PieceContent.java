/*
 * Document content built on GapContent with an initial capacity of 4096. Edits go through replace
 * and return no undo records. Inserts must start before the last character, and removals must end
 * before it.
 */
package app.irc;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.GapContent;
import javax.swing.undo.UndoableEdit;

public final class PieceContent extends GapContent implements AbstractDocument.Content
{
	private static final char[] EMPTY_CHARS = new char[0];

	public PieceContent()
	{
		super(4096);
	}

	public final UndoableEdit insertString(int position, String str)
		throws BadLocationException
	{
		// With a length of 10, insert positions 0 to 9 are accepted.
		if(position >= length() || position < 0)
			throw new BadLocationException("Invalid insert", length());

		char[] chars;
		replace(position, 0, (chars = str.toCharArray()), chars.length);
		// No UndoableEdit is produced for this change.
		return null;
	}

	public final UndoableEdit remove(int position, int length)
		throws BadLocationException
	{
		// With a length of 10, position 3 with length 6 ends at 9 and passes, while length 7
		// reaches 10 and throws.
		if(position + length >= length())
			throw new BadLocationException("Invalid remove", length() + 1);

		replace(position, length, EMPTY_CHARS, 0);
		return null;
	}
}
