package cn.dradaria.accountsdk.http.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a UTF-8 string, as lower-case hex.
 */
class Sha1 {

    static String doSha1(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try {
            return Hex.bin2hex(digest.digest(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new NoSuchAlgorithmException(e);
        }
    }
}
