/*
 * Sends the library's log output to android.util.Log under the one tag AppUpgrade, with the
 * caller's tag in brackets before each message. Only debug output is gated: it stays off until
 * setEnabled(true) is called.
 */
package cn.dradaria.upgrade.util;

import android.util.Log;

public class Logger {

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String TAG, String msg) {
        if (enabled) {
            Log.d("AppUpgrade", format(TAG, msg));
        }
    }

    public static void info(String TAG, String msg) {
        Log.i("AppUpgrade", format(TAG, msg));
    }

    public static void error(String TAG, String msg) {
        Log.e("AppUpgrade", format(TAG, msg));
    }

    public static void warn(String TAG, String msg) {
        Log.w("AppUpgrade", format(TAG, msg));
    }

    /**
     * Example: TAG "Http" and msg "done" give "[Http]done", with no space after the bracket.
     */
    private static String format(String TAG, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(TAG);
        sb.append("]");
        sb.append(msg);
        return sb.toString();
    }

}
