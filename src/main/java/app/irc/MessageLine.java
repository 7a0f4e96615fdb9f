package app.irc;

import app.lang.Lang;

import java.io.PrintWriter;

/**
 * A line of parsed input data from the IRC server that we don't recognize, or that contain simple
 * forms of the input line.
 */
public class MessageLine extends Message
{
    /**  The line of text as parsed. */
    private String notice;


    /**
     * Creates a new message line.
     *
     * @param  type     The type of message
     * @param  text     The unparsed line
     * @param  who      The IrcUser or IrcChannel we're addressing, or null if none
     * @param  notice   The notice text to use
     */
    public MessageLine(int type, String text, Object who, String notice)
    {
        super(type, text, who);
        this.notice = notice;
    }


    /**
     * Tests to see if this message contains text or only a type.
     *
     * @return        true if this message contains some text
     */
    public boolean hasText()
    {
        return (notice != null) && (notice.length() > 0);
    }


    /**
     * Writes this message line in a form that can be displayed on-screen.
     *
     * @param  doc    A document to write this line to
     */
    public void writeContent(IrcDocument doc)
    {
        // add the text
        writeUnknown(doc);
        writeText(doc, hasText() ? notice : Lang.formatOne("irc.msgUnknown", getRawText()), 23);
        writeEnd(doc);
    }


    /**
     * Writes a line of IRC text.
     *
     * @param  out    The stream of output text
     * @param  mode   How to format the output
     * @return        true if the line was written successfully
     */
    public boolean writeLine(PrintWriter out, int mode)
    {
        if (writeLogLine(out, mode))
        {
            return true;
        }
        else if (mode == 2)
        {
            writeUnknown(out);

            String line = hasText() ? notice : getRawText();

            if (line != null)
            {
                out.print(line);
            }

            out.println();

            return true;
        }

        return false;
    }
}
