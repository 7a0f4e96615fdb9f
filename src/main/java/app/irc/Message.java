/*
 * Renders chat messages into a styled IrcDocument and into plain PrintWriter logs, and keeps one
 * shared, deduplicated list of URLs found in message text. Each subclass implements writeContent
 * and writeLine. To build a line, it can call one of the prefix writers here, which emit a
 * timestamp and a decorated nick, and then writeText. writeText hands the body to writeStyledText.
 * That method turns mIRC-style control characters, \006-delimited extension blocks and ANSI
 * escapes into Swing Style changes. It then passes each plain run through writeLinkified,
 * writeHighlighted and writePlainText, which add links, own-nick highlighting and emoticon images
 * in that order. The per-message flags bitmask, taken from the session or DCC chat, decides which
 * stages run. Palettes, tables and URL-list settings are static and shared by every message.
 */
package app.irc;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Panel;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import app.Log;
import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.MutableInt;
import app.util.StringUtil;

/**
 * Holds per-message data (id, raw text, source, display flags and creation time) plus static
 * rendering tables and URL-list state. Subclasses must implement both rendering methods; the final
 * helpers below give them a common look for prefixes and body text.
 */
public abstract class Message {
    /**
     * Returned by selectTimeText when the time is not selected.
     */
    private static String emptyText = "";
    /**
     * Also read once by the static block to build timeFormatter. Nothing in this class reassigns
     * it, so formatTime always uses the pattern captured at class initialisation.
     */
    private static String timeFormatPattern = "";
    /**
     * Shared by every message. writeTimestamp formats each message's creation time through it via
     * formatTime.
     */
    private static SimpleDateFormat timeFormatter;
    /**
     * Sixteen colors indexed by a single hex digit in the \006C extension code, through
     * parseColorCode and getPaletteColor.
     */
    public static Color[] palette;
    /**
     * Sixteen colors used for numeric \003 codes outside the special ranges, as paletteAlt[n %
     * 16]. Also the target table for nearestPaletteIndex when ANSI colors are converted to \003
     * codes.
     */
    public static Color[] paletteAlt;
    /**
     * Sixteen colors indexed by ANSI color numbers: entry n serves codes 30+n and 40+n, and
     * entries 8-15 serve bold ANSI colors and the 50-57 and 60-67 \003 ranges.
     */
    public static Color[] paletteStandard;
    public int messageId;
    public String rawText;
    public Object source;
    /**
     * Display bitmask: 1 URL links, 2 own-nick highlighting, 4 emoticons, 8 ANSI escapes, 0x10
     * text attributes, 0x20 colors, 0x40 \006 extension blocks, 0x80 channel links. 0x100 keeps
     * the per-line style reset after ANSI codes, 0x200 keeps codes of disabled features as literal
     * text, and 0x400 hides the timestamp.
     */
    public int flags;
    /**
     * Built lazily by getDisplayOptionKeys, one label per entry of settingSlots and in the same
     * order.
     */
    private static String[] displayOptionKeys;
    /**
     * Built lazily by getDisplayOptionChars, parallel to settingSlots just like the labels.
     */
    private static char[] displayOptionChars;
    /**
     * Flag bits in the order the option labels and characters are listed, so index i of those
     * arrays describes bit settingSlots[i].
     */
    public static final int[] settingSlots;
    /**
     * One value per settingSlots entry; only the slot for bit 0x80 holds a nonzero value.
     */
    public static final int[] defaultSettings;
    /**
     * Nick that isOwnNick compares against and writeHighlighted searches for. The constructor sets
     * it only for IrcSession and DccChat sources, so it stays null for any other source.
     */
    public String highlightText;
    /**
     * Set on first use by ensureHighlighter. It supplies both the equality test (compare2) and the
     * substring search (indexOfChars) for the nick.
     */
    private IrcCollator highlightMatcher;
    /**
     * Taken when the object is constructed. It is shown by writeTimestamp and written as epoch
     * milliseconds in the XML log format.
     */
    private Date timestamp;
    /**
     * Shared list of seen URLs. It must stay in step with urlIndex: every entry in the model has
     * an index entry under its upper-case key, and every removal touches both structures.
     */
    private static DefaultListModel urlListModel;
    /**
     * Maps UrlEntry.getKey() (the URL in upper case) to its entry, so repeated URLs that differ
     * only in case are counted rather than listed twice.
     */
    private static Hashtable urlIndex;
    private static boolean urlListEnabled;
    /**
     * Maximum number of URL entries. 0 empties the list, a negative value disables trimming, and
     * any other value drops the oldest entries beyond the limit.
     */
    private static int urlListLimit;
    /**
     * Emoticon patterns in groups of four parts, one group per emoticon. Each non-null part is a
     * set of characters, any one of which matches one text character. A part whose first character
     * is char 0 is optional, and a null part ends that pattern early.
     */
    public static final String[] emoticonTable;
    /**
     * Number of complete four-part groups. The integer division in the static block ignores a
     * trailing partial group.
     */
    public static final int emoticonCount;
    /**
     * Image names indexed by emoticon number, meaning the group index in emoticonTable.
     */
    public static final String[] emoticonImages;
    /**
     * Link prefixes, matched case-insensitively at the start of a word by writeLinkified.
     */
    public static final char[][] linkStarts;
    public static final String[] linkSchemes;

    /**
     * Defaults flags to 255, which sets bits 1 through 0x80 and leaves 0x100, 0x200 and 0x400
     * clear. An IrcSession or DccChat source replaces both the flags and the highlight nick. The
     * timestamp records when this object was built, not when it is later rendered.
     */
    public Message(int id, String text, Object src) {
        flags = 255;
        messageId = id;
        rawText = text;
        source = src;
        if(src != null) {
            if(src instanceof IrcSession) {
                IrcSession is = (IrcSession)src;
                highlightText = is.nick;
                flags = is.getDisplayFlags();
            } else
            if(src instanceof DccChat) {
                DccChat ds = (DccChat)src;
                highlightText = ds.getNickname();
                flags = ds.getMode();
            }
        }
        timestamp = new Date();
    }

    /**
     * Not final, so writeLogLine goes through any subclass override when it writes raw or XML log
     * lines.
     */
    public String getRawText() {
        return rawText;
    }

    /**
     * Uses the single shared formatter built in the static block, so every message shares one
     * pattern.
     */
    public static String formatTime(Date date) {
        return timeFormatter.format(date);
    }

    public static String selectTimeText(boolean timeSelected) {
        if(timeSelected)
            return timeFormatPattern;
        else
            return emptyText;
    }

    /**
     * Lazily fills the array with one localized label per settingSlots entry. The eight
     * assignments exactly fill the array, whose length comes from settingSlots, so adding a slot
     * requires adding a label here in the same position. The method is not synchronized.
     */
    public static String[] getDisplayOptionKeys() {
        if(displayOptionKeys == null) {
            displayOptionKeys = new String[settingSlots.length];
            int ind = 0;
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsURLs");
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsChanURLs");
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsNick");
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsEmoticons");
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsANSI");
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsTextAttrs");
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsTextColors");
            displayOptionKeys[ind++] = Lang.getEscapedString("set.display.dsCTCP");
        }
        return displayOptionKeys;
    }

    /**
     * Same lazy scheme as getDisplayOptionKeys: character i belongs to bit settingSlots[i], and
     * the eight assignments must match the length of settingSlots.
     */
    public static char[] getDisplayOptionChars() {
        if(displayOptionChars == null) {
            displayOptionChars = new char[settingSlots.length];
            int ind = 0;
            displayOptionChars[ind++] = Lang.getChar("set.display.dsURLsChar");
            displayOptionChars[ind++] = Lang.getChar("set.display.dsChanURLsChar");
            displayOptionChars[ind++] = Lang.getChar("set.display.dsNickChar");
            displayOptionChars[ind++] = Lang.getChar("set.display.dsEmoticonsChar");
            displayOptionChars[ind++] = Lang.getChar("set.display.dsANSIChar");
            displayOptionChars[ind++] = Lang.getChar("set.display.dsTextAttrsChar");
            displayOptionChars[ind++] = Lang.getChar("set.display.dsTextColorsChar");
            displayOptionChars[ind++] = Lang.getChar("set.display.dsCTCPChar");
        }
        return displayOptionChars;
    }

    /**
     * Picks the matcher once and caches it. A null source gets IrcCollator.DEFAULT, an IrcSession
     * its ignoreList, and a DccChat its handler. Any other source leaves the matcher null; the
     * constructor also leaves highlightText null for such sources.
     */
    private void ensureHighlighter() {
        if(highlightMatcher == null) {
            if(source == null)
                highlightMatcher = IrcCollator.DEFAULT;
            else
            if(source instanceof IrcSession)
                highlightMatcher = ((IrcSession)source).ignoreList;
            else
            if(source instanceof DccChat)
                highlightMatcher = ((DccChat)source).handler;
            else
                return;
        }
    }

    /**
     * True when match equals the message's own nick under the matcher's compare2, where 0 means
     * equal. A null on either side returns false before the matcher is consulted.
     */
    protected final boolean isOwnNick(String match) {
        ensureHighlighter();
        if(highlightText != null && match != null)
            return highlightMatcher.compare2(highlightText, match) == 0;
        else
            return false;
    }

    /**
     * Bit 0x400 suppresses the timestamp entirely. Otherwise the creation time is formatted, and
     * only a non-null, non-empty result is written in style 51, followed by a plain space. So a
     * format that yields nothing also leaves no stray space.
     */
    public final void writeTimestamp(IrcDocument idoc) {
        if((flags & 0x400) == 1024)
            return;
        String txt;
        if((txt = formatTime(timestamp)) != null && txt.length() > 0) {
            idoc.appendStyled(txt, 51);
            idoc.append2(" ");
        }
    }

    /**
     * Plain-text twin of the document version: same 0x400 rule and the same empty-result check,
     * printing the time and a space in one call.
     */
    public final void writeTimestamp(PrintWriter pw) {
        if((flags & 0x400) == 1024)
            return;
        String txt;
        if((txt = formatTime(timestamp)) != null && txt.length() > 0)
            pw.print((new StringBuffer()).append(txt).append(" ").toString());
    }

    /**
     * Writes the timestamp, then "***" in style 45 and a space. The PrintWriter overload below
     * prints the same characters without styling, so screen and log lines line up.
     */
    public final void writeNotice(IrcDocument idoc) {
        writeTimestamp(idoc);
        idoc.appendStyled("***", 45);
        idoc.append2(" ");
    }

    public final void writeNotice(PrintWriter pw) {
        writeTimestamp(pw);
        pw.print("*** ");
    }

    /**
     * Error prefix: timestamp, "!!!" in style 46, then a space.
     */
    public final void writeError(IrcDocument idoc) {
        writeTimestamp(idoc);
        idoc.appendStyled("!!!", 46);
        idoc.append2(" ");
    }

    public final void writeError(PrintWriter pw) {
        writeTimestamp(pw);
        pw.print("!!! ");
    }

    /**
     * Produces "*nick* " after the timestamp. The nick gets style 44 when isOwnNick matches and 43
     * otherwise. When isAdmin is set, the nick is wrapped in brackets drawn in style 54.
     */
    public final void writeAction(IrcDocument idoc, String nick, boolean isAdmin) {
        writeTimestamp(idoc);
        idoc.appendStyled("*", 47);
        if(isAdmin)
            idoc.appendStyled("[", 54);
        idoc.appendStyled(nick, isOwnNick(nick) ? 44 : 43);
        if(isAdmin)
            idoc.appendStyled("]", 54);
        idoc.appendStyled("*", 47);
        idoc.append2(" ");
    }

