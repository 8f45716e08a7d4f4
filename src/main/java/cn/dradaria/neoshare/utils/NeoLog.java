/*
 * Wraps android.util.Log so that each entry carries a tag, the calling method and the source line.
 * Debug and info methods log only in test builds, while the error methods always log. All entries
 * use the log tag "NeoShare", except debugFeed, which uses "FeedSend"; the tag argument goes into
 * the message text instead.
 */
package cn.dradaria.neoshare.utils;

import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neoshare.constants.BuildConfig;

public class NeoLog {
    /**
     * Read once when the class loads, so the build flag cannot change logging afterwards.
     */
    private static final boolean DEBUG = BuildConfig.isTestBuild();

    public static void debug(String msg) {
        if (DEBUG) {
            Log.d("NeoShare", buildMessage(null, msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d("NeoShare", buildMessage(tag, msg));
        }
    }

    public static void info(String msg) {
        if (DEBUG) {
            Log.i("NeoShare", buildMessage(null, msg));
        }
    }

    public static void info(String tag, String msg) {
        if (DEBUG) {
            Log.i("NeoShare", buildMessage(tag, msg));
        }
    }

    /*
     * 错误级别的日志本地测试和线上版本均输出
     */
    public static void error(String msg) {

        Log.e("NeoShare", buildMessage(null, msg));

    }

    public static void error(String tag, String msg) {

        Log.e("NeoShare", buildMessage(tag, msg));

    }

    /*
     * for feed
     */
    public static void debugFeed(String tag, String msg) {
        if (DEBUG) {
            Log.d("FeedSend", buildMessage(tag, msg));
        }
    }

    public static void d(String msg) {
        if (DEBUG) {
            Log.d("NeoShare", buildMessage(null, msg));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d("NeoShare", buildMessage(tag, msg));
        }
    }

    public static void log(String msg) {
        if (DEBUG) {
            Log.d("NeoShare", buildMessage(null, msg));
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i("NeoShare", buildMessage(tag, msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e("NeoShare", buildMessage(tag, msg));
    }

    /**
     * Index 2 of the stack trace is the caller of the public NeoLog method: index 0 is
     * buildMessage and index 1 is the NeoLog method. This holds only when buildMessage is called
     * directly from those methods. An empty tag becomes the caller's file name up to the first
     * dot, so FileCacher.java gives "[FileCacher | clear(): 42] message".
     */
    private static String buildMessage(String tag, String msg) {
        StackTraceElement ste = new Exception().getStackTrace()[2];
        if (TextUtils.isEmpty(tag)) {
            tag = ste.getFileName().split("\\.")[0];
        }
        return new StringBuilder().append("[").append(tag)
                .append(" | ").append(ste.getMethodName()).append("(): ")
                .append(ste.getLineNumber()).append("] ").append(msg)
                .toString();
    }

}
