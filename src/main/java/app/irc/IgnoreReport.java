package app.irc;

import java.io.PrintWriter;

import app.lang.Lang;

// this class represents a report about an ignored message
public final class IgnoreReport extends Message
{
    // initializes the message
    public IgnoreReport(int type, String text, Object sender)
    {	super(type, text, sender);
    }

    // writes the content of the message to a document
    public final void writeContent(IrcDocument doc)
    {
	writeEllipsis(doc);
	// The raw text is placed inside the localized "irc.msgIgnored" format.
	writeText(doc, Lang.formatOne("irc.msgIgnored", getRawText()), 12);
	writeEnd(doc);
    }

    // writes the message to the specified PrintWriter as a single line of text for logging
    public final boolean writeLine(PrintWriter writer, int tabSize)
    {
	// call superclass implementation
	if (writeLogLine(writer, tabSize)) return true;

	// only mode 2 is handled here
	if (tabSize != 2) return false;

	// write the message to a log
	String s;
	// In this mode the line starts with an ellipsis, then the raw text when there is any.
	writeEllipsis(writer);
	if ((s = getRawText()) != null) writer.print(s);
	writer.println();
	// Returning true tells the caller the line was written.
	return true;
    }
}
