package cn.dradaria.upgrade.util.encode.crypto;

import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.util.Map;

/** Encrypts the upgrade server's request parameters and decrypts its answers with the app's keys. */
public interface EncryptClient {

    /** Encrypts each parameter value in place; {@code auth_token_id} stays plain, for the server to find the keys. */
    void encryptParams(Map<String, Object> params, String aesKey, String token) throws InterceptorClientException;

    String decrypt(String text, String token, String aesKey) throws InterceptorClientException;
}
