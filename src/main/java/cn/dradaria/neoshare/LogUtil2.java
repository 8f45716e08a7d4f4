/*
 * Static logging helpers that write to the Android log only when BuildConfig.isTestBuild() is true
 * and drop the message otherwise; the variants without a tag parameter use the class's simple name
 * as tag.
 */
package cn.dradaria.neoshare;

import android.util.Log;

import cn.dradaria.neoshare.constants.BuildConfig;

@Deprecated
public class LogUtil2 {

    private static final String TAG = LogUtil2.class.getSimpleName();
    
    public static void logDebug(String log) {
        if (BuildConfig.isTestBuild()) {
            Log.d(TAG, log);
        }
    }

    public static void logInfo(String log) {
        if (BuildConfig.isTestBuild()) {
            Log.i(TAG, log);
        }
    }

    public static void logError(String log) {
        if (BuildConfig.isTestBuild()) {
            Log.e(TAG, log);
        }
    }

    public static void logDebugTag(String tag, String log) {
        if (BuildConfig.isTestBuild()) {
            Log.d(tag, log);
        }
    }

    public static void logInfoTag(String tag, String log) {
        if (BuildConfig.isTestBuild()) {
            Log.i(tag, log);
        }
    }

    public static void logWarnTag(String tag, String log) {
        if (BuildConfig.isTestBuild()) {
            Log.w(tag, log);
        }
    }

    public static void logErrorTag(String tag, String log) {
        if (BuildConfig.isTestBuild()) {
            Log.e(tag, log);
        }
    }

    /**
     * Uses the fixed tag that LogcatRecorder's logcat command filters on, so these lines are the
     * ones it records.
     */
    public static void logFeedError(String log) {
        if (BuildConfig.isTestBuild()) {
            Log.e("FeedSendLog", log);
        }
    }
    
    
    /**
     * Despite its name, this logs at debug level, with the text prefixed by ct-->.
     */
    public static void logCtError(String tag,String log){
        logDebugTag(tag, "ct-->" + log);
    }
}
