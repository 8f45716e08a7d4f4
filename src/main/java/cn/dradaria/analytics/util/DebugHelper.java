/*
 * Test-mode flag, false by default, which AnalyticsConfig reads to set the session interval.
 */
package cn.dradaria.analytics.util;

public class DebugHelper {

    private static boolean testMode = false;

    public static boolean isTestMode() {
        return testMode;
    }
}
