package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the old Weibo SDK (the served Weibo SDK has another API): a failed Weibo request.
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
