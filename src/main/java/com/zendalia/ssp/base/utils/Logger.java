package com.zendalia.ssp.base.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 日志. Level 0 writes nothing; 1 error, 2 warn, 3 info, 4 debug, 5 trace/verbose.
 */
public class Logger {
    private static final String TAG = "ssp";

    private static int logLevel = 0;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void error(String msg) {
        if (logLevel >= 1) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        if (logLevel >= 2) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        if (logLevel >= 3) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (logLevel >= 4) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void trace(String msg) {
        if (logLevel >= 5) {
            Log.v(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        warn(msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void logInfo(String msg) {
        info(msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void v(String msg) {
        trace(msg);
    }

    public static void logException(Throwable e) {
        error(getStackTraceString(e));
    }

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
