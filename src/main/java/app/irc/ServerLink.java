package app.irc;

import app.Log;
import app.net.ParentElement;
import app.net.XmlParser;
import app.ui.TransferDialog;
import app.ui.TransferRecord;
import app.util.StringUtil;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;

/**
 *  A class that contains all of the information about a transferred item.
 */
public final class ServerLink extends TransferRecord
{
    /**  Whether to use an address or file for the label */
    public boolean useAddress;

    /**  The nickname used for a server link. */
    private String nick;
    /**  The prefix, may be null when not changed. */
    private String prefix;

    /**  true if an SSL link should be created. */
    private boolean ssl;
    /**  true if a turbo channel should be created. */
    private boolean turbo;

    /**  The local file to serve on a listen, as a File. */
    public File file;
    /**  The local file to serve on a listen, as a URL. */
    private URL url;
    /**  The address to transfer to. */
    private InetAddress inetAddress;
    /**  The address to transfer to. */
    private String address;
    /**  The port to use. */
    private int port;
    /**  The optional host match from an irc:// link. */
    private String ircHost;


    /**
     *  Creates a transfer record.
     *
     * @param  parent        The parent dialog
     * @param  start         The initial starting value of the counter
     * @param  max           The total max value for the counter
     * @param  name          The name of the operation
     * @param  useAddress    true if the address should be used instead of the file
     * @param  nick          The nickname
     * @param  prefix        The prefix, may be null when not changed
     * @param  ssl           true to create an SSL link
     * @param  turbo         true to create a turbo channel
     * @param  file          The file to serve
     * @param  url           The file to serve
     * @param  inetAddress   The address to use
     * @param  port          The port to listen on
     * @param  ircHost       The host from an irc:// link
     */
    public ServerLink(TransferDialog parent, long start, long max, String name, boolean useAddress, String nick,
        String prefix, boolean ssl, boolean turbo, File file, URL url, InetAddress inetAddress, int port, String ircHost)
    {
        super(parent, start, max, name);

        this.useAddress = useAddress;
        this.nick = nick;
        this.prefix = prefix;
        this.ssl = ssl;
        this.turbo = turbo;
        this.file = file;
        this.url = url;
        this.inetAddress = inetAddress;
        this.port = port;
        this.ircHost = ircHost;
    }


    /**
     *  Creates a server link from a configuration-like element.
     *
     * @param  parser        The tree walker used to resolve the element
     * @param  parent        The parent element that contains the element
     * @param  completed     Whether the running or completed list is desired
     * @param  useAddress    true if the address should be used instead of the file
     */
    private ServerLink(XmlParser parser, ParentElement parent, boolean completed, boolean useAddress)
    {
        super(parser, parent, completed);

        this.useAddress = useAddress;

        nick = parser.getAttributeValue(parent, "nick");
        prefix = parser.getAttributeValue(parent, "prefix");
        ssl = parser.getBoolAttributeOr(parent, "ssl", false);
        turbo = parser.getBoolAttributeOr(parent, "turbo", false);

        boolean isFile = parser.getBoolAttributeOr(parent, "isfile", true);
        String fileName = parser.getAttributeValue(parent, "file");

        file = null;
        url = null;

        if (fileName != null)
        {
            if (isFile)
            {
                file = new File(fileName);
            }
            else
            {
                try
                {
                    url = new URL(fileName);
                }
                catch (Exception e)
                {
                    if (Log.verbose)
                    {
                        e.printStackTrace();

                        Log.log("URL is null!!!");
                    }

                    url = null;
                }
            }
        }

        address = parser.getAttributeValue(parent, "address");
        inetAddress = null;

        port = parser.getIntAttributeOr(parent, "port", -1);
        ircHost = parser.getAttributeValue(parent, "irchost");
    }


    /**
     *  Determines the address we're using. Returns null if we are sending to a file.
     */
    private String resolveAddress()
    {
        if (address != null)
        {
            return address;
        }
        else
        if (inetAddress != null)
        {
            return inetAddress.getHostName();
        }

        return null;
    }


    /**
     * Returns a string suitable for display as a label to this object.
     */
    public String getLabel()
    {
        if (useAddress)
        {
            return (file != null ? file.toString() : url != null ? url.toString() : "");
        }
        else
        {
            return nick + "@" + resolveAddress() + ":" + port;
        }
    }


    /**
     * Returns a string suitable for display as a detail for this object.
     */
    public String getDetail()
    {
        if (useAddress)
        {
            return nick + "@" + resolveAddress() + ":" + port;
        }
        else
        {
            return (file != null ? file.toString() : url != null ? url.toString() : "");
        }
    }


    /**
     * Writes the configuration settings represented by this object to the
     * configuration file.
     *
     * @param out      The output stream to write the configuration to
     * @param element  The name of the element to be written
     */
    public void writeTo(PrintWriter out, String element)
    {
        // element and id information
        out.print("<" + element + " " + toAttributes() + " ");

        if (nick != null)
        {
            out.print("nick=\"" + StringUtil.escapeXml(nick) + "\" ");
        }

        if (prefix != null)
        {
            out.print("prefix=\"" + StringUtil.escapeXml(prefix) + "\" ");
        }

        out.print("ssl" + "=\"" + ssl + "\" " + "turbo" + "=\"" + turbo + "\" ");

        // file information
        if ((file != null) || (url != null))
        {
            out.print("file=\"" + StringUtil.escapeXml(file != null ? file.toString() : url.toString()) + "\" ");
            out.print("isfile" + "=\"" + (file != null) + "\" ");
        }

        // address information
        String address;

        if ((address = resolveAddress()) != null)
        {
            out.print("address=\"" + StringUtil.escapeXml(address) + "\" ");
        }

        out.print("port=\"" + port + "\"");

        if (ircHost != null)
        {
            out.print(" irchost=\"" + StringUtil.escapeXml(ircHost) + "\"");
        }

        out.println("/>");
    }


    /**
     * Constructs a new server link.
     */
    public static ServerLink create(XmlParser parser, ParentElement parent, boolean completed, boolean useAddress)
    {
        return new ServerLink(parser, parent, completed, useAddress);
    }
}
