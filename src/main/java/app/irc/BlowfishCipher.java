/*
 * Wraps the base Blowfish cipher in the message format used on IRC. Text is encrypted in one of
 * two ways. In ECB mode, ciphertext is written as 12 characters per 8 bytes in a 64-symbol
 * alphabet. In the IV-based mode, an 8-byte IV is put in front of the ciphertext, the pair goes
 * through Compression.encode, and the result is marked with a leading '*'. decryptMessage strips
 * the "mcps " or "+OK " prefix and reverses either form. A "CBC:" prefix on the key string or key
 * bytes selects the IV-based mode.
 */
package app.irc;

import app.util.Compression;

public final class BlowfishCipher extends app.util.BlowfishCipher {

    /**
     * Charset for every string-to-byte conversion in this class; the public constructor fixes it
     * to ISO-8859-1.
     */
    private String charset;

    private BlowfishCipher(String key, String charset) throws Exception {
        // The mode flag has to be worked out before the base constructor runs, hence the static
        // helper: 1 selects the IV-based mode, 0 the ECB mode.
        super(key, charset, hasCbcPrefix(key));
        this.charset = charset;
    }

    public BlowfishCipher(String key) throws Exception {
        this(key, "ISO-8859-1");
    }

    /**
     * Returns 1 when the key starts with "CBC:" in any letter case, so "cbc:secret" gives 1 and
     * "secret" gives 0; keys shorter than four characters give 0.
     */
    private static int hasCbcPrefix(String key) {
        return key.length() >= 4 && key.substring(0, 4).toUpperCase().equals("CBC:") ? 1 : 0;
    }

    public static boolean isEncodedKeyDefault(String key) {
        return isEncrypted(key, "ISO-8859-1");
    }

    public static boolean isEncrypted(String key, String key2) {
        return app.util.BlowfishCipher.isEncrypted(key, key2);
    }


/** @noinspection OverloadedMethodsWithSameNumberOfParameters*/
    public final void setKey(String keyString) throws Exception {
        // Reuses the charset chosen at construction, so rekeying converts the string the same way
        // as the first key.
        setKey(keyString, charset);
    }

    @Override
    public final void setCipherBytes(byte[] cipherBytes) throws Exception {
        int type = 0;
        // The prefix is tested byte by byte, ignoring case; when all four match it is cut off so
        // it never becomes part of the key material.
        if (cipherBytes.length >= 4 && Character.toUpperCase((char)cipherBytes[0]) == 'C') {
            if (Character.toUpperCase((char)cipherBytes[1]) == 'B') {
                if (Character.toUpperCase((char)cipherBytes[2]) == 'C') {
                    if (Character.toUpperCase((char)cipherBytes[3]) == ':') {
                        byte[] temp = new byte[cipherBytes.length - 4];
                        System.arraycopy(cipherBytes, 4, temp, 0, cipherBytes.length - 4);
                        type = 1;
                        cipherBytes = temp;
                    }
                }
            }
        }
        // The mode follows the prefix test on every call, so a key without "CBC:" sets mode 0
        // again even if an earlier key had set 1.
        setMode(type != 0 ? 1 : 0);
        super.setCipherBytes(cipherBytes);
    }

    /**
     * Accepts exactly the two prefixes that decryptMessage can strip; null gives false.
     */
    public static boolean isBlowfishMessage(String message) {
        if (message == null) return false;
        if (!message.startsWith("mcps ") && !message.startsWith("+OK ")) return false;
        return true;
    }

    /**
     * Always adds the "mcps " prefix.
     */
    public final String encrypt(String message) throws Exception {
        return encrypt(message, true);
    }

    /**
     * Synchronized because the IV-based branch sets the shared IV with setIv and then reads it
     * back, so one call's IV must not be replaced by another's in between.
     */
    public final synchronized String encrypt(String message, boolean prefix) throws Exception {
        String message2;
        if (message == null) {
            throw new Exception("Empty string!");
        }
        if (isEcbMode()) {
            // ECB branch: no IV is produced, and the ciphertext is written 12 characters per
            // 8-byte block by encodeCrypt64.
            byte[] blowfishPart = encryptToBytes(message, charset, 0);
            message2 = (prefix ? "mcps " : "")+encodeCrypt64(blowfishPart);
        } else {
            // A new IV from createIv is installed and then read back with getIv, so that it can be
            // sent in front of the ciphertext; decryptMessage takes it from the first 8 bytes.
            setIv(createIv());
            byte[] iv;
            byte[] msg;
            byte[] encryptOutput = new byte[(iv = getIv()).length + (msg = processBlocks(message.getBytes(charset), 1, false)).length];
            System.arraycopy(iv, 0, encryptOutput, 0, iv.length);
            System.arraycopy(msg, 0, encryptOutput, iv.length, msg.length);
            byte[] compressOutput = Compression.encode(encryptOutput, -1);
            // The '*' is what decryptMessage checks to choose the IV-based path.
            message2 = "*" + new String(compressOutput, charset);
            if (prefix) {
                message2 = "mcps "+message2;
            }
        }
        return message2;
    }

    /**
     * Delegates to the base encryptString with the charset and zero flags, and turns a null result
     * from the base class into an exception.
     */
    public final String encryptRaw(String message) throws Exception {
        if (message == null) {
            throw new Exception("Empty string!");
        }
        String s1;
        if ((s1 = encryptString(message, charset, 0, 0)) == null) {
            throw new Exception("Blowfish error!");
        }
        return s1;
    }

