/*
 * Joins two strings as "first:second", leaving out empty parts. For example, ("a","b") gives
 * "a:b", ("","b") gives ":b" with the colon kept, and ("a","") gives "a".
 */
package cn.dradaria.neoshare.utils;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;

public class StringUtils {
    public static String joinWithColon(String first, String second) {
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(first)) {
            buffer.append(first);
        }
        if (!TextUtils.isEmpty(second)) {
            buffer.append(":").append(second);
        }
        return buffer.toString();
    }

    /**
     * The same join, with the second part looked up as a string resource through the application
     * context.
     */
    public static String joinWithResource(String first, int resId) {
        String second = XApplication.getContext().getString(resId);
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(first)) {
            buffer.append(first);
        }
        if (!TextUtils.isEmpty(second)) {
            buffer.append(":").append(second);
        }
        return buffer.toString();
    }
}
