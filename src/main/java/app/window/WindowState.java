/*
 * Records a frame's bounds and extended state under a name and an integer type, with an optional
 * subtype, so they can be saved as one XML window element and later restored. The create factories
 * take a snapshot of a live frame. writeXml prints the same attributes that readXml reads back,
 * and applyTo pushes the stored values onto a frame.
 */
package app.window;

import app.net.ParentElement;
import app.net.XmlParser;
import app.util.MutableInt;
import app.util.StringUtil;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.PrintWriter;

public final class WindowState {
	public String name;
	private Rectangle bounds;
	private int state;
	public int type;
	public int subtype;
	/**
	 * Only the five-argument constructor sets this. It decides whether writeXml emits a subtype
	 * attribute, so a subtype of -1 can still be written when it was explicitly given.
	 */
	private boolean hasSubtype;
	
	private WindowState(String name, Rectangle bounds, int state, int type) {
		this.name = name;
		this.bounds = bounds;
		this.state = state;
		this.type = type;
		this.subtype = -1;
		this.hasSubtype = false;
	}
	
	private WindowState(String name, Rectangle bounds, int state, int type,
			int subtype) {
		this(name, bounds, state, type);
		this.subtype = subtype;
		this.hasSubtype = true;
	}
	
	public static WindowState create(Frame window, String name, int type) {
		return new WindowState(name, window.getBounds(),
			window.getExtendedState(), type);
	}
	
	public static WindowState createWithSubtype(Frame window, String name,
			int type, int subtype) {
		return new WindowState(name, window.getBounds(),
			window.getExtendedState(), type, subtype);
	}
	
	public final void applyTo(Frame window) {
		// Bounds are set first, then the extended state.
		window.setBounds(this.bounds);
		window.setExtendedState(this.state);
	}
	
	public final void writeXml(PrintWriter out, int indentLevel) {
		StringUtil.writeIndent(out, indentLevel);
		out.print("<window name=\""
			+StringUtil.escapeXml(this.name)+"\" type=\""+this.type+"\"");
		if (this.hasSubtype)
			out.print(" subtype=\""+this.subtype+"\"");
		out.println(" x=\""+this.bounds.x+"\" y=\""+this.bounds.y
			+"\" width=\""+this.bounds.width+"\" height=\""+this.bounds.height
			+"\" state=\""+this.state+"\"/>");
	}
	
	public static WindowState readXml(XmlParser xml, ParentElement parent) {
		String name;
		
		// A missing or empty name makes readXml return null instead of building a WindowState.
		if ((name = xml.getAttributeValue(parent, "name")) == null ||
				name.length() == 0)
			return null;
		else {
			int type = xml.getIntAttributeOr(parent, "type", -1);
			int x = xml.getIntAttributeOr(parent, "x", 0);
			int y = xml.getIntAttributeOr(parent, "y", 0);
			// Any missing attribute falls back to a default: a 640 by 480 window at 0,0 with type
			// -1 and Frame.NORMAL state.
			int width = xml.getIntAttributeOr(parent, "width", 640);
			int height = xml.getIntAttributeOr(parent, "height", 480);
			int state = xml.getIntAttributeOr(parent, "state", Frame.NORMAL);
			MutableInt subtype = new MutableInt();
			// When getIntAttribute returns false, the element is rebuilt without a subtype, so
			// hasSubtype stays false, just as it was when written.
			if (!xml.getIntAttribute(parent, "subtype", subtype))
				return new WindowState(name, new Rectangle(x, y, width, height),
					state, type);
			else {
				return new WindowState(name, new Rectangle(x, y, width, height),
					state, type, subtype.value);
			}
		}
	}
}
