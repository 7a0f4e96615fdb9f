package app.irc;

// this class represents a link item with a name and a url
public final class UrlLink
{
    // public attributes
    public int kind; // the kind of item
    /**
     * When url is null, this name also serves as the link target.
     */
    public String name; // the name to display for the item
    private String url; // the url to use for the item

    // private attributes
    private int flags = 0; // flags indicating various conditions

    // initializes the item
    public UrlLink(int kind) { this.kind = kind; this.name = this.url = null; }

    // initializes the item
    public UrlLink(String name, String url)
    {
	// set the attributes
	this.name = name;
	this.url = url;
	// A kind of -1 marks a link built from a name and url rather than from a kind.
	this.kind = -1;
    }

    // gets the url for the list item
    public final String getUrl() { return url == null ? ensureScheme(name) : url; }

    // appends a letter or string to the current name
    public final void appendName(String text) { name = name == null ? text : new StringBuffer().append(name).append(text).toString(); }

    // builds an irc:// url from the server of the specified irc session along with the specified text
    public static String buildIrcUrl(IrcSession session, String name)
    {
	if (session == null) return new StringBuffer().append("irc://").append(name).toString();
	return new StringBuffer().append("irc://").append(session.getServerName()).append(":").append(session.serverPort).append("/").append(name).toString();
    }

    // ensures that a text url has a scheme
    private static String ensureScheme(String text)
    {
	if (text.indexOf("://") != -1) return text;
	return new StringBuffer().append("http://").append(text).toString();
    }

    // returns whether the specified item has a non-null name with a valid length
    public final boolean hasName() { return name != null && name.length() > 0; }

    // returns whether a flag is set
    public final boolean hasFlag(int flag) { return (flags & flag) == flag; }

    // sets a flag
    public final void addFlag(int flag) { flags |= flag; }
}
