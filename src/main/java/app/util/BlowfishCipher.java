/*
 * Offers string and byte helpers over the inherited BlockCipher that work in 8-byte blocks. Input
 * is zero-padded to a multiple of 8 and run through the inherited encryptBlocks or decryptBlocks.
 * String results have up to seven trailing zero bytes trimmed. encryptString packs text
 * (compressed or as ISO-8859-1), pads it and runs processPadded. decryptString goes the other way
 * through encryptToBytes and processBlocks, then unpacks. The key comes from a string's bytes in
 * the given charset, and the block-processing methods are synchronized on the instance.
 */
package app.util;

import app.Log;

public class BlowfishCipher extends BlockCipher {

  public BlowfishCipher(String key, String charSet, int direction) throws Exception {
    super(direction);
    // A null key skips key setup here, leaving it to a later setKey call.
    if (key == null) return;
    setKey(key, charSet);
  }

  public static boolean isEncrypted(String data, String charSet) {
    // Null or empty data, or an unsupported charset, gives false. Otherwise the answer is whatever
    // the inherited hasValidLength says about the encoded bytes.
    if ((data == null) || (data.length() == 0)) return false;
    try {
      byte[] buf = data.getBytes(charSet);
      return hasValidLength(buf);
    }
    catch (Exception e) {
      // unsupported charset
      return false;
    }
  }

  public final void setKey(String key, String charSet) throws Exception {
    setCipherBytes(key.getBytes(charSet));
  }

  public final byte[] encryptToBytes(String data, String charSet, int direction) throws Exception {
    if (data == null) return null;
    return processBlocks(data.getBytes(charSet), direction, false);
  }

  /**
   * Example: 13 bytes give rem 5 and padLen 3, which makes a 16-byte padded copy. When the input
   * is already aligned and preserve is true, a separate output array leaves the caller's array
   * untouched. Otherwise the result is written over data and returned.
   */
  public final synchronized byte[] processBlocks(byte[] data, int direction, boolean preserve) throws Exception {
    // make sure the data to be encrypted fits into blocks of 8 bytes
    int rem;
    if ((rem = (data.length % 8)) > 0) {
      int padLen = 8 - rem;
      byte[] padded = new byte[data.length + padLen];
      System.arraycopy(data, 0, padded, 0, data.length);
      data = padded;
      // the padded copy is new, so it can be processed in place
      preserve = false;
    }
    byte[] encBuf = (preserve) ? new byte[data.length] : data;
    encryptBlocks(data, encBuf, direction);
    return encBuf;
  }

  /**
   * Pads exactly like processBlocks, but runs decryptBlocks instead of encryptBlocks.
   */
  public final synchronized byte[] processPadded(byte[] data, int direction, boolean preserve) throws Exception {
    // make sure the data to be encrypted fits into blocks of 8 bytes
    int rem = (data.length % 8);
    if (rem > 0) {
      int padLen = 8 - rem;
      byte[] padded = new byte[data.length + padLen];
      System.arraycopy(data, 0, padded, 0, data.length);
      data = padded;
      // the padded copy is new, so it can be processed in place
      preserve = false;
    }
    byte[] encBuf = (preserve) ? new byte[data.length] : data;
    decryptBlocks(data, encBuf, direction);
    return encBuf;
  }

  /*
   *  unpackMode 0: result is decompressed and decoded with charSet, 1: result is decoded as ISO-8859-1
   */
  public final synchronized String decryptString(String data, String charSet, int unpackMode, int direction) {
    if (data == null) return null;
    byte[] dec = null;
    try {
      dec = encryptToBytes(data, charSet, direction);
    }
    catch (Exception e) {
      if (Log.verbose) e.printStackTrace();
      return null;
    }
    // An unpackMode other than 0 or 1 falls through to return null.
    switch (unpackMode) {
      case 0:
        byte[] unpacked;
        // A null result from Compression.decode is treated as failure and returned as null.
        if ((unpacked = Compression.decode(dec, -1)) == null) return null;
        try {
          return new String(unpacked, charSet);
        }
        catch (Exception e) {
          if (Log.verbose) e.printStackTrace();
          return null;
        }
      case 1:
        try {
          // Cuts off the zero padding added before encryption, then reads one char per byte.
          return new String(dec, 0, trimmedLength(dec), "ISO-8859-1");
        }
        catch (Exception e) {
          if (Log.verbose) e.printStackTrace();
          return null;
        }
    }
    return null;
  }

  /*
   *  packMode 0: string is encoded with charSet and compressed, 1: string is encoded as ISO-8859-1
   */
  public final synchronized String encryptString(String data, String charSet, int packMode, int direction) {
    if (data == null) return null;
    byte[] packed = null;
    // Any packMode other than 0 or 1 returns null before any encryption is attempted.
    switch (packMode) {
      case 0:
        try {
          packed = Compression.encode(data.getBytes(charSet));
        }
        catch (Exception e) {
          if (Log.verbose) e.printStackTrace();
          return null;
        }
        break;
      case 1:
        try {
          packed = data.getBytes("ISO-8859-1");
        }
        catch (Exception e) {
          if (Log.verbose) e.printStackTrace();
          return null;
        }
        break;
      default:
        return null;
    }
    byte[] packedEnc = null;
    try {
      packedEnc = processPadded(packed, direction, false);
    }
    catch (Exception e) {
      if (Log.verbose) e.printStackTrace();
      return null;
    }
    // Drops trailing zero bytes from the last block before building the result string.
    int len = trimmedLength(packedEnc);
    try {
      return new String(packedEnc, 0, len, charSet);
    }
    catch (Exception e) {
      if (Log.verbose) e.printStackTrace();
      return null;
    }
  }

  // length without up to 7 trailing zero bytes
  public static int trimmedLength(byte[] pad) {
    int pos = pad.length - 1;
    int k = 0;
    while ((pos > 0) && (pad[pos] == 0)) {
      pos--;
      if (++k == 7) break;
    }
    return pos + 1;
  }

  public static String getAlgorithm() {
    return "Blowfish";
  }

}
