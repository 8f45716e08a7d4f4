package com.zendalia.ssp.base.utils;

/**
 * 参数加解密失败.
 */
public class InterceptorClientException extends Exception {
    public InterceptorClientException(String message) {
        super(message);
    }

    public InterceptorClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
