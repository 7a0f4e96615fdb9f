/*
 * A single free-form text line shown in the document, where notice lines are written raw and
 * others as formatted text, and logged as plain text at level 2.
 */
package app.irc;

import java.io.PrintWriter;

public final class TextLine extends Message {

    private String text;
    private boolean notice;


    public TextLine(int cmdId, Object source, String text, boolean notice) {
        super(cmdId, null, source);
        this.text = text;
        this.notice = notice;
    }


    public final void writeContent(IrcDocument doc) {
        if (text != null) {
            if (notice) writeRaw(doc, text);
            else writeText(doc, text);
        }
        writeEnd(doc);
    }


    public final boolean writeLine(PrintWriter out, int level) {
        if (writeLogLine(out, level)) return true;
        if (level == 2) {
            if (text != null) out.print(text);
            out.println();
            return true;
        }
        return false;
    }


    /**
     * Prefers the superclass raw text and otherwise returns this line's text, with null turned
     * into an empty string.
     */
    public final String getRawText() {
        String base;
        base = super.getRawText();
        return base != null ? base : nullToEmpty(text);
    }

}// TextLine
