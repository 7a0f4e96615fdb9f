/*
 * Holds a command's name and flag bits, and parses its argument text in the way chosen by setMode
 * or setRange: unconfigured commands accept only an empty argument, mode 1 yields one string and
 * mode 2 yields a token list bounded by min and max. Subclasses override fillParts to describe
 * themselves as three string slots, which joinParts turns into a summary. The collecting flag is
 * switched on around isHidden, fillPartsPlain and unknownMsgIndexOf and then restored, so isSecret
 * adds HTML font markup only during those calls. Subclasses that implement RowSource supply table
 * rows through fetchRows, and messageFor maps result codes to text.
 */
package app.irc;

import java.util.Vector;

import app.util.MutableString;

/**
 * Base class of a command.
 */

public abstract class Command {

    // properties of the command
    public String name3;
    /**
     * Bit 1 means the command needs a connection, bit 4 allows repeating, and bit 8 makes process
     * strip leading options through IrcSession.parseOptions first.
     */
    private int flags3;
    public boolean active = true;

    // execution status
    public boolean finished = false;
    /**
     * While true, isSecret wraps the name in an orange font tag; callers save and restore it, so
     * nested calls leave the outer state as it was.
     */
    private boolean collecting = false;

    // data extraction parameters
    private boolean configured = false;
    /**
     * 1 gives a single string and 2 gives tokens; once configured, any other value makes process
     * return false.
     */
    private int mode2;

    // additional parameters for string parsing
    private boolean trim;
    /**
     * A value of -1 turns off that bound in process.
     */
    private int min, max;
    private boolean sorted;
    private int[] choices;

