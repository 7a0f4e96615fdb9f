package app.browser;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;

import app.util.StringUtil;

/**
 * A PrintWriter for one HTML document. The doctype is written on construction, begin writes the
 * head and body start once, and end closes them.
 */
public final class HtmlWriter extends PrintWriter
{
	private int doctype;
	private String charset;
	
	private boolean started = false;


	/*----------------------------------------------------------.
	| constructor                                               |
	`----------------------------------------------------------*/
	public HtmlWriter(Writer writer, int doctype, String charset)
	{
		super(writer);
		this.doctype = doctype;
		this.charset = charset;
		// The doctype must come before any other output, so it is written as soon as the writer
		// exists.
		writeDoctype();
	}


	/*----------------------------------------------------------.
	| writeDoctype()                                            |
	`----------------------------------------------------------*/
	// writes the doctype header
	private void writeDoctype()
	{
		String doctype = doctypeFor(this.doctype);
		if(doctype != null) println(doctype);
	}


	/*----------------------------------------------------------.
	| doctypeFor(int)                                           |
	`----------------------------------------------------------*/
	// returns the doctype string that corresponds to a doctype, or
	// null if it is unknown
	private static String doctypeFor(int type)
	{
		// Only 1, 2 and 3 are known. Any other value writes no doctype at all.
		switch(type)
		{
			// HTML 4.01 strict
			case 1:
				return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" "
					+ "\"http://www.w3.org/TR/html4/strict.dtd\">";
			// HTML 4.01 transitional
			case 2:
				return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 "
					+ "Transitional//EN\" "
					+ "\"http://www.w3.org/TR/html4/loose.dtd\">";
			// HTML 4.01 frameset
			case 3:
				return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 "
					+ "Frameset//EN\" "
					+ "\"http://www.w3.org/TR/html4/frameset.dtd\">";
		}

		return null;
	}


	/*----------------------------------------------------------.
	| begin(String)                                             |
	`----------------------------------------------------------*/
	// writes the <html> and <body> headers, returns true if we
	// could do so, false if it was already done before
	public final boolean begin(String documentTitle)
	{
		// No background image and no colors, so the body tag has no attributes.
		return writeStart(documentTitle, null, null, null);
	}


	/*----------------------------------------------------------.
	| beginWithColors(String, Color, Color)                     |
	`----------------------------------------------------------*/
	public final boolean beginWithColors(String documentTitle,
		Color backgroundColor, Color textColor)
	{
		// Colors become "#" plus three hex channels. A null color leaves its attribute out.
		return writeStart(documentTitle, null, toHex(backgroundColor),
			toHex(textColor));
	}


	/*----------------------------------------------------------.
	| writeStart(String, URL, String, String)                   |
	`----------------------------------------------------------*/
	// writes the <html> and <body> headers, returns true if we
	// could do so, false if it was already done before
	private boolean writeStart(String documentTitle, URL background,
		String backgroundColor, String textColor)
	{
		// do nothing if already started
		if(started) return false;

		// write the html and head start tags
		println("<html>");
		println("<head>");

		// write the charset info
		if(charset != null)
		{
			println(" <meta http-equiv=\"content-type\" "
				+ "content=\"text/html; charset=" + charset + "\">");
		}

		// write the document title
		println(" <title>" + escape(documentTitle) + "</title>");

		// write the end of the head
		println("</head>");

		// write the body header
		print("<body");
		if(background != null)
		{
			print(" background=\"" + escape(background.toString())
				+ "\"");
		}
		if(backgroundColor != null)
		{
			print(" bgcolor=\"" + escape(backgroundColor) + "\"");
		}
		if(textColor != null)
		{
			print(" text=\"" + escape(textColor) + "\"");
		}
		println(">");

		// Set only after the whole header is out, so later begin calls return false and write
		// nothing.
		started = true;
		return true;
	}


	/*----------------------------------------------------------.
	| end()                                                     |
	`----------------------------------------------------------*/
	// ends the html document
	public final boolean end()
	{
		// do it only if a start tag was written
		if(started)
		{
			println("</body>");
			println("</html>");

			return true;
		}

		return false;
	}


	/*----------------------------------------------------------.
	| toHex(Color)                                              |
	`----------------------------------------------------------*/
	// returns a hexadecimal representation of a color
	public static String toHex(Color color)
	{
		if(color == null) return null;
		// Channels of 0..255 are narrowed to byte. Values above 127 turn negative but keep their
		// bit pattern.
		return "#" + StringUtil.toHex((byte) color.getRed()) +
			StringUtil.toHex((byte) color.getGreen()) +
			StringUtil.toHex((byte) color.getBlue());
	}


	/*----------------------------------------------------------.
	| escape(String)                                            |
	`----------------------------------------------------------*/
	// escape a string in html
	public static String escape(String str)
	{
		// Null passes through as null rather than becoming empty text.
		if(str == null) return null;

		// use a StringBuffer to build the string
		StringBuffer result = new StringBuffer();

		// duplicate the string, replacing the characters found
		for(int i = 0; i < str.length(); i++)
		{
			// get the character we're in
			char c = str.charAt(i);

			switch(c)
			{
				// Every character is examined once, so the entities produced here are never
				// escaped again. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
				case '&':
					result.append("&amp;");
					break;
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '\"':
					result.append("&quot;");
					break;
				case '\'':
					// A numeric reference is used, because &apos; is not defined in HTML 4.
					result.append("&#39;");
					break;
				default:
					result.append(c);
			}
		}

		// return the result string
		return result.toString();
	}
}
