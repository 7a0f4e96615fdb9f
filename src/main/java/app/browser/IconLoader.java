/*
 * Loads an image icon from a resource path resolved relative to this class.
 */
package app.browser;

import javax.swing.ImageIcon;

/**
 * Class to load an icon.
 */
final class IconLoader {
	
	private String path;
	
	public IconLoader(String path) {
		this.path = path;
	}
	
	public ImageIcon load() {
		return new ImageIcon(getClass().getResource(path));
	}
}
