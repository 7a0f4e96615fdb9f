package app.util;

import java.util.Arrays;
import java.util.Base64;

/* Base64 text encoding of the Blowfish text formats (no line breaks). The int is the number of
 * input bytes to use, -1 for all; decoding stops at the first zero byte (the block padding).
 * decode returns null for input that is not Base64.
 */
public final class Compression extends BaseCodec {

  public static byte[] encode(byte[] data) {
    return encode(data, -1);
  }

  public static byte[] encode(byte[] data, int len) {
    return Base64.getEncoder().encode((len < 0) ? data : Arrays.copyOf(data, len));
  }

  public static byte[] decode(byte[] data) {
    return decode(data, -1);
  }

  public static byte[] decode(byte[] data, int len) {
    int end = 0;
    while ((end < data.length) && (end != len) && (data[end] != 0)) end++;
    try {
      return Base64.getDecoder().decode(Arrays.copyOf(data, end));
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }
}
