/*
 * A named link with an optional description, a creation date and a last-access date. clone() gives
 * fully separate copies, while copy() shares the Date objects with the original. writeXml stores
 * both dates as millisecond values, and read turns them back into Dates. A creation time missing
 * from the input is set to the moment of reading.
 */
package app.browser;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;

import app.net.ParentElement;
import app.net.XmlParser;
import app.util.MutableLong;
import app.util.StringUtil;

public final class Bookmark extends AbstractBookmark
	implements Serializable, Cloneable
{
	public String name;
	public String url;
	public String description;
	public Date creation;
	public Date lastAccess;


	public Bookmark(String name, String url, String description)
	{
		// A new bookmark gets the current time as its creation date and is marked as never
		// visited.
		this.creation = new Date();
		this.lastAccess = null;

		this.name = name;
		this.url = url;
		this.description = description;
	}


	public Bookmark(String name, String url)
	{
		this(name, url, null);
	}


	private Bookmark(String name, String url, String description,
		Date creation, Date lastAccess)
	{
		// The creation date that this call sets is overwritten by the one passed in, which may be
		// null.
		this(name, url);
		this.description = description;
		this.creation = creation;
		this.lastAccess = lastAccess;
	}


	public final Object clone()
	{
		// Strings need no copying because they cannot change, but each Date is cloned so that
		// changes to it do not reach the other bookmark.
		return new Bookmark(this.name, this.url, this.description,
			// the Date class is the only mutable class here
			this.creation == null ? null : (Date) this.creation.clone(),
				this.lastAccess == null ? null :
				(Date) this.lastAccess.clone());
	}


	/**
	 * Unlike clone(), changes made to a Date through one bookmark show in the other.
	 */
	public final Bookmark copy()
	{
		// the dates are shared with this bookmark
		return new Bookmark(this.name, this.url, this.description,
			this.creation,
			this.lastAccess);
	}
	
	
	public final void writeXml(PrintWriter writer, int indent)
	{
		StringUtil.writeIndent(writer, indent);
		writer.print("<bookmark name=\"" + StringUtil.escapeXml(name)
			+ "\" url=\"" + StringUtil.escapeXml(url) + "\" ");
		if(description != null)
		{
			writer.print("description=\""
				+ StringUtil.escapeXml(description) + "\" ");
		}
		// Dates are written as milliseconds from Date.getTime(), which read parses back with
		// getLongAttribute.
		writer.print("creation=\"" + creation.getTime() + "\" ");
		if(lastAccess != null)
		{
			writer.print("lastaccess=\"" + lastAccess.getTime()
				+ "\" ");
		}
		writer.println("/>");
	}


	public static Bookmark read(XmlParser parser, ParentElement parent)
	{
		// read the attributes
		String name = parser.getAttributeValue(parent, "name");
		String url = parser.getAttributeValue(parent, "url");
		String description = parser.getAttributeValue(parent, "description");
		MutableLong creation = new MutableLong();
		MutableLong lastAccess = new MutableLong();

		// When getLongAttribute returns false, the creation date falls back to the time of
		// reading.
		Date creationDate = (!parser.getLongAttribute(parent, "creation", creation)
			? new Date()
				: new Date(creation.value));

		// A missing lastaccess value stays null, which means the bookmark was never visited.
		Date lastAccessDate = (!parser.getLongAttribute(parent, "lastaccess", lastAccess)
			? null : new Date(lastAccess.value));

		// return the bookmark
		return new Bookmark(name, url, description, creationDate, lastAccessDate);
	}
}
