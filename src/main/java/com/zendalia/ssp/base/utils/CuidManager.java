package com.zendalia.ssp.base.utils;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备唯一标识 (cuid): generated once and kept in the SDK's preferences.
 */
public class CuidManager {
    private static String cuid;

    public static synchronized String getCuid() {
        if (cuid == null) {
            SharedPreferences prefs = SdkUtils.getAdInfoPrefs();
            cuid = prefs.getString("cuid", null);
            if (cuid == null) {
                cuid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("cuid", cuid).apply();
            }
        }
        return cuid;
    }
}
