package app.browser;

import app.irc.WindowManager;

import java.util.Vector;

/**
 * Abstract view of a bookmark tree
 */
public interface Connection
{
	/**
	 * Gets the root window.
	 *
	 * @return The root window
	 */
	WindowManager.FrameOwner getRoot();
	
	/**
	 * Gets the children.
	 *
	 * @return The children
	 */
	Vector getChildren();
	
	/**
	 * Rebuilds the hierarchy.
	 */
	void rebuild();
}
