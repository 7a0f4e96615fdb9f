/*
 * Downloads the whole content of a URL into one char array and hands it over through a ValueHolder
 * from loadInput, returning 1 on success and 3 on failure or empty content. The input is decoded
 * with the given encoding, or the platform default when it is null. With keepCache the array is
 * returned again on later calls without a new download. getBaseUrl exposes the source URL.
 */
package app.net;

import app.Log;
import app.util.MutableString;
import app.util.ValueHolder;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public final class UrlSource extends XmlParser {
	private URL url;

	private boolean keepCache;

	private String encoding;

	private char[] cache = null;

	public UrlSource(URL url, boolean keepCache, String encoding) {
		this.url = url;

		this.keepCache = keepCache;

		this.encoding = encoding;

		cache = null;
	}

	protected final int loadInput(ValueHolder value) {
		int length = 0;

		// A kept array is returned without opening a new connection.
		if (keepCache && cache != null) {
			value.value = cache;

			return 1;
		}

		BufferedReader reader = null;

		try {
			URLConnection connection = url.openConnection();

			int bufferSize = 4096;

			// An encoding name that InputStreamReader rejects throws here and ends in return 3.
			if (encoding != null) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding), bufferSize);
			} else {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), bufferSize);
			}

			long contentLength;

			// Only a reported length of exactly zero stops here; an unknown length of -1 goes on
			// to read.
			if ((contentLength = connection.getContentLength()) == 0L) {
				return 3;
			}

			Vector chunks = new Vector();

			char[] buffer = new char[8192];

			int count;

			while ((count = reader.read(buffer)) > 0) {
				length += count;

				char[] chunk = new char[count];

				System.arraycopy(buffer, 0, chunk, 0, count);

				chunks.addElement(chunk);
			}

			// Unlike ReaderSource, a stream that yields no characters counts as a failure.
			if (length == 0) {
				return 3;
			}

			cache = new char[length];

			int index = 0;

			for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
				char[] chunk;

				int chunkLength = (chunk = (char[]) chunks.elementAt(chunkIndex)).length;

				System.arraycopy(chunk, 0, cache, index, chunkLength);

				index += chunkLength;
			}
		} catch (Exception e) {
			if (Log.verbose) {
				e.printStackTrace();
			}

			return 3;
		} finally {
			// The reader is closed after every outcome, including the early returns inside the
			// try; errors from close are ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}

		}

		value.value = cache;

		if (!keepCache) {
			cache = null;
		}

		return 1;
	}

	public final URL getBaseUrl() {
		return url;
	}

	/**
	 * Leaves the passed string cleared and reports that no base directory was resolved.
	 */
	protected final boolean resolveBaseDir(MutableString value) {
		value.clear();

		return false;
	}
}
