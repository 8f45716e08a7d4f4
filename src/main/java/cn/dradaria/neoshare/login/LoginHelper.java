package cn.dradaria.neoshare.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dradaria.neoshare.login.model.AccountInfo;

/**
 * The older screens' view of the signed-in account. It reads and writes the same store as
 * AccountPrefs, under the names those screens call; only the share-target switches that
 * AccountPrefs has no name for are kept here, in the same preferences file.
 */
public class LoginHelper {
    private static final String KEY_SINA_BOUND = "share_sina";
    private static final String KEY_QZONE_BOUND = "share_qzone";
    private static final String KEY_WX_FRIEND_BOUND = "share_wx_friend";
    private static final String KEY_CONTEST_USER_ID = "contest_user_id";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- login state ----

    public static boolean isLoggedIn(Context context) {
        return AccountPrefs.isLoggedIn(context);
    }

    public static boolean hasLoginInfo(Context context) {
        return AccountPrefs.isLoggedIn(context);
    }

    public static boolean needLogin(Context context) {
        return !AccountPrefs.isLoggedIn(context);
    }

    public static boolean needsLogin(Context context) {
        return needLogin(context);
    }

    public static boolean requireLogin(Context context) {
        return needLogin(context);
    }

    public static boolean isLoginRequired(Context context) {
        return needLogin(context);
    }

    public static boolean isNotLoggedIn(Context context) {
        return needLogin(context);
    }

    public static boolean isLoggedOut(Context context) {
        return needLogin(context);
    }

    public static boolean isGuest(Context context) {
        return needLogin(context);
    }

    public static boolean isVisitor(Context context) {
        return needLogin(context);
    }

    public static boolean isUnregistered(Context context) {
        return needLogin(context);
    }

    public static boolean isAnonymousUser(Context context) {
        return needLogin(context);
    }

    public static String getUserId(Context context) {
        return AccountPrefs.getAppUid(context);
    }

    public static String getUid(Context context) {
        return getUserId(context);
    }

    public static String getCurrentUserId(Context context) {
        return getUserId(context);
    }

    public static String getLoginUserId(Context context) {
        return getUserId(context);
    }

    public static String getAccountId(Context context) {
        return getUserId(context);
    }

    /** Keeps the id that a photo contest registration returned for this account. */
    public static void saveUserId(Context context, int userId) {
        prefs(context).edit().putInt(KEY_CONTEST_USER_ID, userId).apply();
    }

    public static String getToken(Context context) {
        return AccountPrefs.getAppTokenId(context);
    }

    public static String getTokenId(Context context) {
        return getToken(context);
    }

    public static String getAccountToken(Context context) {
        return getToken(context);
    }

    public static String getAccessKey(Context context) {
        return AccountPrefs.getAccessKey(context);
    }

    public static int getLoginType(Context context) {
        return AccountPrefs.getLoginType(context);
    }

    /** For callers without a context: AccountPrefs falls back to the application context. */
    public static int getLoginType() {
        return AccountPrefs.getLoginType(null);
    }

    public static void setLoginType(Context context, int type) {
        AccountPrefs.setLoginType(context, type);
    }

    public static void saveAccountInfo(Context context, AccountInfo info) {
        AccountPrefs.saveAccountInfo(context, info);
    }

    public static void setAccountInfo(AccountInfo info) {
        AccountPrefs.applyLoginState(info);
    }

    public static void clearLoginInfo(Context context) {
        AccountPrefs.clearAccountInfo(context);
    }

    public static void clearBindState(Context context) {
        AccountPrefs.clearAccountInfo(context);
    }

    public static boolean isPendingAccountSwitch(Context context) {
        return AccountPrefs.isThirdPartNew(context);
    }

    public static void setPendingAccountSwitch(Context context, boolean pending) {
        AccountPrefs.setThirdPartNew(context, pending);
    }

    // ---- profile ----

    public static String getNickName(Context context) {
        return AccountPrefs.getNickName(context);
    }

    public static String getNickname(Context context) {
        return AccountPrefs.getNickName(context);
    }

    public static void saveNickname(Context context, String nickname) {
        AccountPrefs.setNickName(context, nickname);
    }

    public static String getName(Context context) {
        return AccountPrefs.getUserName(context);
    }

    public static String getUserName(Context context) {
        return AccountPrefs.getUserName(context);
    }

    public static String getAvatar(Context context) {
        return AccountPrefs.getUserImage(context);
    }

    public static String getAvatarUrl(Context context) {
        return AccountPrefs.getUserImage(context);
    }

    public static void saveAvatar(Context context, String url) {
        AccountPrefs.setUserImage(context, url);
    }

