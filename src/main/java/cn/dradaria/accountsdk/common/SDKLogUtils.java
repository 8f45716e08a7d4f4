package cn.dradaria.accountsdk.common;

import android.util.Log;

/**
 * The account SDK's log: debug and info lines only while DEBUG is on, errors always.
 */
public class SDKLogUtils {
    private static final String TAG = "AccountSDK";

    public static boolean DEBUG = false;

    public static void setLogFlag(boolean debug) {
        DEBUG = debug;
    }

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(TAG, tag + ": " + msg);
        }
    }

    public static void i(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
