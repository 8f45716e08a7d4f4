package cn.dradaria.neoshare.yachang;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;

/**
 * Keeps the third-party mall token of each signed-in user, so that the mall's pages open with it
 * after a restart.
 */
public class ThirdMallTokenStore {

    private static final String PREFS_NAME = "third_mall";

    private static final String KEY_TOKEN = "token_";

    private static SharedPreferences getPrefs() {
        return XApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getKey() {
        return KEY_TOKEN + AccountPrefs.getUserId(XApplication.getContext());
    }

    /** The current user's token, or "" when the user has not logged in to the mall. */
    public static String loadToken() {
        return getPrefs().getString(getKey(), "");
    }

    public static void saveToken(String token) {
        getPrefs().edit().putString(getKey(), token).apply();
    }
}
