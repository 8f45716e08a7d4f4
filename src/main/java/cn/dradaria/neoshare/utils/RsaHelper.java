/*
 * A singleton holding one 1024-bit RSA key pair, built when the class loads. The pair is loaded
 * from the private "cn.dradaria.neoshare" preferences through PreferencesUtils, or generated and
 * saved on first run, so the same pair survives restarts. encrypt uses the public key with PKCS#1
 * padding and returns Base64 ciphertext. The application context must be available the first time
 * the class is used.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.dradaria.neoshare.XApplication;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaHelper {
    private static final RsaHelper instance = new RsaHelper();

    private KeyPair keyPair;
    private KeyPairGenerator keyPairGenerator;

    private Cipher cipher;

    private RsaHelper() {
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(1024);

            keyPair = loadKeyPair();

            // Null from loadKeyPair, whether the entry is missing or fails to deserialize, causes
            // a new pair to be generated and saved over the "keypair" key.
            if (keyPair == null) {
                keyPair = keyPairGenerator.generateKeyPair();
                saveKeyPair(keyPair);
            }

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static RsaHelper getInstance() {
        return instance;
    }

    private void saveKeyPair(KeyPair keyPair) {
        SharedPreferences preferences = XApplication.getContext().getSharedPreferences(
                "cn.dradaria.neoshare", Context.MODE_PRIVATE);
        PreferencesUtils.putObject(preferences, "keypair", keyPair);
    }

    private KeyPair loadKeyPair() {
        SharedPreferences preferences = XApplication.getContext().getSharedPreferences(
                "cn.dradaria.neoshare", Context.MODE_PRIVATE);
        return PreferencesUtils.getObject(preferences, "keypair");
    }

    /**
     * On any failure the input text is returned unchanged. Examples are a null cipher after a
     * constructor exception, or input over 117 UTF-8 bytes, the PKCS#1 limit for a 1024-bit key
     * (128 - 11).
     */
    public String encrypt(String text) {
        try {
            // Base64.DEFAULT inserts line breaks, so longer output contains newlines.
            return Base64.encodeToString(doEncrypt(text, keyPair, cipher),
                    Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    private byte[] doEncrypt(String input, KeyPair keyPair, Cipher cipher) throws Exception {
        byte[] inputBytes = input.getBytes("UTF8");
        // Initialising on each call resets the shared cipher for a fresh encryption.
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        return cipher.doFinal(inputBytes);
    }
}
