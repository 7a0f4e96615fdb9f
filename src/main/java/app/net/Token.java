/*
 * Carries no state; the constructor keeps no argument.
 */
package app.net;

public final class Token {
	public Token(String value, int type, String name, String key) {

	}
}
