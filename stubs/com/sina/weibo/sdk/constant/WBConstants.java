package com.sina.weibo.sdk.constant;

/**
 * Stand-in for the old Weibo share SDK (com.sina.weibo.sdk.api), which no registry serves in this
 * form (the served Weibo SDK has another API). The Weibo app is not on this device, so nothing is
 * ever sent: see IWeiboShareAPI.
 */
public class WBConstants {

    public static class ErrorCode {
        public static final int ERR_OK = 0;
        public static final int ERR_CANCEL = 1;
        public static final int ERR_FAIL = 2;
    }
}
