package cn.dradaria.componentsdk.until;

import android.util.Log;

/**
 * Log of the pay component.
 */
public class LogUtils {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
