package app.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* Blowfish block layer of BlowfishCipher, on the JCE "Blowfish" cipher without padding (callers pad
 * to 8-byte blocks). The int mode of the block methods is 0 for ECB and 1 for CBC with the IV of
 * setIv.
 */
public class BlockCipher {
  private int mode;
  private SecretKeySpec key;
  private byte[] iv = new byte[8];

  protected BlockCipher(int mode) {
    this.mode = mode;
  }

  // Blowfish takes keys of 1 to 56 bytes
  public static boolean hasValidLength(byte[] key) {
    return (key.length > 0) && (key.length <= 56);
  }

  public void setCipherBytes(byte[] keyBytes) throws Exception {
    SecretKeySpec spec = new SecretKeySpec(keyBytes, "Blowfish");
    // the key schedule runs here, so a key of a wrong length fails now
    Cipher.getInstance("Blowfish/ECB/NoPadding").init(Cipher.ENCRYPT_MODE, spec);
    key = spec;
  }

  public final void setMode(int mode) {
    this.mode = mode;
  }

  public final boolean isEcbMode() {
    return mode == 0;
  }

  public final void setIv(byte[] iv) {
    this.iv = iv;
  }

  public final byte[] getIv() {
    return iv;
  }

  public final byte[] createIv() {
    byte[] newIv = new byte[8];
    new SecureRandom().nextBytes(newIv);
    return newIv;
  }

  public final void encryptBlocks(byte[] in, byte[] out, int mode) throws Exception {
    process(in, out, mode, Cipher.ENCRYPT_MODE);
  }

  public final void decryptBlocks(byte[] in, byte[] out, int mode) throws Exception {
    process(in, out, mode, Cipher.DECRYPT_MODE);
  }

  private void process(byte[] in, byte[] out, int mode, int opMode) throws Exception {
    Cipher cipher;
    if (mode == 0) {
      cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
      cipher.init(opMode, key);
    }
    else {
      cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
      cipher.init(opMode, key, new IvParameterSpec(iv));
    }
    cipher.doFinal(in, 0, in.length, out, 0);
  }
}
