/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using an IV of one block
 * of zero bytes. Ciphertext is turned into uppercase hex and back. Both directions derive the key
 * the same way from KEY_BYTES, so text from encrypt can be read by decrypt. Any failure in either
 * direction returns null instead of throwing.
 */
package com.ta.utdid2.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static byte[] KEY_BYTES = {};

    /**
     * The message is encoded with the platform default charset. Hex output doubles the length: 16
     * plaintext bytes pad to 32 ciphertext bytes, which become 64 hex characters.
     */
    public static String encrypt(String seed, String message) {
        try {
            return bytesToHex(encryptBytes(getSecretKey(seed.getBytes()), message.getBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A wrong key or corrupted hex makes doFinal throw, and this method then returns null.
     */
    public static String decrypt(String seed, String encoded) {
        try {
            return new String(decryptBytes(getSecretKey(seed.getBytes()), hexToBytes(encoded)));
        } catch (Exception e) {
            return null;
        }
    }

    // The seed is ignored; the key is the hex text held in KEY_BYTES.
    private static byte[] getSecretKey(byte[] seed) throws Exception {
        // The first 32 bytes are read as text and parsed as 32 hex digits, which gives a 16-byte
        // AES key.
        return hexToBytes(new String(KEY_BYTES, 0, 32));
    }

    private static byte[] encryptBytes(byte[] secretKey, byte[] message) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(message);
    }

    private static byte[] decryptBytes(byte[] secretKey, byte[] encoded) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(encoded);
    }

    public static byte[] hexToBytes(String hexStr) {
        // Each pair of characters is parsed in base 16; an odd trailing character is dropped, and
        // non-hex input throws NumberFormatException. For example, "7FFF" gives 0x7F and then 255,
        // which byteValue turns into -1.
        byte[] bytes = new byte[(hexStr.length() / 2)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hexStr.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            StringBuffer sb = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(sb, bytes[i]);
            }
            return sb.toString();
        }
        // Null input yields an empty string.
        return "";
    }

    private static void appendHexByte(StringBuffer sb, byte value) {
        // Masking with 15 after the signed shift keeps the high nibble correct for negative bytes.
        // For example, (byte)0xAB is -85, and -85 >> 4 is -6; -6 & 15 is 10, which gives "A", then
        // 0xAB & 15 gives "B".
        sb.append("0123456789ABCDEF".charAt((value >> 4) & 15)).append("0123456789ABCDEF".charAt(value & 15));
    }
}
