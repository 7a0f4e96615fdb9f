/*
 * Holds a document's location as a string, its index and target, plus position, file and titles.
 * The URL constructor stores the URL's string form, or null for a null URL. setTitles marks the
 * link dirty; writing the title fields directly does not.
 */
package app.browser;

import java.awt.Point;
import java.io.File;
import java.net.URL;

public final class DocumentLink
{
	public String location;
	public int index;
	public Point position;
	public File file;
	public boolean dirty = false;
	public String title;
	public String subtitle;
	public String target;


	public DocumentLink(String location, String target, int index)
	{
		this.location = location;
		this.index = index;
		this.target = target;
	}


	private DocumentLink(String location, int index)
	{
		this(location, null, index);
	}


	public DocumentLink(URL location, int index)
	{
		this((location != null ? location.toString() : null), index);
	}


	public final void setTitles(String title, String subtitle)
	{
		this.title = title;
		this.subtitle = subtitle;

		dirty = true;
	}
}
