/*
 * Base node of an element tree, where kind 1 marks a parent element and kind 2 a text node; the
 * tests below read that code.
 */
package app.net;

public class Element2 {
	private int kind;

	public Element2(int value) {
		kind = value;
	}

	public final boolean isParent() {
		if (this.kind == 1) {
			return true;
		}

		return false;
	}

	/**
	 * False for any node that is not a ParentElement, whatever its kind.
	 */
	public final boolean nameEquals(String value) {
		if (!(this instanceof ParentElement)) {
			return false;
		}

		return ((ParentElement) this).tagName.equals(value);
	}

	public final boolean isText() {
		if (this.kind == 2) {
			return true;
		}

		return false;
	}
}
