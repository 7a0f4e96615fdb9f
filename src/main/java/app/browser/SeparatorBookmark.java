/*
 * Marks a divider between bookmarks. It has no state, so clone() and create() each return a new
 * instance. writeSeparator writes an indented empty separator element.
 */
package app.browser;

import java.io.PrintWriter;
import java.io.Serializable;

import app.util.StringUtil;

public final class SeparatorBookmark extends AbstractBookmark
	implements Serializable, Cloneable
{
	public final Object clone()
	{
		return new SeparatorBookmark();
	}


	public static void writeSeparator(PrintWriter writer, int indent)
	{
		StringUtil.writeIndent(writer, indent);
		writer.println("<separator/>");
	}
	
	
	public static SeparatorBookmark create()
	{
		return new SeparatorBookmark();
	}
}