    /**
     * Synchronized because the '*' branch installs the received IV with setIv, the same shared
     * state that encrypt changes.
     */
    public final synchronized String decryptMessage(String s) throws Exception {
        String s1;
        boolean flag1;
        byte[] blowfishInput;
        int mode;
        String compressInput;
        if (s == null) {
            throw new Exception("Empty string!");
        }
        if (s.startsWith("mcps ")) {
            s1 = s.substring("mcps ".length());
        } else if (s.startsWith("+OK ")) {
            s1 = s.substring("+OK ".length());
        } else {
            throw new Exception("Unknown Blowfish message!");
        }
        // A leading '*' marks the IV-based form; any other text is read as the 64-symbol ECB form.
        if (flag1 = s1.length() > 0 && s1.charAt(0) == '*') {
            String s2 = s1.substring(1);
            byte[] bytes = s2.getBytes(charset);
            byte[] decompressedInput;
            // Fewer than 8 decoded bytes cannot even hold the IV, so the message is rejected.
            if ((decompressedInput = Compression.decode(bytes)).length < 8) {
                throw new Exception("Missing IV");
            }
            byte[] iv = new byte[8];
            System.arraycopy(decompressedInput, 0, iv, 0, iv.length);
            setIv(iv);
            byte[] temp2 = new byte[decompressedInput.length - iv.length];
            System.arraycopy(decompressedInput, iv.length, temp2, 0, temp2.length);
            mode = 1;
            blowfishInput = temp2;
        } else {
            blowfishInput = decodeCrypt64(s1);
            mode = 0;
        }

        // trimmedLength decides how many of the decrypted bytes become the returned string; the
        // rest of the buffer is dropped.
        byte[] blowfishOutput = processPadded(blowfishInput, mode, false);
        int length = trimmedLength(blowfishOutput);
        compressInput = new String(blowfishOutput, 0, length, charset);
        return compressInput;
    }

    /**
     * Mirror of encryptRaw: the base decryptString is called with the charset and zero flags, and
     * null becomes an exception.
     */
    public final String decryptRaw(String message) throws Exception {
        if (message == null) {
            throw new Exception("Empty string!");
        }
        String tempResult;
        if ((tempResult = decryptString(message, charset, 0, 0)) == null) {
            throw new Exception("Blowfish error!");
        }
        return tempResult;
    }

    /**
     * Each round consumes 8 bytes. The first four form pt2 and the next four form pt1, big-endian,
     * with bytes past the end taken as zero. pt1 is written first and then pt2, each as six
     * characters with the low 6 bits first. So 8 bytes give 12 characters, and 9 bytes give 24
     * because the second round is zero-filled. The first byte of each word is sign-extended, but
     * the 24-bit left shift pushes those extra bits out.
     */
    private static String encodeCrypt64(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        int index = 0;
        while (index < bytes.length) {
            int pt1 = 0;
            int pt2 = bytes[index++];
            for (int i = 1; i < 4; i++) {
                pt2 <<= 8;
                if (index < bytes.length) {
                    pt2 |= bytes[index] & 0xff;
                }
                index++;
            }
            if (index < bytes.length) {
                pt1 = bytes[index++];
                for (int i = 1; i < 4; i++) {
                    pt1 <<= 8;
                    if (index < bytes.length) {
                        pt1 |= bytes[index] & 0xff;
                    }
                    index++;
                }
            }
            for (int i = 0; i < 6; i++) {
                stringBuffer.append("./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(pt1 & 0x3F));
                pt1 >>= 6;
            }
            for (int i = 0; i < 6; i++) {
                stringBuffer.append("./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(pt2 & 0x3F));
                pt2 >>= 6;
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Reverses encodeCrypt64. The length must be a multiple of 12, and each 12 characters give 8
     * bytes, so 24 characters fill a 16-byte buffer before trimming. null input returns null.
     */
    private static byte[] decodeCrypt64(String s) throws Exception {
        if (s == null) {
            return null;
        }
        int n;
        if ((n = s.length()) % 12 != 0) {
            throw new Exception("Wrong length!");
        }
        byte[] output = new byte[n / 6 * 4];
        int index = 0;
        // each pass consumes two 6-character groups
        for (int n2 = 0; n2 < n; n2 += 12) {
            // The six characters are read from last to first, so the first character ends up in
            // the lowest 6 bits, which rebuilds the word that encodeCrypt64 wrote first.
            int n3 = 0;
            for (int i = n2 + 5; i >= n2; i--) {
                int index2;
                if ((index2 = "./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s.charAt(i))) == -1) {
                    throw new Exception("Invalid character!");
                }
                n3 <<= 6;
                n3 |= index2 & 0x3F;
            }

            int n4 = 0;
            for (int i = n2 + 6 + 5; i >= n2 + 6; i--) {
                int index3;
                if ((index3 = "./0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s.charAt(i))) == -1) {
                    throw new Exception("Invalid character!");
                }
                n4 <<= 6;
                n4 |= index3 & 0x3F;
            }

            // The second word fills the first four bytes and the first word the next four,
            // matching the order in which encodeCrypt64 read them.
            for (int i = index + 3; i >= index; i--) {
                output[i] = (byte)(n4 & 0xFF);
                n4 >>= 8;
            }
            index += 4;
            for (int i = index + 3; i >= index; i--) {
                output[i] = (byte)(n3 & 0xFF);
                n3 >>= 8;
            }
            index += 4;
        }
        // Drops trailing zero bytes left by the encoder's zero fill, but at most 7; for example, a
        // 16-byte buffer ending in three zeros comes back as 13 bytes.
        int index4 = 0;
        int index5 = output.length - 1;
        while (index5 >= 0 && output[index5] == 0) {
            index4++;
            index5--;
            if (index4 == 7) {
                break;
            }
        }
        if (index4 > 0) {
            byte[] array2 = new byte[output.length - index4];
            System.arraycopy(output, 0, array2, 0, array2.length);
            output = array2;
        }
        return output;
    }
}
