/*
 * Caches the raw managed and participated circle list responses as strings in a per-account
 * SharedPreferences file, so CircleRepository can parse them again when a network fetch fails.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;

class CircleTrendCache {
    /**
     * Rebuilds the file name from the current uid on each call, for example uid 42 gives
     * 42_circle_trend_cache, so each account keeps its own lists.
     */
    private static SharedPreferences getPrefs() {
        final String account = AccountPrefs.getAppUid(XApplication.getContext());
        return XApplication.getContext().getSharedPreferences(account + "_circle_trend_cache", Context.MODE_PRIVATE);
    }

    public static void saveManagedCircles(String managedCircles) {
        // Ignores null or empty content, so an earlier cached value survives; apply() writes to
        // disk asynchronously.
        if (!TextUtils.isEmpty(managedCircles)) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("managed_circle", managedCircles);
            editor.apply();
        }
    }

    public static void saveParticipatedCircles(String participatedCircles) {
        if (!TextUtils.isEmpty(participatedCircles)) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("participate_in_circle", participatedCircles);
            editor.apply();
        }
    }

    public static String getManagedCircles() {
        return getPrefs().getString("managed_circle", "");
    }

    public static String getParticipatedCircles() {
        return getPrefs().getString("participate_in_circle", "");
    }
}
