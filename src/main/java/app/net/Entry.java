/*
 * Keeps an entry's name, priority and label; Registry matches entries by name.
 */
package app.net;

import java.util.Vector;

public final class Entry {
	public String name;

	public int priority;

	public String label;

	public Entry(String name, int type, Vector items, int priority, String label) {
		this.name = name;
		this.priority = priority;
		this.label = label;
	}
}
