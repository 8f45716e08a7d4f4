/*
 * Reports whether the UI is being driven by the Android monkey test tool.
 */
package cn.dradaria.neoshare.utils;

import android.app.ActivityManager;

public class MonkeyUtils {
    public static boolean isMonkeyTest(){
        return ActivityManager.isUserAMonkey();
    }
}
