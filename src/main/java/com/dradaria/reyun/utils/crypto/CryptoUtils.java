/*
 * Builds an encrypted payload. A fresh session key encrypts the text with AES/CBC, and the session
 * key bytes are passed to AppLog.encrypt with a modulus read from SharedPreferences. The pieces
 * are then packed into one byte record. The preference getters and setters store a version number
 * and a modulus string through SdkConfig's context, so SdkConfig must already hold a context. Most
 * failures are printed and become null results rather than exceptions.
 */
package com.dradaria.reyun.utils.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dradaria.reyun.sdk.SdkConfig;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Every exception is caught and printed, so the result is null on failure. The plaintext is
     * encoded as UTF-8, while the key uses the default charset.
     */
    public static byte[] aesEncrypt(String pData, String sKey) {
        byte[] encrypted = null;
        try {
            IvParameterSpec iv = new IvParameterSpec("".getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(),
                    "AES");
            Cipher cipher = Cipher
                    .getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            encrypted = cipher.doFinal(pData.getBytes("utf-8"));


        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Returns sKey's initial value if NoSuchAlgorithmException is thrown.
     */
    public static String generateRandomKey() {
        final String c = "";
        String sKey = "";
        try {
            SecureRandom seed = SecureRandom.getInstance(c);
            KeyGenerator kgen = null;
            kgen = KeyGenerator.getInstance("AES");
            kgen.init(128, seed);
            SecretKey skey = kgen.generateKey();

            sKey = toHex(skey.getEncoded());
            // toHex gives two digits per byte, so these 16 characters come from the first 8 of the
            // 16 generated key bytes.
            sKey = sKey.substring(0, 16);


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.out.println("没有此算法。");
        }
        return sKey;
    }

    public static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            String hex = Integer.toHexString(buf[i]);
            // negative bytes come back sign-extended to 8 hex digits
            if (hex.length() > 3) {
                // Keeps the last two of the eight digits: -1 gives "ffffffff" and then "ff".
                result.append(hex.substring(6));
            } else {
                // Values below 16 give a single digit and get a leading zero: 10 gives "a" and
                // then "0a".
                if (hex.length() < 2) {
                    result.append("0" + hex);
                } else {
                    result.append(hex);
                }
            }
        }
        return result.toString();
    }

    public static int getPubVer() {
        SharedPreferences prefs = SdkConfig
                .getInstance().getContext().getSharedPreferences("", Context.MODE_PRIVATE);
        // Returns 0 when no version has been saved.
        return prefs.getInt("pubver", 0);
    }

    public static void setPubVer(int newPubVer) {


        SharedPreferences prefs = SdkConfig
                .getInstance().getContext().getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pubver", newPubVer);
        // apply writes to disk asynchronously, but later reads in the same process see the new
        // value at once.
        editor.apply();
    }

    public static String getCachedString() {
        SharedPreferences prefs = SdkConfig
                .getInstance().getContext().getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getString("", "");
    }

    public static void setCachedString(String newCachedString) {
        SharedPreferences prefs = SdkConfig
                .getInstance().getContext().getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("", newCachedString);
        editor.apply();
    }

    public static byte[] createEmptyBytes(int nkexp) {
        // Returns a zero-length array whatever nkexp is.
        return new byte[]{};
    }

    public static byte[] encryptPayload(String origin, String salt) {
        byte[] result = null;
        try {
            String sessionKey = generateRandomKey();
            byte[] realValue = aesEncrypt(origin, sessionKey);

            byte[] nk = null;
            byte[] nke = null;

            // Stored version and modulus string; when no modulus is stored, the fallback modulus
            // and version 1 are used instead.
            int nkexp = getPubVer();
            String rsapubkey_modulus = getCachedString();
            if (TextUtils.isEmpty(rsapubkey_modulus)) {//没有缓存 默认

                rsapubkey_modulus = "";
                nkexp = 1;
            }


            // If the stored modulus cannot be used, a second attempt parses the fixed fallback; if
            // that also fails, null is returned.
            try {

                BigInteger n = AppLog.parseModulus(rsapubkey_modulus);
                byte[] aesKey = sessionKey.getBytes();

                nk = AppLog.encrypt(n, aesKey);
                nke = createEmptyBytes(nkexp);
            } catch (Exception e) {
                e.printStackTrace();
                // 当解出的模数不正确时，使用写死的默认模数
                try {
                    BigInteger n = AppLog.parseModulus("");
                    byte[] aesKey = sessionKey.getBytes();

                    nk = AppLog.encrypt(n, aesKey);
                    nke = createEmptyBytes(1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return result;
                }
            }

            // [nke(4bytes)][nk(128bytes)][aes crypted data]
            int recordLength = 4 + 128 + realValue.length;
            // Only the first 4 bytes of nke and the first 128 bytes of nk are copied; the AES data
            // follows at offset 132 = 4 + 128.
            byte[] record = new byte[recordLength];
            System.arraycopy(nke, 0, record, 0, 4);

            System.arraycopy(nk, 0, record, 4, 128);
            // 最后是 aes加密的payload
            System.arraycopy(realValue, 0, record, 132,
                    realValue.length);

            result = record;

        } catch (Exception e) {
            // Any failure in building the record, including a null realValue from aesEncrypt, is
            // printed and leaves result null.
            e.printStackTrace();
        }
        return result;
    }
}
