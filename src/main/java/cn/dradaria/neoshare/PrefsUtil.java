package cn.dradaria.neoshare;

import android.content.Context;

/**
 * The same settings store as {@link SecurePrefs}, under the name that some screens use.
 */
public class PrefsUtil extends SecurePrefs {

    public static String getString(Context context, String name, String defaultValue) {
        return getString2(context, name, defaultValue);
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        return getBoolean2(context, name, defaultValue);
    }
}
