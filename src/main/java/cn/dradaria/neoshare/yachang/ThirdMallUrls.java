package cn.dradaria.neoshare.yachang;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The third-party mall's settings: whether the mall and its login are switched on and the mall's
 * cart, order, coupon and works pages, all set by the global config
 * ({@code GlobalConfigRequest}), and the user's mall token that the pages are opened with.
 */
public class ThirdMallUrls {

    public static boolean thirdMallLoginEnabled;

    public static String cachedCartUrl;

    public static String cachedOrderUrl;

    public static String cachedCouponUrl;

    public static String cachedWorksUrl;

    /** The user's mall token, loaded from {@link ThirdMallTokenStore} when empty. */
    public static String userToken;

    public static String buildCartUrl() {
        return withToken(cachedCartUrl);
    }

    public static String buildOrderUrl() {
        return withToken(cachedOrderUrl);
    }

    public static String buildCouponUrl() {
        return withToken(cachedCouponUrl);
    }

    public static String buildWorksUrl() {
        return withToken(cachedWorksUrl);
    }

    /** The page's URL with the user's token as the query parameter {@code utoken}. */
    private static String withToken(String url) {
        if (TextUtils.isEmpty(userToken)) {
            userToken = ThirdMallTokenStore.loadToken();
        }
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(url).append("?");
            sb.append(URLEncoder.encode("utoken", "UTF-8")).append("=")
                    .append(URLEncoder.encode(userToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
