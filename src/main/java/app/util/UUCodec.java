package app.util;

import app.Log;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Uuencode codec. Each line starts with a length character (32 plus the byte count, with a zero
 * count written as a backtick), followed by groups of four characters that each carry three bytes.
 */
public final class UUCodec extends BaseCodec {

	// Public Methods
	/**
	 * Encode string with uuencode
	 * 
	 * @param str
	 *            Source string
	 * @param enc
	 *            Encoding
	 * @param breaks
	 *            Line breaks
	 */

	public static String encodeString(String str, String enc, Vector breaks) {

		// Encode the string into an array of bytes.
		try {
			// The string becomes bytes in the caller's charset, and the encoded output is pure
			// ASCII. An unsupported charset yields null.
			byte src[] = encodeBytes(str.getBytes(enc), breaks);
			if (src == null)
				return null;

			// Convert the encoded byte array back to a string
			return new String(src, "US-ASCII");
		} catch (UnsupportedEncodingException ex) {
		}

		// Error encoding the string
		return null;
	}

	/**
	 * Encode bytes with uuencode
	 * 
	 * @param src
	 *            Source byte array
	 */
	public static byte[] encode(byte[] src) {
		// A line length of 61 is one length character plus 15 groups, so each full line carries 45
		// source bytes.
		return uuencode(src, 61, false, null, "\r\n", null);
	}

	private static byte[] encodeBytes(byte[] src, Vector breakBuf) {
		return uuencode(src, 61, false, null, "\r\n", breakBuf);
	}

