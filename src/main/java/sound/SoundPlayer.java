/*
 * Static sound helpers: a system beep, clip creation from a URL, and a lazily created shared
 * SoundSet that play delegates to.
 */
package sound;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.net.URL;

public final class SoundPlayer {
	public static void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	public static AudioClip newClip(URL url) {
		// Returning null lets SoundEntry.play fall back to a beep.
		if (url == null)
			return null;
		return Applet.newAudioClip(url);
	}

	private static SoundSet instance;

	public static void setInstance(SoundSet s) {
		instance = s;
	}

	public static SoundSet getInstance() {
		if (instance == null)
			instance = new SoundSet();
		return instance;
	}

	public static boolean play(String name) {
		return getInstance().play(name);
	}
}
