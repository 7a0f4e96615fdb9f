/*
 * A chat log message made of a label shown as a bar, plus optional extra text that is rendered
 * with a numeric code. writeContent renders it into the document, and writeLine writes the same
 * content to a log.
 */
package app.irc;

import java.io.PrintWriter;

/**
 * A message with a text label and optional extra text.
 */

public final class TextEntry extends Message implements Labeled {

    // the contents of the message
    private String text, extra;
    /**
     * The code affects only how the extra text is written, not the label.
     */
    private int code;

    public TextEntry(int flags, String id, Object scopeId, String text,
        String extra, int code) {

        super(flags, id, scopeId);
        this.text = text;
        this.extra = extra;
        this.code = code;
    }

    public final void writeContent(IrcDocument out) {
        writeBar(out, text);
        if(extra != null)
            writeText(out, extra, code);
        writeEnd(out);
    }

    public final boolean writeLine(PrintWriter out, int type) {
        // The base class handles log formats first, and type 2 is the plain form.
        if(writeLogLine(out, type))
            return true;

        if(type == 2) {
            writeBar(out, text);
            // A null extra is left out, but the line is still ended.
            if(extra != null)
                out.print(extra);
            out.println();
            return true;
        }

        return false;
    }

    public final boolean getCeObject() {
        // text entries are always displayed
        return true;
    }

    public final String getLabel() {
        return text;
    }

}
