package com.zendalia.ssp.base;

/**
 * SDK 的应用标识与开关. The ids are filled by Config.initSdk for the current environment;
 * enabled turns on the demo mode (clicks open a fixed page and clicked views are removed).
 */
public class AppConstants {
    public static String appId = "";
    public static String appKey = "";
    public static String appSecret = "";
    public static String uniqueKey = "";
    public static String authTokenId = "";
    public static String cipherKey = "";
    public static boolean enabled = false;
}
