/*
 * Stores daily sign-in state in the private daily_bonus SharedPreferences file as two values: an
 * int holding the last sign time and a boolean signed flag. Every method reopens the file through
 * the Context it is given. Writes use apply(), so the disk commit happens asynchronously.
 * Listeners registered here are notified of changes to either key.
 */
package cn.dradaria.neoshare.repository.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class DailyBonusPrefs {

    private static final String fileName = "daily_bonus";
    private static final String keySignLastTime = "sign_time_last";
    private static final String keyIsSign = "is_sign";

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences p = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        p.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences p = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        p.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * apply() updates the in-memory preferences immediately, so getSignTime returns the new value
     * even before the disk write finishes.
     */
    public static void setSignTime(Context context, int time) {
        SharedPreferences p = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putInt(keySignLastTime, time);
        e.apply();
    }

    /**
     * Returns 0 when no time has been stored, including after clear.
     */
    public static int getSignTime(Context context) {
        SharedPreferences p = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return p.getInt(keySignLastTime, 0);
    }

    public static void setSigned(Context context, boolean isSign) {
        SharedPreferences p = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(keyIsSign, isSign);
        e.apply();
    }

    public static boolean isSigned(Context context) {
        SharedPreferences p = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return p.getBoolean(keyIsSign, false);
    }

    /**
     * Removes both keys; afterwards getSignTime returns 0 and isSigned returns false.
     */
    public static void clear(Context context) {
        SharedPreferences p = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.clear();
        e.apply();
    }
}
