/*
 * Text child node whose text can grow through appendText; ParentElement accepts it only while the
 * text is non-null.
 */
package app.net;

public final class TextElement extends Element2 {
	public String text;

	public TextElement(String value) {
		super(2);

		text = value;
	}

	public final boolean hasText() {
		if (text != null) {
			return true;
		}

		return false;
	}

	/**
	 * Null is refused with false; otherwise the value becomes the text, or is joined after the
	 * existing text, so "ab" plus "c" gives "abc".
	 */
	public final boolean appendText(String value) {
		if (value == null) {
			return false;
		}

		TextElement element;

		String newText;

		if (text == null) {
			element = this;

			newText = value;
		} else {
			StringBuffer buffer = new StringBuffer();

			element = this;

			newText = buffer.append(text).append(value).toString();
		}

		element.text = newText;

		return true;
	}
}
