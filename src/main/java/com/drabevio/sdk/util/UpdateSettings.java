package com.drabevio.sdk.util;

/**
 * 升级设置: patch updates are on when the system property {@code drabevio.update.patch} is true; the
 * update check URL is {@code drabevio.update.check}, by default on this machine.
 */
public class UpdateSettings {

    public static boolean isPatchUpdateEnabled() {
        return Boolean.getBoolean("drabevio.update.patch");
    }

    public static String getUpdateCheckUrl() {
        return System.getProperty("drabevio.update.check", "http://127.0.0.1:8092/update/check");
    }
}
