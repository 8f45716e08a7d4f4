package com.welvilio.info;

import android.net.ConnectivityManager;

/** The network facts of a report: the access mode, and the member and key values the app gave. */
public final class NetworkUtils {
    private static volatile String memberId;
    private static volatile String keyValue;

    private NetworkUtils() {
    }

    /** "wifi", "mobile" or "none" for a connectivity type (-1: no network). */
    public static String getAccessMode(int accessType) {
        if (accessType == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return accessType < 0 ? "none" : "mobile";
    }

    /** The app's user id for the agent's reports; this app gives none. */
    public static String getMemberId() {
        return memberId;
    }

    /** The app's own key/value pairs for the agent's reports; this app gives none. */
    public static String getKeyValue() {
        return keyValue;
    }
}
