/*
 * Carries no state; the constructor stores neither argument.
 */
package app.net;

public final class Marker {
	public Marker(String name, String value) {

	}
}
