/*
 * Pairs a host mask, held by HostMask, with a bit set of ignored event kinds. Each of the twelve
 * names in typeNames maps to the bit at the same index in bitValues. A rule comes from the public
 * constructor with every bit set, or from an XML element through load, and writeTo emits the same
 * three attributes that load reads back. matches defers the mask test to HostMask and then
 * requires all requested bits. Localized labels and mnemonics are loaded on first request and
 * cached in static arrays.
 */
package app.irc;

import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.StringTokenizer;

public final class IgnoreRule extends HostMask {
    /**
     * Bit set over bitValues. The value 0xfff (4095) means every type, since the twelve bits 1
     * through 2048 sum to 4095.
     */
    public int flags;

    /**
     * Parallel to typeNames: entry i here is the bit for the name at index i there, so both arrays
     * must keep the same length and order.
     */
    public static final int[] bitValues = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
    private static String[] keyNames;
    private static char[] keyChars;

    public static final String[] typeNames = {"join", "part", "kick", "ctcp",
            "chanmsg", "privmsg", "nick", "chanmode", "usermode", "invmsg", "topic", "quit"};

    /**
     * The boolean goes to HostMask and is read back as inverted; writeTo and load store it under
     * the "autorename" attribute.
     */
    private IgnoreRule(String address, boolean includeMode, int flags) {
        super(address, includeMode);
        this.flags = flags;
    }

    /**
     * A new rule starts with the boolean set to true and all twelve type bits set.
     */
    public IgnoreRule(String address) {
        this(address, true, 0xfff);
    }

    public final Object clone() {
        return new IgnoreRule(address, inverted, flags);
    }

    /**
     * Equal only when HostMask equality holds and the other object is also an IgnoreRule with
     * identical flags.
     */
    public final boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (obj instanceof IgnoreRule) {
            IgnoreRule ignoreRule2;
            if ((ignoreRule2 = (IgnoreRule) obj).flags == flags) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Loads the localized names and mnemonics of the ignore types
    private static void loadKeyNames() {
        // Fills both arrays in one pass, from the keys "set.ignore.<type>" and
        // "set.ignore.<type>Char".
        int elementCount = typeNames.length;
        keyNames = new String[elementCount];
        keyChars = new char[elementCount];
        for (int i = 0; i < keyNames.length; i++) {
            keyNames[i] = Lang.getEscapedString("set.ignore." + typeNames[i]);
            keyChars[i] = Lang.getChar("set.ignore." + typeNames[i] + "Char");
        }
    }

    public static String[] getKeyNames() {
        // Only keyNames is tested, in both getters; this works because loadKeyNames always fills
        // keyChars in the same call.
        if (keyNames == null) {
            loadKeyNames();
        }
        return keyNames;
    }

    public static char[] getKeyChars() {
        if (keyNames == null) {
            loadKeyNames();
        }
        return keyChars;
    }

    /**
     * True only when every bit of i is set in flags, so i = 0 always passes. For example, flags
     * 0x5 with i 0x4 gives true, and with i 0x6 gives false.
     */
    public final boolean hasFlag2(int i) {
        if ((flags & i) == i) {
            return true;
        }
        return false;
    }

    /**
     * The flags parameter shadows the field and holds the requested type bits. The mask must match
     * before the bits are checked.
     */
    public final boolean matches(String ignoreNick, int flags, IrcCollator ircCollator) {
        if (super.matches(ignoreNick, ircCollator)) {
            return hasFlag2(flags);
        }
        return false;
    }

    /**
     * Turns a comma list into bits, matching names without regard to case: "join,quit" gives
     * 1|2048 = 2049. Null, empty input or any unknown token returns -1. StringTokenizer skips
     * empty tokens, so "join,,quit" still parses and ",," yields 0.
     */
    public static int parseFlags(String commaSeparated) {
        if (commaSeparated == null || commaSeparated.length() == 0) {
            return -1;
        }
        int flags = 0;
        StringTokenizer stringTokenizer = new StringTokenizer(commaSeparated, ",");
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            boolean found = false;

            for (int i = 0; i < typeNames.length; i++) {
                if (typeNames[i].equalsIgnoreCase(token)) {
                    flags |= bitValues[i];
                    found = true;
                }
            }

            if (!found) {
                return -1;
            }
        }

        return flags;
    }

    /**
     * 0 and 0xfff use the localized "none" and "all" texts. Any other value joins the names of its
     * set bits in table order with ", ", so 5 lists join and then kick.
     */
    public final String describeFlags() {
        String flagsStr;
        if (flags == 0) {
            flagsStr = Lang.getStringOrEmpty("irc.ignore.none");
        } else if (flags == 0xfff) {
            flagsStr = Lang.getStringOrEmpty("irc.ignore.all");
        } else {
            StringBuffer builder = new StringBuffer();
            for (int i = 0; i < bitValues.length; i++) {
                if ((flags & bitValues[i]) == bitValues[i]) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(Lang.getStringOrEmpty("set.ignore." + typeNames[i]));
                }
            }
            flagsStr = builder.toString();
        }
        return Lang.formatTwo("irc.ignore", flagsStr, address);
    }

    /**
     * Writes one self-closed <ignore> element. The name attribute is left out when the mask is
     * null, and filter is "all" for 4095 and the decimal value otherwise.
     */
    public final void writeTo(PrintWriter out, int num) {
        String mask = address;
        boolean includeMode = inverted;
        StringUtil.writeIndent(out, num);
        out.print("<ignore");
        if (mask != null) {
            out.print(" name=\"" + StringUtil.escapeXml(mask) + '\"');
        }
        out.print(" autorename=\"" + includeMode + '\"');
        String flags = (this.flags == 4095 ? "all" : Integer.toString(this.flags));
        out.print(" filter=\"" + flags + '\"');
        out.println("/>");
    }

    /**
     * A missing autorename attribute reads as true. A filter of "all", in any case, gives 4095,
     * and any other filter goes through getIntAttributeOr with 4095 as its default.
     */
    public static IgnoreRule load(XmlParser xmlParser, ParentElement parentElement) {
        String mask = xmlParser.getAttributeValue(parentElement, "name");
        boolean includeMode = xmlParser.getBoolAttributeOr(parentElement, "autorename", true);

        int flags;
        String filter = xmlParser.getAttributeValue(parentElement, "filter");
        if (filter != null && filter.equalsIgnoreCase("all")) {
            flags = 4095;
        } else {
            flags = xmlParser.getIntAttributeOr(parentElement, "filter", 4095);
        }
        return new IgnoreRule(mask, includeMode, flags);
    }
}