    // result codes and their descriptions
    public static final int[] CODES = {-2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Matched to CODES by index; for example code 5 sits at index 7 and gives "no connection".
     */
    public static final String[] MESSAGES = {"script stopped", "script halted",
        "successful", "script failed", "interrupted", "interrupted", "forbidden call",
        "no connection", "missing channel", "missing query", "wrong parameter",
        "too deep recursion"};

    public Command(String name3, int flags3) {
        this.name3 = name3;
        this.flags3 = flags3;
    }

    public Command(String name3) {
        this(name3, 0);
    }

    // sets the parameter parsing mode
    public final void setMode(int value, boolean trim) {
        configured = true;
        mode2 = value;
        this.trim = trim;
    }

    public final void setRange(int min, int max, boolean sorted) {
        // A range always means token mode without trimming.
        setMode(2, false);
        this.min = min;
        this.max = max;
        this.sorted = sorted;
    }

    public final boolean process(MutableString message, Vector result,
        Vector errors, Vector index) {
        String messagetext = message.value;

        // expects no parameter
        if(!configured) {
            // With no mode set, the command succeeds only when nothing but options remains;
            // message.value is left unchanged on this path.
            if(isPrefixed())
                messagetext = IrcSession.parseOptions(messagetext, index);
            if(messagetext == null || messagetext.trim().length() == 0)
                return true;
            return false;
        }

        // Cleared first, so tokens from an earlier call never remain in the result.
        result.removeAllElements();
        if(isPrefixed()) {
            messagetext = IrcSession.parseOptions(messagetext, index);
            // The stripped text is written back so the caller sees the argument without its
            // options.
            message.value = messagetext;
        }

        switch(mode2) {
        case 1:
            if(trim && messagetext != null)
                messagetext = messagetext.trim();
            // An empty string becomes null, so "  " with trim on gives a result holding one null
            // element.
            if(messagetext != null && messagetext.length() == 0)
                messagetext = null;
            result.addElement(messagetext);
            message.value = messagetext;
            return true;
        case 2:
            IrcSession.tokenize(messagetext, result, errors, choices, sorted);
            // The && binds tighter than ||, so each bound is checked only when set; with min 1,
            // max 2 and three tokens this returns false, and the tokens stay in result.
            if(min != -1 && result.size() < min || max != -1 && result.size() > max)
                return false;
            break;
        default:
            return false;
        }
        return true;
    }

    public final String getCeObject() {
        return name3.toUpperCase();
    }

    private boolean hasFlag(int value) {
        // Every bit of value must be set, not just one of them.
        return (flags3 & value) == value;
    }

    public final boolean needsConnection() {
        return hasFlag(1);
    }

    public final boolean allowsRepeat() {
        return hasFlag(4);
    }

    public Vector getCeName() {
        return null;
    }

    public final Vector isHidden() {
        boolean tmp = collecting;
        collecting = true;
        Vector vector = getCeName();
        collecting = tmp;
        return vector;
    }

    public final String[] connect() {
        // Slot 0 holds the formatted name and slots 1 and 2 hold the parts that subclasses add.
        String[] info = new String[3];
        fillParts(info);
        return info;
    }

    // to be overridden by subcommands
    public void fillParts(String[] info) {
        // the formatted command name
        info[0] = isSecret();
        info[1] = null;
        info[2] = null;
    }

    public final String getSummary() {
        return summarize(connect());
    }

    public final String summarize(String[] info) {
        // Any earlier contents of info are overwritten before they are joined.
        fillParts(info);
        return joinParts(info);
    }

    public static String joinParts(String[] info) {
        // Null or empty parts are skipped and one space separates the rest, so {"join", null,
        // "#a"} gives "join #a".
        String message = info[0] == null ? "" : info[0];
        if(info[1] != null && info[1].length() > 0) {
            if(message.length() != 0)
                message += " ";
            message += info[1];
        }
        if(info[2] != null && info[2].length() > 0) {
            if(message.length() != 0)
                message += " ";
            message += info[2];
        }
        return message;
    }

    public static String formatArgs(String[] info) {
        // For example {"k", null, "x"} gives " -k x"; slot 2 is always appended after a space.
        String message = " -" + info[0];
        if(info[1] != null)
            message += info[1];
        message += " " + info[2];
        return message;
    }

    public final void fillPartsPlain(String[] info) {
        boolean temp = collecting;
        collecting = true;
        fillParts(info);
        collecting = temp;
    }

    // to be implemented by subcommands
    public abstract int execute(CommandArgs context);

    public final String wrapText(String message) {
        return collecting ? "" + message : "" + message;
    }

    public final String wrapLine(String message) {
        return collecting ? "" + message : "" + message;
    }

    public final String wrapRaw(String message) {
        return collecting ? "" + message : "" + message;
    }

    public final String isSecret() {
        String fmt1 = "";
        String fmt2 = "";
        if(collecting) {
            fmt1 = "/<font color=\"#FFA500\">";
            fmt2 = "</font>";
        }
        // With name "join" this gives "/<font color=\"#FFA500\">join</font>" while collecting, and
        // "join" otherwise.
        return fmt1 + wrapText(name3) + fmt2;
    }

    public final String addUrl(String message) {
        return wrapLine(message);
    }

    public static String connModeValue(String message) {
        return message;
    }

    public final void markDone() {
        finished = true;
    }

    public static final boolean isPositive(int value) {
        return value > 0;
    }

    public static String messageFor(int code) {
        // A linear search over CODES; a code that is not listed gives null.
        for(int i = 0; i < CODES.length; i++)
            if(CODES[i] == code)
                return MESSAGES[i];
        return null;
    }

    public final boolean isPrefixed() {
        return (flags3 & 0x08) == 0x08;
    }

    public final String[][] unknownMsgIndexOf(int constraint) {
        boolean temp = collecting;
        collecting = true;
        String[][] result = fetchRows(constraint);
        collecting = temp;
        return result;
    }

    public final String[][] fetchRows(int filter) {
        // Only subclasses implementing RowSource produce rows; otherwise, or when the count is
        // zero or below, the result is null.
        if(this instanceof RowSource) {
            RowSource worker = (RowSource)this;
            int rows;
            if((rows = worker.countRows(filter)) > 0) {
                // The array of three-column rows is sized by countRows before fillRows fills it
                // with the same filter.
                String[][] result = new String[rows][3];
                worker.fillRows(result, filter);
                return result;
            }
        }
        return null;
    }

    public interface RowSource {

        public abstract int countRows(int flags);

        public abstract void fillRows(String[][] rows, int flags);

    }

}
