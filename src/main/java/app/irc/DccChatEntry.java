/*
 * A chat log message for an incoming DCC CHAT request, holding the sender's nick, the text sent
 * with the request and a secure flag. The ListListener callbacks update it later: addItem records
 * an address, and removeItem replaces the request text. writeContent renders it into the document,
 * writeLine writes it to a log, and getRawText builds an IRC-style line when the base class has
 * none.
 */
package app.irc;

import java.io.PrintWriter;

/**
 * This class represents DCC CHAT request made by a client.
 */

public final class DccChatEntry extends Message implements ListListener {

    // information about the DCC request
    private String nick, message;
    private boolean secure;
    public String address;

    public DccChatEntry(Object scopeId, String nick, String text,
        boolean secure) {

        super(0, text, scopeId);
        this.nick = nick;
        message = text;
        this.secure = secure;
    }

    private boolean hasAddress() {
        return address != null;
    }

    public final void addItem(String arg) {
        // Setting an address changes the hasAddress flag that both renderers pass on.
        address = arg;
    }

    public final void removeItem(String arg) {
        // Both the raw text and the displayed message are replaced, so the stored raw line and the
        // rendered text stay alike.
        rawText = this.message = arg;
    }

    public final void writeContent(IrcDocument out) {
        writeChatFlagged(out, nick, secure, hasAddress());

        // the message the client has sent along with the request
        if(message != null)
            writeText(out, message);

        writeEnd(out);
    }

    public final boolean writeLine(PrintWriter out, int type) {
        // The base class handles log formats first; type 2 is the plain-text form written here.
        if(writeLogLine(out, type))
            return true;

        if(type == 2) {
            writeChat(out, nick, hasAddress());
            if(message != null)
                out.print(message);
            out.println();
            return true;
        }

        return false;
    }

    public final String getRawText() {
        String text = super.getRawText();
        if(text != null)
            return text;
       // For nick "bob" and no message this gives ":bob DCCCHAT :".
       return ":" + nick + " DCCCHAT :" + (message == null ? "" : message);
    }

}
