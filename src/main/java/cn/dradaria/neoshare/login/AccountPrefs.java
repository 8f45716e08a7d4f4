package cn.dradaria.neoshare.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.model.AccountInfo2;
import cn.dradaria.neoshare.login.model.EmailCredentials;

/**
 * The signed-in account as the app keeps it: the user id and token from the account server, the
 * request key pair (anonymous until a login replaces it), the profile shown in the app, the
 * third-party tokens and the sharing switches. Everything lives in one SharedPreferences file.
 * The user id is DEFAULT_UID while nobody is logged in.
 */
public class AccountPrefs {
    public static final String PREFS_NAME = "account";
    public static final String DEFAULT_UID = "-1";

    /** Login types: the app's own account (phone or email), Weibo, QQ. */
    public static final int LOGIN_TYPE_ACCOUNT = 1;
    public static final int LOGIN_TYPE_WEIBO = 2;
    public static final int LOGIN_TYPE_QQ = 3;

    private static final String LOGIN_ACTIVITY = "cn.dradaria.neoshare.login.view.NubiaLoginActivity";

    private static final String KEY_UID = "app_uid";
    private static final String KEY_LAST_UID = "last_user_id";
    private static final String KEY_TOKEN_ID = "token_id";
    private static final String KEY_ACCESS_KEY = "access_key";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String KEY_LOGIN_NAME = "login_name";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_IMAGE = "user_image";
    private static final String KEY_USER_SIGN = "user_sign";
    private static final String KEY_USER_SEX = "user_sex";
    private static final String KEY_USER_LEVEL = "user_level";
    private static final String KEY_USER_FOLLOWS = "user_follows";
    private static final String KEY_USER_PICS = "user_pics";
    private static final String KEY_THIRD_PART_NEW = "third_part_new";
    private static final String KEY_BIND_STATE = "bind_state";
    private static final String KEY_THIRD_TYPE = "third_type";
    private static final String KEY_THIRD_OPENID = "third_openid";
    private static final String KEY_THIRD_TOKEN = "third_token";
    private static final String KEY_THIRD_EXPIRE = "third_expire";
    private static final String KEY_WEIBO_UID = "weibo_uid";
    private static final String KEY_WEIBO_TOKEN = "weibo_token";
    private static final String KEY_WEIBO_EXPIRE = "weibo_expire";
    private static final String KEY_LAST_LOGIN_NAME = "last_login_name";
    private static final String KEY_LAST_PASSWORD = "last_password";
    private static final String KEY_EMAIL_KEY = "email_key";
    private static final String KEY_EMAIL_VALUE = "email_value";
    private static final String KEY_WEIXIN_SHARED = "weixin_shared";
    private static final String KEY_QQ_SHARED = "qq_shared";
    private static final String KEY_GRANT_TO_SALE = "grant_to_sale";

    /** The profile and login fields that a logout clears; keys, shares and last credentials stay. */
    private static final String[] ACCOUNT_KEYS = {KEY_UID, KEY_TOKEN_ID, KEY_LOGIN_NAME, KEY_LOGIN_TYPE,
            KEY_NICKNAME, KEY_USER_NAME, KEY_USER_IMAGE, KEY_USER_SIGN, KEY_USER_SEX, KEY_USER_LEVEL,
            KEY_USER_FOLLOWS, KEY_USER_PICS, KEY_THIRD_PART_NEW, KEY_BIND_STATE, KEY_THIRD_TYPE,
            KEY_THIRD_OPENID, KEY_THIRD_TOKEN, KEY_THIRD_EXPIRE};

    /**
     * The application context, kept from the last call that passes a context, for the calls that
     * pass none (setKeys, the Weibo token check, a login prompt without an activity).
     */
    private static Context appContext;

