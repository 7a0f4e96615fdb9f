/*
 * One NOTICE or PRIVMSG line, rendered to the chat document, to a plain log, or back to raw
 * protocol text. The notice flag picks system style over action or star style in every output, and
 * whether an account is set is passed to the writers.
 */
package app.irc;

import java.io.PrintWriter;

public final class NoticeOrPrivmsgLine extends Message
        implements Labeled, ListListener {

    private String message;
    public String target;
    private int msgFlags;
    public String account;
    private boolean isNotice;


    public NoticeOrPrivmsgLine(
            int cmdId,
            String postfix,
            Object source,
            boolean isNotice,
            String target,
            String message,
            int msgFlags) {
        super(cmdId, postfix, source);
        this.isNotice = isNotice;
        this.target = target;
        this.message = message;
        this.msgFlags = msgFlags;
    }


    private boolean hasAccount() {
        return account != null;
    }


    /**
     * Stores the account; a non-null value sets the account flag passed to the writers.
     */
    public final void addItem(String account) {
        this.account = account;
    }


    /**
     * Replaces the message text that is rendered and logged.
     */
    public final void removeItem(String message) {
        this.message = message;
    }


    public final void writeContent(IrcDocument doc) {
        if (isNotice) writeSystem(doc, target, hasAccount());
        else writeAction(doc, target, hasAccount());
        if (message != null) writeText(doc, message, msgFlags);
        writeEnd(doc);
    }


    /**
     * The shared log format is tried first; level 2 prints a plain line, and any other level
     * returns false so nothing is written.
     */
    public final boolean writeLine(PrintWriter out, int level) {
        if (writeLogLine(out, level)) return true;
        if (level == 2) {
            if (isNotice) writeSystem(out, target, hasAccount());
            else writeStarMessage(out, target, hasAccount());
            if (message != null) out.print(message);
            out.println();
            return true;
        }
        return false;
    }


    /**
     * Raw text from the superclass takes precedence; otherwise the line is rebuilt as ":target
     * NOTICE|PRIVMSG highlightText :message", with a null message giving an empty trailer.
     */
    public final String getRawText() {
        String text;
        text = super.getRawText();
        if (text != null) return text;
        return new StringBuffer().append(":").append(target).append(" ").
                append(isNotice ? "NOTICE" : "PRIVMSG").append(" ").append(
                highlightText).
                append(" :").append(message != null ? message : "").toString();
    }


    public final boolean getCeObject() {
        return true;
    }


    public final String getLabel() {
        return target;
    }

}// NoticeOrPrivmsgLine