    /**
     * Static, so unlike the instance writers it writes no timestamp. It prints "*" and the nick,
     * with "[" before the nick when isAdmin is set.
     */
    public static void writeStarMessage(PrintWriter pw, String nick, boolean isAdmin) {
        StringBuffer sb;
        String suffix;
        if(isAdmin) {
            sb = (new StringBuffer()).append("*[").append(nick);
            suffix = "";
        } else {
            sb = (new StringBuffer()).append("*").append(nick);
            suffix = "";
        }
        pw.print(sb.append(suffix).toString());
    }

    /**
     * Same as writeAction, but the nick sits between unstyled ">" and "<", giving "*>nick<* ".
     */
    public final void writeMarkedAction(IrcDocument idoc, String nick, boolean isAdmin) {
        writeTimestamp(idoc);
        idoc.appendStyled("*", 47);
        idoc.append2(">");
        if(isAdmin)
            idoc.appendStyled("[", 54);
        idoc.appendStyled(nick, isOwnNick(nick) ? 44 : 43);
        if(isAdmin)
            idoc.appendStyled("]", 54);
        idoc.append2("<");
        idoc.appendStyled("*", 47);
        idoc.append2(" ");
    }

    /**
     * Plain counterpart of writeMarkedAction: prints the timestamp, then "*>" (or "*>[" for
     * admins) and the nick.
     */
    public final void writeMarkedActionPlain(PrintWriter pw, String nick, boolean isAdmin) {
        writeTimestamp(pw);
        StringBuffer sb;
        String suffix;
        if(isAdmin) {
            sb = (new StringBuffer()).append("*>[").append(nick);
            suffix = "";
        } else {
            sb = (new StringBuffer()).append("*>").append(nick);
            suffix = "";
        }
        pw.print(sb.append(suffix).toString());
    }

    /**
     * Lets the matcher decide whether the nick is the user's own. writeChatFlagged lets the caller
     * supply that decision instead.
     */
    public final void writeChat(IrcDocument idoc, String nick, boolean isAdmin) {
        writeChatFlagged(idoc, nick, isOwnNick(nick), isAdmin);
    }

    /**
     * Produces "<nick> " with the angle brackets in style 47. isMine alone picks style 44 or 43
     * for the nick, and the matcher is not consulted.
     */
    public final void writeChatFlagged(IrcDocument idoc, String nick, boolean isMine, boolean isAdmin) {
        writeTimestamp(idoc);
        idoc.appendStyled("<", 47);
        if(isAdmin)
            idoc.appendStyled("[", 54);
        idoc.appendStyled(nick, isMine ? 44 : 43);
        if(isAdmin)
            idoc.appendStyled("]", 54);
        idoc.appendStyled(">", 47);
        idoc.append2(" ");
    }

    /**
     * Plain counterpart of the chat prefix: prints the timestamp, then "<" (or "<[" for admins)
     * and the nick.
     */
    public final void writeChat(PrintWriter pw, String nick, boolean isAdmin) {
        writeTimestamp(pw);
        StringBuffer sb;
        String suffix;
        if(isAdmin) {
            sb = (new StringBuffer()).append("<[").append(nick);
            suffix = "";
        } else {
            sb = (new StringBuffer()).append("<").append(nick);
            suffix = "";
        }
        pw.print(sb.append(suffix).toString());
    }

    /**
     * Status prefix: timestamp, "*" in style 49, the nick in own or other style, and a space, with
     * no closing star.
     */
    public final void writeStatus(IrcDocument idoc, String user, boolean isAdmin) {
        writeTimestamp(idoc);
        idoc.appendStyled("*", 49);
        if(isAdmin)
            idoc.appendStyled("[", 54);
        idoc.appendStyled(user, isOwnNick(user) ? 44 : 43);
        if(isAdmin)
            idoc.appendStyled("]", 54);
        idoc.append2(" ");
    }

    /**
     * Plain status prefix: prints the timestamp, then "*" (or "*[" for admins) and the user.
     */
    public final void writeStatus(PrintWriter pw, String user, boolean isAdmin) {
        writeTimestamp(pw);
        StringBuffer sb;
        String suffix;
        if(isAdmin) {
            sb = (new StringBuffer()).append("*[").append(user);
            suffix = "";
        } else {
            sb = (new StringBuffer()).append("*").append(user);
            suffix = "";
        }
        pw.print(sb.append(suffix).toString());
    }

    /**
     * System prefix "=nick= " with both equals signs in style 48 and the same own-nick and admin
     * rules as the other writers.
     */
    public final void writeSystem(IrcDocument idoc, String user, boolean isAdmin) {
        writeTimestamp(idoc);
        idoc.appendStyled("=", 48);
        if(isAdmin)
            idoc.appendStyled("[", 54);
        idoc.appendStyled(user, isOwnNick(user) ? 44 : 43);
        if(isAdmin)
            idoc.appendStyled("]", 54);
        idoc.appendStyled("=", 48);
        idoc.append2(" ");
    }

    /**
     * Plain system prefix: prints the timestamp, then "=" (or "=[" for admins) and the user.
     */
    public final void writeSystem(PrintWriter pw, String user, boolean isAdmin) {
        writeTimestamp(pw);
        StringBuffer sb;
        String suffix;
        if(isAdmin) {
            sb = (new StringBuffer()).append("=[").append(user);
            suffix = "";
        } else {
            sb = (new StringBuffer()).append("=").append(user);
            suffix = "";
        }
        pw.print(sb.append(suffix).toString());
    }

    /**
     * Like writeSystem, with unstyled ">" and "<" around the nick, giving "=>nick<= ".
     */
    public final void writeSystemReply(IrcDocument idoc, String user, boolean isAdmin) {
        writeTimestamp(idoc);
        idoc.appendStyled("=", 48);
        idoc.append2(">");
        if(isAdmin)
            idoc.appendStyled("[", 54);
        idoc.appendStyled(user, isOwnNick(user) ? 44 : 43);
        if(isAdmin)
            idoc.appendStyled("]", 54);
        idoc.append2("<");
        idoc.appendStyled("=", 48);
        idoc.append2(" ");
    }

    /**
     * Plain counterpart of writeSystemReply: prints the timestamp, then "=>" (or "=>[" for admins)
     * and the user.
     */
    public final void writeSystemReply(PrintWriter pw, String user, boolean isAdmin) {
        writeTimestamp(pw);
        StringBuffer sb;
        String suffix;
        if(isAdmin) {
            sb = (new StringBuffer()).append("=>[").append(user);
            suffix = "";
        } else {
            sb = (new StringBuffer()).append("=>").append(user);
            suffix = "";
        }
        pw.print(sb.append(suffix).toString());
    }

    /**
     * Produces "|nick| " with the bars in style 50. This writer has no admin bracket form.
     */
    public final void writeBar(IrcDocument idoc, String user) {
        writeTimestamp(idoc);
        idoc.appendStyled("|", 50);
        idoc.appendStyled(user, isOwnNick(user) ? 44 : 43);
        idoc.appendStyled("|", 50);
        idoc.append2(" ");
    }

    /**
     * Static and without a timestamp, unlike the document version, it prints "|user| " in a single
     * call.
     */
    public static void writeBar(PrintWriter pw, String user) {
        pw.print((new StringBuffer("|")).append(user).append("| ").toString());
    }

    /**
     * Prefix for unrecognized messages: timestamp, "???" in style 52, then a space.
     */
    public final void writeUnknown(IrcDocument idoc) {
        writeTimestamp(idoc);
        idoc.appendStyled("???", 52);
        idoc.append2(" ");
    }

    public final void writeUnknown(PrintWriter pw) {
        writeTimestamp(pw);
        pw.print("??? ");
    }

    /**
     * Continuation prefix: timestamp, "..." in style 53, then a space.
     */
    public final void writeEllipsis(IrcDocument idoc) {
        writeTimestamp(idoc);
        idoc.appendStyled("...", 53);
        idoc.append2(" ");
    }

    public final void writeEllipsis(PrintWriter pw) {
        writeTimestamp(pw);
        pw.print("... ");
    }

    /**
     * Runs from the static block. The null check turns any later call into a no-op, which is why
     * the static block clears palette before calling it. It fills all three 16-entry tables in one
     * pass, so they are either all built or, before the first call, all null.
     */
    private static void initPalettes() {
        if(palette != null)
            return;
        palette = new Color[16];
        palette[0] = new Color(0, 0, 0);
        palette[1] = new Color(0, 0, 127);
        palette[2] = new Color(0, 127, 0);
        palette[3] = new Color(0, 127, 127);
        palette[4] = new Color(127, 0, 0);
        palette[5] = new Color(127, 0, 127);
        palette[6] = new Color(127, 127, 0);
        palette[7] = new Color(204, 204, 204);
        palette[8] = new Color(127, 127, 127);
        palette[9] = new Color(0, 0, 255);
        palette[10] = new Color(0, 255, 0);
        palette[11] = new Color(0, 255, 255);
        palette[12] = new Color(255, 0, 0);
        palette[13] = new Color(255, 0, 255);
        palette[14] = new Color(255, 255, 0);
        palette[15] = new Color(255, 255, 255);
        paletteAlt = new Color[16];
        paletteAlt[0] = new Color(255, 255, 255);
        paletteAlt[1] = new Color(0, 0, 0);
        paletteAlt[2] = new Color(0, 0, 128);
        paletteAlt[3] = new Color(0, 144, 0);
        paletteAlt[4] = new Color(255, 0, 0);
        paletteAlt[5] = new Color(128, 0, 0);
        paletteAlt[6] = new Color(160, 0, 160);
        paletteAlt[7] = new Color(255, 128, 0);
        paletteAlt[8] = new Color(255, 255, 0);
        paletteAlt[9] = new Color(0, 255, 0);
        paletteAlt[10] = new Color(0, 144, 144);
        paletteAlt[11] = new Color(0, 255, 255);
        paletteAlt[12] = new Color(0, 0, 255);
        paletteAlt[13] = new Color(255, 0, 255);
        paletteAlt[14] = new Color(128, 128, 128);
        paletteAlt[15] = new Color(208, 208, 208);
        paletteStandard = new Color[16];
        paletteStandard[0] = new Color(0, 0, 0);
        paletteStandard[1] = new Color(255, 0, 0);
        paletteStandard[2] = new Color(0, 255, 0);
        paletteStandard[3] = new Color(255, 255, 0);
        paletteStandard[4] = new Color(0, 0, 255);
        paletteStandard[5] = new Color(255, 0, 255);
        paletteStandard[6] = new Color(0, 255, 255);
        paletteStandard[7] = new Color(255, 255, 255);
        paletteStandard[8] = new Color(128, 128, 128);
        paletteStandard[9] = new Color(128, 0, 0);
        paletteStandard[10] = new Color(0, 128, 0);
        paletteStandard[11] = new Color(128, 128, 0);
        paletteStandard[12] = new Color(0, 0, 128);
        paletteStandard[13] = new Color(128, 0, 128);
        paletteStandard[14] = new Color(0, 128, 128);
        paletteStandard[15] = new Color(192, 192, 192);
    }

    /**
     * Returns null for any code outside 0-15 instead of throwing. The bounds check against the
     * array length covers negative codes as well.
     */
    private static Color getPaletteColor(int code) {
        if(code >= 0 && code < palette.length)
            return palette[code];
        else
            return null;
    }

    /**
     * Same bounds rule for paletteAlt. Callers pass n % 16, which stays in range for the
     * non-negative numbers the digit parser produces.
     */
    private static Color getAltColor(int code) {
        if(code >= 0 && code < paletteAlt.length)
            return paletteAlt[code];
        else
            return null;
    }

    /**
     * Same bounds rule for paletteStandard. ANSI and \003 range codes are shifted into 0-15 before
     * the call.
     */
    private static Color getStandardColor(int code) {
        if(code >= 0 && code < paletteStandard.length)
            return paletteStandard[code];
        else
            return null;
    }

