package com.drabevio.sdk.util;

/**
 * 请求失败.
 */
public class RequestException extends Exception {
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
