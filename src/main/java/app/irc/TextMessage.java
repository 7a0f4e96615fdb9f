/*
 * A message that renders its text into an IrcDocument, or blank lines when it has no text.
 */
package app.irc;

import java.io.PrintWriter;

public final class TextMessage extends Message {

    private String text;

    public TextMessage() {
        super(0, null, null);
        text = null;
    }

    public TextMessage(String s) {
        this();
        text = s;
    }

    public final void writeContent(IrcDocument document) {
        if (text != null) {
            writeText(document, text);
        } else {
            writeBlankLines(document);
        }
    }

    /**
     * Returns false without writing, so this message never produces a line on the PrintWriter.
     */
    public final boolean writeLine(PrintWriter printwriter, int i) {
        return false;
    }
}
