package com.zendalia.ssp.base.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * URL 与编码工具: 请求参数的 AES 编码 (16 字节密钥, Base64), 摘要与由 URL 得出的文件名.
 */
public class UrlUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static byte[] key16(byte[] key) {
        return Arrays.copyOf(key, 16);
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec spec = new SecretKeySpec(key16(key), "AES");
        if (iv != null) {
            cipher.init(mode, spec, new IvParameterSpec(key16(iv)));
        } else {
            cipher.init(mode, spec);
        }
        return cipher.doFinal(data);
    }

    /**
     * AES/ECB 加密 data, 密钥为 key 的前 16 字节, 结果 Base64.
     */
    public static String encrypt(String key, String data) throws Exception {
        return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key.getBytes(UTF8), null,
                data.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String encode(String key, String data) throws Exception {
        return encrypt(key, data);
    }

    public static String encode(String data) {
        return data == null ? "" : Base64.encodeToString(data.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String encryptAes(String content, String key) throws Exception {
        return encrypt(key, content);
    }

    public static String decryptAes(String content, String iv) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", iv.getBytes(UTF8), iv.getBytes(UTF8),
                Base64.decode(content, Base64.DEFAULT)), UTF8);
    }

    public static String decryptAesWeb(String content, String iv) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", iv.getBytes(UTF8), iv.getBytes(UTF8),
                Base64.decode(content, Base64.URL_SAFE)), UTF8);
    }

    public static byte[] encrypt(String algorithm, String clearText, byte[] password) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key16(password), "AES"));
        return cipher.doFinal(clearText.getBytes(UTF8));
    }

    public static byte[] decrypt(String algorithm, String cipherText, byte[] password) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key16(password), "AES"));
        return cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String toHex(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    public static String md5(String str) {
        if (str == null) {
            return "";
        }
        try {
            return bytesToHexString(MessageDigest.getInstance("MD5").digest(str.getBytes(UTF8)));
        } catch (Exception e) {
            return "";
        }
    }

    public static String digest(String str) {
        return md5(str);
    }

    public static String hash(String url) {
        return md5(url);
    }

    public static String toFileName(String url) {
        return md5(url);
    }

    public static String buildFileName(String url) {
        return md5(url);
    }

    /**
     * URL 路径的最后一段, 无则为其摘要.
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? md5(url) : name;
    }
}
