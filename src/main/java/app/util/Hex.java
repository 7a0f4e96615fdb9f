/*
 * Converts byte arrays to upper-case hex text and back. encode writes two digits per byte and
 * breaks lines every 60 characters with CRLF. decode accepts either case and skips CR, LF and
 * space. It returns null on any other character or an odd digit count. Decoded bytes are gathered
 * in 1024-byte chunks and joined only at the end.
 */
package app.util;

import java.util.Vector;

/* Hex encoding and decoding of byte arrays (upper case output, wrapped lines).
 */
public final class Hex extends BaseCodec {
  private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

  public Hex() {
  }

  public static String encode(byte[] arr) {
    // Example: 31 bytes give 62 digits, written as 60 digits, CRLF, then 2 digits. Nothing is
    // appended after the last digit.
    return encodeWrapped(arr, 60, "\r\n", null);
  }

  /**
   * lineLen is clamped to 1..60. A break is written only when another digit follows, so the output
   * never ends with lineEnd. When vLines is non-null, it receives every line without its line end,
   * including the final one, which is empty for empty input.
   */
  private static String encodeWrapped(byte[] bytes, int lineLen, String lineEnd, Vector<String> vLines) {
    if (bytes == null) return null;
    if (lineEnd == null) lineEnd = "";
    if (lineLen > 60) lineLen = 60;
    else if (lineLen < 1) lineLen = 1;
    StringBuffer strBuffer = new StringBuffer();
    int mark = 0;
    int p = 0;
    for (int i = 0; i < bytes.length; i++) {
      byte byteVal = bytes[i];
      // Checked before the high digit of each byte.
      if (p == lineLen) {
        if (vLines != null) vLines.addElement(strBuffer.substring(mark));
        strBuffer.append(lineEnd);
        mark = strBuffer.length();
        p = 0;
      }
      strBuffer.append(hexDigits[((byteVal & 0xF0) >> 4)]);
      p++;
      // Checked again between the two digits, so an odd lineLen can split a byte's digits across
      // lines.
      if (p == lineLen) {
        if (vLines != null) vLines.addElement(strBuffer.substring(mark));
        strBuffer.append(lineEnd);
        mark = strBuffer.length();
        p = 0;
      }
      strBuffer.append(hexDigits[(byteVal & 0x0F)]);
      p++;
    }
    if (vLines != null) vLines.addElement(strBuffer.substring(mark));
    String hexChars = strBuffer.toString();
    return hexChars;
  }

  public static byte[] decode(String hexStr) {
    if (hexStr == null) return null;
    int strLen = hexStr.length();
    final int BUFF_SIZE = 1024;
    byte[] buf = new byte[BUFF_SIZE];
    int p = 0;
    Vector<byte[]> vBufs = null;
    // True when the next digit is a byte's high nibble.
    boolean msb = true;
    for (int i = 0; i < strLen; i++) {
      char c = hexStr.charAt(i);
      int n;
      switch (c) {
        case '\r':
        case '\n':
        case ' ':
          continue;
        case '0':
          n = 0;
          break;
        case '1':
          n = 1;
          break;
        case '2':
          n = 2;
          break;
        case '3':
          n = 3;
          break;
        case '4':
          n = 4;
          break;
        case '5':
          n = 5;
          break;
        case '6':
          n = 6;
          break;
        case '7':
          n = 7;
          break;
        case '8':
          n = 8;
          break;
        case '9':
          n = 9;
          break;
        case 'a':
        case 'A':
          n = 10;
          break;
        case 'b':
        case 'B':
          n = 11;
          break;
        case 'c':
        case 'C':
          n = 12;
          break;
        case 'd':
        case 'D':
          n = 13;
          break;
        case 'e':
        case 'E':
          n = 14;
          break;
        case 'f':
        case 'F':
          n = 15;
          break;
        default:
          return null;
      }
      // A full chunk is stored only when another digit arrives. For example, exactly 2048 digits
      // fill buf with p equal to 1024, and buf is returned directly below.
      if (p == buf.length) {
        if (vBufs == null) {
          vBufs = new Vector<byte[]>();
        }
        vBufs.addElement(buf);
        buf = new byte[BUFF_SIZE];
        p = 0;
      }
      if (msb) {
        // The high nibble overwrites the slot, and the low nibble is ORed in later, which advances
        // p.
        buf[p] = (byte) (n << 4);
        msb = false;
      }
      else {
        buf[p] |= n;
        msb = true;
        p++;
      }
    }
    // Example: "ABC" leaves msb false and returns null.
    if (!msb) return null; // matching nybble missing
    if (vBufs == null) {
      if (p == buf.length) return buf;
      byte[] arr = new byte[p];
      System.arraycopy(buf, 0, arr, 0, p);
      return arr;
    }
    // The total length is full chunks times 1024 plus the bytes in the current chunk.
    byte[] arr = new byte[((vBufs.size() * BUFF_SIZE) + p)];
    int pos = 0;
    for (int i = 0; i < vBufs.size(); i++) {
      byte[] vBuf = (byte[]) vBufs.elementAt(i);
      System.arraycopy(vBuf, 0, arr, pos, vBuf.length);
      pos += vBuf.length;
    }
    System.arraycopy(buf, 0, arr, pos, p);
    return arr;
  }
}
