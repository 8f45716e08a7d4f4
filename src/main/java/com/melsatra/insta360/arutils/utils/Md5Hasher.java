/*
 * Turns a string into a compact file-name-safe token: its MD5 digest read as a number and written
 * in base 36.
 */
package com.melsatra.insta360.arutils.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public String hash(String str) {
        // getBytes uses the platform default charset, so non-ASCII input hashes differently where
        // that charset differs.
        byte[] md5Bytes = md5(str.getBytes());
        // The 16 digest bytes are read as a signed two's-complement number, so abs is needed
        // before printing; the result uses only digits and a–z and has no fixed length.
        BigInteger md5Big = new BigInteger(md5Bytes);
        return md5Big.abs().toString(36);
    }

    /**
     * Returns null when MD5 is unavailable, after logging the error.
     */
    private byte[] md5(byte[] data) {
        MessageDigest MD5 = null;
        try {
            MD5 = MessageDigest.getInstance("MD5");
            MD5.update(data);
            return MD5.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger.error("error", e.toString());
        }
        return null;
    }
}
