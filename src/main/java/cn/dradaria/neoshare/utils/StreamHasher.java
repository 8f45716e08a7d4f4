package cn.dradaria.neoshare.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes the whole of a stream, such as a certificate file. */
public class StreamHasher {

    /** The stream's SHA-256 as lower-case hex, or "" when it cannot be read; the stream is closed. */
    public static String computeSha256(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return new String(HexUtil.toHexChars(digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
        }
    }
}
