/*
 * Message that adds a label and optional detail text, written either to a document or to a log
 * stream. writeContent writes the notice, then the detail at detailWidth if there is one, then the
 * end marker. writeLine first tries the inherited log line; if that declines and the type is 2, it
 * writes the notice and then the detail or an empty line.
 */
package app.irc;

import java.io.PrintWriter;

public final class TextItem extends Message implements Labeled
{
	private String label;
	private String detail;
	private int detailWidth;

	public TextItem(int type, String text, Object style, String label, String detail, int width)
	{
		super(type, text, style);
		this.label = label;
		this.detail = detail;
		this.detailWidth = width;
	}

	public TextItem(int type, String text, Object style, String label, String detail)
	{
		// Without a width, detailWidth is -1.
		this(type, text, style, label, detail, -1);
	}

	public final boolean getCeObject()
	{
		return true;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final void writeContent(IrcDocument dst)
	{
		this.writeNotice(dst);
		if(this.detail != null)
			this.writeText(dst, this.detail, this.detailWidth);
		this.writeEnd(dst);
	}

	public final boolean writeLine(PrintWriter stream, int type)
	{
		if(this.writeLogLine(stream, type))
			return true;

		if(type == 2)
		{
			this.writeNotice(stream);
			if(this.detail != null)
				stream.println(this.detail);
			else
				stream.println();

			return true;
		}
		else
			return false;
	}
}
