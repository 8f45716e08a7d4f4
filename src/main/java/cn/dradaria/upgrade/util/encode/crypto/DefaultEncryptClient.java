package cn.dradaria.upgrade.util.encode.crypto;

import cn.dradaria.upgrade.util.Md5Util;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.security.MessageDigest;
import java.util.Map;

/**
 * AES/CBC over {@link AesCipher}, as lowercase hex: the key is the first 16 hex digits of the MD5
 * of the app key, the IV those of the MD5 of the token.
 */
public class DefaultEncryptClient implements EncryptClient {
    private static final String TOKEN_PARAM = "auth_token_id";
    private final AesCipher cipher = new AesCipher();

    static String derive(String secret) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return Md5Util.bytesToHex(md5.digest(secret.getBytes("UTF-8"))).substring(0, 16);
    }

    @Override
    public void encryptParams(Map<String, Object> params, String aesKey, String token) throws InterceptorClientException {
        try {
            String key = derive(aesKey);
            String iv = derive(token);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (!TOKEN_PARAM.equals(entry.getKey()) && entry.getValue() != null) {
                    entry.setValue(cipher.encryptString(key, iv, String.valueOf(entry.getValue())));
                }
            }
        } catch (Exception e) {
            throw new InterceptorClientException("encrypt params", e);
        }
    }

    @Override
    public String decrypt(String text, String token, String aesKey) throws InterceptorClientException {
        try {
            return cipher.decryptString(derive(aesKey), derive(token), text.trim());
        } catch (Exception e) {
            throw new InterceptorClientException("decrypt", e);
        }
    }
}
