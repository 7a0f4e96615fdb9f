package app.irc;

import app.lang.Lang;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.io.PrintWriter;
import java.util.Vector;

/**
 *  This class represents a single protected user entry.
 */
public final class ProtectEntry extends AutoRule
{
     /**  The reason for kicking. */
    public String kickReason;


    /**
     *  Creates a protected user entry.
     *
     * @param  host          The hostmask to check against
     * @param  flag          The rule flag
     * @param  channels      The channels to check against, null if no restrictions
     * @param  allChannels   true if all channels should be included
     * @param  kickReason    The reason for kicking
     */
    private ProtectEntry(
                String host, 
                boolean flag, 
                Vector channels, 
                boolean allChannels, 
                String kickReason)
    {
        super(host, flag, channels, allChannels);

        this.kickReason = kickReason;
    }


    /**
     *  Creates a protected user entry.
     *
     * @param  host          The hostmask to check against
     * @param  channels      The channels to check against, null if no restrictions
     * @param  allChannels   true if all channels should be included
     */
    public ProtectEntry(String host, Vector channels, boolean allChannels)
    {
        super(host, channels, allChannels);
    }


    /**
     * Makes a deep copy of this object.
     */
    public Object clone()
    {
        Vector newList = (channels == null ? null : (Vector)channels.clone());

        return new ProtectEntry(address, inverted, newList, allChannels, kickReason);
    }


    /**
     * Determines if this object and another are equal by performing an indepth check of all data.
     */
    public boolean equals(Object obj)
    {
        if (super.equals(obj))
        {
            if (obj instanceof ProtectEntry)
            {
                ProtectEntry alt = (ProtectEntry)obj;

                return StringUtil.equalsNullSafe(kickReason, alt.kickReason);
            }
        }

        return false;
    }


    /**
     * Returns the current default kick reason.
     */
    private static String getDefaultReason()
    {
        return "do not kick a protected user";
    }


    /**
     * Returns the kick reason for this entry.
     *
     * @return The kick reason to use.
     */
    public String getKickReason()
    {
        return (kickReason != null ? kickReason : getDefaultReason());
    }


    /**
     * Returns the headline label for this item.
     *
     * @param escape    Whether the string should be fully escaped
     */
    public String getLabel(boolean escape)
    {
        return escape ? Lang.getEscapedString("irc.protect") : Lang.getStringOrEmpty("irc.protect");
    }


    /**
     * Constructs a new subclass.
     */
    protected static ProtectEntry create(XmlParser parser, ParentElement parent, String host, boolean flag, Vector channels, boolean allChannels)
    {
        String kickReason = parser.getAttributeValue(parent, "kickreason");

        return new ProtectEntry(host, flag, channels, allChannels, kickReason);
    }


    /**
     *  Loads a protected user entry, given its DOM root element.
     *
     * @param  parser    The tree walker used to resolve the element
     * @param  parent    The parent element from which to look for children
     * @return           A protected user entry
     */
    public static ProtectEntry load(XmlParser parser, ParentElement parent)
    {
        return (ProtectEntry)loadAuto(parser, parent, 3);
    }


    /**
     * Writes the configuration settings represented by this object to the
     * configuration file.
     *
     * @param out     The output stream to write the configuration to
     * @param indent  The indentation level to use when writing the file
     */
    public void writeTo(PrintWriter out, int indent)
    {
        String extra = null;

        if (kickReason != null)
        {
            extra = "kickreason=\"" + StringUtil.escapeXml(kickReason) + "\"";
        }

        writeXml(out, indent, "protect", extra);
    }
}
