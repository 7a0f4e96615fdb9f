/*
 * Reads an entire Reader into one char array and hands it over through a ValueHolder from
 * loadInput, returning 1 on success and 3 when reading throws. With keepCache the array is kept
 * and returned on later calls without reading again; otherwise it is dropped after each handover.
 * There is no base URL or base directory for this source.
 */
package app.net;

import app.Log;
import app.util.MutableString;
import app.util.ValueHolder;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

public final class ReaderSource extends XmlParser {
	private Reader reader;

	private boolean keepCache;

	private boolean closeReader;

	private char[] cache = null;

	public ReaderSource(Reader reader, boolean keepCache, boolean closeReader) {
		this.reader = reader;

		this.keepCache = keepCache;

		this.closeReader = closeReader;

		cache = null;
	}

	protected final int loadInput(ValueHolder value) {
		int length = 0;

		// A kept array, whether read earlier or set through setText, is returned without touching
		// the reader.
		if (keepCache && this.cache != null) {
			value.value = this.cache;

			return 1;
		}

		try {
			Vector chunks = new Vector();

			char[] buffer = new char[8192];

			int count;

			// Each read is copied into its own array because the buffer is reused; 8192 plus 100
			// characters gives two chunks and a final array of 8292.
			while ((count = reader.read(buffer)) > 0) {
				length += count;

				char[] chunk = new char[count];

				System.arraycopy(buffer, 0, chunk, 0, count);

				chunks.addElement(chunk);
			}

			// An empty reader gives a zero-length array and still returns 1.
			this.cache = new char[length];

			int index = 0;

			for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
				char[] chunk;

				int chunkLength = (chunk = (char[]) chunks.elementAt(chunkIndex)).length;

				System.arraycopy(chunk, 0, this.cache, index, chunkLength);

				index += chunkLength;
			}
		} catch (Exception e) {
			if (Log.verbose) {
				e.printStackTrace();
			}

			return 3;
		} finally {
			// Runs on success and on failure; errors from close are ignored.
			if (closeReader) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}

		}

		value.value = this.cache;

		if (!keepCache) {
			this.cache = null;
		}

		return 1;
	}

	public final URL getBaseUrl() {
		return null;
	}

	protected final boolean resolveBaseDir(MutableString value) {
		return false;
	}

	public final String getText2() {
		if (this.cache == null) {
			return null;
		}

		return new String(this.cache);
	}

	/**
	 * With keepCache set, the next loadInput returns this text instead of reading.
	 */
	public final void setText(String value) {
		this.cache = value.toCharArray();
	}
}
