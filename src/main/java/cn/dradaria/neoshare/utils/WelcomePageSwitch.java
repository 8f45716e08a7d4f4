/*
 * Reads a system setting on every call, with no caching, and reports the welcome page as disabled
 * only when the value is exactly "off".
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * 是否禁用WelcomePage，默认不禁用，若需禁用，adb shell settings put system cn_dradaria_app_welcome_page_switch off
 * cn_dradaria_app_welcome_page_switch == off 不弹起WelcomePage，反之默认不禁用，即会弹起WelcomePage
 */
public class WelcomePageSwitch {

    /**
     * 是否禁用了WelcomePage
     */
    public static boolean isWelcomePageDisabled(Context context){
        String value = Settings.System.getString(context.getContentResolver(), "cn_dradaria_app_welcome_page_switch");
        // The match is case-sensitive, so "OFF" or a missing setting leaves the page enabled.
        if(value!=null && "off".equals(value)){
            return true;
        }
        return false;
    }
}
