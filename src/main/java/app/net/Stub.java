/*
 * Carries no state; the constructor keeps no argument.
 */
package app.net;

public final class Stub {
	public Stub(String name) {

	}
}