    public static void saveAvatarUrl(Context context, String url) {
        AccountPrefs.setUserImage(context, url);
    }

    /** The file in the app's files folder that holds the account's avatar. */
    public static String getAvatarFileName(Context context) {
        return AccountPrefs.getLoginName(context) + ".jpg";
    }

    public static void copyFile(String url, String fileName) {
        AccountPrefs.downloadImage(url, fileName);
    }

    public static String getSign(Context context) {
        return AccountPrefs.getUserSign(context);
    }

    public static String getSex(Context context) {
        return AccountPrefs.getUserSex(context);
    }

    public static void saveSex(Context context, String sex) {
        AccountPrefs.setUserSex(context, sex);
    }

    public static int getUserLevel(Context context) {
        return AccountPrefs.getUserLevel(context);
    }

    public static String getFollowingCount(Context context) {
        return AccountPrefs.getUserFollows(context);
    }

    public static void increaseFollowCount(Context context) {
        AccountPrefs.incrementFollows(context);
    }

    public static void decreaseFollowCount(Context context) {
        AccountPrefs.decrementFollows(context);
    }

    public static void saveFollowState(Context context) {
        AccountPrefs.incrementFollows(context);
    }

    public static void clearFollowState(Context context) {
        AccountPrefs.decrementFollows(context);
    }

    public static String getPhotoCount(Context context) {
        return AccountPrefs.getUserPics(context);
    }

    public static void setPhotoCount(Context context, String count) {
        AccountPrefs.setUserPics(context, count);
    }

    // ---- third parties ----

    public static String getWeiboUid(Context context) {
        return AccountPrefs.getWeiboUid(context);
    }

    public static String getAccessToken(Context context) {
        return AccountPrefs.getWeiboAccessToken(context);
    }

    public static long getExpiresTime(Context context) {
        return AccountPrefs.getWeiboAccessExpire(context);
    }

    public static String getWeiboExpireTime(Context context) {
        return String.valueOf(AccountPrefs.getWeiboAccessExpire(context));
    }

    public static boolean isWeiboLoggedIn() {
        return !AccountPrefs.isTokenExpiring();
    }

    /**
     * True when the user signed in through Weibo or QQ and that login's token has passed its
     * expiry, so the session must be renewed before a call on the user's behalf. The app's own
     * account keeps no expiry, and a visitor has no token.
     */
    public static boolean isTokenExpired(Context context) {
        return AccountPrefs.isLoggedIn(context) && AccountPrefs.isThirdPartyLogin(context)
                && AccountPrefs.getThirdPartyExpire(context) <= System.currentTimeMillis();
    }

    public static String getQQOpenId(Context context) {
        return AccountPrefs.getThirdPartyOpenId(context);
    }

    public static String getQQAccessToken(Context context) {
        return AccountPrefs.getThirdPartyToken(context);
    }

    public static String getQQExpireTime(Context context) {
        return String.valueOf(AccountPrefs.getThirdPartyExpire(context));
    }

    // ---- share targets ----

    public static boolean isSinaBound(Context context) {
        return prefs(context).getBoolean(KEY_SINA_BOUND, false);
    }

    public static void setSinaBound(Context context, boolean bound) {
        prefs(context).edit().putBoolean(KEY_SINA_BOUND, bound).apply();
    }

    public static boolean isQzoneBound(Context context) {
        return prefs(context).getBoolean(KEY_QZONE_BOUND, false);
    }

    public static void setQzoneBound(Context context, boolean bound) {
        prefs(context).edit().putBoolean(KEY_QZONE_BOUND, bound).apply();
    }

    public static boolean isWxFriendBound(Context context) {
        return prefs(context).getBoolean(KEY_WX_FRIEND_BOUND, false);
    }

    public static void setWxFriendBound(Context context, boolean bound) {
        prefs(context).edit().putBoolean(KEY_WX_FRIEND_BOUND, bound).apply();
    }

    public static boolean isQqBound(Context context) {
        return AccountPrefs.isQqShared(context);
    }

    public static void setQqBound(Context context, boolean bound) {
        AccountPrefs.setQqShare(context, bound);
    }

    public static boolean isWeixinBound(Context context) {
        return AccountPrefs.isWeixinShared(context);
    }

    public static void setWeixinBound(Context context, boolean bound) {
        AccountPrefs.setWeixinShared(context, bound);
    }

    // ---- device ----

    public static boolean isImmersiveSupported() {
        return AccountPrefs.isImmersiveStatusBarEnabled();
    }

    public static boolean isTranslucentStatusBar() {
        return AccountPrefs.isImmersiveStatusBarEnabled();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
