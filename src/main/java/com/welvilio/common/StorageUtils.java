package com.welvilio.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

/** The agent's small stored values, one preferences file per name, and the bytes of stored records. */
public final class StorageUtils {

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences("welvilio_" + name, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String name, String key) {
        return context == null ? 0 : prefs(context, name).getInt(key, 0);
    }

    public static boolean getBoolean(Context context, String name, String key) {
        return context != null && prefs(context, name).getBoolean(key, false);
    }

    public static String getString(Context context, String name, String key) {
        return context == null ? "" : prefs(context, name).getString(key, "");
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        prefs(context, name).edit().putBoolean(key, value).commit();
    }

    public static void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).commit();
    }

    /** A record's text as stored bytes. */
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
