/*
 * Checks the chat encryption layer: messages encrypted in ECB or CBC mode decrypt back to the same
 * text, and the raw stored form reads back with the same key.
 */
package app.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chat layer of Blowfish: "mcps"/"+OK" messages in ECB and CBC ("cbc:" keys), and stored keys. */
public class BlowfishCipherTest {

  @Test
  public void ecbAndCbcMessagesRoundTrip() throws Exception {
    BlowfishCipher ecb = new BlowfishCipher("secretkey");
    String sent = ecb.encrypt("hello, world \u00e9");
    // ECB output is "mcps " followed directly by the data, with no '*' at index 5.
    assertTrue(sent, sent.startsWith("mcps ") && sent.charAt(5) != '*');
    assertEquals("hello, world \u00e9", new BlowfishCipher("secretkey").decryptMessage(sent));
    // The "+OK " prefix is read the same way as "mcps ".
    assertEquals("hello, world \u00e9", ecb.decryptMessage("+OK " + sent.substring(5)));

    BlowfishCipher cbc = new BlowfishCipher("cbc:secretkey");
    sent = cbc.encrypt("a longer line that spans several blocks");
    // A "cbc:" key marks CBC output with '*' after "mcps ".
    assertTrue(sent, sent.startsWith("mcps *"));
    // An upper-case "CBC:" prefix also decrypts the CBC message.
    assertEquals("a longer line that spans several blocks", new BlowfishCipher("CBC:secretkey").decryptMessage(sent));
  }

  @Test
  public void storedFormReadsBack() throws Exception {
    BlowfishCipher cipher = new BlowfishCipher("master");
    // encryptRaw and decryptRaw form a separate pair from the message methods.
    String stored = cipher.encryptRaw("channel key");
    assertEquals("channel key", new BlowfishCipher("master").decryptRaw(stored));
  }
}
