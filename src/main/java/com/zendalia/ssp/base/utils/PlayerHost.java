package com.zendalia.ssp.base.utils;

import java.util.Map;

/**
 * 默认加密客户端: every parameter except auth_token_id is replaced by its AES encryption under the
 * key (UrlUtils.encrypt). Decrypting hidden strings is not supported.
 */
public class PlayerHost implements ConversationContract {

    @Override
    public void encryptParams(Map<String, Object> params, String key, String token) throws InterceptorClientException {
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (!"auth_token_id".equals(entry.getKey()) && entry.getValue() != null) {
                    entry.setValue(UrlUtils.encrypt(key, String.valueOf(entry.getValue())));
                }
            }
        } catch (Exception e) {
            throw new InterceptorClientException("encrypt failed", e);
        }
    }

    @Override
    public String decrypt(String source, String key, String token) throws InterceptorClientException {
        throw new InterceptorClientException("decrypt not supported");
    }
}
