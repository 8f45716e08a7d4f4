package cn.dradaria.neoshare;

import android.util.Log;

import cn.dradaria.neoshare.constants.BuildConfig;

/**
 * The app's debug log. Verbose, debug and info lines are printed only in test builds
 * ({@link BuildConfig#isTestBuild()}); warnings and errors always. Each level takes a message alone
 * (logged under the "NeoShare" tag) or a tag and a message.
 */
public class AppLog {

    static final String DEFAULT_TAG = "NeoShare";

    public static void v(Object msg) {
        write(Log.VERBOSE, DEFAULT_TAG, msg);
    }

    public static void v(String tag, Object msg) {
        write(Log.VERBOSE, tag, msg);
    }

    public static void verbose(Object msg) {
        write(Log.VERBOSE, DEFAULT_TAG, msg);
    }

    public static void verbose(String tag, Object msg) {
        write(Log.VERBOSE, tag, msg);
    }

    public static void d(Object msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void d(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(Object msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void debug(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debugTagged(Object msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void debugTagged(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void log(Object msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void log(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void print(Object msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void print(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void logDebug(Object msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void logDebug(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void logDebugTag(Object msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void logDebugTag(String tag, Object msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void i(Object msg) {
        write(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void i(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void info(Object msg) {
        write(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void info(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void logInfoTag(Object msg) {
        write(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void logInfoTag(String tag, Object msg) {
        write(Log.INFO, tag, msg);
    }

    public static void warn(Object msg) {
        write(Log.WARN, DEFAULT_TAG, msg);
    }

    public static void warn(String tag, Object msg) {
        write(Log.WARN, tag, msg);
    }

    public static void e(Object msg) {
        write(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(Object msg) {
        write(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void error(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logErrorTag(Object msg) {
        write(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void logErrorTag(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logCtError(Object msg) {
        write(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void logCtError(String tag, Object msg) {
        write(Log.ERROR, tag, msg);
    }

    static void write(int priority, String tag, Object msg) {
        if (priority < Log.WARN && !BuildConfig.isTestBuild()) {
            return;
        }
        Log.println(priority, tag == null || tag.length() == 0 ? DEFAULT_TAG : tag, String.valueOf(msg));
    }
}
