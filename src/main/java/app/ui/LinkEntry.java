/*
 * Describes a transfer that copies a URL into a local file. An entry is built either directly or
 * by fromXml from an XML element, and writeTo emits one empty element carrying the superclass
 * attributes plus escaped source and dest attributes.
 */
package app.ui;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import app.Log;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

/**
 * Download file entry for a file which is copied from a URL
 */
public final class LinkEntry extends TransferRecord {
	private URL source;
	public File dest;

	public LinkEntry(TransferDialog req, long len, URL source, File dest) {
		super(req, len, dest.getName());
		this.source = source;
		this.dest = dest;
	}

	private LinkEntry(XmlParser parser, ParentElement el, boolean legacy) {
		super(parser, el,legacy);
		try {
			// A source that fails to parse as a URL leaves source null; getLabel and writeTo then
			// use an empty string instead.
			source = new URL(parser.getAttributeValue(el, "source"));
		} catch (Exception x) {
			if (Log.verbose) x.printStackTrace();
			source = null;
		}
		dest = new File(parser.getAttributeValue(el, "dest"));
	}

	public final String getLabel() {
		return source == null ? "" : source.toString();
	}

	public final String getDetail() {
		return dest.toString();
	}

	public final void writeTo(PrintWriter pw, String ename) {
		pw.println("<" + ename + " " + super.toAttributes() + " "
			+ "source" + "=\"" + StringUtil.escapeXml(source == null ? "" : source.toString()) + "\" "
			+ "dest" + "=\"" + StringUtil.escapeXml(dest.toString()) + "\"/>");
	}

	public static LinkEntry fromXml(XmlParser parser, ParentElement el, boolean legacy) {
		return new LinkEntry(parser, el, legacy);
	}
}
