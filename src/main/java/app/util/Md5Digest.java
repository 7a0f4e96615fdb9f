/*
 * Computes MD5 hashes as lower-case hex. An instance hashes incrementally: update any number of
 * times, then hexDigest. The static md5Hex methods hash in one call and share one lazily created
 * MessageDigest under class-level locking.
 */
package app.util;

import app.Log;
import java.security.MessageDigest;

public final class Md5Digest {
  private MessageDigest digest;
  private byte[] hash;

  public Md5Digest() throws Exception {
    digest = MessageDigest.getInstance("MD5");
  }

  public final void update(byte[] buffer, int len) {
    // After the hash is cached, updates still reach the digest but no longer change what hexDigest
    // returns.
    if ((hash != null) && Log.verbose) {
      Log.log("MD5 was finished!");
    }
    digest.update(buffer, 0, len);
  }

  private byte[] computeHash() {
    // The first call finishes the digest, and the cached bytes are reused on every later call.
    if (hash != null) return hash;
    hash = digest.digest();
    return hash;
  }

  public final String hexDigest() {
    byte[] hash = computeHash();
    boolean useCapitals = false;
    return StringUtil.toHex(hash, useCapitals);
  }

  private static MessageDigest sharedDigest;

  /**
   * Returns null when MD5 is unavailable, and then the next call tries again.
   */
  private static synchronized MessageDigest getSharedDigest() {
    if (sharedDigest != null) return sharedDigest;
    try {
      sharedDigest = MessageDigest.getInstance("MD5");
    }
    catch (Exception e) {
      if (Log.verbose) e.printStackTrace();
      return null;
    }
    return sharedDigest;
  }

  public static String md5Hex(String s, String charSet) {
    byte[] hash = md5Bytes(s, charSet);
    boolean useCapitals = false;
    return StringUtil.toHex(hash, useCapitals);
  }

  public static String md5Hex(byte[] data) {
    byte[] hash = md5Digest(data);
    boolean useCapitals = false;
    return StringUtil.toHex(hash, useCapitals);
  }

  private static byte[] md5Bytes(String s, String charSet) {
    try {
      return md5Digest(s.getBytes(charSet));
    }
    catch (Exception e) {
      // An unsupported charset yields a null hash.
      return null;
    }
  }

  /**
   * Class-level synchronization gives the shared digest to one caller at a time, and digest()
   * resets it for the next call. Returns null when MD5 is unavailable.
   */
  private static synchronized byte[] md5Digest(byte[] data) {
    MessageDigest refDigest;
    if ((refDigest = getSharedDigest()) == null) return null;
    refDigest.update(data);
    return refDigest.digest();
  }
}
