/*
 * Maps event names to sound entries, each of which does nothing, beeps or plays an audio clip from
 * a URL. load fills the table from child "sound" elements of a parsed XML element, and write emits
 * the same element shape, so the two round-trip. play looks an entry up by name and beeps when
 * none is registered. getNames merges the built-in names with names found in the table, and the
 * text helpers turn an entry into a localized description.
 */
package sound;

import app.lang.Lang;
import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.StringUtil;

import java.applet.AudioClip;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SoundSet {
	// Instance variables
	private Hashtable sounds;

	// Constructor methods
	public SoundSet() {
		sounds = new Hashtable();
	}

	// Provide a way for subclasses to define their built-in event names.
	public String[] defaultNames() {
		// Only "error" is built in; subclasses override this to add their own events.
		String arr[] = new String[1];
		arr[0] = "error";
		return arr;
	}

	// Also include event names from the sounds set.
	public final String[] getNames() {
		// Built-in names come first in their own order, then table names not already among them in
		// Hashtable enumeration order; e.g. defaults {error} with entries for error and outbox
		// give {error, outbox}.
		String arr[] = defaultNames();
		if (sounds != null) {
			Vector extra = null;
			SoundEntry e;
			String name;
			Enumeration en = sounds.elements();
			while (en.hasMoreElements()) {
				e = (SoundEntry) en.nextElement();
				name = e.name;
				boolean match = false;
				for (int i = 0; !match && i < arr.length; ++i)
					match = arr[i].equals(name);
				if (match)
					continue;
				if (extra == null) {
					extra = new Vector();
				}
				extra.addElement(name);
			}
			if (extra != null) {
				String result[] = new String[arr.length + extra.size()];
				System.arraycopy(arr, 0, result, 0, arr.length);
				for (int i = 0; i < extra.size(); ++i)
					result[arr.length + i] = (String) extra.elementAt(i);
				arr = result;
			}
		}
		return arr;
	}

	public static String lookupText(String name) {
		return Lang.getStringOrEmpty("sound." + name);
	}

	public final String getText(String name) {
		SoundEntry e = getSound(name);
		return SoundEntry.textOf(e);
	}

	public final SoundEntry getSound(String name) {
		return (SoundEntry) sounds.get(name);
	}

	/**
	 * Storing also renames the entry to its key, so an entry's name always equals the key it sits
	 * under; a null entry removes the key instead.
	 */
	public final void putSound(String name, SoundEntry e) {
		if (e != null) {
			sounds.put(name, e);
			e.name = name;
		} else
			sounds.remove(name);
	}

	/**
	 * An unregistered name still beeps but reports false.
	 */
	public final boolean play(String name) {
		SoundEntry e = getSound(name);
		if (e != null)
			return e.play();
		SoundPlayer.beep();
		return false;
	}

	public final void load(XmlParser parser, ParentElement parent) {
		Vector kids = parent.children;
		if (kids != null) {
			for (int i = 0; i < kids.size(); ++i) {
				Element2 kid = (Element2) kids.elementAt(i);
				if (kid.nameEquals("sound")) {
					// Elements without an event attribute or with a malformed URL come back null
					// and are skipped; a later element for the same event replaces an earlier one.
					SoundEntry sound = SoundEntry.fromXml(parser, (ParentElement) kid);
					if (sound != null)
						sounds.put(sound.name, sound);
				}
			}
		}
	}

	public final void write(PrintWriter out, int indent, String name) {
		if (sounds == null || sounds.size() == 0)
			return;
		StringUtil.writeIndent(out, indent);
		out.println("<" + name + ">");
		SoundEntry e;
		Enumeration en;
		// Hashtable methods lock the table itself, so holding that lock keeps puts and removes out
		// while the entries are enumerated.
		synchronized (sounds) {
			en = sounds.elements();
			while (en.hasMoreElements()) {
				e = (SoundEntry) en.nextElement();
				e.writeXml(out, indent + 1);
			}
		}
		StringUtil.writeIndent(out, indent);
		out.println("</" + name + ">");
	}

	// Public nested classes
	public static final class SoundEntry implements Cloneable {
		// Constants
		public final static int ST_NONE = 0;
		public final static int ST_BEEP = 1;
		public final static int ST_URL = 2;

		public String name;
		public int type; // one of the ST_* constants above
		public URL url; // only for type == ST_URL
		/**
		 * Parallel arrays: the name at each index is the XML type attribute for the code at the
		 * same index.
		 */
		private static int[] TYPE_CODES = { ST_NONE, ST_BEEP, ST_URL };
		private static String[] TYPE_NAMES = { "none", "beep", "url" };
		private AudioClip clip; // lazily created, only for ST_URL

		private SoundEntry(String name, int type, URL url) {
			this.name = name;
			this.type = type;
			this.url = url;
		}

		private SoundEntry(String name, int type) {
			this(name, type, null);
		}

		public SoundEntry(String name) {
			this(name, ST_BEEP);
		}

		public final Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException ex) {
			}
			throw new InternalError();
		}

		/**
		 * Clearing the clip makes the next play build one from the new URL rather than reuse the
		 * old one.
		 */
		public final void set(int t, URL u) {
			type = t;
			url = u;
			clip = null;
		}

		/**
		 * Returns false only for an unknown type or when no clip can be made from a URL; a URL
		 * entry with a null URL beeps and still returns true.
		 */
		public final boolean play() {
			switch (type) {
			case ST_NONE:
				break;
			case ST_BEEP:
				SoundPlayer.beep();
				break;
			case ST_URL:
				if (url == null)
					SoundPlayer.beep();
				else {
					if (this.clip == null)
						this.clip = SoundPlayer.newClip(url);
					if (this.clip != null)
						this.clip.play();
					else {
						SoundPlayer.beep();
						return false;
					}
				}
				break;
			default:
				return false;
			}
			return true;
		}

		public final String asText() {
			return textOf(this);
		}

		public static String textOf(SoundEntry e) {
			// A null entry is described as a beep, matching what play does for unregistered names.
			int type = ST_BEEP;
			if (e != null)
				type = e.type;
			switch (type) {
			case ST_NONE:
				return Lang.getStringOrEmpty("sound.etNone");
			case ST_BEEP:
				return Lang.getStringOrEmpty("sound.etBeep");
			case ST_URL:
				URL url = e.url;
				// Prefers a file path when the URL maps to one, then the URL text, then an empty
				// string.
				File file = StringUtil.toFile(url);
				String name = (file != null ? file.toString()
						: (url != null ? url.toString() : ""));
				return Lang.formatOne("sound.etURL", name);
			}
			return null;
		}

		private String typeName() {
			for (int i = 0; i < TYPE_CODES.length; ++i)
				if (TYPE_CODES[i] == type)
					return TYPE_NAMES[i];
			return null;
		}

		/**
		 * A missing or unknown type name falls back to a beep, the same default the name-only
		 * constructor uses.
		 */
		private static int typeCode(String name) {
			if (name == null)
				return ST_BEEP;
			for (int i = 0; i < TYPE_NAMES.length; ++i)
				if (TYPE_NAMES[i].equals(name))
					return TYPE_CODES[i];
			return ST_BEEP;
		}

		/*
		 * <sound event="error" type="beep"/> <sound event="outbox" type="url"
		 * url="file:///c|/wavfiles/ding.wav"/>
		 */
		public final void writeXml(PrintWriter out, int indent) {
			StringUtil.writeIndent(out, indent);
			out.print("<sound event=\"" + StringUtil.escapeXml(name)
					+ "\" type=\"" + StringUtil.escapeXml(typeName()) + "\"");
			// The url attribute is written only for URL entries that have a URL, so fromXml reads
			// such an entry back with a null URL.
			if (type == ST_URL && url != null)
				out.print(" url=\"" + StringUtil.escapeXml(url.toString())
						+ "\"");
			out.println("/>");
		}

		public static SoundEntry fromXml(XmlParser parser, ParentElement sound) {
			String name = parser.getAttributeValue(sound, "event");
			if (name == null)
				return null;
			int type = typeCode(parser.getAttributeValue(sound, "type"));
			URL url = null;
			// Only URL entries read the url attribute; a missing one leaves url null, while a
			// malformed one drops the whole entry.
			if (type == ST_URL) {
				String v = parser.getAttributeValue(sound, "url");
				try {
					if (v != null)
						url = new URL(v);
				} catch (Exception ex) {
					return null;
				}
			}
			return new SoundEntry(name, type, url);
		}
	}
}