    /**
     * Reads exactly six characters at start as a hex RGB value, so "ff8000" gives
     * Color(255,128,0). Too few remaining characters or a non-hex character throws inside the try,
     * and the method returns null. With verbose logging on, it prints the trace and the rest of
     * the text.
     */
    private static Color parseHexColor(char text[], int start) {
        try {
            return new Color(Integer.parseInt(new String(text, start, 6), 16));
        }
        catch(Exception e) {
            if(Log.verbose) {
                e.printStackTrace();
                System.out.println(new String(text, start, text.length - start));
            }
        }
        return null;
    }

    /**
     * Parses one \006C color operand. A single hex digit picks palette[digit] and leaves
     * consumedChars at 0. '#' followed by six hex digits gives that RGB color and sets
     * consumedChars to 6. The caller therefore advances by consumedChars + 1. Any other character,
     * or a bad hex run, returns null.
     */
    private Color parseColorCode(char text[], int ind, MutableInt consumedChars) {
        consumedChars.value = 0;
        char ch = text[ind];
        if(ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F' || ch >= 'a' && ch <= 'f') {
            try {
                return getPaletteColor(Integer.parseInt(Character.toString(ch), 16));
            }
            catch(Exception e) {
                if(Log.verbose)
                    e.printStackTrace();
            }
        } else
        if(ch == '#') {
            ind++;
            Color cl;
            try {
                cl = new Color(Integer.parseInt(new String(text, ind, 6), 16));
            }
            catch(Exception e) {
                if(Log.verbose)
                    e.printStackTrace();
                return null;
            }
            consumedChars.value = 6;
            return cl;
        }
        return null;
    }

    /**
     * Returns null for null. Otherwise builds a 7-character string: '#' at index 0, with each
     * channel written by StringUtil.writeHex at offsets 1, 3 and 5. That is the same '#' plus
     * six-hex-digit shape that parseColorCode reads.
     */
    public static String colorToHex(Color color) {
        if(color == null)
            return null;
        char text[] = new char[6 + 1];
        text[0] = '#';
        StringUtil.writeHex((byte)color.getRed(), text, 1);
        StringUtil.writeHex((byte)color.getGreen(), text, 3);
        StringUtil.writeHex((byte)color.getBlue(), text, 5);
        return new String(text);
    }

    private void writeEmptyLine(IrcDocument idoc) {
        writeText(idoc, "");
    }

    public final void writeBlankLines(IrcDocument idoc) {
        writeEmptyLine(idoc);
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
        writeText(idoc, "");
    }

    /**
     * Last stage of the body pipeline. With bit 4 clear, the range is appended unchanged.
     * Otherwise the method scans word by word: spaces are skipped, then every emoticon pattern is
     * tried at the word's start. Unmatched text accumulates from sepStart and is flushed in one
     * appendChars call just before an image or at the end. So only whole words can become images,
     * and plain text is never split needlessly.
     */
    private void writePlainText(IrcDocument idoc, char text[], int start, int end, Style origStyle) {
        if((flags & 4) != 4) {
            idoc.appendChars(text, start, end, origStyle);
            return;
        }
        int sepStart = start;
        int i = start;
        while(true) {
            // Spaces are skipped without flushing, so they stay inside the pending plain range.
            if(i < end && text[i] == ' ') {
                i++;
                continue;
            }
            // End of range: flush whatever plain text is still pending, then stop.
            if(i == end) {
                if(sepStart < end)
                    idoc.appendChars(text, sepStart, end, origStyle);
                return;
            }
            boolean displayedEmoticon = false;
            for(int emNum = 0; emNum < emoticonCount; emNum++) {
                // Each emoticon owns four consecutive table slots: for example, emoticon 2 uses
                // parts 8 through 11.
                int emIndex = emNum * 4;
                int partNum = 0;
                int c = i;
                boolean followedByText = false;
                while(true) {
                    // A pattern is complete after four parts or at a null part. Both cases then
                    // fall into the end-of-word check below.
                    if(partNum == 4 || emoticonTable[emIndex] == null) {
                        // a matched emoticon only counts when it ends the word
                        if(c != end && text[c] != ' ') {
                            followedByText = true;
                        } else {
                            if(sepStart < i)
                                idoc.appendChars(text, sepStart, i, origStyle);
                            // The matched characters are passed along with the image name.
                            // sepStart and i then jump past the emoticon so it is not written
                            // again as text.
                            idoc.appendImage(emoticonImages[emNum], new String(text, i, c - i), origStyle);
                            i = c;
                            sepStart = c;
                            displayedEmoticon = true;
                        }
                        break;
                    }
                    // Text ran out before the pattern finished, so this emoticon does not match
                    // here.
                    if(c >= end)
                        break;
                    String sb = emoticonTable[emIndex];
                    // a blank part (its characters are not known) matches nothing
                    if(sb.length() == 0)
                        break;
                    // A part whose first character is char 0 may be absent from the text.
                    boolean optional = sb.charAt(0) == 0;
                    if(sb.indexOf(text[c]) == -1) {
                        if(!optional)
                            break;
                        // The decrement cancels the c++ below, so an optional part that does not
                        // match consumes no text character but still advances to the next part.
                        c--;
                    }
                    c++;
                    emIndex++;
                    partNum++;
                }
                // Stop trying patterns once one produced an image, or once a pattern matched but
                // was glued to more text. In the second case later patterns are not tried on this
                // word.
                if(displayedEmoticon || followedByText)
                    break;
            }
            // No image: skip to the end of the word, leaving it in the pending plain range.
            if(!displayedEmoticon)
                for(; i < end && text[i] != ' '; i++);
        }
    }

    /**
     * Middle stage. With bit 2 set and a nick known, each occurrence found by the matcher's
     * indexOfChars is drawn in linkColor, adjusted to stay visible on the style's background. The
     * gaps between occurrences go to writePlainText. Example with nick "bob" and text "hi bob!":
     * "hi " goes to writePlainText, "bob" is written highlighted, and "!" goes to writePlainText.
     * Highlighted text therefore never becomes an emoticon.
     */
    private void writeHighlighted(IrcDocument idoc, char text[], int start, int end, Style origStyle) {
        if((flags & 2) != 2 || highlightText == null) {
            writePlainText(idoc, text, start, end, origStyle);
            return;
        }
        int i = start;
        ensureHighlighter();
        int ind;
        while((ind = highlightMatcher.indexOfChars(text, i, end, highlightText)) != -1) {
            if(i < ind)
                writePlainText(idoc, text, i, ind, origStyle);
            // Cloned so the shared origStyle is not modified; later runs still use the
            // unhighlighted style.
            Style newStyle = idoc.cloneStyle(origStyle);
            Color col = adjustForBackground(newStyle, IrcDocument.linkColor);
            newStyle.addAttribute("", "");
            StyleConstants.setForeground(newStyle, col);
            idoc.appendChars(text, ind, ind + highlightText.length(), newStyle);
            // The search resumes right after the match, so occurrences never overlap.
            i = ind + highlightText.length();
        }
        if(i < end)
            writePlainText(idoc, text, i, end, origStyle);
    }

    /**
     * First stage of the body pipeline. With bit 1 clear, the whole range goes to
     * writeHighlighted. Otherwise each word start is checked: with bit 0x80 a word starting with
     * '#' may become a channel link, and other words are compared with the linkStarts prefixes.
     * Text before each link is flushed from sepStart to writeHighlighted, so highlighting and
     * emoticons apply outside links but never inside them.
     */
    private void writeLinkified(IrcDocument idoc, char text[], int start, int end, Style origStyle) {
        if((flags & 1) != 1) {
            writeHighlighted(idoc, text, start, end, origStyle);
            return;
        }
        boolean autoUrl = (flags & 0x80) == 128;
        int sepStart = start;
        int pos = start;
        while(true) {
            if(pos < end && text[pos] == ' ') {
                pos++;
                continue;
            }
            if(pos >= end) {
                if(sepStart < end)
                    writeHighlighted(idoc, text, sepStart, end, origStyle);
                return;
            }
            char c = text[pos];
            // A channel name runs to a space, comma or colon. Trailing ')', ']' and '.' are then
            // trimmed. For "#chat)." the link is "#chat", and sepStart is set to the trimmed end,
            // so ")." is written later as plain text while the scan resumes after the whole word.
            if(autoUrl && c == '#') {
                int chanStart = pos;
                int chanEnd;
                char ch;
                for(chanEnd = pos + 1; chanEnd < end && (ch = text[chanEnd]) != ' ' && ch != ',' && ch != ':'; chanEnd++);
                int resume = chanEnd;
                for(; chanEnd >= chanStart && ((ch = text[chanEnd - 1]) == ')' || ch == ']' || ch == '.'); chanEnd--);
                int nameLength;
                // More than one character is needed, so a lone "#", or "#)." (which trims to "#"),
                // is not linked and is skipped as an ordinary word.
                if((nameLength = chanEnd - chanStart) > 1) {
                    String urlName = new String(text, chanStart, nameLength);
                    // The target is built with the owning IrcSession when there is one, and with
                    // null for DCC or other sources.
                    String chanPart = UrlLink.buildIrcUrl(source instanceof IrcSession ? (IrcSession)source : null, urlName);
                    if(sepStart < chanStart)
                        writeHighlighted(idoc, text, sepStart, chanStart, origStyle);
                    UrlLink link = writeLinkText(idoc, origStyle, urlName, chanPart);
                    // Channel links are marked with flag 1 and, unlike URL links, are not added to
                    // the shared URL list.
                    link.addFlag(1);
                    sepStart = chanEnd;
                    pos = resume;
                }
            } else {
                // The cheap first-character test accepts either case of the prefix's first
                // character. The full case-insensitive comparison then runs only if the whole
                // prefix fits before end.
                for(int protoNum = 0; protoNum < linkStarts.length; protoNum++) {
                    char chSt = linkStarts[protoNum][0];
                    if(c == chSt || c == Character.toUpperCase(chSt)) {
                        int prefixLength = linkStarts[protoNum].length;
                        if(pos + prefixLength <= end && StringUtil.regionMatchesIgnoreCase(text, pos, pos + prefixLength, linkStarts[protoNum])) {
                            int urlStart = pos;
                            int urlEnd;
                            char ch;
                            // A URL runs to the next space or the non-breaking space '\240'. Other
                            // punctuation stays inside it.
                            for(urlEnd = pos + prefixLength; urlEnd < end && (ch = text[urlEnd]) != ' ' && ch != '\240'; urlEnd++);
                            int resume = urlEnd;
                            // Trailing ')', ']', '.' and ',' are trimmed. A URL followed by "),"
                            // keeps those two characters out of the link while the scan still
                            // resumes after them.
                            for(; urlEnd >= urlStart && ((ch = text[urlEnd - 1]) == ')' || ch == ']' || ch == '.' || ch == ','); urlEnd--);
                            int urlLength;
                            if((urlLength = urlEnd - urlStart) > prefixLength) {
                                String urlName = new String(text, urlStart, urlLength);
                                // The target is the scheme for this prefix followed by the matched
                                // text. The visible link text stays exactly as typed.
                                String urlTarget = (new StringBuffer()).append(linkSchemes[protoNum]).append(urlName).toString();
                                if(sepStart < urlStart)
                                    writeHighlighted(idoc, text, sepStart, urlStart, origStyle);
                                writeLinkText(idoc, origStyle, urlName, urlTarget);
                                // Only URL links reach the shared list. addUrl itself queues the
                                // list update onto the event thread.
                                addUrl(urlTarget);
                                sepStart = urlEnd;
                                pos = resume;
                                // The first prefix that produces a link wins, and the remaining
                                // prefixes are not tried for this word.
                                break;
                            }
                        }
                    }
                }
            }
            // Skips the rest of a word that produced no link. After a link, pos is already at the
            // word's end, so this loop does nothing.
            for(; pos < end && text[pos] != ' '; pos++);
        }
    }

