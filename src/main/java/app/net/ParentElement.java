/*
 * Element node with a tag name, a table of Label attributes and a child list that holds both
 * ParentElement and TextElement nodes. The child list is created on the first successful add, so
 * children stays null until then. addText merges runs of text into one trailing text node, and the
 * text collectors join the text of the children in order.
 */
package app.net;

import java.util.Hashtable;
import java.util.Vector;

public final class ParentElement extends Element2 {
	public String tagName;

	private Hashtable attributes;

	public Vector children;

	public ParentElement(String tag, Hashtable attributes) {
		super(1);

		tagName = tag;

		this.attributes = attributes;

		children = null;
	}

	private boolean hasTagName() {
		if (tagName != null) {
			return true;
		}

		return false;
	}

	/**
	 * Appends to the last child when it is a text node, so addText("a") then addText("b") gives
	 * one node "ab"; after a tag child a new text node is added instead.
	 */
	public final boolean addText(String value) {
		if (value == null) {
			return false;
		}

		if (children == null || children.size() == 0) {
			return addTextNode(new TextElement(value));
		}

		Element2 element;

		if ((element = (Element2) children.elementAt(children.size() - 1)).isText()) {
			return ((TextElement) element).appendText(value);
		}

		return addTextNode(new TextElement(value));
	}

	/**
	 * When the flag is true, text of nested parents is also gathered depth-first; the result is
	 * null rather than empty when nothing was found.
	 */
	private String collectText(boolean value) {
		if (children == null) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();

		for (int index = 0; index < children.size(); index++) {
			Element2 element;

			if ((element = (Element2) children.elementAt(index)).isText()) {
				String text;

				if ((text = ((TextElement) element).text) != null) {
					buffer.append(text);
				}
			} else {
				String childText;

				if (value && element.isParent() && (childText = ((ParentElement) element).collectText(value)) != null) {
					buffer.append(childText);
				}
			}
		}

		if (buffer.length() > 0) {
			return buffer.toString();
		}

		return null;
	}

	/**
	 * Joins only the direct text children; text inside nested tags is left out.
	 */
	public final String getText() {
		return collectText(false);
	}

	public final boolean addTag(ParentElement value) {
		// Rejects null and untagged elements, so every ParentElement child has a tag name.
		if (value == null || !value.hasTagName()) {
			return false;
		}

		if (children == null) {
			children = new Vector();
		}

		children.addElement(value);
		return true;
	}

	public final boolean addTextNode(TextElement value) {
		if (value == null || !value.hasText()) {
			return false;
		}

		if (children == null) {
			children = new Vector();
		}

		children.addElement(value);
		return true;
	}

	/**
	 * Exact-case lookup; null when the element has no attribute table or the name is null.
	 */
	public final Label getAttribute(String value) {
		if (attributes != null && value != null) {
			return (Label) attributes.get(value);
		}

		return null;
	}
}