	/**
	 * The returned bytes separate lines with lineFeed. When breakBuf is given, it also receives
	 * each line separately, without line feeds.
	 */
	private static byte[] uuencode(byte[] src, int lineLen, boolean wantHead, String fileName, String lineFeed,
			Vector breakBuf) {
		// Validate
		if (src == null)
			return null;

		if (lineFeed == null)
			lineFeed = "";

		int lineSrcBytes;
		// Rounds the line length down to 1 + 4n. Example: lineLen 10 gives delta 1 and 9
		// characters, which is two groups or six bytes. The result is kept between 5 and 61
		// characters, one to fifteen groups.
		int lineSrcDelta = (lineLen - 1) % 4;

		// Adjust the line length
		if ((lineSrcBytes = lineLen - lineSrcDelta) > 61)
			lineSrcBytes = 61;
		else if (lineSrcBytes < 5)
			lineSrcBytes = 5;

		// Buffers
		Vector mimeBuf = null;

		int mimeBufLen = 0;
		int mimeBytesUsed = 0;
		int mimeLineOff = 0;
		int srcBytesLeft = src.length;
		int srcBytesRead = 0;

		byte mimeLine[] = new byte[lineSrcBytes];
		byte srcBytes[] = new byte[4];

		// Check for header and convert it to a byte array
		if (wantHead) {
			// Generate the "begin " line
			String hdr = "begin 644 " + (fileName == null ? "unknown.txt" : fileName);

			byte hdrBytes[];
			try {
				hdrBytes = hdr.getBytes("US-ASCII");
			} catch (Exception ex) {
				if (Log.verbose)
					ex.printStackTrace();

				return null;
			}

			// Add the header
			mimeBuf = new Vector();
			mimeBuf.addElement(hdrBytes);
			mimeBufLen = hdrBytes.length + lineFeed.length();
		}

		// Encode the data
		mimeLine[0] = 32;
		mimeLineOff = 1;

		while (srcBytesLeft > 0) {
			// Output the line once it is full
			if (mimeLineOff + 4 > mimeLine.length) {
				// Add the current line to the output buffer
				if (mimeBuf == null)
					mimeBuf = new Vector();

				// The array is buffered by reference, so setting its length character below still
				// reaches the buffered line. That is why a new array is allocated afterwards
				// instead of reusing this one.
				mimeBuf.addElement(mimeLine);
				mimeBufLen += mimeLine.length + lineFeed.length();

				// Set the line length
				mimeLine[0] += (byte) mimeBytesUsed;
				if (mimeLine[0] == 32)
					mimeLine[0] = 96;

				// Create the new line
				mimeLine = new byte[mimeLine.length];
				mimeLine[0] = (byte) 32;

				// Reset the offset
				mimeLineOff = 1;
				mimeBytesUsed = 0;
			}

			// Encode the group
			if (srcBytesLeft == 1) {
				// One source byte left
				srcBytes[0] = (byte) (32 + ((src[srcBytesRead] & 0xFC) >> 2));
				// A short final group is padded with zero bits. Those padding characters become
				// backticks below, and the length character tells the decoder to drop them.
				// Example: the single byte 0x41 becomes "00``" on a line whose length character is
				// '!'.
				srcBytes[1] = (byte) (32 + ((src[srcBytesRead] & 0x03) << 4));
				srcBytes[2] = (byte) 32;
				srcBytes[3] = (byte) 32;
				mimeBytesUsed += 1;
			} else if (srcBytesLeft == 2) {
				// Two source bytes left
				srcBytes[0] = (byte) (32 + ((src[srcBytesRead] & 0xFC) >> 2));
				srcBytes[1] = (byte) (32 + (((src[srcBytesRead] & 0x03) << 4) | ((src[srcBytesRead + 1] & 0xF0) >> 4)));
				srcBytes[2] = (byte) (32 + ((src[srcBytesRead + 1] & 0x0F) << 2));
				srcBytes[3] = (byte) 32;
				mimeBytesUsed += 2;
			} else {
				// Full group of three source bytes
				srcBytes[0] = (byte) (32 + ((src[srcBytesRead] & 0xFC) >> 2));
				srcBytes[1] = (byte) (32 + (((src[srcBytesRead] & 0x03) << 4) | ((src[srcBytesRead + 1] & 0xF0) >> 4)));
				srcBytes[2] = (byte) (32 + (((src[srcBytesRead + 1] & 0x0F) << 2) | ((src[srcBytesRead + 2] & 0xC0) >> 6)));
				srcBytes[3] = (byte) (32 + (src[srcBytesRead + 2] & 0x3F));
				mimeBytesUsed += 3;
			}

			// Replace all spaces with backticks (`)
			if (srcBytes[0] == 32)
				srcBytes[0] = 96;
			if (srcBytes[1] == 32)
				srcBytes[1] = 96;
			if (srcBytes[2] == 32)
				srcBytes[2] = 96;
			if (srcBytes[3] == 32)
				srcBytes[3] = 96;

			// Add the bytes to the buffer
			System.arraycopy(srcBytes, 0, mimeLine, mimeLineOff, 4);
			mimeLineOff += 4;

			// Adjust the source pointers
			srcBytesLeft -= 3;
			srcBytesRead += 3;
		}

		// Adjust the line length
		mimeLine[0] += (byte) mimeBytesUsed;
		// For empty input the count stays zero, so the whole output is a single backtick.
		if (mimeLine[0] == 32)
			mimeLine[0] = 96;

		// Check to see if we are creating the header and footer
		if (wantHead) {
			// Add any data left over after encoding
			if (mimeLineOff > 0) {
				byte mimeLeftOver[] = new byte[mimeLineOff];
				System.arraycopy(mimeLine, 0, mimeLeftOver, 0, mimeLineOff);

				// Add the leftover data to the buffer
				mimeBuf.addElement(mimeLeftOver);
				mimeBufLen += mimeLineOff + lineFeed.length();
			}

			// Use the "end" footer
			String footer = "end";
			byte footerBytes[];
			try {
				footerBytes = footer.getBytes("US-ASCII");
			} catch (Exception ex) {
				if (Log.verbose)
					ex.printStackTrace();

				return null;
			}

			// Add the footer
			System.arraycopy(footerBytes, 0, mimeLine, 0, footerBytes.length);
			mimeLineOff = footerBytes.length;
		}

		// Check to see if there was any leading data before the final line
		if (mimeBuf == null) {
			// A single line that is exactly full is returned as the line array itself, without a
			// copy.
			if (mimeLineOff == mimeLine.length) {
				if (breakBuf != null)
					breakBuf.addElement(mimeLine);

				return mimeLine;
			}

			byte outBytes[] = new byte[mimeLineOff];
			System.arraycopy(mimeLine, 0, outBytes, 0, mimeLineOff);

			if (breakBuf != null)
				breakBuf.addElement(outBytes);

			return outBytes;
		}

		// Join the buffered lines with the line feed
		int i;
		// mimeBufLen already counts a line feed after every buffered line; the last line gets
		// none.
		byte outBytes[] = new byte[mimeBufLen + mimeLineOff];
		mimeBufLen = 0;

		// For each element in the buffer
		for (i = 0; i < mimeBuf.size(); i++) {
			// Get this buffer piece
			byte oneBuf[] = (byte[]) mimeBuf.elementAt(i);
			System.arraycopy(oneBuf, 0, outBytes, mimeBufLen, oneBuf.length);
			mimeBufLen += oneBuf.length;

			// Add the line break characters
			for (int di = 0; di < lineFeed.length(); di++) {
				// Each line feed character is written as one byte, which holds for the ASCII
				// "\r\n".
				outBytes[mimeBufLen] = (byte) lineFeed.charAt(di);
				mimeBufLen++;
			}
		}

		// Add the last line
		System.arraycopy(mimeLine, 0, outBytes, mimeBufLen, mimeLineOff);

		if (breakBuf != null) {
			// Add the elements from the line buffer and the last line
			breakBuf.addAll(mimeBuf);

			// Add the element from the last line
			if (mimeLineOff > 0) {
				byte oneLine[] = new byte[mimeLineOff];
				System.arraycopy(mimeLine, 0, oneLine, 0, mimeLineOff);
				breakBuf.addElement(oneLine);
			}
		}
		return outBytes;
	}

