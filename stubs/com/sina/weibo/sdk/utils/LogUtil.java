package com.sina.weibo.sdk.utils;

import android.util.Log;

/**
 * Stand-in for the old Weibo SDK (the served Weibo SDK has another API): its log.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
