package cn.dradaria.neopush.commons;

import android.util.Log;

/** The push SDK's log: plain calls go under the "NeoPush" tag, the *Tag calls under their own. */
public class PushLog {
    private static final String TAG = "NeoPush";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debugTag(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void infoTag(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void errorTag(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
