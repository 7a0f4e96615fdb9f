/*
 * Tree node that holds a list of child nodes, created on the first addChild.
 */
package app.net;

import java.util.Vector;

public final class TreeNode {
	private Vector children = null;

	public TreeNode(String name) {

	}

	public final void addChild(TreeNode value) {

		if (children == null) {
			children = new Vector();
		}

		children.addElement(value);
	}

	/**
	 * 0 before any child is added, since the list starts null.
	 */
	public final int childCount() {

		if (children != null) {
			return children.size();
		}

		return 0;
	}
}
