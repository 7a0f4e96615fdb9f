/*
 * Tree node that shows the page's title as taken at construction and keeps the page itself in
 * data.
 */
package app.irc;

import javax.swing.tree.DefaultMutableTreeNode;

public final class TreeItemNode extends DefaultMutableTreeNode
{
	public TabPanel data;

	public TreeItemNode(TabPanel page)
	{
		super(page.getTitle());
		this.data = page;
	}
}