    /**
     * Clones origStyle and stores the new UrlLink in the style under "cbirc-linkinfo", with
     * "irc-url" set to "on". The text is underlined, colored with linkUnderlineColor adjusted for
     * the background, and set in the fixed font. The link is returned so channel links can be
     * flagged.
     */
    private UrlLink writeLinkText(IrcDocument idoc, Style origStyle, String urlName, String urlTarget) {
        Style newStyle = idoc.cloneStyle(origStyle);
        UrlLink link = new UrlLink(urlName, urlTarget);
        newStyle.addAttribute("irc-url", "on");
        newStyle.addAttribute("cbirc-linkinfo", link);
        StyleConstants.setUnderline(newStyle, true);
        Color col = adjustForBackground(newStyle, IrcDocument.linkUnderlineColor);
        StyleConstants.setForeground(newStyle, col);
        StyleConstants.setFontFamily(newStyle, IrcDocument.fixedFont.getFamily());
        idoc.appendText(urlName, newStyle);
        return link;
    }

    public static boolean isUrlListEnabled() {
        return urlListEnabled;
    }

    public static int getUrlListLimit() {
        return urlListLimit;
    }

    /**
     * Trims right away, so lowering the limit or disabling the list also affects entries already
     * collected.
     */
    public static void setUrlListOptions(boolean enab, int limit) {
        urlListEnabled = enab;
        urlListLimit = limit;
        trimUrlList();
    }

    /**
     * Creates the model and the index together, so they exist as a pair. Synchronized with
     * trimUrlList and addUrl on the class.
     */
    public static synchronized DefaultListModel getUrlListModel() {
        if(urlListModel == null) {
            urlListModel = new DefaultListModel();
            urlIndex = new Hashtable();
        }
        return urlListModel;
    }

    /**
     * Writes one indented element whose "use" and "limit" attributes are the names
     * loadUrlListOptions reads back.
     */
    public static void writeUrlListOptions(PrintWriter pw, int indCount) {
        StringUtil.writeIndent(pw, indCount);
        pw.println((new StringBuffer("<urllist use=\"")).append(urlListEnabled).append("\" limit=\"").append(urlListLimit).append("\"/>").toString());
    }

    /**
     * true and 100 are passed with the attribute names and match the static initial values.
     * Trimming afterwards applies a smaller loaded limit to any entries already present.
     */
    public static void loadUrlListOptions(XmlParser parser, ParentElement el) {
        urlListEnabled = parser.getBoolAttributeOr(el, "use", true);
        urlListLimit = parser.getIntAttributeOr(el, "limit", 100);
        trimUrlList();
    }

    /**
     * Does nothing before the model exists. A limit of 0 or a disabled list empties both
     * structures, and a negative limit leaves the list untouched. Otherwise the oldest entries at
     * the front are dropped: their keys are removed from urlIndex first, then the rows from the
     * model. For example, size 105 with limit 100 gives delCount 5.
     */
    private static synchronized void trimUrlList() {
        if(urlListModel == null)
            return;
        if(urlListLimit == 0 || !urlListEnabled) {
            urlListModel.removeAllElements();
            urlIndex.clear();
        } else
        if(urlListLimit >= 0 && urlListModel.size() > urlListLimit) {
            int delCount = urlListModel.size() - urlListLimit;
            for(int i = 0; i < delCount; i++) {
                UrlEntry entry = (UrlEntry)urlListModel.elementAt(i);
                urlIndex.remove(entry.getKey());
            }

            urlListModel.removeRange(0, delCount);
        }
    }

