/*
 * Holds mutable static tuning values; uploadIntervalMs 600000 is ten minutes and
 * maxRecordAgeMinutes 360 is six hours.
 */
package cn.dradaria.analytics.util;

public class TrafficConfig {

    public static int uploadIntervalMs = 600000;
    public static int maxPayloadBytes = 20000;
    public static int maxRecordAgeMinutes = 6 * 60;
    public static int maxRetryCount = 10;
    public static int syncIntervalMs = 300000;// 5*60*1000

    public static boolean debugEnabled = false;

}
