package cn.dradaria.neoshare.utils;

import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.XApplication;

/**
 * The last good answers of the explore square (its topics and its hot circles), kept in the
 * preferences so that the square can show them when a request fails.
 */
public class CacheUtils {

    private static final String SQUARE_CACHE = "square_topics_cache";
    private static final String HOT_CIRCLE_CACHE = "hot_circles_cache";

    public static void saveSquareCache(String response) {
        PrefsUtil.putString(XApplication.getContext(), SQUARE_CACHE, response);
    }

    /** The last square topics answer kept, or "" when none was. */
    public static String getSquareCache() {
        return PrefsUtil.getString(XApplication.getContext(), SQUARE_CACHE, "");
    }

    public static void saveHotCircleCache(String response) {
        PrefsUtil.putString(XApplication.getContext(), HOT_CIRCLE_CACHE, response);
    }

    /** The last hot circles answer kept, or "" when none was. */
    public static String getHotCircleCache() {
        return PrefsUtil.getString(XApplication.getContext(), HOT_CIRCLE_CACHE, "");
    }
}
