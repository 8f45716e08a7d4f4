package cn.dradaria.oauthsdk.utils;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Clears the WebView cookies, so that no login session outlives the authorize screen.
 */
public class CookiesUtils {

    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
