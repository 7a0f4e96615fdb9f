/*
 * Holds one attribute value; ParentElement returns these by attribute name.
 */
package app.net;

public final class Label {
	public String value;

	public Label(String name, String value) {

		this.value = value;
	}
}