    private static SharedPreferences prefs(Context context) {
        if (context == null) {
            context = appContext;
        } else {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // ---- login state ----

    public static String getAppUid(Context context) {
        return getString(context, KEY_UID, DEFAULT_UID);
    }

    public static String getUserId(Context context) {
        return getAppUid(context);
    }

    public static String getLoginUserId(Context context) {
        return getAppUid(context);
    }

    /** The id of the account that logged in last; it stays after a logout. */
    public static String getLastUserId(Context context) {
        return getString(context, KEY_LAST_UID, getAppUid(context));
    }

    public static String getAppTokenId(Context context) {
        return getString(context, KEY_TOKEN_ID, "");
    }

    public static String getToken(Context context) {
        return getAppTokenId(context);
    }

    public static boolean isAppUidDefault(Context context) {
        return DEFAULT_UID.equals(getAppUid(context));
    }

    public static boolean isLoggedIn(Context context) {
        return !isAppUidDefault(context) && !TextUtils.isEmpty(getAppTokenId(context));
    }

    public static boolean needLogin(Context context) {
        return !isLoggedIn(context);
    }

    /**
     * Returns false for a logged-in user. Otherwise opens the login screen, from the activity when
     * one is given, else as a new task, and returns true: the caller stops its action.
     */
    public static boolean checkLoginAndNotify(Activity activity) {
        Context context = activity != null ? activity : appContext;
        if (isLoggedIn(context)) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, LOGIN_ACTIVITY);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    public static boolean checkLoginRequired(Activity activity) {
        return checkLoginAndNotify(activity);
    }

    public static boolean isLoginRequired(Activity activity) {
        return checkLoginAndNotify(activity);
    }

    /** The suffix of per-user names while nobody is logged in. */
    public static String getBuildDefaultKey() {
        return DEFAULT_UID;
    }

    // ---- keys ----

    public static String getAccessKey(Context context) {
        return getString(context, KEY_ACCESS_KEY, "");
    }

    public static String getSecretKey(Context context) {
        return getString(context, KEY_SECRET_KEY, "");
    }

    /** Stores the request key pair, anonymous (from the device id request) or the account's. */
    public static void setKeys(String accessKey, String secretKey) {
        prefs(null).edit().putString(KEY_ACCESS_KEY, accessKey).putString(KEY_SECRET_KEY, secretKey).apply();
    }

    // ---- the account record ----

    /**
     * Writes the account that a login returned: its token, login name, keys, user and
     * third-party access. Fields the account lacks keep what was stored, so callers clear first.
     */
    public static void saveAccountInfo(Context context, AccountInfo info) {
        if (info == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        putIfSet(editor, KEY_TOKEN_ID, info.getTokenId());
        putIfSet(editor, KEY_LOGIN_NAME, info.getLoginName());
        putIfSet(editor, KEY_ACCESS_KEY, info.getAccessKey());
        putIfSet(editor, KEY_SECRET_KEY, info.getSecretKey());
        editor.putBoolean(KEY_THIRD_PART_NEW, info.isThirdPartNew());
        editor.putInt(KEY_BIND_STATE, info.getBindState());
        AccessInfo access = info.getAccessInfo();
        if (access != null) {
            editor.putString(KEY_THIRD_TYPE, access.getType());
            editor.putString(KEY_THIRD_OPENID, access.getOpenid());
            editor.putString(KEY_THIRD_TOKEN, access.getAccessToken());
            editor.putLong(KEY_THIRD_EXPIRE, access.getExpireIn());
        }
        editor.apply();
        User user = info.getUser();
        if (user != null) {
            saveUser(context, user);
        }
    }

    private static void putIfSet(SharedPreferences.Editor editor, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            editor.putString(key, value);
        }
    }

    /**
     * Makes a saved account the current one: its key pair replaces the anonymous one, and its
     * login type follows from how it logged in.
     */
    public static void applyLoginState(AccountInfo info) {
        if (info == null) {
            return;
        }
        if (!TextUtils.isEmpty(info.getAccessKey()) && !TextUtils.isEmpty(info.getSecretKey())) {
            setKeys(info.getAccessKey(), info.getSecretKey());
        }
        int type = LOGIN_TYPE_ACCOUNT;
        if (info.getAccessInfo() != null) {
            type = "qq".equals(info.getAccessInfo().getType()) ? LOGIN_TYPE_QQ : LOGIN_TYPE_WEIBO;
        }
        prefs(null).edit().putInt(KEY_LOGIN_TYPE, type).apply();
    }

    /** Forgets the logged-in account; the key pair, the sharing switches and the last login stay. */
    public static void clearAccountInfo(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : ACCOUNT_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** Logs out (a token error, a logout in the settings) and opens the login screen. */
    public static void logoutAndGoToLogin(Context context) {
        clearAccountInfo(context);
        prefs(context).edit().remove(KEY_ACCESS_KEY).remove(KEY_SECRET_KEY).apply();
        Intent intent = new Intent().setClassName(context, LOGIN_ACTIVITY);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Stores the profile fields that the app shows for its own user. */
    public static void saveUser(Context context, User user) {
        SharedPreferences.Editor editor = prefs(context).edit();
        putIfSet(editor, KEY_UID, user.getUserId());
        putIfSet(editor, KEY_LAST_UID, user.getUserId());
        putIfSet(editor, KEY_NICKNAME, user.getNickname());
        putIfSet(editor, KEY_USER_NAME, user.getName());
        putIfSet(editor, KEY_USER_IMAGE, user.getAvatar());
        putIfSet(editor, KEY_USER_SIGN, user.getSign());
        putIfSet(editor, KEY_USER_SEX, user.getSex());
        editor.putInt(KEY_USER_LEVEL, user.getLevel());
        if (user.getFollowers() >= 0) {
            editor.putString(KEY_USER_FOLLOWS, String.valueOf(user.getFollowers()));
        }
        if (user.getPictures() >= 0) {
            editor.putString(KEY_USER_PICS, String.valueOf(user.getPictures()));
        }
        editor.apply();
    }

    /** The logged-in user as a User, for items the app shows before the server has them. */
    public static User buildUserFromPrefs(Context context) {
        User user = new User();
        user.setUserId(getAppUid(context));
        user.setNickname(getNickName(context));
        user.setName(getUserName(context));
        user.setAvatar(getUserImage(context));
        user.setAvatarUrl(getUserImage(context));
        user.setSign(getUserSign(context));
        user.setLevel(getUserLevel(context));
        return user;
    }

    public static String getLoginName(Context context) {
        return getString(context, KEY_LOGIN_NAME, "");
    }

    public static int getLoginType(Context context) {
        return prefs(context).getInt(KEY_LOGIN_TYPE, 0);
    }

    public static void setLoginType(Context context, int type) {
        prefs(context).edit().putInt(KEY_LOGIN_TYPE, type).apply();
    }

    public static void saveAccountType(Context context, int type) {
        setLoginType(context, type);
    }

    public static boolean isThirdPartyLogin(Context context) {
        int type = getLoginType(context);
        return type == LOGIN_TYPE_WEIBO || type == LOGIN_TYPE_QQ;
    }

    public static boolean isThirdPartNew(Context context) {
        return prefs(context).getBoolean(KEY_THIRD_PART_NEW, false);
    }

    public static void setThirdPartNew(Context context, boolean thirdPartNew) {
        prefs(context).edit().putBoolean(KEY_THIRD_PART_NEW, thirdPartNew).apply();
    }

    public static void setBindState(Context context, int bindState) {
        prefs(context).edit().putInt(KEY_BIND_STATE, bindState).apply();
    }

    public static String getThirdPartyOpenId(Context context) {
        return getString(context, KEY_THIRD_OPENID, "");
    }

    public static String getThirdPartyToken(Context context) {
        return getString(context, KEY_THIRD_TOKEN, "");
    }

    public static long getThirdPartyExpire(Context context) {
        return prefs(context).getLong(KEY_THIRD_EXPIRE, 0);
    }

    // ---- profile ----

    public static String getNickName(Context context) {
        return getString(context, KEY_NICKNAME, "");
    }

    public static String getNickname(Context context) {
        return getNickName(context);
    }

    public static void setNickName(Context context, String nickName) {
        putString(context, KEY_NICKNAME, nickName);
    }

    public static String getUserName(Context context) {
        return getString(context, KEY_USER_NAME, "");
    }

    public static String getUserImage(Context context) {
        return getString(context, KEY_USER_IMAGE, "");
    }

    public static String getAvatar(Context context) {
        return getUserImage(context);
    }

    public static void setUserImage(Context context, String url) {
        putString(context, KEY_USER_IMAGE, url);
    }

    public static String getUserSign(Context context) {
        return getString(context, KEY_USER_SIGN, "");
    }

    public static void setUserSign(Context context, String sign) {
        putString(context, KEY_USER_SIGN, sign);
    }

    public static String getUserSex(Context context) {
        return getString(context, KEY_USER_SEX, "");
    }

    public static void setUserSex(Context context, String sex) {
        putString(context, KEY_USER_SEX, sex);
    }

    public static int getUserLevel(Context context) {
        return prefs(context).getInt(KEY_USER_LEVEL, 0);
    }

    public static void setUserLevel(Context context, int level) {
        prefs(context).edit().putInt(KEY_USER_LEVEL, level).apply();
    }

    /** The count of users that the account follows, as text. */
    public static String getUserFollows(Context context) {
        return getString(context, KEY_USER_FOLLOWS, "0");
    }

    public static void setUserFollows(Context context, String follows) {
        putString(context, KEY_USER_FOLLOWS, follows);
    }

    public static void incrementFollows(Context context) {
        addFollows(context, 1);
    }

    public static void decrementFollows(Context context) {
        addFollows(context, -1);
    }

    private static void addFollows(Context context, int delta) {
        int follows;
        try {
            follows = Integer.parseInt(getUserFollows(context));
        } catch (NumberFormatException e) {
            follows = 0;
        }
        putString(context, KEY_USER_FOLLOWS, String.valueOf(Math.max(0, follows + delta)));
    }

    /** The count of the account's photos, as text. */
    public static String getUserPics(Context context) {
        return getString(context, KEY_USER_PICS, "0");
    }

    public static void setUserPics(Context context, String pics) {
        putString(context, KEY_USER_PICS, pics);
    }

    /** Saves the image at url as fileName in the app's files folder, off the calling thread. */
    public static void downloadImage(final String url, final String fileName) {
        final File target = new File(appContext.getFilesDir(), fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    connection.disconnect();
                } catch (IOException e) {
                    target.delete();
                }
            }
        }, "avatar-download").start();
    }

    // ---- credentials ----

    /** The login name and the encrypted password of the last login, to fill the login form. */
    public static EmailCredentials getLastCredentials(Context context) {
        EmailCredentials credentials = new EmailCredentials();
        credentials.setKey(getString(context, KEY_LAST_LOGIN_NAME, ""));
        credentials.setValue(getString(context, KEY_LAST_PASSWORD, ""));
        return credentials;
    }

    public static void saveLastCredentials(Context context, EmailCredentials credentials) {
        prefs(context).edit().putString(KEY_LAST_LOGIN_NAME, credentials.getKey())
                .putString(KEY_LAST_PASSWORD, credentials.getValue()).apply();
    }

    public static void saveEmailCredentials(Context context, EmailCredentials credentials) {
        prefs(context).edit().putString(KEY_EMAIL_KEY, credentials.getKey())
                .putString(KEY_EMAIL_VALUE, credentials.getValue()).apply();
    }

    public static void clearEmailCredentials(Context context) {
        prefs(context).edit().remove(KEY_EMAIL_KEY).remove(KEY_EMAIL_VALUE).apply();
    }

    // ---- Weibo ----

    public static void saveWeiboAccount(Context context, AccountInfo2 info) {
        prefs(context).edit().putString(KEY_WEIBO_UID, info.uid).putString(KEY_WEIBO_TOKEN, info.accessToken)
                .putLong(KEY_WEIBO_EXPIRE, info.expireTime).apply();
    }

    public static String getWeiboUid(Context context) {
        return getString(context, KEY_WEIBO_UID, "");
    }

    public static String getWeiboAccessToken(Context context) {
        return getString(context, KEY_WEIBO_TOKEN, "");
    }

    /** When the Weibo token expires, in milliseconds since the epoch. */
    public static long getWeiboAccessExpire(Context context) {
        return prefs(context).getLong(KEY_WEIBO_EXPIRE, 0);
    }

    /** True when there is no Weibo token or it has expired, so Weibo must authorize again. */
    public static boolean isTokenExpiring() {
        return TextUtils.isEmpty(getWeiboAccessToken(null))
                || getWeiboAccessExpire(null) <= System.currentTimeMillis();
    }

    // ---- sharing switches ----

    public static boolean isWeixinShared(Context context) {
        return prefs(context).getBoolean(KEY_WEIXIN_SHARED, false);
    }

    public static void setWeixinShared(Context context, boolean shared) {
        prefs(context).edit().putBoolean(KEY_WEIXIN_SHARED, shared).apply();
    }

    public static boolean isQqShared(Context context) {
        return prefs(context).getBoolean(KEY_QQ_SHARED, false);
    }

    public static void setQqShare(Context context, boolean shared) {
        prefs(context).edit().putBoolean(KEY_QQ_SHARED, shared).apply();
    }

    public static boolean isGrantToSale(Context context) {
        return prefs(context).getBoolean(KEY_GRANT_TO_SALE, false);
    }

    public static void setGrantToSale(Context context, boolean grant) {
        prefs(context).edit().putBoolean(KEY_GRANT_TO_SALE, grant).apply();
    }

    // ---- device ----

    /** The app draws under a translucent status bar wherever the platform allows it. */
    public static boolean isImmersiveStatusBarEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isImmersiveStatusBar() {
        return isImmersiveStatusBarEnabled();
    }

    /** True on the maker's own ROM (version 3 and later), whose status bar draws its own icons. */
    public static boolean isNubiaV3Rom() {
        return "nubia".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
