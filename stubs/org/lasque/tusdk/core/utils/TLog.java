package org.lasque.tusdk.core.utils;

import android.util.Log;

/** Stand-in for TuSDK's log. */
public class TLog {
    public static void e(String format, Object... args) {
        Log.e("TuSdk", String.format(format, args));
    }
}