    /**
     * The enabled check happens when the URL is posted; the limit check happens later, when the
     * task runs on the Swing event thread. DefaultListModel fires list events, so this keeps model
     * changes on the thread that Swing components read from.
     */
    public static synchronized void addUrl(final String url) {
        if(!urlListEnabled)
            return;
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                // A limit of 0 means no URLs are kept: the list is emptied instead of receiving
                // the new entry.
                if(urlListLimit == 0) {
                    if(urlListModel != null) {
                        urlListModel.removeAllElements();
                        urlIndex.clear();
                    }
                    return;
                }
                if(urlListModel == null) {
                    urlListModel = new DefaultListModel();
                    urlIndex = new Hashtable();
                }
                UrlEntry newEntry = new UrlEntry(url);
                UrlEntry oldEntry;
                // Lookup by upper-case key, so two URLs differing only in case share one entry and
                // just raise its hit count.
                if((oldEntry = (UrlEntry)urlIndex.get(newEntry.getKey())) == null) {
                    urlListModel.addElement(newEntry);
                    urlIndex.put(newEntry.getKey(), newEntry);
                } else {
                    oldEntry.incrementHits();
                }
                // Runs after every addition, so the list never stays above the limit once the
                // event has been processed.
                trimUrlList();
            }
        }
);
    }

    /**
     * Queued onto the event thread like addUrl, so it runs in order with any additions already
     * posted.
     */
    public static void clearUrlList() {
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                if(urlListModel != null) {
                    urlListModel.removeAllElements();
                    urlIndex.clear();
                }
            }

        }
);
    }

    /**
     * Sorts a clone, so the caller's array is left unchanged. The rows are removed one by one on
     * the event thread in the order sortInts produced, and each row's key is dropped from urlIndex
     * as well.
     */
    public static void removeUrls(int selRows[]) {
        if(selRows == null)
            return;
        selRows = StringUtil.sortInts((int[])selRows.clone(), false);
        final int sorted[] = selRows;
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                for(int i = 0; i < sorted.length; i++) {
                    UrlEntry entry = (UrlEntry)urlListModel.elementAt(sorted[i]);
                    urlListModel.removeElementAt(sorted[i]);
                    urlIndex.remove(entry.getKey());
                }

            }
        }
);
    }

    /**
     * Two colors count as distinct when any channel differs by more than 8. For example,
     * (100,100,100) against (108,108,108) is not distinct, while against (109,100,100) it is.
     */
    private static boolean isDistinctColor(Color c1, Color c2) {
        int r1 = c1.getRed();
        int r2 = c2.getRed();
        int g1 = c1.getGreen();
        int g2 = c2.getGreen();
        int b1 = c1.getBlue();
        int b2 = c2.getBlue();
        if(r1 < r2 - 8 || r1 > r2 + 8 || g1 < g2 - 8 || g1 > g2 + 8 || b1 < b2 - 8 || b1 > b2 + 8)
            return true;
        else
            return false;
    }

    /**
     * When the two colors are too close, it adjusts the second argument (preferBack true) or the
     * first (false): first brighter, then darker if brighter is still too close. When they are
     * already distinct, it returns that chosen argument unchanged. Callers use this to keep text
     * readable on its background.
     */
    private Color adjustColor(Color fColor, Color bColor, boolean preferBack) {
        if(!isDistinctColor(fColor, bColor)) {
            Color altColor;
            if(preferBack) {
                if(!isDistinctColor(fColor, altColor = bColor.brighter()))
                    altColor = bColor.darker();
            } else
            if(!isDistinctColor(altColor = fColor.brighter(), bColor))
                altColor = fColor.darker();
            return altColor;
        } else
        if(preferBack)
            return bColor;
        else
            return fColor;
    }

    /**
     * Returns the given text color, brightened or darkened if it is too close to the style's
     * background.
     */
    private Color adjustForBackground(Style style, Color fColor) {
        Color bColor = StyleConstants.getBackground(style);
        return adjustColor(bColor, fColor, true);
    }

    /**
     * Returns the given background color, brightened or darkened if it is too close to the style's
     * foreground.
     */
    private Color adjustForForeground(Style style, Color bColor) {
        Color fColor = StyleConstants.getForeground(style);
        return adjustColor(bColor, fColor, false);
    }

    private static boolean isDigit(char ch) {
        if(ch >= '0' && ch <= '9')
            return true;
        else
            return false;
    }

    /**
     * Turns display flags into a stripFormatting mask covering every feature that is switched off.
     * Missing 8 adds 1 (ANSI); missing 0x10 adds 0xf0 (the bold, underline, inverse and italic
     * codes); missing 0x20 adds 6 (\003 and \004 colors); missing 0x40 adds 8 (\006 blocks). For
     * example, flags 0x18 gives mask 14.
     */
    public static int buildStripMask(int flags) {
        int mask = 0;
        if((flags & 8) != 8)
            mask = 1;
        if((flags & 0x10) != 16)
            mask |= 0xf0;
        if((flags & 0x20) != 32)
            mask |= 6;
        if((flags & 0x40) != 64)
            mask |= 8;
        return mask;
    }

    /**
     * Mask 255 removes every code kind that stripFormatting knows.
     */
    public static String stripControlCodes(String text) {
        return stripFormatting(text, 255, null);
    }

    /**
     * Returns the very same String when nothing is removed, since the buffer is only created at
     * the first removal. Kept text is copied in slices from start. \005, \017, \022 and \023 are
     * always removed; the other codes only when their mask bit is set. When mInd is given, it is
     * incremented once per removed code.
     */
    public static String stripFormatting(String text, int stripMask, MutableInt mInd) {
        if(text == null)
            return null;
        StringBuffer sb = null;
        int start = 0;
        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch(ch) {
            // Bold code: removed only with mask bit 0x10.
            case '\002':
                if((stripMask & 0x10) != 16)
                    continue;
                break;

            // A color code is removed together with up to two digits, an optional comma and up to
            // two more digits. In "\0034,12hi" the whole "\0034,12" goes and "hi" remains. A comma
            // without digits after it is removed too.
            case '\003':
                if((stripMask & 2) == 2) {
                    if(mInd != null)
                        mInd.increment();
                    if(sb == null)
                        sb = new StringBuffer();
                    if(start < i)
                        sb.append(text.substring(start, i));
                    int j = i + 1;
                    if(j < text.length() && isDigit(text.charAt(j))) {
                        j++;
                        if(j < text.length() && isDigit(text.charAt(j)))
                            j++;
                        if(j < text.length() && text.charAt(j) == ',') {
                            j++;
                            if(j < text.length() && isDigit(text.charAt(j))) {
                                j++;
                                if(j < text.length() && isDigit(text.charAt(j)))
                                    j++;
                            }
                        }
                    } else
                    if(j < text.length() && text.charAt(j) == ',') {
                        j++;
                        if(j < text.length() && isDigit(text.charAt(j))) {
                            j++;
                            if(j < text.length() && isDigit(text.charAt(j)))
                                j++;
                        }
                    }
                    start = j;
                    i = j - 1;
                }
                continue;

            // A hex color code is removed with one six-hex-digit value, a comma and a second
            // value, or a comma and one value. A value that fails to parse, including one cut
            // short by the end of the text, stops the removal there.
            case '\004':
                if((stripMask & 4) == 4) {
                    if(mInd != null)
                        mInd.increment();
                    if(sb == null)
                        sb = new StringBuffer();
                    if(start < i)
                        sb.append(text.substring(start, i));
                    int j = i + 1;
                    if(j < text.length() && text.charAt(j) == ',') {
                        j++;
                        try {
                            Integer.parseInt(text.substring(j, j + 6), 16);
                            j += 6;
                        }
                        catch(Exception e) { }
                    } else {
                        try {
                            Integer.parseInt(text.substring(j, j + 6), 16);
                            j += 6;
                            if(j < text.length() && text.charAt(j) == ',') {
                                j++;
                                try {
                                    Integer.parseInt(text.substring(j, j + 6), 16);
                                    j += 6;
                                }
                                catch(Exception e) { }
                            }
                        }
                        catch(Exception e) { }
                    }
                    start = j;
                    i = j - 1;
                }
                continue;

            // These codes are always removed, whatever the mask.
            case '\005':
            case '\017':
            case '\022':
            case '\023':
                break;

            case '\026':
                if((stripMask & 0x40) != 64)
                    continue;
                break;

            // An extension block is removed from its opening \006 through the matching closing
            // one.
            case '\006':
                if((stripMask & 8) == 8) {
                    if(mInd != null)
                        mInd.increment();
                    if(sb == null)
                        sb = new StringBuffer();
                    if(start < i)
                        sb.append(text.substring(start, i));
                    int closeInd;
                    // No closing \006: only the opening character is removed, and the text after
                    // it is kept.
                    if((closeInd = text.indexOf(6, i + 1)) == -1) {
                        start = i + 1;
                        continue;
                    }
                    start = closeInd + 1;
                    i = closeInd;
                }
                continue;

            // With mask bit 1, an ESC that starts a complete "[ parameters letter" sequence, with
            // a letter from the listed set, is removed whole. Any other ESC is removed alone.
            case '\033':
                if((stripMask & 1) == 1) {
                    if(mInd != null)
                        mInd.increment();
                    if(sb == null)
                        sb = new StringBuffer();
                    if(start < i)
                        sb.append(text.substring(start, i));
                    int j = i + 1;
                    if(j + 1 < text.length() && text.charAt(j) == '[') {
                        int k;
                        for(k = j + 1; k < text.length() && "0123456789;=?".indexOf(text.charAt(k)) != -1; k++);
                        if(k < text.length() && "ABCDHJKfhlmpsu".indexOf(text.charAt(k)) != -1)
                            j = k + 1;
                    }
                    start = j;
                    i = j - 1;
                }
                continue;

            case '\035':
                if((stripMask & 0x80) != 128)
                    continue;
                break;

            case '\037':
                if((stripMask & 0x20) != 32)
                    continue;
                break;

            // Ordinary characters stay in the pending slice and are copied later in bulk.
            default:
                continue;
            }
            // single-character codes are dropped
            if(mInd != null)
                mInd.increment();
            if(sb == null)
                sb = new StringBuffer();
            if(start < i)
                sb.append(text.substring(start, i));
            start = i + 1;
        }

        if(sb == null)
            return text;
        if(start < text.length())
            sb.append(text.substring(start));
        return sb.toString();
    }

    /**
     * Converts ANSI color sequences into \003 color, \037 underline and \026 inverse codes. For
     * "ESC[31mred", fc becomes 1; paletteStandard[1] is (255,0,0), whose nearest paletteAlt entry
     * is 4, so the output is "\0034red". Every complete ESC[... sequence is removed from the text,
     * but only one ending in 'm' adds replacement codes.
     */
    public static String convertAnsiCodes(String text) {
        if(text == null)
            return null;
        int i = 0;
        int start = 0;
        int textLength = text.length();
        StringBuffer sb = null;
        int fgcText = -1;
        int bgcText = -1;
        // The search restarts from i, which after a conversion points just past the previous
        // sequence.
        while(i < textLength && (i = text.indexOf('\033', i)) != -1) {
            int j = i + 1;
            if(j + 1 < text.length() && text.charAt(j) == '[') {
                int k;
                for(k = j + 1; k < text.length() && "0123456789;=?".indexOf(text.charAt(k)) != -1; k++);
                // Unterminated parameter list: the ESC stays in the text, and the search continues
                // from the next character.
                if(k >= text.length()) {
                    i++;
                    continue;
                }
                char ch = text.charAt(k);
                if(sb == null)
                    sb = new StringBuffer();
                if(i > start)
                    sb.append(text.substring(start, i));
                if("".indexOf(ch) == -1 && ch == 'm') {
                    j++;
                    boolean known = false;
                    int fc = -1;
                    int bc = -1;
                    boolean reset = false;
                    boolean bold = false;
                    boolean underline = false;
                    boolean reverse = false;
                    while(true) {
                        int j1 = j;
                        int j2;
                        // The digit scan cannot run off the end, because the sequence's final
                        // character was already found above and is not a digit.
                        for(j2 = j; isDigit(text.charAt(j2)); j2++);
                        if(j2 <= j1)
                            break;
                        int acode;
                        try {
                            acode = Integer.parseInt(text.substring(j1, j2));
                        }
                        catch(Exception e) {
                            break;
                        }
                        boolean isCode = true;
                        switch(acode) {
                        case 0:
                            reset = true;
                            break;

                        case 1:
                            bold = true;
                            break;

                        case 4:
                            underline = true;
                            break;

                        case 7:
                            reverse = true;
                            break;

                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                            fc = acode - 30;
                            break;

                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                            bc = acode - 40;
                            break;

                        default:
                            isCode = false;
                            break;
                        }
                        if(isCode)
                            known = true;
                        j = j2;
                        // Each parameter is followed by at most one ';', which is skipped before
                        // the next number is read.
                        if(text.charAt(j) == ';')
                            j++;
                    }

                    // Nothing is emitted unless at least one parameter was recognized. Bold moves
                    // colors into the upper half of paletteStandard: "ESC[1;34m" gives fc 4 + 8 =
                    // 12, whose color (0,0,128) is nearest paletteAlt[2], producing "\0032".
                    if(known) {
                        if(bold) {
                            if(fc != -1)
                                fc += 8;
                            if(bc != -1)
                                bc += 8;
                        }
                        // A reset emits colorPairCode(0, 8): (0,0,0) and (128,128,128) map to
                        // paletteAlt 1 and 14, giving "\0031,14".
                        if(reset)
                            sb.append(colorPairCode(0, 8));
                        if(underline)
                            sb.append(getUnderlineCode());
                        // A sequence that sets only one side reuses the last emitted value for the
                        // other, so "ESC[41m" after "ESC[31m" still carries foreground 4.
                        if(fc != -1 || bc != -1) {
                            if(fc == -1)
                                fc = fgcText;
                            if(bc == -1)
                                bc = bgcText;
                            sb.append(colorPairCode(fc, bc));
                            fgcText = fc;
                            bgcText = bc;
                        }
                        // Swapping the tracked pair makes later one-sided sequences fill in the
                        // colors as they appear after inversion.
                        if(reverse) {
                            sb.append(getReverseCode());
                            int tc = fgcText;
                            fgcText = bgcText;
                            bgcText = tc;
                        }
                    }
                }
                // Skip past the final character. The slice before the sequence has already been
                // copied.
                start = i = k + 1;
                continue;
            }
            i++;
        }
        if(sb == null)
            return text;
        if(start < textLength)
            sb.append(text.substring(start));
        return sb.toString();
    }

    private static int colorDistanceSq(Color c1, Color c2) {
        int dR = c1.getRed() - c2.getRed();
        int dG = c1.getGreen() - c2.getGreen();
        int dB = c1.getBlue() - c2.getBlue();
        return dR * dR + dG * dG + dB * dB;
    }

    /**
     * Null gives -1. Otherwise it returns the paletteAlt index with the smallest squared RGB
     * distance, and ties keep the lower index because the comparison is strict.
     */
    public static int nearestPaletteIndex(Color col) {
        if(col == null)
            return -1;
        int minInd = 0;
        int minDist = colorDistanceSq(col, paletteAlt[0]);
        for(int i = 1; i < paletteAlt.length; i++) {
            int dist;
            if((dist = colorDistanceSq(col, paletteAlt[i])) < minDist) {
                minDist = dist;
                minInd = i;
            }
        }

        return minInd;
    }

    /**
     * Out-of-range indices drop their part: colorPairCode(1, -1) is "\0034", and colorPairCode(-1,
     * -1) is a bare "\003", which writeStyledText treats as a return to the default colors.
     */
    public static String colorPairCode(int fg, int bg) {
        String text = "\003";
        if(fg >= 0 && fg < paletteStandard.length)
            text = (new StringBuffer(String.valueOf(text))).append(nearestPaletteIndex(paletteStandard[fg])).toString();
        if(bg >= 0 && bg < paletteStandard.length)
            text = (new StringBuffer(String.valueOf(text))).append(",").append(nearestPaletteIndex(paletteStandard[bg])).toString();
        return text;
    }

    /**
     * The same character writeStyledText toggles underline on with bit 0x10.
     */
    public static String getUnderlineCode() {
        return "\037";
    }

    /**
     * The same character writeStyledText treats as the inverse toggle with bit 0x20.
     */
    public static String getReverseCode() {
        return "\026";
    }

    /**
     * Appends text in style 0 as is: control codes, links, highlighting and emoticons are not
     * processed.
     */
    public static void writeRaw(IrcDocument idoc, String text) {
        idoc.appendStyled(text, 0);
    }

    public final void writeText(IrcDocument idoc, String text) {
        writeText(idoc, text, 0);
    }

    /**
     * A style of -1 selects rawStyles[0]; any other value is used directly as an index into
     * rawStyles.
     */
    public final void writeText(IrcDocument idoc, String text, int style) {
        Style origStyle = style != -1 ? IrcDocument.rawStyles[style] : IrcDocument.rawStyles[0];
        writeText(idoc, text, origStyle);
    }

    /**
     * Null text writes nothing at all.
     */
    public final void writeText(IrcDocument idoc, String text, Style origStyle) {
        if(text == null)
            return;
        char chars[] = text.toCharArray();
        writeStyledText(idoc, chars, origStyle);
    }

    /**
     * Walks the characters once, keeping the pending plain run as [start, i); ordinary characters
     * only extend it. At a control character the switch sets newStyle, newText, newline, normal
     * and next. The run is then flushed through writeLinkified in the style that applied to it,
     * and only afterwards does the new style take effect. i jumps to next and start to next + 1,
     * which drops the code and its parameters. A continue inside a case instead leaves the code in
     * the run as literal text.
     */
    public final void writeStyledText(IrcDocument idoc, char chars[], Style origStyle) {
        int boldCount = 0;
        int inverseCount = 0;
        int underlineCount = 0;
        int strikeCount = 0;
        int italicCount = 0;
        int linkCount = 0;
        int start = 0;
        Style currentStyle = origStyle;
        Stack styleStack = null;
        UrlLink urlLink = null;
        // While true, every line break restores origStyle. An interpreted ANSI code clears it when
        // bit 0x100 is clear, so ANSI colors can carry across lines.
        boolean resetOnNewline = true;
        int textLength = chars.length;
        for(int i = 0; i < textLength; i++) {
            char ch = chars[i];
            int next = i;
            Style newStyle = null;
            String newText = null;
            boolean newline = false;
            boolean normal = false;
            switch(ch) {
            // Each \002 flips bold, since the counter moves between 0 and 1. A matching "irc-bold"
            // attribute is kept on the style alongside the Swing bold setting.
            case '\002':
                if((flags & 0x10) == 16) {
                    boolean changed = true;
                    if(boldCount > 0 ? --boldCount != 0 : ++boldCount != 1)
                        changed = false;
                    if(changed) {
                        newStyle = idoc.cloneStyle(currentStyle);
                        newStyle.addAttribute("irc-bold", boldCount > 0 ? "on" : "off");
                        StyleConstants.setBold(newStyle, boldCount > 0);
                    }
                    break;
                }
                // The same tail recurs for every feature: when the feature is off, bit 0x200 keeps
                // the raw code as text through continue. Otherwise the break drops the code
                // without changing style.
                if((flags & 0x200) == 512)
                    continue;
                break;

            case '\003':
            case '\004': {
                // \003 takes decimal palette numbers, while \004 takes six-digit hex RGB values
                // through parseHexColor.
                boolean isHex = chars[i] == '\004';
                Color fColor = null;
                Color bColor = null;
                boolean defaultFg = false;
                boolean defaultBg = false;
                int pos = i + 1;
                boolean adjustFg = true;
                boolean fail = false;
                if(isHex) {
                    if((fColor = parseHexColor(chars, pos)) != null)
                        pos += 6;
                } else {
                    int fc = -1;
                    // One or two digits are read, so "\003123" is color 12 followed by the text
                    // "3".
                    if(pos < textLength && isDigit(chars[pos])) {
                        if(++pos < textLength && isDigit(chars[pos]))
                            pos++;
                        try {
                            // 99 means no foreground. "\00399,4" therefore keeps the default
                            // foreground and sets only the background, from paletteAlt[4].
                            if((fc = Integer.parseInt(new String(chars, i + 1, pos - (i + 1)))) == 99)
                                fc = -1;
                        }
                        catch(Exception e) {
                            fail = true;
                        }
                        if(fc != -1) {
                            // Special ranges map into paletteStandard: 30-37 foreground, 40-47
                            // background, 50-57 bright foreground, 60-67 bright background. Any
                            // other number uses paletteAlt[n % 16], so "\00318" gives
                            // paletteAlt[2].
                            if(fc >= 30 && fc <= 37)
                                fColor = getStandardColor(fc - 30);
                            else
                            if(fc >= 40 && fc <= 47)
                                bColor = getStandardColor(fc - 40);
                            else
                            if(fc >= 50 && fc <= 57)
                                fColor = getStandardColor((fc - 50) + 8);
                            else
                            if(fc >= 60 && fc <= 67)
                                bColor = getStandardColor((fc - 60) + 8);
                            else
                                fColor = getAltColor(fc % 16);
                        }
                    }
                }
                // A comma introduces the background part, which is parsed with the same ranges.
                if(!fail && pos < textLength && chars[pos] == ',') {
                    // No foreground was given, so the default one is recorded. The background,
                    // rather than the foreground, is then adjusted for contrast.
                    if(fColor == null) {
                        fColor = StyleConstants.getForeground(origStyle);
                        defaultFg = true;
                        adjustFg = false;
                    }
                    pos++;
                    int bcPos = pos;
                    if(isHex) {
                        if((bColor = parseHexColor(chars, pos)) != null)
                            pos += 6;
                    } else
                    if(pos < textLength && isDigit(chars[pos])) {
                        if(++pos < textLength && isDigit(chars[pos]))
                            pos++;
                        int bc;
                        try {
                            if((bc = Integer.parseInt(new String(chars, bcPos, pos - bcPos))) == 99)
                                bc = -1;
                        }
                        catch(Exception e) {
                            bc = -1;
                        }
                        if(bc != -1) {
                            // A background number in 30-37 or 50-57 sets the foreground instead,
                            // and clears the default marker so the foreground is recorded as a
                            // real color.
                            if(bc >= 30 && bc <= 37) {
                                fColor = getStandardColor(bc - 30);
                                defaultFg = false;
                            } else
                            if(bc >= 40 && bc <= 47)
                                bColor = getStandardColor(bc - 40);
                            else
                            if(bc >= 50 && bc <= 57) {
                                fColor = getStandardColor((bc - 50) + 8);
                                defaultFg = false;
                            } else
                            if(bc >= 60 && bc <= 67)
                                bColor = getStandardColor((bc - 60) + 8);
                            else
                                bColor = getAltColor(bc % 16);
                        }
                    }
                    // A comma without a usable background selects the default background. The
                    // comma is still consumed.
                    if(bColor == null) {
                        bColor = StyleConstants.getBackground(origStyle);
                        defaultBg = true;
                    }
                } else
                if(!fail && fColor == null) {
                    fColor = StyleConstants.getForeground(origStyle);
                    bColor = StyleConstants.getBackground(origStyle);
                    defaultFg = true;
                    defaultBg = true;
                }
                if(!fail) {
                    // Only with bit 0x20 does the style change. The "irc-color-fg/bg" attributes
                    // keep the requested color, or clearColor for a default, while the displayed
                    // colors are the contrast-adjusted ones.
                    if((flags & 0x20) == 32) {
                        newStyle = idoc.cloneStyle(currentStyle);
                        Color adjFgColor = fColor;
                        Color adjBgColor = bColor;
                        if(fColor != null && bColor != null) {
                            if(adjustFg)
                                adjFgColor = adjustColor(bColor, fColor, true);
                            else
                                adjBgColor = adjustColor(bColor, fColor, false);
                        } else
                        if(fColor != null)
                            adjFgColor = adjustForBackground(newStyle, fColor);
                        else
                        if(bColor != null)
                            adjBgColor = adjustForForeground(newStyle, bColor);
                        if(fColor != null) {
                            newStyle.addAttribute("irc-color-fg", defaultFg ? IrcDocument.clearColor : fColor);
                            StyleConstants.setForeground(newStyle, adjFgColor);
                        }
                        if(bColor != null) {
                            newStyle.addAttribute("irc-color-bg", defaultBg ? IrcDocument.clearColor : bColor);
                            StyleConstants.setBackground(newStyle, adjBgColor);
                        }
                    } else
                    if((flags & 0x200) == 512) {
                        continue;
                    }
                    // next = pos - 1 makes start land on the first character after the code: in
                    // "\0034,12hi" the following text starts at "h".
                    next = pos - 1;
                }
                break;
            }

            // Switches between the fixed and proportional fonts. The current family is treated as
            // fixed-width when 'i' and 'W' measure the same, and it then changes to propFont;
            // otherwise it changes to fixedFont.
            case '\005':
                if((flags & 0x10) == 16) {
                    newStyle = idoc.cloneStyle(currentStyle);
                    Font fnt = new Font(StyleConstants.getFontFamily(currentStyle), 0, StyleConstants.getFontSize(currentStyle));
                    // A fresh AWT Panel is used only as a source of FontMetrics for the
                    // measurement.
                    FontMetrics fm = (new Panel()).getFontMetrics(fnt);
                    if(fm.charWidth('i') == fm.charWidth('W')) {
                        newStyle.addAttribute("irc-font-prop", "on");
                        StyleConstants.setFontFamily(newStyle, IrcDocument.propFont.getFamily());
                    } else {
                        newStyle.addAttribute("irc-font-prop", "off");
                        StyleConstants.setFontFamily(newStyle, IrcDocument.fixedFont.getFamily());
                    }
                    break;
                }
                if((flags & 0x200) == 512)
                    continue;
                break;

            // Extension block: the letter after \006 selects the action, and the text up to the
            // closing \006 holds its arguments. Without a closing \006, only the opening character
            // is dropped, or kept as text with bit 0x200.
            case '\006': {
                int end;
                for(end = i + 1; end < textLength && chars[end] != '\006'; end++);
                if(end == textLength) {
                    if((flags & 0x200) == 512)
                        continue;
                    break;
                }
                int pos = i + 1;
                // pos never passes end, so an empty block "\006\006" reads the closing \006 as its
                // code, falls to the default case and is dropped.
                char code = chars[pos];
                // With bit 0x40 clear, the code is replaced by char 0, so the default case drops
                // the whole block unless bit 0x200 keeps it as text.
                if((flags & 0x40) != 64) {
                    if((flags & 0x200) == 512)
                        continue;
                    code = '\0';
                }
                boolean fail = false;
                switch(code) {
                case 'B':
                    if((flags & 0x10) == 16) {
                        // "B" opens and "B-" closes, and the counter nests. For B, B, B-, B- the
                        // counts are 1, 2, 1, 0, and the style changes only at the first and last
                        // block.
                        if(pos + 1 < end && chars[pos + 1] == '-' ? --boldCount != 0 : ++boldCount != 1)
                            break;
                        newStyle = idoc.cloneStyle(currentStyle);
                        newStyle.addAttribute("irc-bold", boldCount > 0 ? "on" : "off");
                        StyleConstants.setBold(newStyle, boldCount > 0);
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Forms: "C" alone restores the default colors. "C" + fg + bg, where each operand
                // is '-' (keep), '.' (default), a hex digit or '#rrggbb', and no separator is
                // used. For "C1.", fg is palette[1] and bg is the default. For "C-4", only bg
                // becomes palette[4].
                case 'C':
                    if((flags & 0x20) == 32) {
                        // Nothing follows the C: both colors return to origStyle's colors, and
                        // clearColor marks them as defaults.
                        if(++pos == end) {
                            newStyle = idoc.cloneStyle(currentStyle);
                            newStyle.addAttribute("irc-color-fg", IrcDocument.clearColor);
                            newStyle.addAttribute("irc-color-bg", IrcDocument.clearColor);
                            StyleConstants.setForeground(newStyle, StyleConstants.getForeground(origStyle));
                            StyleConstants.setBackground(newStyle, StyleConstants.getBackground(origStyle));
                            break;
                        }
                        Color fColor = null;
                        boolean defaultFg = false;
                        char fgCode = chars[pos];
                        if(fgCode == '-') {
                            pos++;
                        } else
                        if(fgCode == '.') {
                            fColor = StyleConstants.getForeground(origStyle);
                            defaultFg = true;
                            pos++;
                        } else {
                            MutableInt mInd = new MutableInt();
                            if((fColor = parseColorCode(chars, pos, mInd)) == null)
                                fail = true;
                            else
                                pos += mInd.value + 1;
                        }
                        // When the operand ends right after the foreground, only the foreground
                        // changes. A "-" alone changes nothing.
                        if(!fail) {
                            if(pos == end) {
                                if(fColor != null) {
                                    newStyle = idoc.cloneStyle(currentStyle);
                                    Color adjFgColor = adjustForBackground(newStyle, fColor);
                                    newStyle.addAttribute("irc-color-fg", defaultFg ? IrcDocument.clearColor : fColor);
                                    StyleConstants.setForeground(newStyle, adjFgColor);
                                }
                                break;
                            }
                            Color bColor = null;
                            boolean defaultBg = false;
                            char bgCode = chars[pos];
                            if(bgCode != '-') {
                                if(bgCode == '.') {
                                    bColor = StyleConstants.getBackground(origStyle);
                                    defaultBg = true;
                                } else
                                if((bColor = parseColorCode(chars, pos, new MutableInt())) == null)
                                    fail = true;
                            }
                            // An invalid background operand cancels the whole change, including a
                            // valid foreground. Two '-' operands also leave the style alone.
                            if(!fail && (fColor != null || bColor != null)) {
                                newStyle = idoc.cloneStyle(currentStyle);
                                Color adjFgColor = fColor;
                                Color adjBgColor = bColor;
                                if(fColor != null && bColor != null)
                                    adjFgColor = adjustColor(bColor, fColor, true);
                                else
                                if(fColor != null)
                                    adjFgColor = adjustForBackground(newStyle, fColor);
                                else
                                if(bColor != null)
                                    adjBgColor = adjustForForeground(newStyle, bColor);
                                if(fColor != null) {
                                    newStyle.addAttribute("irc-color-fg", defaultFg ? IrcDocument.clearColor : fColor);
                                    StyleConstants.setForeground(newStyle, adjFgColor);
                                }
                                if(bColor != null) {
                                    newStyle.addAttribute("irc-color-bg", defaultBg ? IrcDocument.clearColor : bColor);
                                    StyleConstants.setBackground(newStyle, adjBgColor);
                                }
                            }
                        }
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // The encoding argument is normalised and logged, but the style never changes.
                case 'E':
                    if((flags & 0x10) == 16) {
                        pos++;
                        String encoding;
                        if((encoding = StringUtil.trimSpaces(new String(chars, pos, end - pos))).length() == 0) {
                            encoding = null;
                        } else {
                            try {
                                int num;
                                // Numbers 1 to 10 become "ISO 8859-" names; other text is kept as
                                // given.
                                if((num = Integer.parseInt(encoding)) >= 1 && num <= 10)
                                    encoding = (new StringBuffer("ISO 8859-")).append(num).toString();
                            }
                            catch(Exception e) { }
                            if(encoding.equals(""))
                                encoding = "";
                        }
                        if(Log.verbose)
                            Log.log((new StringBuffer("Not supported encoding: ")).append(encoding).toString());
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Forms: "F" alone restores origStyle's size. "F+n" or "F-n" changes the size by
                // n. "Fn" sets it to n. For example, at size 12 "F+2" gives 14 and "F10" gives 10.
                case 'F':
                    if((flags & 0x10) == 16) {
                        if(++pos == end) {
                            newStyle = idoc.cloneStyle(currentStyle);
                            newStyle.addAttribute("irc-font-size", IrcDocument.minusOne);
                            StyleConstants.setFontSize(newStyle, StyleConstants.getFontSize(origStyle));
                            break;
                        }
                        char sign = chars[pos];
                        int size = -1;
                        int direction = 0;
                        boolean relative = true;
                        if(sign == '-')
                            direction = -1;
                        else
                        if(sign == '+')
                            direction = 1;
                        else
                            relative = false;
                        if(relative) {
                            // A sign with nothing after it changes the size by 1.
                            if(++pos == end) {
                                size = 1;
                            } else {
                                int numStart = pos;
                                // The scan stops at the closing \006 at the latest, because that
                                // character is not a digit.
                                for(; isDigit(chars[pos]); pos++);
                                if(numStart != pos) {
                                    try {
                                        size = Integer.parseInt(new String(chars, numStart, pos - numStart));
                                    }
                                    catch(Exception e) {
                                        if(Log.verbose)
                                            e.printStackTrace();
                                        size = -1;
                                    }
                                }
                            }
                            // A sign followed by a non-digit leaves size at -1, and nothing
                            // changes.
                            if(size != -1) {
                                newStyle = idoc.cloneStyle(currentStyle);
                                // For relative forms the attribute stores the step n, not the
                                // resulting size; for the absolute form it stores the size itself.
                                newStyle.addAttribute("irc-font-size", new Integer(size));
                                StyleConstants.setFontSize(newStyle, StyleConstants.getFontSize(newStyle) + direction * size);
                            }
                            break;
                        }
                        if(isDigit(sign)) {
                            int numEnd;
                            for(numEnd = pos + 1; numEnd < end && isDigit(chars[numEnd]); numEnd++);
                            try {
                                size = Integer.parseInt(new String(chars, pos, numEnd - pos));
                            }
                            catch(Exception e) {
                                if(Log.verbose)
                                    e.printStackTrace();
                                fail = true;
                            }
                            if(!fail) {
                                newStyle = idoc.cloneStyle(currentStyle);
                                newStyle.addAttribute("irc-font-size", new Integer(size));
                                StyleConstants.setFontSize(newStyle, size);
                            }
                        }
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Italic, with the same nesting counter as "B".
                case 'I':
                    if((flags & 0x10) == 16) {
                        if(pos + 1 < end && chars[pos + 1] == '-' ? --italicCount != 0 : ++italicCount != 1)
                            break;
                        newStyle = idoc.cloneStyle(currentStyle);
                        newStyle.addAttribute("irc-italic", italicCount > 0 ? "on" : "off");
                        StyleConstants.setItalic(newStyle, italicCount > 0);
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Logged only: no style ever results. The block is dropped, or kept as text with
                // bit 0x200.
                case 'K':
                    if(Log.verbose)
                        Log.log("Blinking not supported!");
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // "L" opens a link and "L-" closes it, with the same nesting counter. The opening
                // pushes the current style and remembers the UrlLink, so text written until the
                // close is collected into the link's name.
                case 'L':
                    if((flags & 1) == 1) {
                        if(pos + 1 < end && chars[pos + 1] == '-' ? --linkCount != 0 : ++linkCount != 1)
                            break;
                        if(linkCount > 0) {
                            newStyle = idoc.cloneStyle(currentStyle);
                            // The position just after the 'L' is stored in the link's kind field.
                            // The common flush below compares each run's start with it to keep
                            // text before the link out of its name. For a run from 0 with \006 at
                            // 5, kind is 7, which is longer than the 5-character run, so nothing
                            // is added.
                            UrlLink link = new UrlLink(pos + 1);
                            newStyle.addAttribute("irc-link", "on");
                            newStyle.addAttribute("cbirc-linkinfo", link);
                            StyleConstants.setUnderline(newStyle, true);
                            StyleConstants.setForeground(newStyle, adjustForBackground(newStyle, IrcDocument.linkUnderlineColor));
                            StyleConstants.setFontFamily(newStyle, IrcDocument.fixedFont.getFamily());
                            if(styleStack == null)
                                styleStack = new Stack();
                            // The saved style is restored when the link closes, whatever styles
                            // were applied inside the link.
                            styleStack.push(currentStyle);
                            urlLink = link;
                            break;
                        }
                        if(styleStack != null && !styleStack.isEmpty())
                            newStyle = (Style)styleStack.pop();
                        // The last run before the closing block is added to the name here, because
                        // urlLink is cleared before the common flush. That run is still drawn in
                        // the link style, since currentStyle changes only after the flush.
                        if(urlLink != null) {
                            if(start < i) {
                                String linkName = new String(chars, start, i - start);
                                int adjStart;
                                if((adjStart = urlLink.kind) > start) {
                                    int dStart;
                                    if((dStart = adjStart - start) < linkName.length())
                                        urlLink.appendName(linkName.substring(dStart));
                                } else {
                                    urlLink.appendName(linkName);
                                }
                            }
                            urlLink = null;
                        }
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Same reset as \017: counters and style return to the original values.
                case 'N':
                    if((flags & 0x10) == 16) {
                        normal = true;
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Forms: "P" alone restores origStyle's family. "PP" selects propFont and "PF"
                // selects fixedFont; any other letter changes nothing.
                case 'P':
                    if((flags & 0x10) == 16) {
                        if(++pos == end) {
                            newStyle = idoc.cloneStyle(currentStyle);
                            newStyle.addAttribute("irc-font-prop", "off");
                            StyleConstants.setFontFamily(newStyle, StyleConstants.getFontFamily(origStyle));
                            break;
                        }
                        char fontKind = chars[pos];
                        if(fontKind == 'P') {
                            newStyle = idoc.cloneStyle(currentStyle);
                            newStyle.addAttribute("irc-font-prop", "on");
                            StyleConstants.setFontFamily(newStyle, IrcDocument.propFont.getFamily());
                            break;
                        }
                        if(fontKind == 'F') {
                            newStyle = idoc.cloneStyle(currentStyle);
                            newStyle.addAttribute("irc-font-prop", "off");
                            StyleConstants.setFontFamily(newStyle, IrcDocument.fixedFont.getFamily());
                        }
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Strike-through, with the same nesting counter as "B".
                case 'S':
                    if((flags & 0x10) == 16) {
                        if(pos + 1 < end && chars[pos + 1] == '-' ? --strikeCount != 0 : ++strikeCount != 1)
                            break;
                        newStyle = idoc.cloneStyle(currentStyle);
                        newStyle.addAttribute("irc-overstrike", strikeCount > 0 ? "on" : "off");
                        StyleConstants.setStrikeThrough(newStyle, strikeCount > 0);
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Underline, with the same nesting counter as "B". It shares underlineCount with
                // the \037 toggle.
                case 'U':
                    if((flags & 0x10) == 16) {
                        if(pos + 1 < end && chars[pos + 1] == '-' ? --underlineCount != 0 : ++underlineCount != 1)
                            break;
                        newStyle = idoc.cloneStyle(currentStyle);
                        newStyle.addAttribute("irc-underline", underlineCount > 0 ? "on" : "off");
                        StyleConstants.setUnderline(newStyle, underlineCount > 0);
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Inverse, with the same nesting counter, and shared with the \026 toggle.
                // Foreground and background swap, and the "irc-color-inverse" attribute flips
                // between on and off.
                case 'V':
                    if((flags & 0x20) == 32) {
                        if(pos + 1 < end && chars[pos + 1] == '-' ? --inverseCount != 0 : ++inverseCount != 1)
                            break;
                        newStyle = idoc.cloneStyle(currentStyle);
                        Color bColor2 = StyleConstants.getBackground(currentStyle);
                        Color fColor2 = StyleConstants.getForeground(currentStyle);
                        Object attr = newStyle.getAttribute("irc-color-inverse");
                        newStyle.addAttribute("irc-color-inverse", attr != null && !attr.equals("off") ? "off" : "on");
                        StyleConstants.setForeground(newStyle, bColor2);
                        StyleConstants.setBackground(newStyle, fColor2);
                        break;
                    }
                    if((flags & 0x200) == 512)
                        continue;
                    break;

                // Logged only: unknown extensions never change style.
                case 'X': {
                    pos++;
                    String extName = new String(chars, pos, end - pos);
                    if(Log.verbose)
                        Log.log((new StringBuffer("Unknown extension: ")).append(extName).toString());
                    if((flags & 0x200) == 512)
                        continue;
                    break;
                }

                // Unknown letters are accepted silently, and the block is dropped.
                default:
                    break;
                }
                // Consumes the whole block, closing \006 included, since start becomes end + 1.
                next = end;
                break;
            }

            // "\r\n" counts as one break, and a lone "\r" or "\n" also breaks. The newline
            // characters themselves are dropped, and the break is appended after the preceding run
            // has been flushed.
            case '\n':
            case '\r':
                newline = true;
                if(ch == '\n') {
                    next = i;
                    break;
                }
                next = i;
                if(i + 1 < textLength && chars[i + 1] == '\n')
                    next++;
                break;

            // Reset to normal text: attribute counters and the style return to origStyle.
            case '\017':
                if((flags & 0x10) == 16) {
                    normal = true;
                    break;
                }
                if((flags & 0x200) == 512)
                    continue;
                break;

            // Logged only. The code is dropped, or kept as text with bit 0x200.
            case '\022':
                if(Log.verbose)
                    Log.log((new StringBuffer("Unknown mIRC rom character: ")).append(new String(chars, i, textLength - i)).toString());
                if((flags & 0x200) == 512)
                    continue;
                break;

            // Replacement text is passed through the same link, highlight and emoticon pipeline in
            // the current style, and is added to any open link's name.
            case '\023':
                newText = "";
                break;

            // Each \026 flips inverse: foreground and background swap, and "irc-color-inverse"
            // flips.
            case '\026':
                if((flags & 0x20) == 32) {
                    boolean changed = true;
                    if(inverseCount > 0 ? --inverseCount != 0 : ++inverseCount != 1)
                        changed = false;
                    if(changed) {
                        newStyle = idoc.cloneStyle(currentStyle);
                        Color bColor2 = StyleConstants.getBackground(currentStyle);
                        Color fColor2 = StyleConstants.getForeground(currentStyle);
                        Object attr = newStyle.getAttribute("irc-color-inverse");
                        newStyle.addAttribute("irc-color-inverse", attr != null && !attr.equals("off") ? "off" : "on");
                        StyleConstants.setForeground(newStyle, bColor2);
                        StyleConstants.setBackground(newStyle, fColor2);
                    }
                    break;
                }
                if((flags & 0x200) == 512)
                    continue;
                break;

            // Only "ESC [ parameters m" is interpreted. An unterminated sequence, or one with
            // another final character, leaves the ESC in the run, so the whole sequence appears as
            // text.
            case '\033': {
                int pos;
                if((pos = i + 1) + 1 < textLength && chars[pos] == '[') {
                    int end = pos + 1;
                    for(; end < textLength && "0123456789;=?".indexOf(chars[end]) != -1; end++);
                    if(end >= textLength)
                        continue;
                    char rep = chars[end];
                    if("".indexOf(rep) != -1 || rep != 'm')
                        continue;
                    pos++;
                    // With bit 8 set, parameters are parsed as in convertAnsiCodes. The scan stops
                    // at the 'm' found above, so it stays within the array.
                    if((flags & 8) == 8) {
                        boolean known = false;
                        int fc = -1;
                        int bc = -1;
                        boolean reset = false;
                        boolean bold = false;
                        boolean underline = false;
                        boolean reverse = false;
                        while(true) {
                            int j3 = pos;
                            int j4;
                            for(j4 = pos; isDigit(chars[j4]); j4++);
                            if(j4 <= j3)
                                break;
                            int acode;
                            try {
                                acode = Integer.parseInt(new String(chars, j3, j4 - j3));
                            }
                            catch(Exception e) {
                                break;
                            }
                            boolean isCode = true;
                            switch(acode) {
                            case 0:
                                reset = true;
                                break;

                            case 1:
                                bold = true;
                                break;

                            case 4:
                                underline = true;
                                break;

                            case 7:
                                reverse = true;
                                break;

                            case 30:
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                fc = acode - 30;
                                break;

                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                            case 45:
                            case 46:
                            case 47:
                                bc = acode - 40;
                                break;

                            default:
                                isCode = false;
                                break;
                            }
                            if(isCode)
                                known = true;
                            pos = j4;
                            if(chars[pos] == ';')
                                pos++;
                        }
                        if(known) {
                            // Once an ANSI code has been interpreted, line breaks stop resetting
                            // the style for the rest of this text, unless bit 0x100 is set.
                            if((flags & 0x100) != 256)
                                resetOnNewline = false;
                            if(bold) {
                                if(fc != -1)
                                    fc += 8;
                                if(bc != -1)
                                    bc += 8;
                            }
                            // Underline is set on or off by every interpreted sequence, so a
                            // sequence without 4 turns underline off. A reset selects
                            // paletteStandard[0] and [8], which are (0,0,0) and (128,128,128).
                            newStyle = idoc.cloneStyle(currentStyle);
                            if(reset) {
                                Color resetFg = getStandardColor(0);
                                Color resetBg = getStandardColor(8);
                                newStyle.addAttribute("irc-color-fg", resetFg);
                                newStyle.addAttribute("irc-color-bg", resetBg);
                                StyleConstants.setForeground(newStyle, resetFg);
                                StyleConstants.setBackground(newStyle, resetBg);
                            }
                            newStyle.addAttribute("irc-underline", underline ? "on" : "off");
                            StyleConstants.setUnderline(newStyle, underline);
                            Color fColor = null;
                            Color bColor = null;
                            if(fc != -1)
                                fColor = getStandardColor(fc);
                            if(bc != -1)
                                bColor = getStandardColor(bc);
                            Color adjFgColor = fColor;
                            Color adjBgColor = bColor;
                            if(fColor != null && bColor != null)
                                adjFgColor = adjustColor(bColor, fColor, true);
                            else
                            if(fColor != null)
                                adjFgColor = adjustForBackground(newStyle, fColor);
                            else
                            if(bColor != null)
                                adjBgColor = adjustForForeground(newStyle, bColor);
                            if(fColor != null) {
                                newStyle.addAttribute("irc-color-fg", fColor);
                                StyleConstants.setForeground(newStyle, adjFgColor);
                            }
                            if(bColor != null) {
                                newStyle.addAttribute("irc-color-bg", bColor);
                                StyleConstants.setBackground(newStyle, adjBgColor);
                            }
                            // Inversion runs last, so it swaps the colors just applied by this
                            // same sequence.
                            if(reverse) {
                                Color fColor2 = StyleConstants.getForeground(newStyle);
                                Color bColor2 = StyleConstants.getBackground(newStyle);
                                Object attr = newStyle.getAttribute("irc-color-inverse");
                                newStyle.addAttribute("irc-color-inverse", attr != null && !attr.equals("off") ? "off" : "on");
                                StyleConstants.setForeground(newStyle, bColor2);
                                StyleConstants.setBackground(newStyle, fColor2);
                            }
                        }
                    } else
                    if((flags & 0x200) == 512) {
                        continue;
                    }
                    // next is the index of the final 'm', so the text that follows starts after
                    // it.
                    next = end;
                    break;
                }
                // An ESC without a following '[' stays in the run as an ordinary character.
                continue;
            }

            // Each \035 flips italic and shares italicCount with the \006 "I" block.
            case '\035':
                if((flags & 0x10) == 16) {
                    boolean changed = true;
                    if(italicCount > 0 ? --italicCount != 0 : ++italicCount != 1)
                        changed = false;
                    if(changed) {
                        newStyle = idoc.cloneStyle(currentStyle);
                        newStyle.addAttribute("irc-italic", italicCount > 0 ? "on" : "off");
                        StyleConstants.setItalic(newStyle, italicCount > 0);
                    }
                    break;
                }
                if((flags & 0x200) == 512)
                    continue;
                break;

            // Each \037 flips underline and shares underlineCount with the \006 "U" block.
            case '\037':
                if((flags & 0x10) == 16) {
                    boolean changed = true;
                    if(underlineCount > 0 ? --underlineCount != 0 : ++underlineCount != 1)
                        changed = false;
                    if(changed) {
                        newStyle = idoc.cloneStyle(currentStyle);
                        newStyle.addAttribute("irc-underline", underlineCount > 0 ? "on" : "off");
                        StyleConstants.setUnderline(newStyle, underlineCount > 0);
                    }
                    break;
                }
                if((flags & 0x200) == 512)
                    continue;
                break;

            // Ordinary characters only extend the pending run.
            default:
                continue;
            }
            // Flush the run that precedes the code, in the style that applied to it. While a link
            // is open, the run's text, minus any part before the link's recorded position, is
            // added to the link name first.
            if(start < i) {
                if(urlLink != null) {
                    String linkName = new String(chars, start, i - start);
                    int adjStart;
                    if((adjStart = urlLink.kind) > start) {
                        int dStart;
                        if((dStart = adjStart - start) < linkName.length())
                            urlLink.appendName(linkName.substring(dStart));
                    } else {
                        urlLink.appendName(linkName);
                    }
                }
                writeLinkified(idoc, chars, start, i, currentStyle);
            }
            // The break is appended after the flushed run, so preceding text stays on the old
            // line.
            if(newline) {
                idoc.appendLineBreak(1);
                if(resetOnNewline)
                    normal = true;
            }
            // A reset discards any style built in this same step and clears every nesting counter.
            // The link counter and the saved link styles are not cleared.
            if(normal) {
                currentStyle = origStyle;
                newStyle = null;
                boldCount = 0;
                inverseCount = 0;
                underlineCount = 0;
                strikeCount = 0;
                italicCount = 0;
            }
            if(newStyle != null)
                currentStyle = newStyle;
            if(newText != null) {
                if(urlLink != null)
                    urlLink.appendName(newText);
                char textChars[] = newText.toCharArray();
                writeLinkified(idoc, textChars, 0, textChars.length, currentStyle);
            }
            // Moving i to next makes the loop's i++ land on the first character after the code.
            // start follows it so that character opens the next run.
            i = next;
            start = next + 1;
        }
        // Flushes the trailing run, which is added to an open link's name the same way as inside
        // the loop.
        if(start < textLength) {
            if(urlLink != null) {
                String linkName = new String(chars, start, textLength - start);
                int adjStart;
                if((adjStart = urlLink.kind) > start) {
                    int dStart;
                    if((dStart = adjStart - start) < linkName.length())
                        urlLink.appendName(linkName.substring(dStart));
                } else {
                    urlLink.appendName(linkName);
                }
            }
            writeLinkified(idoc, chars, start, textLength, currentStyle);
        }
    }

    /**
     * Ends a message with two line breaks.
     */
    public static void writeEnd(IrcDocument idoc) {
        idoc.appendLineBreak(2);
    }

    /**
     * Each subclass renders its message into the document here, usually from the prefix writers
     * and writeText above.
     */
    public abstract void writeContent(IrcDocument ircdocument);

    /**
     * Each subclass writes its plain-text form here; the boolean result reports whether anything
     * was written.
     */
    public abstract boolean writeLine(PrintWriter printwriter, int i);

    /**
     * Format 1 prints the raw text. Format 3 prints one XML element holding the id, the creation
     * time as epoch milliseconds and the XML-escaped raw text. Any other format, or null raw text,
     * writes nothing and returns false; null text is also logged when verbose.
     */
    public final boolean writeLogLine(PrintWriter pw, int format) {
        String text;
        switch(format) {
        case 1:
            if((text = getRawText()) == null) {
                if(Log.verbose)
                    Log.log((new StringBuffer("Empty raw log: ")).append(this).toString());
                return false;
            }
            pw.println(text);
            return true;

        case 3:
            if((text = getRawText()) == null) {
                if(Log.verbose)
                    Log.log((new StringBuffer("Empty raw log: ")).append(this).toString());
                return false;
            }
            pw.println((new StringBuffer("<message id=\"")).append(messageId).append("\" date=\"").append(timestamp.getTime()).append("\">").append(StringUtil.escapeXml(text)).append("</message>").toString());
            return true;

        default:
            return false;
        }
    }

    /**
     * Returns the argument, or text that is never the word "null" when the argument is null.
     */
    public static String nullToEmpty(String str) {
        return (new StringBuffer()).append("").append(str != null ? str : "").toString();
    }

    static  {
        // Static initialisers run in textual order, so timeFormatPattern already holds its field
        // value when the formatter is built here.
        timeFormatter = new SimpleDateFormat(timeFormatPattern);
        // The palettes are cleared before initPalettes runs, because it returns early whenever
        // palette is non-null.
        palette = null;
        paletteAlt = null;
        paletteStandard = null;
        System.getProperty("line.separator");
        // Order must match the label and character arrays built by getDisplayOptionKeys and
        // getDisplayOptionChars.
        settingSlots = (new int[] {
            1, 0x80, 2, 4, 8, 0x10, 0x20, 0x40
        });
        // Parallel to settingSlots; only the slot for bit 0x80 is 1.
        defaultSettings = (new int[] {
            0, 1, 0, 0, 0, 0, 0, 0
        });
        // Initial URL-list settings, the same values loadUrlListOptions passes with the attribute
        // names.
        urlListEnabled = true;
        urlListLimit = 100;
        initPalettes();
        emoticonTable = (new String[] {
            ";", "", ")>]", null, "=:", "", ")>]", null, "=:;", "", "/\\", null, "=:;", 
            "~", "", "(/)", "=:;", "", "(<[", null, "", "=:;", 
            "", "", "=:;", "", "", null, "", "=:;", 
            "", "(|"
        });
        // Integer division: any trailing parts short of a full group of four are never read.
        emoticonCount = emoticonTable.length / 4;
        // emoticonImages[n] is shown when group n of emoticonTable matches.
        emoticonImages = (new String[] {
            "face-wink.gif", "face-smile.gif", "face-screw.gif", "face-cry.gif", "face-frown.gif", "face-surprise.gif", "face-tongue.gif", "face-angry.gif"
        });
        // Stored in lower case; writeLinkified also accepts the upper-case form of the first
        // character and compares the rest case-insensitively.
        linkStarts = (new char[][] {
            "http://".toCharArray(), "https://".toCharArray(), "www.".toCharArray(), "ftp.".toCharArray(), "irc://".toCharArray(), "mailto:".toCharArray()
        });
        linkSchemes = (new String[] {
            "", "", "http://", "ftp://", "", ""
        });
    }

    /**
     * One row of the shared URL list. Equality and the index key ignore case, so URLs differing
     * only in case share a row and raise its hit count.
     */
    public static final class UrlEntry {

        /**
         * Accepts a plain String as well as another entry, in both cases compared with
         * equalsIgnoreCase.
         */
        public final boolean equals(Object obj) {
            if(obj instanceof UrlEntry)
                return url.equalsIgnoreCase(((UrlEntry)obj).url);
            if(obj instanceof String)
                return url.equalsIgnoreCase((String)obj);
            else
                return false;
        }

        /**
         * The upper-cased URL, used as the urlIndex key. Every add and remove in the URL-list code
         * uses this same key.
         */
        public final String getKey() {
            return url.toUpperCase();
        }

        /**
         * Synchronized on the entry, so concurrent increments of hitCount are not lost.
         */
        public final synchronized void incrementHits() {
            hitCount++;
            System.currentTimeMillis();
        }

        public final String toString() {
            return url;
        }

        public String url;
        /**
         * Starts at 1 for the first sighting and grows by one for each repeat found in urlIndex.
         */
        private int hitCount;
        /**
         * Set when the entry is created, in System.currentTimeMillis form.
         */
        private long createdAt;

        public UrlEntry(String url) {
            hitCount = 1;
            this.url = url;
            createdAt = System.currentTimeMillis();
        }
    }

}
