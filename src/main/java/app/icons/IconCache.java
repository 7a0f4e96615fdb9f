/*
 * Loads ImageIcons from class resources by path, caching each one loaded so repeat requests return
 * the same instance.
 */
package app.icons;

import java.util.Hashtable;

import javax.swing.ImageIcon;

import app.Log;

/**
 * Loads and caches icons.
 */
public final class IconCache {
	private Hashtable icons = new Hashtable();

	public final ImageIcon getIcon(String file) {
		Object osr = icons.get(file);
		if (osr != null)
			return (ImageIcon)osr;
		ImageIcon isr = null;
		try {
			isr = new ImageIcon(getClass().getResource(file));
		} catch (Exception x) {
			if (Log.verbose)
				x.printStackTrace();
		}
		// Failed loads stay uncached and are retried on the next call.
		if (isr != null) {
			icons.put(file, isr);
		}
		return isr;
	}
}
