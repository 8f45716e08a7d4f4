package com.zendalia.ssp.base.utils;

import java.util.Map;

/**
 * 补丁接口参数的加密客户端.
 */
public interface ConversationContract {
    void encryptParams(Map<String, Object> params, String key, String token) throws InterceptorClientException;

    String decrypt(String source, String key, String token) throws InterceptorClientException;
}
