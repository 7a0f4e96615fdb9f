/*
 * Holds the scrollback of one IRC window as a Swing styled document, together with a set of
 * shared, configurable text styles. Message objects write into it through applyUpdate: each update
 * is first shown to the observers, then its content is gathered as element specs between
 * beginBatch and endBatch and handed to a LineBuffer. The LineBuffer inserts them on the event
 * thread, either at once or coalesced during bursts, and first trims old lines against maxLines
 * and keepLines. buildSpecs turns a gathered batch into one insert and carries line state
 * (atLineStart, trailingNewline, pendingClose) from one batch to the next. The static styles are
 * built once in initStyles and shared by every document; writeStyles saves their colors and fonts
 * and applyConfig reads them back. The document also keeps recently pushed lines, can record
 * inserted specs, and exports to RTF, HTML and plain text.
 */
package app.irc;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import app.Log;
import app.icons.IconCache;
import app.net.Element2;
import app.net.ParentElement;
import app.net.XmlParser;
import app.util.MutableInt;
import app.util.MutableString;
import app.util.StringUtil;

public final class IrcDocument extends DefaultStyledDocument {
	/**
	 * Line limit. Above 0, old lines are trimmed to fit. 0 stores nothing and empties the
	 * document. -1 leaves it unbounded, as trimToLimits shows.
	 */
	private int maxLines;
	/**
	 * Lowest number of leading lines dropped once the limit is passed, so trimming removes a chunk
	 * rather than one line per insert.
	 */
	private int keepLines;
	/**
	 * Serializes applyUpdateAt, so that observer calls and batches from different threads don't
	 * interleave.
	 */
	private Object lock = new Object();
	/**
	 * Lines from pushLine, newest first, at most five.
	 */
	private Vector recentLines = null;
	private Vector lineListeners = null;

	public static StyleContext styleContext = null;
	public static Hashtable styleMap;
	public static Vector components;
	
	public static final Color colorBlack = Color.black;
	public static final Color colorWhite = Color.white;
	public static final Color colorRed = new Color(0xFF3000);
	public static final Color colorBlue = new Color(0x3939AE);
	public static final Color colorGreen = new Color(0x156B0F);
	public static final Color colorBrown = new Color(0x775533);
	public static final Color colorOrange = new Color(0xE87100);
	public static final Color colorYellow = new Color(0xBFB440);
	public static final Color colorNavy = new Color(0x1D3795);
	public static final Color colorCyan = new Color(0x02C7CE);
	public static final Color colorSeaGreen = new Color(0x06B75D);

	/**
	 * Initial color of each style, indexed like the styleNames pairs. Entry 1 is a background
	 * color; every other entry is a foreground.
	 */
	public static Color[] palette  = {
		colorBlack, colorWhite, Color.blue, Color.red,
		colorBlack, colorBlack, colorBlack, colorGreen,
		colorOrange, colorOrange, colorBlue, colorOrange,
		colorGreen, colorGreen, colorOrange, colorBlue,
		colorBlack, colorBlack, colorBlue, colorGreen,
		colorBlue, colorGreen, colorBlue, colorGreen,
		colorOrange, colorOrange, colorOrange, colorOrange,
		colorOrange, colorGreen, colorYellow, colorOrange,
		colorBlack, colorBrown, colorBlue, colorBlue,
		colorBlue, colorNavy, colorCyan, colorSeaGreen,
		Color.red, Color.blue, Color.red, colorGreen,
		colorRed, colorGreen, colorRed, colorRed,
		colorBlue, colorRed, colorBlue, colorBlack,
		colorGreen, colorGreen, colorGreen, colorOrange,
		colorGreen
	};

	/**
	 * Pairs per style index i: element 2i is the key used in styleMap and in saved config, and
	 * element 2i+1 is the readable label.
	 */
	public static final String[] styleNames = {
		"text", "text foreground", "textbackground", "text background",
		"errorprefix", "error prefix", "errortext", "error text",
		"owntext", "own text", "ownother", "own text other",
		"actiontext", "action text", "awaytext", "away text",
		"banlisttext", "banlist text", "ctcptext", "ctcp text",
		"dcctext", "dcc text", "exceptlisttext", "exceptlist text",
		"ignoretext", "ignore text", "invitetext", "invite text",
		"invitelisttext", "invitelist text", "isontext", "ison text",
		"listtext", "list text", "modetext", "mode text",
		"motdtext", "motd text", "msgtext", "msg text",
		"wallopstext", "wallops text", "nicktext", "nick text",
		"pingtext", "ping text", "unknowntext", "unknown text",
		"whotext", "who text", "whoistext", "whois text",
		"whowastext", "whowas text", "chantopictext", "channel topic text",
		"chanurltext", "channel url text", "chanjointext", "channel join text",
		"chanparttext", "channel part text", "chanmodetext", "channel mode text",
		"chanmsgtext", "channel msg text", "chankicktext", "channel kick text",
		"chanquittext", "channel quit text", "nicklistfounder", "nicklist founder",
		"nicklistadmin", "nicklist admin", "nicklistop", "nicklist op",
		"nicklisthop", "nicklist halfop", "nicklistvoice", "nicklist voice",
		"nicklistme", "nicklist me", "link", "link",
		"nickme", "nick me", "markfrom", "mark from",
		"markfromme", "mark from me", "markinfo", "mark info",
		"markerror", "mark error", "markmsg", "mark msg",
		"marknotice", "mark notice", "markaction", "mark action",
		"markwallops", "mark wallops", "marktime", "mark time",
		"markunknown", "mark unknown", "markignored", "mark ignored",
		"markencrypted", "mark encrypted", "newsflash", "newsflash",
		"encryption", "encryption"
	};

	public static StyleHolder[] styles;
	public static Style[] rawStyles;
	/**
	 * Copies of the current colors of styles 35 to 39, 41 and 42. ThemeStyle, LinkStyle and
	 * UnderlineStyle keep them in step.
	 */
	public static Color nickColor = palette[35];
	public static Color nickTextColor = palette[36];
	public static Color channelColor = palette[37];
	public static Color nickListColor = palette[38];
	public static Color nickHighlightColor = palette[39];
	public static Color linkColor = palette[42];
	public static Color linkUnderlineColor = palette[41];
	/**
	 * Default fonts; writeStyles saves fixedFont and propFont only when they differ from these.
	 */
	public static final Font sansFont = new Font("SansSerif", 0, 14);
	public static final Font monoFont = new Font("Monospaced", 0, 14);
	public static Font fixedFont = monoFont;
	public static Font propFont = sansFont;
	/**
	 * Parent styles: fixedStyle of every BaseStyle and propStyle of every DerivedStyle. A font
	 * change on them reaches each child through refreshFixedStyles or refreshPropStyles.
	 */
	public static StyleHolder fixedStyle;
	public static StyleHolder propStyle;

	public static final Color clearColor = new Color(0);
	public static final Integer minusOne = new Integer(-1);

	public static IconCache imageLoader = null;

	public Vector observers;

