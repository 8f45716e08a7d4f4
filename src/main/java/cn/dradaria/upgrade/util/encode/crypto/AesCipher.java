/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. The string methods turn key, IV
 * and text into bytes with the platform default charset and carry ciphertext as lowercase hex
 * through HexUtils. A new Cipher is built on each call, so an instance holds no state between
 * calls.
 */
package cn.dradaria.upgrade.util.encode.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * rawKey must be 16, 24 or 32 bytes and iv exactly 16, or init throws InvalidKeyException or
     * InvalidAlgorithmParameterException. The output is the input padded up to the next multiple
     * of 16, so 5 bytes give 16 and 16 bytes give 32.
     */
    protected byte[] encrypt(byte[] rawKey, byte[] iv, byte[] clear)
        throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

        return cipher.doFinal(clear);
    }

    /**
     * Reverses encrypt only with the same key and iv. A wrong key or altered ciphertext typically
     * surfaces as BadPaddingException.
     */
    protected byte[] decrypt(byte[] rawKey, byte[] iv, byte[] encrypted)
        throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        return cipher.doFinal(encrypted);
    }

    public String encryptString(String key, String iv, String plainText)
        throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        return HexUtils.bytesToHex(
                this.encrypt(key.getBytes(), iv.getBytes(), plainText.getBytes()));
    }

    /**
     * Expects hex as produced by encryptString. The decrypted bytes become text with the default
     * charset, matching the getBytes calls in encryptString.
     */
    public String decryptString(String key, String iv, String hexString)
        throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {

        return new String(this.decrypt(key.getBytes(), iv.getBytes(), HexUtils.hexToBytes(hexString)));
    }
}
