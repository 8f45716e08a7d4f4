/*
 * Turns a string into a base-36 name derived from the MD5 digest of its bytes in the platform
 * default charset.
 */
package cn.dradaria.neoshare.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    public String hashToBase36(String input) {
        byte[] digest = md5(input.getBytes());
        // The digest is read as a signed number and its absolute value is taken. Leading zeros
        // vanish, so the length of the result varies.
        BigInteger bigInt = new BigInteger(digest);
        return bigInt.abs().toString(36);
    }

    private byte[] md5(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            result =  messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            // result stays null
        }
        return result;
    }
}
