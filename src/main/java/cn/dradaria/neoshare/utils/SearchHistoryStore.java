/*
 * Saves and loads the search history list in a private preferences file, under a key made of
 * "SearchHistory" followed by the current app uid, so each account keeps its own list. Both calls
 * read the uid afresh through the application context, so switching accounts switches which list
 * is seen.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;

import java.util.List;

public class SearchHistoryStore {
	private static final String SEARCH_HISTORY_PREFERENCES = "cn.dradaria.neoshare.serializable";
	private static final String SEARCH_HISTORY_PREFS = "SearchHistory";
	
	public static void saveSearchHistory(List<String> searchHistory) {
        Context context = XApplication.getContext();
        SharedPreferences preferences = context.getSharedPreferences(
                SEARCH_HISTORY_PREFERENCES, Context.MODE_PRIVATE);
        PreferencesUtils.putObject(preferences, SEARCH_HISTORY_PREFS
        		+ AccountPrefs.getAppUid(context), searchHistory);
    }
	
	@SuppressWarnings("unchecked")
    public static List<String> loadSearchHistory() {
        Context context = XApplication.getContext();
        SharedPreferences preferences = context.getSharedPreferences(
                SEARCH_HISTORY_PREFERENCES, Context.MODE_PRIVATE);
        Object object = PreferencesUtils.getObject(preferences, SEARCH_HISTORY_PREFS
        		+ AccountPrefs.getAppUid(context));
        if (object == null) {
            return null;
        } else {
            // Unchecked cast: whatever object was stored under the key is returned as a list of
            // strings, and a null is passed on as null.
            return (List<String>) object;
        }
    }
}
