/*
 * Keeps one attach state (a state code, an item list and a root node) plus a list of Entry objects
 * that are unique by name among merges. attach succeeds only while the state is unset, merge grows
 * the entry list, and find looks up an entry by its exact name.
 */
package app.net;

import java.util.Vector;

public final class Registry {
	private int state = 0;

	private Vector items = null;

	private TreeNode root = null;

	private Vector entries = null;

	public Registry(String name) {

	}

	/**
	 * Succeeds only while state is 0 and both references are null; attaching with 0 and nulls
	 * leaves the registry attachable again.
	 */
	public final boolean attach(int value, Vector itemList, TreeNode node) {

		if (state == 0 && items == null && root == null) {
			state = value;

			items = itemList;

			root = node;

			return true;
		}

		return false;
	}

	/**
	 * The first non-null vector is adopted as the entry list itself; later calls drain the
	 * argument from the front and add only entries whose name is not yet present. With entries
	 * [a,b], merging [b,c] gives [a,b,c] and leaves the argument empty.
	 */
	public final boolean merge(Vector value) {

		if (value == null) {
			return true;
		}

		if (entries == null) {
			entries = value;

			return true;
		}

		for (int count = value.size(); count > 0; count--) {
			Entry entry = (Entry) value.elementAt(0);

			boolean exists = false;

			for (int index = 0; index < entries.size(); index++) {
				if (((Entry) entries.elementAt(index)).name.equals(entry.name)) {
					exists = true;

					break;
				}
			}

			if (!exists) {
				entries.addElement(entry);
			}

			value.removeElementAt(0);
		}

		return true;
	}

	/**
	 * Returns the first entry whose name equals the value exactly, or null.
	 */
	public final Entry find(String value) {

		if (entries == null || value == null) {
			return null;
		}

		for (int index = 0; index < entries.size(); index++) {
			Entry entry;

			if ((entry = (Entry) entries.elementAt(index)).name.equals(value)) {
				return entry;
			}
		}

		return null;
	}
}
