package cn.dradaria.neoshare.utils;

import android.util.Log;

/** The tagged log lines of {@link AppLog} under the name some screens use. */
public class LogUtil extends AppLog {

    public static void debug(String msg) {
        Log.d("NeoShare", String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
