/*
 * Converts between byte arrays and hex text, two digits per byte, and returns null when given
 * null.
 */
package cn.dradaria.upgrade.util.encode.crypto;

public abstract class HexUtils {

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        // Each output byte takes two characters, so an odd-length string drops its last character.
        // For example, "0aff" gives {0x0a, (byte)0xff} and "abc" gives {(byte)0xab}.
        int length = hexString.length() / 2;
        byte[] bytes = new byte[length];
        int hexIndex = 0;
        int bytesIndex = 0;

        for (int i = 0; i < length; i++) {
            byte first = (byte) (Character.digit(hexString.charAt(hexIndex++), 16) & 0x0F);
            byte second = (byte) (Character.digit(hexString.charAt(hexIndex++), 16) & 0x0F);

            // Combine two hex digits into one byte
            byte b = (byte) ((first << 4) | second);
            bytes[bytesIndex++] = b;
        }

        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking the sign-extended byte keeps each index in 0..15, so (byte)0xff becomes
            // "ff", always in lowercase.
            sb.append(HEX_DIGITS[(b & 0xF0) >> 4]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }

        return sb.toString();
    }

}