	/**
	 * While true, each spec array passed to insertSpecsAt is also appended to recordedSpecs.
	 */
	private boolean recording = false;
	private Vector recordedSpecs = null;
	/**
	 * Zero outside an update. Each beginBatch lowers it and each endBatch raises it; while it is
	 * negative, the append methods collect specs into pendingSpecs instead of inserting them.
	 */
	private int batchDepth = 0;
	private Vector pendingSpecs = null;
	/**
	 * True while the document is empty or freshly cleared, so that buildSpecs adds no opening
	 * paragraph tags.
	 */
	private boolean atLineStart = true;
	/**
	 * Set when the previous appended batch ended with a mode-2 line break that was held back; the
	 * next appended batch starts with that newline.
	 */
	private boolean trailingNewline = false;
	/**
	 * Set when the last spec appended was a line break's tags, so the next batch opens with an
	 * end/start tag pair.
	 */
	private boolean pendingClose = false;
	private LineBuffer pendingQueue;

	public static final char[] newlineChars = {'\n'};

	/**
	 * A content spec for a single newline with no attributes. lineIndex carries the mode given to
	 * appendLineBreak; buildSpecs reads it to decide whether a break that ends a batch is written
	 * now (mode 1) or held back (mode 2).
	 */
	public static final class LineBreakSpec extends ElementSpec {
		public int lineIndex;

		public LineBreakSpec(int i) {
			super(null, ElementSpec.ContentType, newlineChars, 0, newlineChars.length);
			lineIndex = i;
		}
	}

	// Queues appended content and coalesces bursts into batched inserts on the event thread.
	final class LineBuffer {
		/**
		 * False makes enqueue insert each batch at once; true coalesces appends.
		 */
		private boolean batching;
		/**
		 * Start of the current one-second window in which appends are counted.
		 */
		private long lastFlushTime;
		private Vector pending;
		private int pendingCount;
		/**
		 * Appends counted in the current window, or since the flusher's last check.
		 */
		private int burstCount;
		/**
		 * True while a FlusherThread runs; enqueue then only queues and counts.
		 */
		private boolean scheduled;
		private FlusherThread flusher;
		private Object lock = new Object();
		/**
		 * Guarded by lock. True while a flush waits in invokeLater, so that a burst shares one
		 * event.
		 */
		private boolean runQueued = false;

		public LineBuffer(boolean batching) {
			this.batching = batching;

			if (batching) {
				lastFlushTime = new Date().getTime();
				pending = new Vector();
				pendingCount = 0;
				scheduled = false;
			}
		}

		/**
		 * Entry point for a finished batch. Unbatched, the vector is applied at once. Batched, a
		 * positioned insert (atPos not -1) first flushes the queue and is then applied
		 * synchronously. An append is copied into an array and queued, because the caller clears
		 * the vector afterwards.
		 */
		public final void enqueue(Vector elemVector, int atPos) {
			if (!batching) {
				flushTo(elemVector, atPos);
				return;
			}

			int count;
			if ((count = elemVector.size()) == 0)
				return;

			if (atPos != -1) {
				flushPending();
				flushTo(elemVector, atPos);
				return;
			}

			ElementSpec[] elems = new ElementSpec[count];
			elemVector.copyInto(elems);
			pending.addElement(elems);
			pendingCount += elems.length;

			// While a flusher runs, the append only waits for it; the rising burstCount tells the
			// flusher that more is arriving.
			synchronized (this) {
				if (scheduled) {
					burstCount++;
					return;
				}
			}

			long now = new Date().getTime();
			// A clock that moved backwards restarts the window.
			if (now < lastFlushTime) {
				lastFlushTime = now;
				burstCount = 0;
			}
			// Within one second of the last flush, each append is flushed on its own up to the
			// tenth. The eleventh starts a flusher, and later appends take the scheduled branch
			// above and only queue.
			if (now < lastFlushTime + 1000) {
				burstCount++;

				if (burstCount > 10)
					startFlusher();
				else
					flushPending();
			}
			else {
				// The window has elapsed, so a new one starts and the queue is flushed.
				lastFlushTime = now;
				burstCount = 0;
				flushPending();
			}
		}

		/**
		 * Only one flusher runs at a time; the thread starts itself in its constructor.
		 */
		private void startFlusher() {
			if (flusher != null)
				return;

			flusher = new FlusherThread();

			scheduled = true;
		}

		/**
		 * Called by the flusher after each round, it flushes the queue. It returns true, with the
		 * counter reset, only when more than ten appends came in and the round never saw a quiet
		 * step. Otherwise it ends the burst state, so that enqueue goes back to flushing directly.
		 */
		private synchronized boolean checkFlusher(boolean eventHandled) {
			flushPending();

			if (burstCount > 10 && !eventHandled) {
				burstCount = 0;
				return true;
			}

			flusher = null;
			lastFlushTime = new Date().getTime();
			burstCount = 0;
			scheduled = false;
			return false;
		}

		// Waits until a burst of appends settles before flushing the queue.
		final class FlusherThread extends Thread {
			public FlusherThread() {
				setDaemon(true);

				start();
			}

			/**
			 * Each round sleeps up to four 200 ms steps and stops at the first step in which
			 * burstCount did not change, marking the round quiet; a round that never goes quiet
			 * lasts 800 ms. Example: with appends every 50 ms, about 16 arrive per round, so the
			 * queue is flushed roughly every 800 ms instead of once per line.
			 */
			public final void run() {
				int prevBursts;
				boolean newAwtMsg;
				while (true) {
					prevBursts = burstCount;
					newAwtMsg = false;
					try {
						for (int i = 0; i < 4; i++) {
							sleep(200);
							if (prevBursts != burstCount) {
								prevBursts = burstCount;
								continue;
							}
	
							newAwtMsg = true;
							break;
						}
					}
					catch (Exception e) {
						// An interrupted sleep ends the flusher after a final flush and reset.
						if (Log.verbose)
							e.printStackTrace();

						checkFlusher(true);
						return;
					}

					// A false result ends the thread.
					if (!checkFlusher(newAwtMsg))
						break;
				}
			}
		}

		private void flushPending() {
			flushTo(null, -1);
		}

		/**
		 * Given a vector, applies it on the event thread and waits for that to finish. Given none,
		 * it schedules one later flush of the queue; runQueued keeps repeated requests from
		 * posting more than one.
		 */
		private void flushTo(final Vector elemVector, final int atPos) {
			if (elemVector != null) {
				if (SwingUtilities.isEventDispatchThread())
					applyPending(elemVector, atPos);
				else
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public final void run() {
								applyPending(elemVector, atPos);
							}
						});
					}
					catch (Exception e) {
						if (Log.verbose)
							e.printStackTrace();
					}

