/*
 * Keeps a named, switchable list of script files with a separate counter, and renders the files as
 * one space-separated string of quoted file paths or bare URLs.
 */
package app.filter.level;

import java.util.Vector;

public final class NameList
{
public String name;
public boolean enabled;

private int count = 0;
private Vector items;

public NameList(String name, boolean enabled)
	{
	this.name = name;
	this.enabled = enabled;
	}

/* return name in upper case */
public final String getUpperName()
	{
	return toUpper(name);
	}

/* string -> uppercase string */
public static String toUpper(String name)
	{
	return name.toUpperCase();
	}

/* increment count */
public final int increment()
	{
	// Starts at 0; each call returns the value after the change.
	count++;
	return count;
	}

/* decrement count */
public final int decrement()
	{
	count--;
	return count;
	}

/* add listener */
public final void addListener(ScriptFile script)
	{
	if (items == null) items = new Vector();
	// The list is created on first use, and a script already present is not added twice.
	if (!items.contains(script)) items.addElement(script);
	}

/* remove listener */
public final void removeListener(ScriptFile script)
	{
	if (items == null) return;
	items.removeElement(script);
	}

/* return listener list */
public final String join()
	{
	return build(false);
	}

/* return URL list */
public final String joinQuoted()
	{
	return build(true);
	}

/* assemble listener list, separated by spaces */
private String build(boolean url)
	{
	if (items == null || items.size() == 0) return null;

	StringBuffer buffer = new StringBuffer();
	boolean first = true;

	for (int i = 0; i < items.size(); i++)
		{
		ScriptFile listener = (ScriptFile)items.elementAt(i);
		String s;
		// Files with no path or URL are skipped, and a separator is written only before the second
		// and later items.
		if ((s = (url ? listener.getUrlString() : listener.getFilePath())) == null) continue;

		if (first == false) buffer.append(' ');
		else first = false;

		// For paths a and b the result is "a" "b"; URLs are joined without quotes.
		if (!url) buffer.append('"');
		buffer.append(s);
		if (!url) buffer.append('"');
		}

	// Reached when every file was skipped, so callers get null rather than an empty string.
	if (buffer.length() == 0) return null;

	return buffer.toString();
	}
}
