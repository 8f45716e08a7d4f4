package cn.dradaria.accountsdk.http.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with PKCS#5 padding; the cipher text travels as lower-case hex.
 */
class AesCbc128 {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    String cbcEncrypt(String key, String iv, String plain) throws Exception {
        return Hex.bin2hex(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(UTF8)));
    }

    String cbcDecrypt(String key, String iv, String hex) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Hex.hex2bin(hex)), UTF8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(iv.getBytes(UTF8)));
        return cipher;
    }
}
