/*
 * Keeps only the enabled state passed at construction.
 */
package app.net;

public final class Toggle {
	public boolean enabled;

	public Toggle(String name, String label, String title, boolean value) {

		enabled = value;
	}
}
