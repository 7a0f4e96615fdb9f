/*
 * Each round trip encrypts and decrypts a set of texts with both packings in one mode, and checks
 * that a second cipher built from the same key also decrypts them; another test checks that
 * changing the mode or the key changes the encrypted text.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Round trip of the Blowfish text layer in ECB (mode 0) and CBC (mode 1), with both packings. */
public class BlowfishCipherTest {

  private static final String CS = "ISO-8859-1";

  private static void roundTrip(int mode) throws Exception {
    BlowfishCipher cipher = new BlowfishCipher("a secret key", CS, mode);
    // The texts cover a single character, exactly eight bytes (one Blowfish block), several blocks
    // with non-ASCII Latin-1 characters, and the empty string.
    String[] texts = { "x", "exactly8", "a longer text that spans several blocks \u00e9\u00ff", "" };
    for (int i = 0; i < texts.length; i++) {
      for (int pack = 0; pack <= 1; pack++) {
        String enc = cipher.encryptString(texts[i], CS, pack, mode);
        assertNotNull(enc);
        // Empty text is not checked for differing from its encryption.
        if (texts[i].length() > 0) assertFalse(enc.equals(texts[i]));
        assertEquals(texts[i], cipher.decryptString(enc, CS, pack, mode));
        // another cipher with the same key reads it too
        assertEquals(texts[i], new BlowfishCipher("a secret key", CS, mode).decryptString(enc, CS, pack, mode));
      }
    }
  }

  @Test
  public void ecbRoundTrip() throws Exception {
    roundTrip(0);
  }

  @Test
  public void cbcRoundTrip() throws Exception {
    roundTrip(1);
  }

  @Test
  public void modesAndKeysGiveDifferentText() throws Exception {
    // The key and text are the same as the next line's, and only the mode differs.
    String ecb = new BlowfishCipher("k1", CS, 0).encryptString("same text here", CS, 0, 0);
    assertFalse(ecb.equals(new BlowfishCipher("k1", CS, 1).encryptString("same text here", CS, 0, 1)));
    assertFalse(ecb.equals(new BlowfishCipher("k2", CS, 0).encryptString("same text here", CS, 0, 0)));
  }
}
