package app.window;

import java.awt.Frame;

/**
 * Gives frames their window icon.
 */
public interface ComponentOwner {
	void applyIcon(Frame window);
}
