/*
 * Process-wide settings held in public static fields that other classes read and write directly;
 * the entry point fills in the package name, app id, key and channel. The static block runs once,
 * when the class loads, and picks the session interval from DebugHelper: five minutes in test
 * mode, otherwise one day.
 */
package cn.dradaria.analytics.core;

import cn.dradaria.analytics.util.DebugHelper;

import java.util.concurrent.TimeUnit;

public class AnalyticsConfig {

    /**
     * 30 * 1000L is 30,000 ms; the L suffix makes the product a long.
     */
    public static long flushIntervalMillis = 30 * 1000L;
    public static long minIntervalMillis = 3000L;
    /**
     * Static initializers run in textual order, so the static block below overwrites this value.
     */
    public static long sessionIntervalMillis = TimeUnit.DAYS.toMillis(1);
    public static int reportPolicy = 1;

    public static String sdkVersion = "2.0.0";
    public static boolean enabled = true;

    public static String packageName = null;
    public static String appId = null;
    public static String appKey = null;
    public static String channel = null;
    public static String platform = "Android";
    public static String fieldSeparator = "|";

    public static boolean debugMode = false;
    public static int fetchFailCode = -3;

    public static int cacheExpireSeconds = 60 * 60;
    public static int timeoutMillis = 3000;
    public static int retryCount = 0;
    public static long lastReportTime = 0;
    public static long serverTimeOffset = 0;

    static {
        if ( DebugHelper.isTestMode() ) {
            sessionIntervalMillis = TimeUnit.MINUTES.toMillis(5);
        } else {
            sessionIntervalMillis = TimeUnit.DAYS.toMillis(1);
        }
    }
}
