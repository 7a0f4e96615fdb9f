/*
 * Turns a sequence of styled text runs from a TextElement into one string in a markup chosen by a
 * subclass. decode() walks the runs in order and reads the "irc-*" attributes of each. It compares
 * them with the current state fields and calls an abstract write hook only when a state changes,
 * then appends the run's text. The pending* fields hold a saved baseline that plain spans and
 * cleared colors fall back to. The constructor with reset true, or reset(), sets the state and
 * that baseline, and startDecode()/endDecode() bracket the output.
 */
package app.irc;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public abstract class AttributeFormatter {

    private TextElement ele;
    protected boolean plain;
    protected boolean bold;
    protected boolean underline;
    protected boolean inverse;
    protected boolean italic;
    protected boolean overstrike;
    protected boolean proportional;
    protected boolean link;
    protected boolean url;
    protected Color foreground;
    protected Color background;
    protected Integer fontSize;
    protected boolean pendingBold;
    protected boolean pendingUnderline;
    protected boolean pendingInverse;
    protected boolean pendingItalic;
    protected boolean pendingOverstrike;
    protected Color pendingForeground;
    protected Color pendingBackground;
    protected Icon icon;


    /**
     * With reset false the fields keep their Java defaults, including null colors, until reset()
     * is called.
     */
    public AttributeFormatter(TextElement ele, boolean reset) {
        this.ele = ele;
        if (reset) {
            resetState();
            saveState();
        }
    }


    /**
     * The default colors are entry 0 (foreground) and entry 1 (background) of IrcDocument.palette;
     * link, url, plain, proportional, font size and icon are all cleared too.
     */
    protected void resetState() {
        plain = false;
        bold = false;
        underline = false;
        italic = false;
        overstrike = false;
        foreground = IrcDocument.palette[0];
        background = IrcDocument.palette[1];
        link = false;
        url = false;
        inverse = false;
        proportional = false;
        fontSize = null;
        icon = null;
    }


    /**
     * Snapshots only the style flags and the two colors as the baseline; plain, link, url,
     * proportional, font size and icon are never part of it.
     */
    protected final void saveState() {
        pendingBold = bold;
        pendingUnderline = underline;
        pendingItalic = italic;
        pendingOverstrike = overstrike;
        pendingInverse = inverse;
        pendingForeground = foreground;
        pendingBackground = background;
    }


    /**
     * Copies the saved baseline back into the current style flags and colors, the reverse of
     * saveState().
     */
    protected final void restoreState() {
        bold = pendingBold;
        underline = pendingUnderline;
        italic = pendingItalic;
        overstrike = pendingOverstrike;
        inverse = pendingInverse;
        foreground = pendingForeground;
        background = pendingBackground;
    }


    public final void reset() {
        resetState();
        saveState();
    }


    public final String decode() {
        StringBuffer buff = null;
        String temp = null;
        boolean b = false;
        String text;
        SimpleAttributeSet attr;
        Color fg, bg;
        boolean fc, bc;
        Icon nicon;

        // A null element gives null rather than an empty string, and no start or end hook runs.
        if (ele == null) return null;

        buff = new StringBuffer();
        startDecode();
        while (ele.next()) {
            text = ele.getText();
            attr = new SimpleAttributeSet(ele.getAttributes());
            // Each flag attribute counts as set only when its value is the string "on"; a missing
            // attribute or any other value means off.
            b = (temp = (String) attr.getAttribute("irc-plain")) != null && temp
                    .equals("on");
            // On entering or leaving a plain span, a true result from writePlainSpan means its
            // marker already reset the styles, so the flags are just set to the baseline.
            // Otherwise each style that differs from the baseline is written back explicitly.
            if (plain != b) {
                if (writePlainSpan(buff, b)) {
                    bold = pendingBold;
                    italic = pendingItalic;
                    overstrike = pendingOverstrike;
                    inverse = pendingInverse;
                    underline = pendingUnderline;
                } else {
                    if (underline != pendingUnderline) {
                        writeUnderline(buff, pendingUnderline);
                        underline = pendingUnderline;
                    }
                    if (bold != pendingBold) {
                        writeBold(buff, pendingBold);
                        bold = pendingBold;
                    }
                    if (italic != pendingItalic) {
                        writeItalic(buff, pendingItalic);
                        italic = pendingItalic;
                    }
                    if (overstrike != pendingOverstrike) {
                        writeOverstrike(buff, pendingOverstrike);
                        overstrike = pendingOverstrike;
                    }
                    if (inverse) {
                        writeInverse(buff, pendingInverse);
                        inverse = pendingInverse;
                    }
                }
                // plain is updated only after the style writes above, because writePlainSpan and
                // the checks read the old value.
                plain = b;
            }
            b = (temp = (String) attr.getAttribute("irc-link")) != null && temp
                    .equals("on");
            // Link info is fetched only when a link opens, so writeLink receives null when closing
            // one.
            if (link != b) {
                UrlLink linkInfo = null;
                if (b) linkInfo = (UrlLink) attr.getAttribute("cbirc-linkinfo");
                writeLink(buff, linkInfo, b);
                link = b;
            }
            b = (temp = (String) attr.getAttribute("irc-url")) != null
                    && temp.equals("on");
            // setLinkUrl gets no buffer and writes nothing here; it only records the URL state for
            // the subclass.
            if (url != b) {
                UrlLink linkInfo = null;
                if (b) linkInfo = (UrlLink) attr.getAttribute("cbirc-linkinfo");
                setLinkUrl(linkInfo, b);
                url = b;
            }
            b = (temp = (String) attr.getAttribute("irc-color-inverse")) != null
                    && temp.equals("on");
            if (inverse != b) {
                // without an inverse code, swap the colors explicitly
                if (!writeInverse(buff, b)) {
                    Color tmpFore, tmpBack;
                    if (!(foreground.equals(background))) {
                        if (b) {
                            tmpFore = background;
                            tmpBack = foreground;
                        } else {
                            tmpFore = foreground;
                            tmpBack = background;
                        }
                        writeColors(buff, true, tmpFore, tmpFore
                                .equals(pendingForeground), true, tmpBack,
                                tmpBack.equals(pendingBackground));
                    }
                }
                inverse = b;
            }
            b = (temp = (String) attr.getAttribute("irc-bold")) != null
                    && temp.equals("on");
            if (bold != b) {
                writeBold(buff, b);
                bold = b;
            }
            b = (temp = (String) attr.getAttribute("irc-underline")) != null
                    && temp.equals("on");
            if (underline != b) {
                writeUnderline(buff, b);
                underline = b;
            }
            b = (temp = (String) attr.getAttribute("irc-italic")) != null
                    && temp.equals("on");
            if (italic != b) {
                writeItalic(buff, b);
                italic = b;
            }
            b = (temp = (String) attr.getAttribute("irc-overstrike")) != null
                    && temp.equals("on");
            if (overstrike != b) {
                writeOverstrike(buff, b);
                overstrike = b;
            }
            b = (temp = (String) attr.getAttribute("irc-font-prop")) != null
                    && temp.equals("on");
            if (proportional != b) {
                writeProportional(buff, b);
                proportional = b;
            }
            Integer ni;
            ni = (Integer) attr.getAttribute("irc-font-size");
            // Only the shared IrcDocument.minusOne instance, compared by identity, means "no
            // size", and it is mapped to null.
            if (ni == IrcDocument.minusOne) ni = null;
            // A size is written when exactly one side is null or both are set with different
            // values; two nulls or equal values write nothing.
            if (fontSize != ni && (fontSize == null || ni == null || !ni
                    .equals(fontSize))) {
                writeFontSize(buff, ni);
                fontSize = ni;
            }
            fc = false;
            bc = false;
            fg = (Color) attr.getAttribute("irc-color-fg");
            bg = (Color) attr.getAttribute("irc-color-bg");
            // a missing or cleared color falls back to the saved default
            if (fg == null || fg == IrcDocument.clearColor) {
                fg = pendingForeground;
                fc = true;
            }
            if (bg == null || bg == IrcDocument.clearColor) {
                bg = pendingBackground;
                bc = true;
            }
            // Both sides go to one writeColors call with per-side change flags. For example, a
            // red-to-blue foreground over an unchanged background gives writeColors(buff, true,
            // blue, fc, false, bg, bc).
            boolean fgChanged = !(fg.equals(foreground));
            boolean bgChanged = !(bg.equals(background));
            if (fgChanged || bgChanged) {
                writeColors(buff, fgChanged, fg, fc, bgChanged, bg, bc);
                foreground = fg;
                background = bg;
            }
            // The icon is tracked in state only; no hook writes it.
            nicon = StyleConstants.getIcon(attr);
            if (icon != nicon && (icon == null || nicon == null || !icon
                    .equals(nicon))) {
                icon = nicon;
            }
            // Null or empty runs still apply their attribute changes but append no text.
            if (text != null && text.length() > 0) writeText(buff, text);
        }
        // endDecode gets the buffer last, so a subclass can close any markup still open.
        endDecode(buff);
        return buff.toString();
    }


    /**
     * Return true when the plain marker itself cancels bold, italic, underline, overstrike and
     * inverse; decode then resets those flags without writing them.
     */
    public abstract boolean writePlainSpan(StringBuffer buff, boolean plain);


    public abstract void writeLink(StringBuffer buff, UrlLink linkInfo,
            boolean link);


    /**
     * Records the URL state without output; decode passes null linkInfo when url turns off.
     */
    public abstract void setLinkUrl(UrlLink linkInfo, boolean url);


    public abstract void writeBold(StringBuffer buff, boolean bold);


    public abstract void writeUnderline(StringBuffer buff, boolean underline);


    public abstract void writeItalic(StringBuffer buff, boolean italic);


    public abstract void writeOverstrike(StringBuffer buff, boolean overstrike);


    /**
     * Return false when the format has no inverse code; decode then swaps the colors through
     * writeColors.
     */
    public abstract boolean writeInverse(StringBuffer buff, boolean inverse);


    public abstract void writeProportional(StringBuffer buff,
            boolean proportional);


    public abstract void writeFontSize(StringBuffer buff, Integer fontSize);


    /**
     * foreChange and backChange mark which side differs from the last written color; foreClear and
     * backClear mark a side equal to the baseline.
     */
    public abstract void writeColors(StringBuffer buff,
            boolean foreChange, Color fore, boolean foreClear,
            boolean backChange, Color back, boolean backClear);


    /**
     * Default appends the run text unchanged; override to escape characters special to the markup.
     */
    public void writeText(StringBuffer buff, String text) {
        buff.append(text);
    }


    public void startDecode() {
    }


    public void endDecode(StringBuffer buff) {
    }

}// AttributeFormatter