				return;
			}

			synchronized (lock) {
				if (!runQueued) {
					runQueued = true;
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							applyPending(elemVector, atPos);
						}
					});
				}
			}
		}

		private void applyPending(Vector elemVector, int atPos) {
			synchronized (lock) {
				// Cleared first, so that appends made during this run schedule a new flush.
				runQueued = false;
				Element root = null;
				int priorSize;
				int allowedLen = 0;
				int charsToRemove = 0;
				ElementSpec[] elems;

				int docLen = getLength();
				if (elemVector != null) {
					root = getDefaultRootElement();
					priorSize = root.getElementCount();
					if (priorSize + 1 > maxLines && maxLines > 0) {
						int requestedSize = priorSize + 1;
						int lineIndex = requestedSize - maxLines;
						allowedLen = Math.max(lineIndex, keepLines);
						Element line = root.getElement(Math.min(allowedLen, priorSize) - 1);
	
						charsToRemove = Math.min(line.getEndOffset(), docLen);
					}
	
					// The whole document will go, so the line state starts over as for an empty
					// document before buildSpecs reads it.
					if (charsToRemove == docLen) {
						atLineStart = true;
						trailingNewline = false;
					}
	
					elems = buildSpecs(elemVector, atPos);
				}
				else {
					// pending is locked while its arrays are read and cleared.
					synchronized (pending) {
						int count;
						if ((count = pending.size()) == 0)
							return;
	
						root = getDefaultRootElement();
						priorSize = root.getElementCount();
						if (priorSize + count > maxLines && maxLines > 0) {
							int requestedSize = priorSize + count;
							int lineIndex = requestedSize - maxLines;
							allowedLen = Math.max(lineIndex, keepLines);
							// There are more lines to drop than exist, so everything goes.
							if (allowedLen > priorSize)
								charsToRemove = docLen;
							else {
								Element line = root.getElement(allowedLen - 1);
	
								charsToRemove = Math.min(line.getEndOffset(), docLen);
							}
						}
	
						if (charsToRemove == docLen) {
							atLineStart = true;
							trailingNewline = false;
						}
	
						elems = buildSpecs(pending, atPos);
						pending.removeAllElements();
						pendingCount = 0;
					}
				}
	
				if (elems == null)
					return;
	
				// Removal happens after buildSpecs, and a positioned insert is shifted back by the
				// removed length.
				if (charsToRemove != 0)
					try {
						remove(0, charsToRemove);
						if (atPos != -1)
							atPos -= charsToRemove;
					}
					catch (Exception e) {
						if (Log.verbose)
							e.printStackTrace();
					}
	
				insertSpecsAt(elems, atPos);
			}
		}
	};

	/**
	 * Writes one <font> element with the family, the point size and the Font style bits.
	 */
	private static void writeFont(PrintWriter out, int depth, String name, Font font) {
		if (font == null)
			return;

		StringUtil.writeIndent(out, depth);
		out.println("<font name=\"" + StringUtil.escapeXml(name) + "\" " +
						   "family" + "=\"" + StringUtil.escapeXml(font.getFamily()) + "\" " +
						   "size" + "=\"" + font.getSize() + "\" " +
						   "style" + "=\"" + font.getStyle() + "\"/>");
	}

	/**
	 * Colors are written as 24-bit RGB integers with alpha masked off; colorRed (0xFF3000) becomes
	 * 16723968. A null color leaves its attribute out.
	 */
	private static void writeColor(PrintWriter out, int depth, String name, Color fg, Color bg) {

		StringUtil.writeIndent(out, depth);
		out.print("<color name=\"" + StringUtil.escapeXml(name) + "\"");

		if (fg != null)
			out.print(" foreground=\"" + (fg.getRGB() & 0x00FFFFFF) + "\"");

		if (bg != null)
			out.print(" background=\"" + (bg.getRGB() & 0x00FFFFFF) + "\"");

		out.println("/>");
	}

	/**
	 * Saves only what differs from the defaults: each font that is not the built-in one, and each
	 * style that a setter marked modified, under its styleNames key. A background style saves its
	 * background; the others save their foreground. Nothing is written before the styles exist.
	 */
	public static void writeStyles(PrintWriter out, int depth) {
		if (styleMap == null)
			return;

		if (!StringUtil.equalsNullSafe(fixedFont, monoFont))
			writeFont(out, depth, "fixed", fixedFont);
		if (!StringUtil.equalsNullSafe(propFont, sansFont))
			writeFont(out, depth, "prop", propFont);

		for (int i = 0; i < styles.length; i++) {
			if (!styles[i].modified)
				continue;

			StyleHolder sh = styles[i];
			String name = sh.getName();
			Color fg = null;
			Color bg = null;
			if (sh.isBackgroundStyle())
				bg = sh.getBackground();
			else
				fg = sh.getForeground();

			writeColor(out, depth, name, fg, bg);
		}
	}

	/**
	 * Reads back what writeStyles wrote. <font> elements set the 'fixed' or 'prop' font, using
	 * size 14 and a plain style when those attributes are missing. <color> elements set the named
	 * style's foreground and/or background; names that match no style are skipped.
	 */
	public static void applyConfig(XmlParser parser, Vector items) {
		if (items == null)
			return;

		for (int i = 0; i < items.size(); i++) {
			Element2 item = (Element2)items.elementAt(i);
			if (!item.isParent())
				continue;

			ParentElement parent = (ParentElement)item;
			String name;
			if ((name = parent.tagName).equals("font")) {
				String which = parser.getAttributeValue(parent, "name");
				String family = parser.getAttributeValue(parent, "family");
				int size = parser.getIntAttributeOr(parent, "size", 14);
				int style = parser.getIntAttributeOr(parent, "style", 0);
				Font font = new Font(family, style, size);
				if (which.equals("fixed"))
					setFixedFont(font);
				else if (which.equals("prop"))
					setPropFont(font);
				continue;
			}
			else if (name.equals("color")) {
				String which = parser.getAttributeValue(parent, "name");
				Color fg = null;
				Color bg = null;
				// One holder is reused; each getIntAttribute call that returns true leaves its
				// value in it.
				MutableInt color = new MutableInt();
				if (parser.getIntAttribute(parent, "foreground", color))
					fg = new Color(color.value);
				if (parser.getIntAttribute(parent, "background", color))
					bg = new Color(color.value);
				if (styleMap == null)
					ensureInitialized();
				StyleHolder sh;
				if ((sh = (StyleHolder)styleMap.get(which)) == null)
					continue;

				if (fg != null)
					sh.setForeground(fg);
				if (bg != null)
					sh.setBackground2(bg);
				continue;
			}
		}
	}

	/**
	 * Accepts a key or a label in any case: 'Error Text' becomes 'errortext'. Returns the
	 * background of a background style, the foreground of any other, or null for an unknown name.
	 */
	public static Color colorByName(String name) {
		name = StringUtil.removeSpaces(name).toLowerCase();

		StyleHolder sh;
		if ((sh = (StyleHolder)styleMap.get(name)) == null)
			return null;

		if (sh.isBackgroundStyle())
			return sh.getBackground();
		return sh.getForeground();
	}

	/**
	 * Returns false when the font is unchanged. Otherwise it applies the font to fixedStyle on the
	 * event thread and waits for that.
	 */
	public static boolean setFixedFont(Font font) {
		if (styleMap == null)
			ensureInitialized();
		if (StringUtil.equalsNullSafe(fixedFont, font))
			return false;
		fixedFont = font;
		if (SwingUtilities.isEventDispatchThread())
			refreshFixedStyles();
		else
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public final void run() {
						refreshFixedStyles();
					}
				});
			}
			catch (Exception e) {
				if (Log.verbose)
					e.printStackTrace();
			}

		return true;
	}

	/**
	 * Besides setting the font on fixedStyle, fires the change listeners of every BaseStyle, whose
	 * attributes resolve through it, so that text using those styles is refreshed.
	 */
	private static void refreshFixedStyles() {
		fixedStyle.setFont(fixedFont);
		Enumeration e = styleMap.elements();
		while (e.hasMoreElements()) {
			StyleHolder sh = (StyleHolder)e.nextElement();
			if (!(sh instanceof BaseStyle))
				continue;
			if (!(sh.style instanceof StyleContext.NamedStyle))
				continue;

			StyleContext.NamedStyle style = (StyleContext.NamedStyle)sh.style;
			ChangeListener[] listeners = style.getChangeListeners();
			ChangeEvent event = null;
			for (int i = listeners.length - 1; i >= 0; i--) {
				if (event == null)
					event = new ChangeEvent(style);
				listeners[i].stateChanged(event);
			}
		}
	}

	public static boolean setPropFont(Font font) {
		if (styleMap == null)
			ensureInitialized();

		if (StringUtil.equalsNullSafe(propFont, font))
			return false;
		propFont = font;
		if (SwingUtilities.isEventDispatchThread())
			refreshPropStyles();
		else
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public final void run() {
						refreshPropStyles();
					}
				});
			}
			catch (Exception e) {
				if (Log.verbose)
					e.printStackTrace();
			}

		return true;
	}

	/**
	 * Same steps as refreshFixedStyles, applied to propStyle and the DerivedStyle entries.
	 */
	private static void refreshPropStyles() {
		propStyle.setFont(propFont);
		Enumeration e = styleMap.elements();
		while (e.hasMoreElements()) {
			StyleHolder sh = (StyleHolder)e.nextElement();
			if (!(sh instanceof DerivedStyle))
				continue;
			if (!(sh.style instanceof StyleContext.NamedStyle))
				continue;

			StyleContext.NamedStyle style = (StyleContext.NamedStyle)sh.style;
			ChangeListener[] listeners = style.getChangeListeners();
			ChangeEvent event = null;
			for (int i = listeners.length - 1; i >= 0; i--) {
				if (event == null)
					event = new ChangeEvent(style);
				listeners[i].stateChanged(event);
			}
		}
	}

	/**
	 * Components whose background follows the text background style (index 1); each component is
	 * added only once.
	 */
	public static void addComponent(JComponent comp) {
		if (components == null)
			components = new Vector();

		if (components.contains(comp))
			return;
		components.add(comp);
	}

	public static void removeComponent(JComponent comp) {
		if (components == null)
			return;

		components.remove(comp);
	}

	private static void setComponentsBackground(Color color) {
		if (components == null)
			return;

		for (int i = 0; i < components.size(); i++) {
			JComponent comp = (JComponent)components.elementAt(i);
			comp.setBackground(color);
		}
	}

	private static void ensureInitialized() {
		initStyles();
	}

	/**
	 * Builds the shared styles once; later calls return the same StyleContext. fixedfont and
	 * propfont are the parents of the per-index styles, so they are created before the loop. Each
	 * palette index gets a holder by kind: 41 underline, 42 link, 43 and 44 header, 45 to 50 plus
	 * 52 and 53 bold, and the rest plain theme styles.
	 */
	private static synchronized StyleContext initStyles() {
		if (styleContext != null)
			return styleContext;
		styleContext = new StyleContext();
		styleMap = new Hashtable();
		Style normal = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		new FontStyle(styleContext.addStyle("default", normal), true);
		fixedStyle = new FontStyle(styleContext.addStyle("fixedfont", normal), true);
		propStyle = new FontStyle(styleContext.addStyle("propfont", normal), false);
		styles = new StyleHolder[palette.length];
		rawStyles = new Style[palette.length];

		for (int i = 0; i < palette.length; i++) {
			StyleHolder sh;
			switch (i) {
				case 41:
					sh = new UnderlineStyle(i);
					break;

				case 42:
					sh = new LinkStyle(i);
					break;

				case 43:
				case 44:
					sh = new HeaderStyle(i);
					break;

				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 52:
				case 53:
					sh = new BoldStyle(i);
					break;

				default:
					sh = new ThemeStyle(i);
			}

			// A repeated key replaces the earlier entry in styleMap, while the arrays keep both.
			if (styleMap.put(sh.getName(), sh) != null && Log.verbose)
				Log.log("Duplicate style: " + i);

			styles[i] = sh;
			rawStyles[i] = sh.style;
		}

		return styleContext;
	}

	/**
	 * Applies the new limits on the event thread, waits for that, and trims at once.
	 */
	public final void setLimitsAsync(final int maxLines, final int keepLines) {
		if (SwingUtilities.isEventDispatchThread()) {
			setLimits(maxLines, keepLines);
			return;
		}

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public final void run() {
					setLimits(maxLines, keepLines);
				}
			});
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}
	}

	private void setLimits(int newMaxLines, int newKeepLines) {
		maxLines = newMaxLines;
		keepLines = newKeepLines;
		trimToLimits();
	}

	/**
	 * delays picks the content store, and lazyFlush turns on the LineBuffer's burst coalescing.
	 * Every document shares the one static StyleContext from initStyles.
	 */
	public IrcDocument(int newMaxLines, int newKeepLines, boolean delays, boolean lazyFlush) {
		super(delays ? new PieceContent() : new GapContent(), initStyles());
		maxLines = newMaxLines;
		keepLines = newKeepLines;

		getContent();

		pendingQueue = new LineBuffer(lazyFlush);
	}

	public IrcDocument(int newMaxLines, int newKeepLines, boolean delays) {
		this(newMaxLines, newKeepLines, delays, true);
	}

	/**
	 * Observers see each update before it is written, even when maxLines is 0.
	 */
	public final void addObserver(DocumentObserver observer) {
		if (observers == null)
			observers = new Vector();

		observers.addElement(observer);
	}

	public final void removeObserver(DocumentObserver observer) {
		observers.removeElement(observer);
		// An empty list is dropped, so applyUpdateAt skips the loop.
		if (observers.size() == 0)
			observers = null;
	}

	/**
	 * Turning recording off discards what was recorded.
	 */
	public final void setRecording(boolean status) {
		recording = status;
		if (!status && recordedSpecs != null)
			recordedSpecs.removeAllElements();
	}

	public final void clearRecording() {
		if (recordedSpecs != null)
			recordedSpecs.removeAllElements();
	}

	/**
	 * Returns all recorded spec arrays as one, in insert order, without clearing them; a single
	 * array is returned as it is. Example: recorded arrays of 3 and 5 specs give one array of 8.
	 * Returns null when nothing was recorded.
	 */
	public final ElementSpec[] takeRecordedSpecs() {
		if (recordedSpecs == null)
			return null;
		int count;
		if ((count = recordedSpecs.size()) == 0)
			return null;

		if (count == 1)
			return (ElementSpec[])recordedSpecs.elementAt(0);

		int elemCnt = 0;
		int i;
		for (i = 0; i < count; i++)
			elemCnt += ((ElementSpec[])recordedSpecs.elementAt(i)).length;

		ElementSpec[] elems = new ElementSpec[elemCnt];
		ElementSpec[] part;
		i = elemCnt = 0;
		while (i < count) {
			part = (ElementSpec[])recordedSpecs.elementAt(i);
			System.arraycopy(part, 0, elems, elemCnt, part.length);
			elemCnt += part.length;
			i++;
		}
		return elems;
	}

	/**
	 * Creates a new unnamed style that resolves through baseStyle, with the background copied as
	 * its own attribute.
	 */
	public final Style cloneStyle(Style baseStyle) {
		Style newStyle = addStyle(null, baseStyle);
		StyleConstants.setBackground(newStyle, StyleConstants.getBackground(baseStyle));
		return newStyle;
	}

	// Turns queued content and line breaks into element specs for a single insert.
	public final ElementSpec[] buildSpecs(Vector elemVector, int atPos) {
		int newLines;
		if ((newLines = elemVector.size()) == 0)
			return null;

		// A position at or past the end is treated as an append.
		if (atPos != -1 && atPos >= getLength())
			atPos = -1;

		int count = 0;
		int dir = ElementSpec.OriginateDirection;
		boolean newLine = false;
		boolean newPendingLine = false;
		// Inserting right after a newline starts a new paragraph: an end/start pair comes first,
		// and its start tag joins the next paragraph.
		if (atPos != -1) {
			if (atPos > 0)
				try {
					Segment s = new Segment();
					getText(atPos - 1, 1, s);
					if (s.array[s.offset] == '\n') {
						newLine = true;
						count += 2;
						dir = ElementSpec.JoinNextDirection;
					}
				}
				catch (Exception e) {
					if (Log.verbose)
						e.printStackTrace();
				}
		}
		else if (!atLineStart) {
			// Append path. If the last batch ended on a break's tags, the batch reopens with an
			// end/start pair. If the last batch held back a mode-2 break, that newline is written
			// first, as three specs.
			if (pendingClose) {
				newLine = true;
				dir = ElementSpec.JoinNextDirection;
				count += 2;
			}

			if (trailingNewline) {
				newPendingLine = true;
				count += 3;
			}
		}

		for (int i = 0; i < newLines; i++) {
			Object obj = elemVector.elementAt(i);
			if (obj instanceof LineBreakSpec) {
				LineBreakSpec spec = (LineBreakSpec)obj;
				// A final break is counted only in mode 1; the fill loop below holds back a final
				// mode-2 break.
				if (i == newLines - 1 && spec.lineIndex != 1)
					continue;
				count += 3;
				continue;
			}
			if (obj instanceof ElementSpec[]) {
				ElementSpec[] elems = (ElementSpec[])obj;
				for (int k = 0; k < elems.length; k++) {
					if (elems[k] instanceof LineBreakSpec) {
						LineBreakSpec spec = (LineBreakSpec)elems[k];
						if (i == newLines - 1 && k == elems.length - 1 && spec.lineIndex != 1)
							continue;
						count += 3;
						continue;
					}
					count++;
				}
			}
			else
				count++;
		}

		ElementSpec[] toPrint = new ElementSpec[count];
		int j = 0;
		ElementSpec lastElem = null;
		// Opening specs use the plain text style (index 0).
		if (newLine || newPendingLine) {
			Style style = rawStyles[0];
			if (newLine) {
				toPrint[j] = new ElementSpec(style, ElementSpec.EndTagType);
				j++;
				toPrint[j] = new ElementSpec(style, ElementSpec.StartTagType);
				lastElem = toPrint[j];
				j++;
			}

			if (newPendingLine) {
				toPrint[j] = new ElementSpec(style, ElementSpec.ContentType, newlineChars, 0, newlineChars.length);
				j++;
				toPrint[j] = new ElementSpec(style, ElementSpec.EndTagType);
				j++;
				toPrint[j] = new ElementSpec(style, ElementSpec.StartTagType);
				lastElem = toPrint[j];
				j++;

				// The held-back newline is written now, so the document again ends on a break's
				// tags.
				if (atPos == -1)
					pendingClose = true;
			}
		}

		// Only appends change the saved line state; a positioned insert leaves it alone.
		if (atPos == -1) {
			atLineStart = false;
			trailingNewline = false;
		}
		for (int i = 0; i < newLines; i++) {
			ElementSpec[] src = null;
			int elemCount = 1;
			Object obj = elemVector.elementAt(i);
			if (obj instanceof ElementSpec[]) {
				src = (ElementSpec[])obj;
				elemCount = src.length;
			}

			for (int k = 0; k < elemCount; k++) {
				ElementSpec e;
				if (src != null)
					e = src[k];
				else
					e = (ElementSpec)obj;

				if (e instanceof LineBreakSpec) {
					LineBreakSpec spec = (LineBreakSpec)e;
					boolean lastLine = false;
					if (i == newLines - 1 && k == elemCount - 1)
						lastLine = true;
					// A mode-2 break at the very end is not written now; trailingNewline makes the
					// next append start with it.
					if (lastLine && spec.lineIndex == 2) {
						if (atPos == -1)
							trailingNewline = true;
						continue;
					}

					Style style = rawStyles[0];
					toPrint[j] = spec;
					j++;
					toPrint[j] = new ElementSpec(style, ElementSpec.EndTagType);
					j++;
					toPrint[j] = new ElementSpec(style, ElementSpec.StartTagType);
					lastElem = toPrint[j];
					j++;
					// pendingClose follows whether the last spec appended was a break or text.
					if (atPos == -1)
						pendingClose = true;
				}
				else {
					toPrint[j] = e;
					j++;

					if (atPos == -1)
						pendingClose = false;
				}
			}
		}

		// When the first spec is text with the same attributes as the run at the insert point, it
		// is merged into that run instead of starting a new leaf.
		if (count > 0 && toPrint[0].getType() == ElementSpec.ContentType) {
			int currentLen = atPos;
			if (atPos == -1)
				currentLen = getLength();
			Element par = getParagraphElement(currentLen);
			Element elem = par.getElement(par.getElementIndex(currentLen));
			AttributeSet an = elem.getAttributes();
			AttributeSet at;
			if ((at = toPrint[0].getAttributes()) == null)
				at = SimpleAttributeSet.EMPTY;

			if (an.isEqual(at))
				toPrint[0].setDirection(ElementSpec.JoinPreviousDirection);
		}

		// The last start tag written gets JoinNext when the batch opened with a paragraph pair,
		// and JoinFracture otherwise.
		if (lastElem != null)
			if (newLine)
				lastElem.setDirection((short)dir);
			else
				lastElem.setDirection(ElementSpec.JoinFractureDirection);

		return toPrint;
	}

	public final void insertSpecs(final ElementSpec[] elems) {
		insertSpecsAt(elems, -1);
	}

	/**
	 * -1 means the current end. The array is recorded after the insert is tried, even if the
	 * insert threw.
	 */
	public final void insertSpecsAt(final ElementSpec[] elems, int atPos) {
		if (elems == null)
			return;
		try {
			if (atPos == -1)
				atPos = getLength();
			insert(atPos, elems);
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}

		if (recording) {
			if (recordedSpecs == null)
				recordedSpecs = new Vector();
			recordedSpecs.addElement(elems);
		}
	}

	/**
	 * Counterpart of beginBatch. Only the call that brings batchDepth back to 0 hands the
	 * collected specs to the LineBuffer, so nested batches become one insert; the vector is then
	 * cleared for reuse.
	 */
	private void endBatch(int atPos) {
		batchDepth++;

		if (batchDepth == 0) {
			pendingQueue.enqueue(pendingSpecs, atPos);
			pendingSpecs.removeAllElements();
		}
	}

	/**
	 * Lowers batchDepth so that the append methods collect into pendingSpecs; the vector is
	 * created on first use and then kept.
	 */
	private void beginBatch() {
		batchDepth--;

		if (batchDepth >= 0 || pendingSpecs != null)
			return;
		pendingSpecs = new Vector();
	}

	/**
	 * Trims to the current limits with the same rule as applyPending, under the LineBuffer's lock
	 * so it can't run inside a flush. -1 leaves the document alone and 0 empties it. Example:
	 * maxLines 100, keepLines 10 and 130 lines remove 30 leading lines; with 105 lines, 10 go.
	 */
	private void trimToLimits() {
		synchronized(pendingQueue.lock) {
			if (maxLines == -1)
				return;

			if (maxLines == 0) {
				int end = getLength();

				if (end > 0)
					try {
						remove(0, end);
					}
					catch (Exception e) {
						if (Log.verbose)
							e.printStackTrace();
					}

				return;
			}

			Element root = getDefaultRootElement();
			int priorSize;
			if ((priorSize = root.getElementCount()) <= maxLines || maxLines <= 0)
				return;

			int lineIndex;
			// This is possible only when keepLines is larger than the line count, and then all
			// text goes.
			if ((lineIndex = Math.max(priorSize - maxLines, keepLines)) > priorSize)
				try {
					remove(0, getLength());
				}
				catch (Exception e) {
					if (Log.verbose)
						e.printStackTrace();
				}
			else {
				Element line = root.getElement(lineIndex - 1);
				int end = Math.min(line.getEndOffset(), getLength());

				try {
					remove(0, end);
				}
				catch (Exception e) {
					if (Log.verbose)
						e.printStackTrace();
				}
			}
		}
	}

	public final void applyUpdate(final Message update) {
		applyUpdateAt(update, -1);
	}

	/**
	 * Shows the update to each observer, then, unless maxLines is 0, lets it write its content as
	 * one batch. The lock keeps concurrent updates from mixing their specs in pendingSpecs.
	 */
	private void applyUpdateAt(final Message update, int atPos) {
		synchronized (lock) {
			if (observers != null)
				for (int i = 0; i < observers.size(); i++) {
					DocumentObserver observer = (DocumentObserver)observers.elementAt(i);
					observer.write(update);
				}

			if (maxLines == 0)
				return;
			beginBatch();
			update.writeContent(this);
			endBatch(atPos);
		}
	}

	public final void clear() {
		if (SwingUtilities.isEventDispatchThread())
			clearNow();
		else
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public final void run() {
						clearNow();
					}
				});
			}
			catch (Exception e) {
				if (Log.verbose)
					e.printStackTrace();
			}
	}

	/**
	 * Besides removing the text, drops the batch being collected, resets the line state so the
	 * next append starts as in a new document, and forgets recorded specs.
	 */
	private void clearNow() {
		try {
			remove(0, getLength());
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}

		if (pendingSpecs != null)
			pendingSpecs.removeAllElements();

		atLineStart = true;
		trailingNewline = false;

		if (recordedSpecs != null)
			recordedSpecs.removeAllElements();
	}

	public final void append2(String s) {
		appendText(s, rawStyles[0]);
	}

	/**
	 * style indexes rawStyles; -1 picks the plain text style.
	 */
	public final void appendStyled(String s, int style) {
		appendText(s, rawStyles[style == -1 ? 0 : style]);
	}

	/**
	 * Inside a batch the text becomes a content spec; outside one it is inserted directly at the
	 * end.
	 */
	public final void appendText(String str, Style style) {
		if (str == null)
			return;

		try {
			if (batchDepth < 0) {
				ElementSpec spec = new ElementSpec(style, ElementSpec.ContentType, str.toCharArray(), 0, str.length());
				pendingSpecs.addElement(spec);
				return;
			}

			insertString(getLength(), str, style);
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}
	}

	/**
	 * The run taken is str from offset up to index length, so the third argument acts as an end
	 * index: offset 2 and length 5 copy three chars.
	 */
	public final void appendChars(char[] str, int offset, int length, Style style) {
		if (str == null)
			return;
		
		try {
			if (batchDepth < 0) {
				ElementSpec spec = new ElementSpec(style, ElementSpec.ContentType, str, offset, length - offset);
				pendingSpecs.addElement(spec);
				return;
			}


			String s = new String(str, offset, length - offset);
			insertString(getLength(), s, style);
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}
	}

	/**
	 * mode is stored in the LineBreakSpec for buildSpecs. Outside a batch the mode is ignored and
	 * a newline is inserted.
	 */
	public final void appendLineBreak(int mode) {

		try {
			if (batchDepth < 0) {
				pendingSpecs.addElement(new LineBreakSpec(mode));
				return;
			}
			Style style = rawStyles[0];
			insertString(getLength(), "\n", style);
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}
	}

	/**
	 * The icon is loaded through a shared IconCache; when it can't be had, only altText is shown.
	 * Otherwise altText is appended with a new style that carries the icon.
	 */
	public final void appendImage(String filepath, String altText, Style baseStyle) {
		if (imageLoader == null)
			imageLoader = new IconCache();

		ImageIcon icon;
		if ((icon = imageLoader.getIcon(filepath)) == null) {
			appendText(altText, baseStyle);
			return;
		}

		Style style = addStyle(null, baseStyle);
		StyleConstants.setIcon(style, icon);
		appendText(altText, style);
	}

	/**
	 * Debug output to stdout: the text length and the element tree, with each element's range,
	 * leaf flag and text.
	 */
	public final void dump() {
		System.out.println("TIrcDocument dump:");
		System.out.println();
		String text;
		try {
			text = getText(0, getLength());
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}

		System.out.println("text length: " + text.length());
		dumpElement(getDefaultRootElement(), 0, text);
	}

	private void dumpElement(Element elem, int level, String text) {
		System.out.println("" + level + " element: " + elem.getName() + " " + elem.getStartOffset() + "-" + elem.getEndOffset()
							+ " " + elem.isLeaf());
		if (elem.getEndOffset() > elem.getStartOffset()) {
			int low = elem.getStartOffset();
			int high = Math.min(elem.getEndOffset(), text.length());
			System.out.println(text.substring(low, high));
		}

		AttributeSet set = elem.getAttributes();
		Enumeration e = set.getAttributeNames();
		Object attr = null;
		int childCnt = elem.getElementCount();
		for (int k = 0; k < childCnt; k++) {
			Element child = elem.getElement(k);
			dumpElement(child, level + 1, text);
		}
	}

	/**
	 * failed is set right after opening, so an exception while writing keeps it true. On any
	 * failure, including one on close, the partial file is deleted. Returns true on success.
	 */
	public final boolean exportRtf(File file) {
		BufferedOutputStream out = null;
		boolean failed = false;

		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			failed = true;
		}
		catch (Exception e) {
			return false;
		}

		try {
			RTFEditorKit editKit = new RTFEditorKit();
			editKit.write(out, this, getStartPosition().getOffset(), getLength());
			failed = false;
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}

		try {
			out.close();
		}
		catch (Exception e) {
			failed = true;
		}

		if (failed)
			file.delete();

		return !failed;
	}

	/**
	 * Same steps as exportRtf, using the HTML writer.
	 */
	public final boolean exportHtml(File file) {
		BufferedOutputStream out = null;
		boolean failed = false;

		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			failed = true;
		}
		catch (Exception e) {
			return false;
		}

		try {
			HTMLEditorKit editKit = new HTMLEditorKit();
			editKit.write(out, this, getStartPosition().getOffset(), getLength());
			failed = false;
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}

		try {
			out.close();
		}
		catch (Exception e) {
			failed = true;
		}

		if (failed)
			file.delete();

		return !failed;
	}

	/**
	 * newLineMode is passed to StringUtil.convertNewlines to choose the line endings. PrintWriter
	 * hides write errors, so checkError after close decides success.
	 */
	public final boolean exportText(File file, int newLineMode) {
		PrintWriter out = null;
		boolean failed = false;

		try {
			out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
			failed = true;
		}
		catch (Exception e) {
			return false;
		}

		try {
			String text = getText(getStartPosition().getOffset(), getLength());
			text = StringUtil.convertNewlines(text, newLineMode);

			out.write(text);
			failed = false;
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
		}

		out.close();

		if (out.checkError())
			failed = true;

		if (failed)
			file.delete();

		return !failed;
	}

	public final void addLineListener(WindowManager.FrameOwner listener) {
		if (lineListeners == null)
			lineListeners = new Vector();

		lineListeners.addElement(listener);
	}

	public final void removeLineListener(WindowManager.FrameOwner listener) {
		lineListeners.removeElement(listener);
	}

	/**
	 * Keeps the newest line first and at most five lines, then calls focusInput on each line
	 * listener.
	 */
	public final void pushLine(TextFlag record) {
		if (recentLines == null)
			recentLines = new Vector();

		recentLines.insertElementAt(record, 0);

		while (recentLines.size() > 5)
			recentLines.removeElementAt(recentLines.size() - 1);

		if (lineListeners != null)
			for (int i = 0; i < lineListeners.size(); i++) {
				WindowManager.FrameOwner owner = (WindowManager.FrameOwner)lineListeners.elementAt(i);
				owner.focusInput();
			}
	}

	public final int getRecentLineCount() {
		if (recentLines == null)
			return 0;
		return recentLines.size();
	}

	/**
	 * Walks the recent lines newest first; with shouldCheck, only records whose flag equals
	 * greater are counted. index picks the match, with 0 the newest, and the text goes into ret.
	 */
	private boolean findRecent(MutableString ret, int index, boolean greater, boolean shouldCheck) {
		if (recentLines == null)
			return false;

		int counter = 0;
		for (int i = 0; i < recentLines.size(); i++) {
			TextFlag record = (TextFlag)recentLines.elementAt(i);
			if (shouldCheck && record.flag != greater)
				continue;
			if (index == counter) {
				ret.value = record.text;
				return true;
			}

			counter++;
		}

		return false;
	}

	/**
	 * Finds the newest recent line whose flag equals greater.
	 */
	public final boolean lookupRecent(MutableString ret, boolean greater) {
		return findRecent(ret, 0, greater, true);
	}

	/**
	 * Returns a recent line by position, with 0 the newest, or null.
	 */
	public final String getRecentLine(int index) {
		MutableString recent = new MutableString();
		if (findRecent(recent, index, false, false))
			return recent.value;
		return null;
	}

	/**
	 * Runs copyFrom on the event thread and waits; CopyTask carries the result back. Returns false
	 * only when the handoff throws.
	 */
	public final boolean copyFromAsync(IrcDocument src, final int atPos, final int offset0, final int offset1, final Style style) {
		if (SwingUtilities.isEventDispatchThread())
			return copyFrom(src, atPos, offset0, offset1, style);

		try {
			CopyTask task = null;
			SwingUtilities.invokeAndWait(task = new CopyTask(src, atPos, offset0, offset1, style));
			return task.result;
		}
		catch (Exception e) {
			if (Log.verbose)
				e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads this document's range offset0 to offset1 through a TextRunIterator and passes it, with
	 * style and src, to a StyleBuilder. The StyleBuilder decodes the range and flushes the
	 * resulting elements at atPos.
	 */
	private boolean copyFrom(IrcDocument src, int atPos, int offset0, int offset1, Style style) {
		TextRunIterator textRange = new TextRunIterator(this, offset0, offset1);
		StyleBuilder writer = new StyleBuilder(textRange, style, src);
		writer.reset2();
		writer.decode();
		writer.flushElements(atPos);
		return true;
	}

	final class CopyTask implements Runnable {
		private IrcDocument src;
		private int atPos;
		private int offset0;
		private int offset1;
		private Style style;
		public boolean result;

		public CopyTask(IrcDocument src, int atPos, int offset0, int offset1, Style style) {
			this.src = src;
			this.atPos = atPos;
			this.offset0 = offset0;
			this.offset1 = offset1;
			this.style = style;
		}

		public final void run() {
			result = copyFrom(src, atPos, offset0, offset1, style);
		}
	}

	/**
	 * Styles whose parent is propStyle; refreshPropStyles notifies them again when the prop font
	 * changes.
	 */
	public static class DerivedStyle extends StyleEntry {
		public DerivedStyle(int flags, int index) {
			super(styleContext.addStyle(styleNames[2 * index], propStyle.style), flags, index);
		}
	}

	/**
	 * Styles whose parent is fixedStyle. The base applyStyle does nothing, so subclasses can chain
	 * to it.
	 */
	public static class BaseStyle extends StyleEntry {
		public BaseStyle(int flags, int index) {
			super(styleContext.addStyle(styleNames[2 * index], fixedStyle.style), flags, index);
		}

		public void applyStyle(Style style, int mask) {}
	}

	/**
	 * A palette color, used as the foreground (flags 4) for every index but 1. Index 1 is the
	 * background style (flags 8).
	 */
	public static class ThemeStyle extends BaseStyle {
		private Color color;

		public ThemeStyle(int index) {
			super(index == 1 ? 8 : 4, index);
			color = palette[index];
			applyStyle(style, 15);
		}

		/**
		 * In mask, the bits 0xC mean colors and 0x3 mean font, and each part applies only when
		 * both of its bits are set; the constructor passes 15 for both. Setting a foreground also
		 * refreshes the static copy for indexes 35 to 39.
		 */
		public void applyStyle(Style style, int mask) {
			super.applyStyle(style, mask);
			if (color == null)
				return;

			if ((mask & 0xC) == 12)
				if (isForegroundMode()) {
					StyleConstants.setForeground(style, color);
					switch (index) {
						case 35:
							nickColor = palette[35];
							break;
						case 36:
							nickTextColor = palette[36];
							break;
						case 37:
							channelColor = palette[37];
							break;
						case 38:
							nickListColor = palette[38];
							break;
						case 39:
							nickHighlightColor = palette[39];
							break;
					}
					return;
				}
				else
					StyleConstants.setBackground(style, color);
		}

		/**
		 * Changes made through here mark the style modified. The text color (index 0) is also set
		 * on both font parents, and indexes 35 to 39 update their static copies.
		 */
		public boolean setForeground(Color fg) {
			if (super.setForeground(fg)) {
				switch (index) {
					case 0:
						fixedStyle.setForeground(fg);
						propStyle.setForeground(fg);
						break;

					case 35:
						nickColor = fg;
						break;

					case 36:
						nickTextColor = fg;
						break;

					case 37:
						channelColor = fg;
						break;

					case 38:
						nickListColor = fg;
						break;

					case 39:
						nickHighlightColor = fg;
						break;
				}
				return true;
			}
			return false;
		}

		/**
		 * The background (index 1) also goes to both font parents and to each registered
		 * component.
		 */
		public final boolean setBackground2(Color bg) {
			if (super.setBackground2(bg)) {
				if (index == 1) {
					fixedStyle.setBackground2(bg);
					propStyle.setBackground2(bg);
					setComponentsBackground(bg);
				}
				return true;
			}
			return false;
		}

		private boolean isForegroundMode() {
			if (index != 1)
				return true;
			return false;
		}
	}

	/**
	 * One of the three parent styles (default, fixed, proportional). It starts with palette colors
	 * 0 and 1 and a 14-point Monospaced or SansSerif font.
	 */
	public static final class FontStyle extends StyleHolder {
		private boolean fixedWidth;

		public FontStyle(Style style, boolean fixedWidth) {
			super(style, 0xC | (fixedWidth ? 1 : 2));
			this.fixedWidth = fixedWidth;
			applyFont(style, 15);
		}

		private void applyFont(Style style, int mask) {
			if ((mask & 0xC) == 12) {
				StyleConstants.setForeground(style, palette[0]);
				StyleConstants.setBackground(style, palette[1]);
			}

			if ((mask & 0x3) == 3) {
				StyleConstants.setFontFamily(style, fixedWidth ? "Monospaced" : "SansSerif");
				StyleConstants.setFontSize(style, 14);
			}
		}

		public final String getName() {
			if (fixedWidth)
				return "fixedfont";
			return "propfont";
		}

		public final String getLabel() {
			return null;
		}
	}

	/**
	 * Bold, 12-point text in its palette color, based on propStyle.
	 */
	public static final class HeaderStyle extends DerivedStyle {
		public HeaderStyle(int index) {
			super(4, index);
			applyHeaderStyle(style, 15);
		}

		private void applyHeaderStyle(Style style, int mask) {
			if ((mask & 0xC) == 12)
				StyleConstants.setForeground(style, palette[index]);

			if ((mask & 0x3) == 3) {
				StyleConstants.setBold(style, true);
				StyleConstants.setFontSize(style, Math.max(12, 2));
			}
		}

		/**
		 * Always bold, two points under the requested size and never below 2: a request for 14
		 * gives 12.
		 */
		public final boolean setFontDetails(String family, int size, boolean italic, boolean bold) {
			return super.setFontDetails(family, Math.max(size - 2, 2), italic, true);
		}
	}

	public static final class LinkStyle extends ThemeStyle {
		public LinkStyle(int index) {
			super(index);
		}

		/**
		 * linkColor mirrors this style's foreground.
		 */
		public final void applyStyle(Style style, int mask) {
			super.applyStyle(style, mask);

			if ((mask & 0xC) == 12)
				linkColor = getForeground();
		}

		public final boolean setForeground(Color fg) {
			if (super.setForeground(fg)) {
				linkColor = fg;
				return true;
			}
			return false;
		}
	}

	public static final class UnderlineStyle extends ThemeStyle {
		public UnderlineStyle(int index) {
			super(index);
		}

		/**
		 * Adds underline and mirrors the foreground into linkUnderlineColor.
		 */
		public final void applyStyle(Style style, int mask) {
			super.applyStyle(style, mask);

			if ((mask & 0x3) == 3)
				StyleConstants.setUnderline(style, true);

			if ((mask & 0xC) == 12)
				linkUnderlineColor = getForeground();
		}

		public final boolean setForeground(Color fg) {
			if (super.setForeground(fg)) {
				linkUnderlineColor = fg;
				return true;
			}
			return false;
		}
	}

	public static final class BoldStyle extends ThemeStyle {
		public BoldStyle(int index) {
			super(index);
		}

		/**
		 * Bold is set before the theme colors, and setFontDetails keeps the style bold whatever is
		 * asked.
		 */
		public final void applyStyle(Style style, int mask) {
			if ((mask & 0x3) == 3)
				StyleConstants.setBold(style, true);
			super.applyStyle(style, mask);
		}

		public final boolean setFontDetails(String family, int size, boolean italic, boolean bold) {
			return super.setFontDetails(family, size, italic, true);
		}
	}

	/**
	 * A style with a palette index; its name and label come from styleNames elements 2*index and
	 * 2*index+1.
	 */
	public static abstract class StyleEntry extends StyleHolder {
		public int index;

		public StyleEntry(Style style, int flags, int index) {
			super(style, flags);
			this.index = index;
		}

		public final String getName() {
			return styleNames[2 * index];
		}

		public final String getLabel() {
			return styleNames[2 * index + 1];
		}
	}

	/**
	 * Wraps one Style with its flags, where bit 8 marks a background style. The modified flag
	 * tells writeStyles what to save.
	 */
	public static abstract class StyleHolder {
		public Style style;
		private int flags;
		public boolean modified;

		public StyleHolder(Style given, int newFlags) {
			modified = false;
			style = given;
			flags = newFlags;
		}

		public final boolean isBackgroundStyle() {
			if ((flags & 8) == 8)
				return true;
			return false;
		}

		public abstract String getName();

		public abstract String getLabel();

		public final Color getForeground() {
			return StyleConstants.getForeground(style);
		}

		/**
		 * Returns false, and leaves modified alone, when the color is unchanged.
		 */
		public boolean setForeground(Color v) {
			Color current = getForeground();
			if (StringUtil.equalsNullSafe(current, v))
				return false;
			StyleConstants.setForeground(style, v);
			modified = true;
			return true;
		}

		public final Color getBackground() {
			return StyleConstants.getBackground(style);
		}

		public boolean setBackground2(Color v) {
			Color current = getBackground();
			if (StringUtil.equalsNullSafe(current, v))
				return false;
			StyleConstants.setBackground(style, v);
			modified = true;
			return true;
		}

		public final boolean setFont(Font v) {
			return setFontDetails(v.getFamily(), v.getSize(), v.isItalic(), v.isBold());
		}

		/**
		 * Sets all four font attributes at once and returns false when they already match. Unlike
		 * the color setters, it doesn't set modified.
		 */
		public boolean setFontDetails(String family, int size, boolean italic, boolean bold) {
			if (StringUtil.equalsNullSafe(StyleConstants.getFontFamily(style), family) && 
			    StyleConstants.getFontSize(style) == size &&
			    StyleConstants.isItalic(style) == italic &&
			    StyleConstants.isBold(style) == bold)
				return false;

			StyleConstants.setFontFamily(style, family);
			StyleConstants.setFontSize(style, size);
			StyleConstants.setItalic(style, italic);
			StyleConstants.setBold(style, bold);
			return true;
		}
	}
}