	public static String decodeString(String str, String enc) {
		// Decode the string into an array of bytes.
		try {
			// The input must be ASCII text; the decoded bytes are read back with the caller's
			// charset.
			byte src[] = decode(str.getBytes("US-ASCII"));
			if (src == null)
				return null;

			// Convert the decoded byte array back to a string
			return new String(src, enc);
		} catch (UnsupportedEncodingException ex) {
		}

		// Error decoding the string
		return null;
	}

	// Static data
	private static final String ENDING = "end";
	private static final String BEGINNING = "begin ";

	/**
	 * Returns false when the pattern would run past the end of arr.
	 */
	private static boolean regionMatches(byte[] arr, int start, byte[] chars) {
		if (start + chars.length > arr.length)
			return false;

		// For each character to match
		for (int i = 0; i < chars.length; i++)
			if (arr[start + i] != chars[i])
				return false;

		return true;
	}

	private static boolean isDigit(byte b) {
		if (b < '0' || b > '9')
			return false;

		return true;
	}

	// Decode bytes with uudecode
	public static byte[] decode(byte[] src) {
		// Returns null for null or empty input, for a malformed header, for a byte below space, or
		// when the data ends inside a group or before a line's count is used up.
		return decodeImpl(src, null, null);
	}

	// Decodes the data and reports the file mode and name of an optional "begin" header
	private static byte[] decodeImpl(byte[] src, MutableString mode, MutableString fileName) {
		// Validate
		if (src == null || src.length == 0)
			return null;

		// Set default return values
		if (mode != null)
			mode.value = null;

		if (fileName != null)
			fileName.value = null;

		// Buffers
		Vector mimeBuf = null;

		int mimeBufLen = 0;
		int mimeBufOff = 0;
		int mimeBytesUsed = 0;
		int mimeLineOff = 0;
		int srcBytesLeft = src.length;
		int srcBytesRead = 0;
		int uuLineLen = 0;
		boolean uuDecodeLine = true;

		byte uuLineBuf[] = new byte[1024];
		byte srcBytes[] = new byte[4];
		byte decBytes[] = new byte[3];

		// Check for header
		boolean hadHead = false;

		byte endBytes[];
		try {
			// Footer bytes
			endBytes = ENDING.getBytes("US-ASCII");

			// Skip any white space at the beginning
			while ((mimeLineOff < src.length) && (src[mimeLineOff] & 255) == 32)
				mimeLineOff++;

			byte beginBytes[] = BEGINNING.getBytes("US-ASCII");
			// An optional "begin <mode> <name>" line, after leading spaces, is parsed and skipped.
			// Example: "begin 644 a.txt" gives mode "644" and name "a.txt".
			if (regionMatches(src, mimeLineOff, beginBytes)) {
				// Skip the string
				hadHead = true;
				mimeLineOff += beginBytes.length;

				// Skip the spaces after the begin string
				while ((mimeLineOff < src.length) && (src[mimeLineOff] & 255) == 32)
					mimeLineOff++;

				// Get file mode
				int modeStart = mimeLineOff;

				// Get the numeric part of the file mode
				while (mimeLineOff < src.length && isDigit(src[mimeLineOff]))
					mimeLineOff++;

				int modeEnd = mimeLineOff;
				// The mode must be exactly three digits, otherwise decoding fails.
				if (mimeLineOff - modeStart != 3)
					return null;

				// Set the file mode
				if (mode != null)
					mode.value = new String(src, modeStart, 3);

				// Skip the space after the numeric file mode
				while ((mimeLineOff < src.length) && (src[mimeLineOff] & 255) == 32)
					mimeLineOff++;

				int nameStart = mimeLineOff;

				// Get the file name
				while ((mimeLineOff < src.length) && ("\r\n".indexOf((byte) (src[mimeLineOff] & 255)) == -1))
					mimeLineOff++;

				// Set the end position
				int nameEnd = mimeLineOff;

				// Set the file name
				if (fileName != null)
					fileName.value = new String(src, nameStart, (nameEnd - nameStart));

				// Advance past any line break characters
				while ((mimeLineOff < src.length) && ("\r\n".indexOf((byte) (src[mimeLineOff] & 255)) != -1))
					mimeLineOff++;

				// Adjust the length of the data to be decoded
				srcBytesRead += mimeLineOff;
				srcBytesLeft -= mimeLineOff;
			}
		} catch (Exception ex) {
			if (Log.verbose)
				ex.printStackTrace();

			// Error decoding the data
			return null;
		}

		// Decode the data into the target bytes
		while (srcBytesLeft > 0) {
			// Read and advance past any line break characters
			char cr = (char) src[srcBytesRead];
			// Line breaks are skipped anywhere, so they never count as data or as a length
			// character.
			if (cr == '\n' || cr == '\r') {
				srcBytesRead++;
				srcBytesLeft--;
				continue;
			}

			// Convert byte to character
			int c;

			// Translate a "line length" backtick character to a space
			if (src[srcBytesRead] == '`')
				c = 0;
			else
				c = src[srcBytesRead] - 32;

			// Bytes below space are rejected, and so are bytes of 128 or more, since Java bytes
			// are signed.
			if (c < 0)
				return null;

			// Check for the first line character
			if (uuDecodeLine) {
				// Set the flag
				uuDecodeLine = false;

				// Check for the last line
				int endIdx = 0;

				// "end" closes the data only after a "begin" header, and only when followed by a
				// line break or the end of input.
				if (hadHead && regionMatches(src, srcBytesRead, endBytes)) {
					// Get the end offset and check if there is anything after
					// the end of the string
					endIdx = srcBytesRead + endBytes.length;

					if (endIdx >= src.length || "\r\n".indexOf((char) src[endIdx]) != -1)
						// This is the very end (has to be followed by a line
						// break or the end of the data)
						break;
				}

				// Get the number of bytes on this line that we should decode
				uuLineLen = c;

				// A zero-length line ends decoding; anything after it is ignored.
				if (uuLineLen == 0)
					// At the end
					break;

				srcBytesRead += 1;
				srcBytesLeft -= 1;
				continue;
			}

			// Store the 6-bit value
			srcBytes[mimeBytesUsed] = (byte) c;
			mimeBytesUsed += 1;

			// Every four 6-bit values make three decoded bytes
			if (mimeBytesUsed == 4) {
				// Decode the group
				decBytes[0] = (byte) ((srcBytes[0] << 2) | ((srcBytes[1] >> 4) & 3));
				decBytes[1] = (byte) (((srcBytes[1] << 4) & 240) | ((srcBytes[2] >> 2) & 15));
				decBytes[2] = (byte) (((srcBytes[2] << 6) & 192) | (srcBytes[3]));

				mimeBytesUsed = 0;
				// The last group of a line may carry only one or two real bytes; its padding bytes
				// are dropped.
				int decodeBytesUsed = Math.min(uuLineLen, 3);

				// Check for length
				if ((mimeBufOff + decodeBytesUsed) > uuLineBuf.length) {
					int availBytes = 0;

					// Add filled-up buffer to the list
					if (mimeBuf == null)
						mimeBuf = new Vector();

					mimeBuf.addElement(uuLineBuf);
					availBytes = uuLineBuf.length - mimeBufOff;
					mimeBufLen += uuLineBuf.length;

					// Fill the rest of the full buffer, then start a new one
					if (availBytes > 0)
						System.arraycopy(decBytes, 0, uuLineBuf, mimeBufOff, availBytes);
					uuLineBuf = new byte[uuLineBuf.length];

					// Check how many bytes still need to be copied to the
					// buffer
					mimeBufOff = decodeBytesUsed - availBytes;
					if (mimeBufOff > 0)
						System.arraycopy(decBytes, availBytes, uuLineBuf, 0, mimeBufOff);
				} else {
					// Copy the decoded bytes into the line buffer
					System.arraycopy(decBytes, 0, uuLineBuf, mimeBufOff, decodeBytesUsed);
					mimeBufOff += decodeBytesUsed;
				}

				// Line complete; the next character is a line length
				if (uuLineLen <= 3) {
					uuLineLen = 0;
					uuDecodeLine = true;
				} else
					uuLineLen -= 3;
			}

			// Advance the index by one (one uuencoded character at a time)
			srcBytesRead += 1;
			srcBytesLeft--;
		}

		// Check to see if we decoded exactly
		if (mimeBytesUsed > 0 || uuLineLen > 0)
			return null;

		// Nothing was buffered before the current buffer
		if (mimeBuf == null) {
			// Exactly 1024 decoded bytes are returned as the chunk itself, without a copy.
			if (mimeBufOff == uuLineBuf.length)
				return uuLineBuf;

			byte outBytes[] = new byte[mimeBufOff];
			System.arraycopy(uuLineBuf, 0, outBytes, 0, mimeBufOff);
			return outBytes;
		}

		// Join the buffers
		byte outBytes[] = new byte[mimeBufLen + mimeBufOff];
		int byteIdx = 0;

		// For each element in the buffer
		for (int i = 0; i < mimeBuf.size(); i++) {
			// Get this buffer piece
			byte oneBuf[] = (byte[]) mimeBuf.elementAt(i);
			System.arraycopy(oneBuf, 0, outBytes, byteIdx, oneBuf.length);
			byteIdx += oneBuf.length;
		}

		System.arraycopy(uuLineBuf, 0, outBytes, byteIdx, mimeBufOff);
		return outBytes;
	}
}
