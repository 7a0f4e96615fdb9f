/*
 * Describes one file the client may hand out on request, given by URL and name, together with the
 * rules for who may get it. Those rules are a list of user-mask patterns plus either the allowAll
 * flag or a set of integer ids. isAllowed checks a request against name, patterns and ids, while
 * allows checks only a connection config's id. writeXml and fromXml store and rebuild the offer as
 * a fileoffer element with allowed children. getSortKey lets a collator order offers by name.
 */
package app.irc;

import app.Log;
import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class FileOffer implements IrcCollator.Keyed, Cloneable {

    public URL url;
    public String name;
    /**
     * User-mask patterns matched through the collator; null or empty makes isAllowed refuse every
     * request.
     */
    public Vector allowedValues;
    /**
     * Set of allowed ids, each Integer mapped to itself; null when there are none, and created on
     * first use by setIdAllowed.
     */
    private Hashtable ids;
    /**
     * When true, isAllowed skips the id check once a pattern has matched.
     */
    public boolean allowAll;

    public FileOffer() {
        // Default offer: no URL or name, the single pattern "*", allowAll on, and no ids.
        this(null, null, "*", 0, true, false);
    }

    private FileOffer(URL url, String name, String allowed, int id, boolean all, boolean addId) {
        allowedValues = null;
        ids = null;
        this.url = url;
        this.name = name;
        if (allowed != null) {
            allowedValues = new Vector();
            allowedValues.addElement(allowed);
        }
        // The id is stored only when addId is true; otherwise ids stays null.
        if (addId) {
            ids = new Hashtable();
            Integer integer = new Integer(id);
            ids.put(integer, integer);
        }
        allowAll = all;
    }

    /**
     * Uses the given collections as they are, without copying; clone passes in copies.
     */
    private FileOffer(URL url1, String name1, Vector allowedValues1, Hashtable ids1, boolean allowAll1) {
        allowedValues = null;
        ids = null;
        url = url1;
        name = name1;
        allowedValues = allowedValues1;
        ids = ids1;
        allowAll = allowAll1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FileOffer) {
            FileOffer fileoffer = (FileOffer)obj;
            // Compares all five fields through StringUtil.equalsNullSafe, so offers are equal only
            // when URL, name, patterns, ids and allowAll all agree.
            if (StringUtil.equalsNullSafe(fileoffer.url, url) && StringUtil.equalsNullSafe((Object) fileoffer.name, (Object) name) && StringUtil.equalsNullSafe((Object) fileoffer.allowedValues, (Object) allowedValues) && StringUtil.equalsNullSafe(fileoffer.ids, ids) && fileoffer.allowAll == allowAll) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object clone() {
        // Vector.clone and Hashtable.clone copy the containers but not their elements, which here
        // are strings and Integers; the URL object is shared.
        Vector vector = allowedValues != null ? (Vector)allowedValues.clone() : null;
        Hashtable hashtable = ids != null ? (Hashtable)ids.clone() : null;
        return new FileOffer(url, name, vector, hashtable, allowAll);
    }

    public static String toDisplayString(URL url) {
        return toDisplayString(url, false);
    }

    /**
     * Gives a file path when StringUtil.toFile can map the URL to a file; otherwise gives the URL
     * text, or null when nullOnFail is set.
     */
    public static String toDisplayString(URL url, boolean nullOnFail) {
        if (url == null) return null;
        File file = StringUtil.toFile(url);
        return file != null ? file.toString() : (nullOnFail ? null : url.toString());
    }

    /**
     * Tries the text as a URL first and falls back to treating it as a file path. A string with a
     * known scheme parses directly, while a plain path fails as a URL and becomes a file: URL.
     * Null, empty or unconvertible text gives null.
     */
    public static URL parseUrl(String temp) {
        if (temp == null || temp.length() == 0) {
            return null;
        }
        URL url1;
        try {
            url1 = new URL(temp);
            return url1;
        } catch (Exception ignored) {
        }
        File file;
        try {
            file = new File(temp);
            url1 = file.toURL();
        } catch (Exception ex) {
            return null;
        }
        return url1;
    }

    public static boolean isNonEmpty(String str) {
        return str != null && str.length() != 0;
    }

    /**
     * Only the id test applies here: name, patterns and allowAll are ignored, and a null config
     * gives false.
     */
    public final boolean allows(ConnectionConfig connectionconfig) {
        if (connectionconfig != null && hasId(connectionconfig.id)) {
            return true;
        }
        return false;
    }

    private boolean hasId(int i) {
        if (ids == null) return false;
        Integer integer = new Integer(i);
        if (ids.get(integer) != null) {
            return true;
        }
        return false;
    }

    /**
     * Allowing an id creates the table if needed; disallowing when there is no table does nothing.
     */
    public final void setIdAllowed(int i, boolean flag) {
        Integer integer = new Integer(i);
        if (flag) {
            if (ids == null) {
                ids = new Hashtable();
            }
            ids.put(integer, integer);
        } else {
            if (ids != null) {
                ids.remove(integer);
            }
        }
    }

    /**
     * A request passes only if the filename equals name ignoring case, at least one pattern
     * matches the user mask, and either allowAll is set or the id is in ids. For example, with a
     * matching pattern, allowAll false and ids {3}, id 3 passes and id 4 fails.
     */
    public final boolean isAllowed(String filename, String usermask, IrcCollator collator, int id) {
        if (name != null && filename != null && name.equalsIgnoreCase(filename)) {
            if (allowedValues != null && allowedValues.size() != 0) {
                boolean allowed = false;
                // A null mask is still handed to the collator; it is only logged, and only in
                // verbose mode.
                if (usermask == null && Log.verbose) {
                    Log.log("file offer: null prefix!");
                }
                for (int l = 0; l < allowedValues.size(); l++) {
                    if (collator.matches(usermask, (String) allowedValues.elementAt(l))) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) return false;
                if (allowAll) {
                    return true;
                }
                if (ids == null) return false;
                // Hashtable.contains searches values, which works here because every id is stored
                // as its own value.
                return ids.contains(new Integer(id));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns whether the id was present; with no table it returns false.
     */
    public final boolean removeId(int i) {
        if (ids == null) return false;
        Integer integer = new Integer(i);
        if (ids.remove(integer) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when there are no ids, so writeXml leaves out the attribute. Otherwise the ids
     * are sorted with StringUtil.sortInts and joined with commas.
     */
    private String idsToString() {
        if (ids == null || ids.size() == 0) return null;
        int size = ids.size();
        Enumeration enumeration = ids.elements();
        int[] ai = new int[size];
        for (int l = 0; enumeration.hasMoreElements(); l++) {
            ai[l] = ((Integer)enumeration.nextElement()).intValue();
        }
        StringUtil.sortInts(ai, true);
        StringBuffer stringbuffer = new StringBuffer();
        for (int id = 0; id < ai.length; id++) {
            if (id > 0) {
                stringbuffer.append(",");
            }
            stringbuffer.append(ai[id]);
        }
        return stringbuffer.toString();
    }

    /** @noinspection StringContatenationMissingWhitespace*/
    public final void writeXml(PrintWriter printwriter, int i) {
        StringUtil.writeIndent(printwriter, i);
        // url must be non-null here because its toString is called; allowAll is always written, as
        // true or false.
        printwriter.print("<fileoffer url=\"" + StringUtil.escapeXml(url.toString()) + "\" name=\"" + StringUtil.escapeXml(name) + "\" all=\"" + allowAll + "\"");
        String temp = idsToString();
        if (temp != null) {
            printwriter.print(" ids=\"" + temp + "\"");
        }
        // With patterns, the element gets allowed children indented one level deeper and a closing
        // tag; without patterns it is self-closing.
        if (allowedValues != null && allowedValues.size() != 0) {
            printwriter.println(">");
            for (int l = 0; l < allowedValues.size(); l++) {
                String s = (String) allowedValues.elementAt(l);
                StringUtil.writeIndent(printwriter, i+1);
                printwriter.println("<allowed value=\"" + StringUtil.escapeXml(s) + "\"/>");
            }
            StringUtil.writeIndent(printwriter, i);
            printwriter.println("</fileoffer>");
        } else {
            printwriter.println("/>");
        }
    }

    /**
     * Parses a comma list into the id set, skipping tokens that are not integers, so "1,x,3" gives
     * {1, 3}. A null, empty or fully invalid string gives null.
     */
    private static Hashtable parseIds(String temp) {
        if (temp == null) return null;
        Hashtable hashtable = new Hashtable();
        StringTokenizer stringtokenizer = new StringTokenizer(temp, ",");
        while (stringtokenizer.hasMoreTokens()) {
            String s = stringtokenizer.nextToken();
            try {
                Integer integer = Integer.valueOf(s);
                hashtable.put(integer, integer);
            } catch (Exception exception) {
                if (Log.verbose) {
                    exception.printStackTrace();
                }
            }
        }
        if (hashtable.size() == 0) return null;
        return hashtable;
    }

    public static FileOffer fromXml(XmlParser xmlparser, ParentElement xmlelement) {
        URL url1;
        try {
            // A missing or malformed url attribute throws, and the whole offer is discarded.
            url1 = new URL(xmlparser.getAttributeValue(xmlelement, "url"));
        } catch (Exception ignored) {
            return null;
        }
        String s = xmlparser.getAttributeValue(xmlelement, "name");
        boolean flag = xmlparser.getBoolAttributeOr(xmlelement, "all", false);
        Hashtable hashtable = parseIds(xmlparser.getAttributeValue(xmlelement, "ids"));
        Vector vector = null;
        Vector vector1 = xmlelement.children;
        if (vector1 != null) {
            for (int l = 0; l < vector1.size(); l++) {
                Element2 xmlelement1 = (Element2) vector1.elementAt(l);
                // Only allowed children with a non-empty value become patterns; if none qualify,
                // allowedValues stays null.
                if (xmlelement1.nameEquals("allowed")) {
                    String s1 = xmlparser.getAttributeValue((ParentElement) xmlelement1, "value");
                    if (s1 != null && s1.length() != 0) {
                        if (vector == null) {
                            vector = new Vector();
                        }
                        vector.addElement(s1);
                    }
                }
            }
        }
        return new FileOffer(url1, s, vector, hashtable, flag);
    }

    /**
     * Offers are keyed by name for the collator's sorting.
     */
    @Override
    public final String getSortKey() {
        return name;
    }
}
