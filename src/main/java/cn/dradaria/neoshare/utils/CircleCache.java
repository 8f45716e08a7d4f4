package cn.dradaria.neoshare.utils;

import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.XApplication;

/**
 * The last good answers of the circle trends page's lists (the circles one manages and the ones
 * one takes part in), kept in the preferences so that the page can show them when a request fails.
 */
public class CircleCache {

    private static final String MANAGE_CIRCLES = "manage_circles_cache";
    private static final String PARTICIPATE_CIRCLES = "participate_circles_cache";

    public static void saveManageCircles(String response) {
        PrefsUtil.putString(XApplication.getContext(), MANAGE_CIRCLES, response);
    }

    /** The last managed circles answer kept, or "" when none was. */
    public static String getManageCircles() {
        return PrefsUtil.getString(XApplication.getContext(), MANAGE_CIRCLES, "");
    }

    public static void saveParticipateCircles(String response) {
        PrefsUtil.putString(XApplication.getContext(), PARTICIPATE_CIRCLES, response);
    }

    /** The last answer of the circles one takes part in, or "" when none was. */
    public static String getParticipateCircles() {
        return PrefsUtil.getString(XApplication.getContext(), PARTICIPATE_CIRCLES, "");
    }
}
