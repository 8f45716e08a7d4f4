/*
 * Reads and writes string and int values in a private SharedPreferences file named "public". Each
 * public method fixes that file name and delegates to a private helper that takes the name as a
 * parameter. Writes go through apply(), so they reach memory at once and disk asynchronously.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefsUtils {

    public static void putString(Context ctx, String key, String value) {
        putStringInFile(ctx, "public", key, value);
    }

    public static String getString3(Context ctx, String key, String defValue) {
        return getStringInFile(ctx, "public", key, defValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        putIntInFile(ctx, "public", key, value);
    }

    public static int getInt3(Context ctx, String key, int defValue) {
        return getIntInFile(ctx, "public", key, defValue);
    }

    /**
     * A null or empty file name skips the write silently. The public callers always pass "public",
     * so for them the write always happens.
     */
    private static void putStringInFile(Context ctx, String filename, String key, String value) {
        if(!TextUtils.isEmpty(filename)){
            SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Returns defaultValue when the file name is empty or the key was never stored; for example,
     * reading an unsaved key with default "" yields "".
     */
    private static String getStringInFile(Context ctx, String filename, String key, String defaultValue) {
        String result = defaultValue;
        if(!TextUtils.isEmpty(filename)) {
            SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
            result = sp.getString(key, defaultValue);
        }
        return result;
    }

    private static void putIntInFile(Context ctx, String filename, String key, int value) {
        if(!TextUtils.isEmpty(filename)) {
            SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * This has the same fallback as getStringInFile. UpgradeReporter reads "version_code" with -1,
     * so -1 comes back until a code has been saved.
     */
    private static int getIntInFile(Context ctx, String filename, String key, int defValue) {
        int result = defValue;
        if(!TextUtils.isEmpty(filename)){
            SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
            result = sp.getInt(key, defValue);
        }
        return result;
    }
}
