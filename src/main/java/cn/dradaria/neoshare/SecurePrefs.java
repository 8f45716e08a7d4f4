package cn.dradaria.neoshare;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small settings store. The plain methods use the shared file named after the package;
 * the "Private" methods a second file of the app's own state; the "In" methods a file that the
 * caller names.
 */
public class SecurePrefs {

    static final String SHARED_FILE = "cn.dradaria.neoshare";
    static final String PRIVATE_FILE = "cn.dradaria.neoshare_private";

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanIn(Context context, String file, String key, boolean defValue) {
        return prefs(context, file).getBoolean(key, defValue);
    }

    public static void putBooleanIn(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getBooleanIn(context, SHARED_FILE, key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putBooleanIn(context, SHARED_FILE, key, value);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context, SHARED_FILE).edit().putString(key, value).apply();
    }

    public static int getInt2(Context context, String key, int defValue) {
        return prefs(context, SHARED_FILE).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context, SHARED_FILE).getString(key, defValue);
    }

    public static String getString2(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context, SHARED_FILE).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context, SHARED_FILE).edit().putLong(key, value).apply();
    }

    public static boolean getPrivateBoolean(Context context, String key, boolean defValue) {
        return getBooleanIn(context, PRIVATE_FILE, key, defValue);
    }

    public static void putPrivateBoolean(Context context, String key, boolean value) {
        putBooleanIn(context, PRIVATE_FILE, key, value);
    }

    public static int getPrivateInt(Context context, String key, int defValue) {
        return prefs(context, PRIVATE_FILE).getInt(key, defValue);
    }

    public static void putPrivateInt(Context context, String key, int value) {
        prefs(context, PRIVATE_FILE).edit().putInt(key, value).apply();
    }

    public static long getPrivateLong(Context context, String key, long defValue) {
        return prefs(context, PRIVATE_FILE).getLong(key, defValue);
    }

    public static void putPrivateLong(Context context, String key, long value) {
        prefs(context, PRIVATE_FILE).edit().putLong(key, value).apply();
    }

    public static String getPrivateString(Context context, String key, String defValue) {
        return prefs(context, PRIVATE_FILE).getString(key, defValue);
    }

    public static void putPrivateString(Context context, String key, String value) {
        prefs(context, PRIVATE_FILE).edit().putString(key, value).apply();
    }
}
