/*
 * Computes hex-encoded MD5 digests of files. CommonUtils compares them against expected values,
 * and InfoCollect uses them as the APK checksum. getFileMd5 reads the file in 1 KB blocks. It
 * returns null if the file is missing or any read fails, and otherwise 32 lowercase hex
 * characters.
 */
package cn.dradaria.upgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Util {
    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'};

    public static String getFileMd5(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.error("","md5 null");
            return null;
        }

        int len = 0;
        byte[] bytes = new byte[1024];
        MessageDigest messageDigest = null;
        FileInputStream fileInputStream;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            fileInputStream = new FileInputStream(file);
            while ((len = fileInputStream.read(bytes, 0, 1024)) != -1) {
                messageDigest.update(bytes, 0, len);
            }
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        byte[] data = messageDigest.digest();
        return bytesToHex(data);
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For example, byte 0xAF (-81)
     * gives index 10, 'a', then index 15, 'f', so "af". Masking before the shift keeps sign
     * extension out: -81 >>> 4 alone would be far past the table's end.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX_CHARS[(b & 0xF0) >>> 4]).append(HEX_CHARS[(b & 0x0F)]);
        }
        return hex.toString();
    }
}
