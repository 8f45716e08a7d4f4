package cn.dradaria.neoshare.login.rebuild;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginHelper;

/**
 * The signed-in account under the names that the rebuilt screens and the feed, profile and share
 * screens call. It is LoginHelper with these names added; they read and write the same store as
 * AccountPrefs, and the profile counts that AccountPrefs has no name for are kept here in the
 * same preferences file.
 */
public class LoginUtils extends LoginHelper {
    private static final String KEY_FANS = "user_fans";
    private static final String KEY_FOLLOWING = "user_following";
    private static final String KEY_LIKES = "user_likes";
    private static final String KEY_TITLE = "user_title";
    private static final String KEY_COVER = "user_cover";
    private static final String KEY_SHARE_COUNT = "share_count";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // ---- login state ----

    public static boolean hasAccount(Context context) {
        return AccountPrefs.isLoggedIn(context);
    }

    public static void clearUserInfo(Context context) {
        AccountPrefs.clearAccountInfo(context);
    }

    public static boolean isQQLogin(Context context) {
        return AccountPrefs.getLoginType(context) == AccountPrefs.LOGIN_TYPE_QQ;
    }

    public static boolean isWeiboLogin(Context context) {
        return AccountPrefs.getLoginType(context) == AccountPrefs.LOGIN_TYPE_WEIBO;
    }

    public static String getQQToken(Context context) {
        return AccountPrefs.getThirdPartyToken(context);
    }

    public static String getWeiboToken(Context context) {
        return AccountPrefs.getWeiboAccessToken(context);
    }

    // ---- profile ----

    public static String getSignature(Context context) {
        return AccountPrefs.getUserSign(context);
    }

    public static void setSignature(Context context, String sign) {
        AccountPrefs.setUserSign(context, sign);
    }

    public static void saveSign(Context context, String sign) {
        AccountPrefs.setUserSign(context, sign);
    }

    public static void setNickName(Context context, String nickName) {
        AccountPrefs.setNickName(context, nickName);
    }

    public static void saveNickName(Context context, String nickName) {
        AccountPrefs.setNickName(context, nickName);
    }

    public static void setAvatarUrl(Context context, String url) {
        AccountPrefs.setUserImage(context, url);
    }

    public static int getCachedLevel(Context context) {
        return AccountPrefs.getUserLevel(context);
    }

    public static void saveLevel(Context context, int level) {
        AccountPrefs.setUserLevel(context, level);
    }

    public static void savePictures(Context context, String pictures) {
        AccountPrefs.setUserPics(context, pictures);
    }

    /** The count of users that the account follows. */
    public static void saveFollowers(Context context, String count) {
        AccountPrefs.setUserFollows(context, count);
    }

    public static void setFollowerCount(Context context, String count) {
        AccountPrefs.setUserFollows(context, count);
    }

    public static void setFollowingCount(Context context, String count) {
        putString(context, KEY_FOLLOWING, count);
    }

    /** The account follows one more user. */
    public static void setFollowed(Context context) {
        AccountPrefs.incrementFollows(context);
    }

    public static void setUnfollowed(Context context) {
        AccountPrefs.decrementFollows(context);
    }

    public static void saveFans(Context context, String count) {
        putString(context, KEY_FANS, count);
    }

    public static void setFansCount(Context context, String count) {
        putString(context, KEY_FANS, count);
    }

    public static void saveLikes(Context context, String count) {
        putString(context, KEY_LIKES, count);
    }

    public static void saveTitle(Context context, String title) {
        putString(context, KEY_TITLE, title);
    }

    public static void setCoverUrl(Context context, String url) {
        putString(context, KEY_COVER, url);
    }

    /** How many times the account has shared, as text. */
    public static String getShareCount(Context context) {
        return prefs(context).getString(KEY_SHARE_COUNT, "0");
    }

    public static void setShareCount(Context context, String count) {
        putString(context, KEY_SHARE_COUNT, count);
    }

    // ---- share targets ----

    public static boolean isQZoneShareEnabled(Context context) {
        return isQzoneBound(context);
    }

    public static void setQZoneShareEnabled(Context context, boolean enabled) {
        setQzoneBound(context, enabled);
    }

    public static boolean isWeiboShareEnabled(Context context) {
        return isSinaBound(context);
    }

    public static void setWeiboShareEnabled(Context context, boolean enabled) {
        setSinaBound(context, enabled);
    }

    public static boolean isWeixinShareEnabled(Context context) {
        return isWeixinBound(context);
    }

    public static void setWeixinShareEnabled(Context context, boolean enabled) {
        setWeixinBound(context, enabled);
    }

    public static boolean isWeixinFriendShareEnabled(Context context) {
        return isWxFriendBound(context);
    }

    public static void setWeixinFriendShareEnabled(Context context, boolean enabled) {
        setWxFriendBound(context, enabled);
    }

    // ---- device ----

    public static boolean isImmersiveMode() {
        return AccountPrefs.isImmersiveStatusBarEnabled();
    }

    public static boolean isStatusBarEnabled() {
        return AccountPrefs.isImmersiveStatusBarEnabled();
    }
}
