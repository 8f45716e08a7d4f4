package cn.dradaria.neoshare.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.share.UriListener;

/**
 * The app's shared helpers: sizes, counts and pages, paths and files, the image options, login
 * prompts and the app-wide broadcasts for a token error or a blocked account.
 */
public class CommonUtils {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAIL = 1;
    public static final int STATUS_VIDEO_SUCCESS = 2;
    public static final int STATUS_VIDEO_FAIL = 3;

    /** Received by GlobalReceiver: logs out and opens the login screen. */
    public static final String ACTION_TOKEN_ERROR = "cn.dradaria.neoshare.token_error";
    /** Ordered broadcast that the open BaseAccountBlockActivity takes. */
    public static final String ACTION_ACCOUNT_BLOCK = "account_block";
    public static final String EXTRA_REQUEST = "request";

    private static final String LOGIN_ACTIVITY = "cn.dradaria.neoshare.login.view.NubiaLoginActivity";
    private static final String PROFILE_ACTIVITY = "cn.dradaria.neoshare.profile.view.ProfileActivity";
    private static final String PREFS = "common_utils";
    private static final String ROOT_DIR = ".neoShare";
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern TOPIC = Pattern.compile("#[^#]+#");
    private static final Pattern ILLEGAL = Pattern.compile("[<>\"'\\\\/&%]");
    private static final String[] FORBIDDEN_WORDS = {"<script", "javascript:"};

    private static Context context() {
        return XApplication.getContext();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- sizes ----

    public static int dipToPx(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context context, float dip) {
        return dipToPx(context, dip);
    }

    public static int dip2px(Context context, float dip) {
        return dipToPx(context, dip);
    }

    public static int dp2px(Context context, float dip) {
        return dipToPx(context, dip);
    }

    // ---- counts and pages ----

    /** 9999 stays as it is, 12345 gives "1.2万", 123456789 gives "1.2亿". */
    public static String formatCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        DecimalFormat format = new DecimalFormat("0.#");
        if (count < 100000000) {
            return format.format(Math.floor(count / 1000.0) / 10.0) + "万";
        }
        return format.format(Math.floor(count / 10000000.0) / 10.0) + "亿";
    }

    /** 999 stays, 1234 gives "1.2k", 12345 gives "1.2w". */
    public static String formatCountShort(int count) {
        DecimalFormat format = new DecimalFormat("0.#");
        if (count < 1000) {
            return String.valueOf(Math.max(count, 0));
        } else if (count < 10000) {
            return format.format(Math.floor(count / 100.0) / 10.0) + "k";
        }
        return format.format(Math.floor(count / 1000.0) / 10.0) + "w";
    }

    /** The 1-based page that follows the loaded items: 0 loaded gives 1, 15 of 15 gives 2. */
    public static int calcPageCount(int loaded, int pageSize) {
        return loaded / pageSize + 1;
    }

    public static int getPageIndex(int loaded, int pageSize) {
        return calcPageCount(loaded, pageSize);
    }

    public static int getNextPage(int loaded, int pageSize) {
        return calcPageCount(loaded, pageSize);
    }

    public static int nextPageOffset(int loaded, int pageSize) {
        return calcPageCount(loaded, pageSize);
    }

    public static int calcPageIndex(int loaded, int pageSize) {
        return calcPageCount(loaded, pageSize);
    }

    public static int getNextPageIndex(int loaded, int pageSize) {
        return calcPageCount(loaded, pageSize);
    }

    /** How many pages the items fill: 36 of 18 gives 2, 37 gives 3. */
    public static int getPageCount(int count, int pageSize) {
        return (count + pageSize - 1) / pageSize;
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(Context context, int seconds) {
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** A silence of the given milliseconds, in the largest whole unit. */
    public static String formatForbiddenTime(long millis) {
        long minutes = (millis + 59999) / 60000;
        if (minutes >= 24 * 60) {
            return (minutes + 24 * 60 - 1) / (24 * 60) + "天";
        } else if (minutes >= 60) {
            return (minutes + 59) / 60 + "小时";
        }
        return Math.max(minutes, 1) + "分钟";
    }

    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** Height over width of a cover, clamped to the range the lists show: 0.5 to 1.5. */
    public static float calcRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        return Math.max(0.5f, Math.min(1.5f, (float) height / width));
    }

    public static float calcScale(int width, int height) {
        return calcRatio(width, height);
    }

    /** Height over width, clamped to min..max; 1 when the size is unknown. */
    public static float calcScale(int width, int height, float max, float min) {
        if (width <= 0 || height <= 0) {
            return 1F;
        }
        return Math.max(min, Math.min(max, (float) height / width));
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // ---- text ----

    public static boolean isValidEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return isValidEmail(text);
    }

    public static boolean looksLikeEmail(String text) {
        return text != null && text.contains("@");
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    public static boolean isValidPhoneNumber(String text) {
        return isPhoneNumber(text);
    }

    /** 2 to 16 characters of letters, digits, CJK, '_' or '-'. */
    public static boolean isValidNickname(String text) {
        return text != null && text.matches("[\\w\\u4e00-\\u9fa5-]{2,16}");
    }

    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            int type = Character.getType(text.charAt(i));
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasIllegalChars(String text) {
        return text != null && ILLEGAL.matcher(text).find();
    }

    public static boolean isInvalidText(String text) {
        return TextUtils.isEmpty(text) || text.trim().isEmpty() || hasIllegalChars(text);
    }

    public static boolean isInvalidFormat(String text) {
        return containsEmoji(text) || hasIllegalChars(text);
    }

    public static boolean hasForbiddenWord(String text) {
        if (text == null) {
            return false;
        }
        String lower = text.toLowerCase(Locale.US);
        for (String word : FORBIDDEN_WORDS) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the first {@code start} and the characters from {@code end} on, stars between. */
    public static String maskString(String text, int start, int end) {
        return fillChars(text, start, end, '*');
    }

    public static String fillChars(String text, int start, int end, char fill) {
        if (text == null || start >= text.length() || start >= end) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text);
        for (int i = start; i < Math.min(end, text.length()); i++) {
            builder.setCharAt(i, fill);
        }
        return builder.toString();
    }

    /** Doubles each single quote, for a value put inside '...' in SQL. */
    public static String escapeSqlQuote(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    public static String toHttps(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /** The key a feed type is kept under in the remark column: "(type)" is matched around it. */
    public static String toRemarkKey(String feedType) {
        return feedType == null ? "" : feedType.trim();
    }

    /** The trailing number of a path or url, e.g. ".../feed/123" gives 123; none gives -1. */
    public static int getIdFromPath(String path) {
        if (path == null) {
            return -1;
        }
        Matcher matcher = Pattern.compile("(\\d+)/?(\\?.*)?$").matcher(path);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static int parseFeedId(String url) {
        return getIdFromPath(url);
    }

    public static String parseHtmlTitle(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString().trim();
    }

    /** Colours each #topic# of the view's text. */
    public static CharSequence highlightTopics(TextView textView) {
        CharSequence text = textView.getText();
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = TOPIC.matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new ForegroundColorSpan(Color.rgb(0x3f, 0x7f, 0xd8)), matcher.start(),
                    matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** Adds units to the raw exif values where they have none. */
    public static ExifInfo formatExifInfo(Context context, ExifInfo info) {
        if (!TextUtils.isEmpty(info.getFocal()) && !info.getFocal().endsWith("mm")) {
            info.setFocal(info.getFocal() + "mm");
        }
        if (!TextUtils.isEmpty(info.getAperture()) && !info.getAperture().startsWith("f/")) {
            info.setAperture("f/" + info.getAperture());
        }
        if (!TextUtils.isEmpty(info.getShutter()) && !info.getShutter().endsWith("s")) {
            info.setShutter(info.getShutter() + "s");
        }
        if (!TextUtils.isEmpty(info.getIso()) && !info.getIso().startsWith("ISO")) {
            info.setIso("ISO" + info.getIso());
        }
        return info;
    }

    // ---- device ----

    /** Translucent status bars exist from KitKat on. */
    public static boolean isPostKitkatLoggedIn() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isImmersiveSupported() {
        return isPostKitkatLoggedIn();
    }

    public static boolean isTranslucentStatusBar() {
        return isPostKitkatLoggedIn();
    }

    public static boolean isImmersiveStatusBar() {
        return isPostKitkatLoggedIn();
    }

    public static boolean isImmersive() {
        return isPostKitkatLoggedIn();
    }

    public static boolean hasStatusBar() {
        return isPostKitkatLoggedIn();
    }

    public static boolean isTranslucentStatusEnabled() {
        return isPostKitkatLoggedIn();
    }

    public static boolean hasTranslucentStatusBar() {
        return isPostKitkatLoggedIn();
    }

    public static boolean isStatusBarTranslucent() {
        return isPostKitkatLoggedIn();
    }

    /** The maker's own device features are read from system properties; elsewhere they are off. */
    public static boolean hasFeature() {
        return "1".equals(systemProperty("ro.neoshare.feature"));
    }

    public static boolean isFeatureEnabled() {
        return hasFeature();
    }

    public static boolean isFloatBarEnabled() {
        return "1".equals(systemProperty("persist.sys.floatbar"));
    }

    public static boolean isPP5320Device() {
        return "PP5320".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isSystemAccountDisabled() {
        return "1".equals(systemProperty("persist.sys.account.disabled"));
    }

    private static String systemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isDeviceRooted() {
        String[] places = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String place : places) {
            if (new File(place).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** The Android id: stable for the app on this device. */
    public static String getDeviceId2() {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isAppInForeground() {
        ActivityManager manager = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null
                : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context().getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isScreenOn2() {
        PowerManager manager = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isInteractive();
    }

    /** No notification sound from 23:00 to 8:00. */
    public static boolean isNoDisturbTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 23 || hour < 8;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSettingsAction() {
        return Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
    }

    /** Turns the manifest's push receivers of this package on or off. */
    public static void setPushReceiverEnabled(boolean enabled) {
        PackageManager manager = context().getPackageManager();
        ComponentName receiver = new ComponentName(context(), "cn.dradaria.neoshare.service.push.PushReceiver");
        manager.setComponentEnabledSetting(receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /** True when less than {@code ratio} of the view is on screen. */
    public static boolean isViewObscured(View view, float ratio) {
        Rect rect = new Rect();
        if (!view.getLocalVisibleRect(rect) || view.getWidth() == 0 || view.getHeight() == 0) {
            return true;
        }
        float shown = (float) (rect.width() * rect.height()) / (view.getWidth() * view.getHeight());
        return shown < ratio;
    }

    public static void fixListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A list that no parent holds yet has none: the dialog it is given to adds it with params of its own.
        if (params == null) {
            return;
        }
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    public static void clearImageBitmap(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivitySafely(activity, Intent.createChooser(intent, null), -1);
    }

    /** Starts the activity, or says so in a toast when nothing handles the intent. */
    public static boolean startActivitySafely(Activity activity, Intent intent, int requestCode) {
        try {
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.have_no_permission, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    // ---- files and paths ----

    private static String rootPath() {
        File base = isExternalStorageMounted() ? Environment.getExternalStorageDirectory()
                : context().getFilesDir();
        return new File(base, ROOT_DIR).getAbsolutePath();
    }

    private static String cachePath() {
        return rootPath() + File.separator + "cache";
    }

    public static boolean ensureDirExists(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean makeDirs(String path) {
        return ensureDirExists(path);
    }

    public static boolean isCacheDirExists() {
        return new File(cachePath()).isDirectory();
    }

    public static boolean createCacheDir() {
        return ensureDirExists(cachePath());
    }

    public static String getExternalCacheDir(Context context, String name) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** The last segment of a path or url, without its query. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int query = path.indexOf('?');
        String clean = query >= 0 ? path.substring(0, query) : path;
        return clean.substring(clean.lastIndexOf('/') + 1);
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Where the cache keeps a copy of the given file: one name per source path. */
    public static String getCacheFilePath(String originPath) {
        createCacheDir();
        return cachePath() + File.separator + Integer.toHexString(String.valueOf(originPath).hashCode())
                + "_" + getFileName(originPath);
    }

    public static String getTempPathFor(String tag, String path) {
        createCacheDir();
        return cachePath() + File.separator + tag + "_" + getFileName(path);
    }

    public static String getTempImagePath(String path) {
        return getTempPathFor("temp", path);
    }

    public static String getThumbnailPath(String originPath) {
        return getTempPathFor("thumb", originPath);
    }

    public static String getNamedFilePath(String path, String extension) {
        createCacheDir();
        return cachePath() + File.separator + getFileNameWithoutExtension(path) + "." + extension;
    }

    /** Where a download of the url is kept: one file per url. */
    public static String getDownloadPath(String url) {
        String dir = rootPath() + File.separator + "download";
        ensureDirExists(dir);
        String name = getFileName(url);
        return dir + File.separator + Integer.toHexString(String.valueOf(url).hashCode())
                + (name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
    }

    public static String getVideoPath(String url) {
        String dir = rootPath() + File.separator + "video";
        ensureDirExists(dir);
        return dir + File.separator + Integer.toHexString(String.valueOf(url).hashCode()) + ".mp4";
    }

    /** The file path that a content or file uri stands for, or null. */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            NeoLog.error("CommonUtils", "getFilePathFromUri " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getFilePath(Context context, Uri uri) {
        return getFilePathFromUri(context, uri);
    }

    public static boolean deleteDirectory(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deletePath(String path) {
        return deleteDirectory(path);
    }

    private static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return !file.exists() || file.delete();
    }

    /** Deletes the folder and drops its files from the media store. */
    public static void deleteDirAndRemoveMediaRecords(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                context().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{child.getAbsolutePath()});
            }
        }
        deleteDirectory(path);
    }

    public static void clearAppCache(Context context) {
        deleteFile(context.getCacheDir());
        clearExternalCache(context);
        deleteDirectory(cachePath());
    }

    public static void clearExternalCache(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            deleteFile(dir);
        }
    }

    public static void scanMediaFile(String path, final UriListener listener) {
        MediaScannerConnection.scanFile(context(), new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scanned, Uri uri) {
                        if (listener != null) {
                            listener.onUriReceived(uri);
                        }
                    }
                });
    }

    public static String computeCrc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toString(crc.getValue());
    }

    public static String getFileCrc32(String path) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            int read;
            while ((read = in.read(buffer)) > 0) {
                crc.update(buffer, 0, read);
            }
        } catch (IOException e) {
            return "";
        } finally {
            closeQuietly(in);
        }
        return Long.toString(crc.getValue());
    }

    /**
     * Saved photos are kept scrambled so that the gallery does not list them: the first bytes are
     * inverted, and inverting them again restores the file.
     */
    public static boolean encryptPhotoFile(String path) {
        return flipHead(path);
    }

    /** Restores a saved photo into a readable copy and returns its path, or "" on failure. */
    public static String decryptPhotoFile(String path) {
        String copy = getTempImagePath(path);
        try {
            copyFile(path, copy);
        } catch (IOException e) {
            return "";
        }
        return flipHead(copy) ? copy : "";
    }

    private static boolean flipHead(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "rw");
            byte[] head = new byte[(int) Math.min(64, file.length())];
            file.readFully(head);
            for (int i = 0; i < head.length; i++) {
                head[i] = (byte) ~head[i];
            }
            file.seek(0);
            file.write(head);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(file);
        }
    }

    /** Copies a file; true when the whole copy was written. */
    public static boolean copyFileByPath(String from, String to) {
        try {
            copyFile(from, to);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyFile(String from, String to) throws IOException {
        InputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    // ---- small caches ----

    /**
     * Asks the user to pass real-name certification (the server answers 9010 until then): "Certify"
     * opens the certification page at the url the server gave with that answer, "Learn more" the
     * page that explains it.
     */
    public static void showCertificationDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.certification_dialog_message)
                .setPositiveButton(R.string.certification_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCertification(activity, "key_certification_bind", "bind");
                    }
                })
                .setNeutralButton(R.string.certification_learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCertification(activity, "key_certification_more", "show_more");
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void openCertification(Activity activity, String key, String from) {
        String url = prefs().getString(key, null);
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(activity, cn.dradaria.neoshare.login.CertificationActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("from", from);
            activity.startActivity(intent);
        }
    }

    public static void saveCertificationUrl(String key, String url) {
        prefs().edit().putString(key, url).apply();
    }

    public static void saveBindVersionState(int revision, boolean bound) {
        prefs().edit().putBoolean("bind_version_" + revision, bound).apply();
    }

    // ---- recent topics: the topics last posted to, newest last, as the topic picker shows them ----

    private static final int MAX_RECENT_TOPICS = 10;

    public static ArrayList<CircleTopic> getRecentTopics() {
        ArrayList<CircleTopic> topics = new ArrayList<CircleTopic>();
        try {
            JSONArray array = new JSONArray(prefs().getString("recent_topics", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CircleTopic topic = new CircleTopic(object.optString("id"));
                topic.setName(object.optString("name"));
                topic.setCover(object.optString("cover"));
                topics.add(topic);
            }
        } catch (JSONException e) {
            NeoLog.error("CommonUtils", "getRecentTopics " + e);
        }
        return topics;
    }

    private static void saveRecentTopics(List<CircleTopic> topics) {
        JSONArray array = new JSONArray();
        for (CircleTopic topic : topics) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", topic.getTopicId());
                object.put("name", topic.getName());
                object.put("cover", topic.getCover());
            } catch (JSONException e) {
                continue;
            }
            array.put(object);
        }
        prefs().edit().putString("recent_topics", array.toString()).apply();
    }

    public static void addRecentTopic(CircleTopic topic) {
        if (topic == null || topic.getTopicId() == null) {
            return;
        }
        ArrayList<CircleTopic> topics = getRecentTopics();
        topics.remove(topic);
        topics.add(topic);
        while (topics.size() > MAX_RECENT_TOPICS) {
            topics.remove(0);
        }
        saveRecentTopics(topics);
    }

    public static void removeRecentTopic(CircleTopic topic) {
        if (topic == null || topic.getTopicId() == null) {
            return;
        }
        ArrayList<CircleTopic> topics = getRecentTopics();
        if (topics.remove(topic)) {
            saveRecentTopics(topics);
        }
    }

    private static File listFile(String kind, String key) {
        File dir = new File(context().getFilesDir(), "lists");
        dir.mkdirs();
        return new File(dir, kind + "_" + key);
    }

    private static void writeList(String kind, String key, List<?> list) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(listFile(kind, key)));
            out.writeObject(list == null ? null : new ArrayList<Object>(list));
        } catch (IOException e) {
            NeoLog.error("CommonUtils", "writeList " + e);
        } finally {
            closeQuietly(out);
        }
    }

    /** The list saved under the key, or null when none was saved or it can't be read. */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> readList(String kind, String key) {
        File file = listFile(kind, key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (ArrayList<T>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void saveLabelHistory(List<? extends Serializable> labels, String key) {
        writeList("label", key, labels);
    }

    public static <T> ArrayList<T> getLabelHistory(String key) {
        return readList("label", key);
    }

    public static void saveLabels(List<? extends Serializable> labels, String key) {
        writeList("label", key, labels);
    }

    public static <T> ArrayList<T> readLabels(String key) {
        return readList("label", key);
    }

    public static void cacheLabels(List<? extends Serializable> groups, String key) {
        writeList("label_group", key, groups);
    }

    public static <T> ArrayList<T> readCachedLabels(String key) {
        return readList("label_group", key);
    }

    public static void saveLabelListCache(List<? extends Serializable> lists, String key) {
        writeList("label_list", key, lists);
    }

    public static <T> ArrayList<T> getLabelListCache(String key) {
        return readList("label_list", key);
    }

    // ---- image options ----

    private static DisplayImageOptions.Builder options() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);
    }

    public static DisplayImageOptions getAvatarOptions() {
        return options().build();
    }

    public static DisplayImageOptions getAvatarDisplayOptions() {
        return getAvatarOptions();
    }

    public static DisplayImageOptions getAvatarImageOptions() {
        return getAvatarOptions();
    }

    public static DisplayImageOptions getDefaultAvatarOptions() {
        return getAvatarOptions();
    }

    public static DisplayImageOptions getSmallAvatarImageOptions() {
        return getAvatarOptions();
    }

    public static DisplayImageOptions getDisplayOptions() {
        return options().build();
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getDefaultImageOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getImageOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getPhotoOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getPhotoDisplayOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getGridDisplayOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getThumbOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getFeedDisplayOptions() {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getFeedImageOptions() {
        return getDisplayOptions();
    }

    /** Previews are shown whole, so they skip the memory cache. */
    public static DisplayImageOptions getPreviewDisplayOptions() {
        return options().cacheInMemory(false).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    public static DisplayImageOptions getCoverOptions() {
        return options().build();
    }

    public static DisplayImageOptions getCoverImageOptions() {
        return getCoverOptions();
    }

    public static DisplayImageOptions getCoverDisplayOptions() {
        return getCoverOptions();
    }

    public static DisplayImageOptions getDefaultCoverOptions() {
        return getCoverOptions();
    }

    public static DisplayImageOptions getDetailCoverOptions() {
        return getCoverOptions();
    }

    public static DisplayImageOptions getAlbumCoverOptions() {
        return getCoverOptions();
    }

    public static DisplayImageOptions getCircleCoverOptions() {
        return getCoverOptions();
    }

    // ---- account ----

    /** Tells the app that the token of the named request was refused: GlobalReceiver logs out. */
    public static void sendTokenErrorBroadcast(Context context, String request) {
        NeoLog.info("CommonUtils", "token error from " + request);
        Intent intent = new Intent(ACTION_TOKEN_ERROR);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REQUEST, request);
        context.sendBroadcast(intent);
    }

    public static void handleTokenExpired(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleAuthError(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleRequestError(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void onSessionInvalid(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleError(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleLoginInvalid(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void relogin(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleSessionError(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleLoginRequired(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void onRequestFailed(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleCreateCircleError(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleAction(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void requestAction(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void requestActivation(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void recordRequest(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void notifyDataChanged(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleLoginExpired(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void removeCurrentUser(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void openLogin(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    /** Tells the open screens that the account is blocked; the top one shows it. */
    public static void sendAccountBlockBroadcast(Context context) {
        Intent intent = new Intent(ACTION_ACCOUNT_BLOCK);
        intent.setPackage(context.getPackageName());
        context.sendOrderedBroadcast(intent, null);
    }

    public static void onAccountBlocked(Activity activity) {
        showAccountBlockDialog(activity);
    }

    public static void showAccountBlockDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(R.string.account_set_block)
                .setPositiveButton(R.string.ok, null).show();
    }

    /** Opens the login screen. */
    public static void startLogin(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent().setClassName(activity, LOGIN_ACTIVITY));
    }

    public static void gotoLogin(Activity activity) {
        startLogin(activity);
    }

    public static void showLogin(Activity activity) {
        startLogin(activity);
    }

    public static void startLoginActivity(Activity activity) {
        startLogin(activity);
    }

    public static void handleTokenExpired(Activity activity) {
        startLogin(activity);
    }

    public static void logoutAndGoToLogin(Activity activity) {
        sendTokenErrorBroadcast(activity, "logout");
    }

    /** Asks the visitor to log in, and opens the login screen on yes. */
    public static void showLoginDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(R.string.user_login)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin(activity);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public static void showLoginPrompt(Activity activity) {
        showLoginDialog(activity);
    }

    public static void promptLogin(Activity activity) {
        showLoginDialog(activity);
    }

    public static void showReLoginDialog(Activity activity) {
        showLoginDialog(activity);
    }

    public static void showLoginNoticeDialog(Activity activity) {
        showLoginDialog(activity);
    }

    /** A phone that is not registered is asked to register through the login screen. */
    public static void showRegisterTip(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(R.string.phone_number_unregister)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogin(activity);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public static void openProfile(String userId, Activity activity) {
        Intent intent = new Intent().setClassName(activity, PROFILE_ACTIVITY);
        intent.putExtra("user_id", userId);
        activity.startActivity(intent);
    }

    /** The consent dialog of the permissions: yes opens the app's settings, no may end the app. */
    public static void showPermissionDialog(final Activity activity, boolean cancelable,
                                            final boolean finishOnCancel, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.necessary_permission_title)
                .setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getSettingsAction(),
                                Uri.fromParts("package", activity.getPackageName(), null));
                        startActivitySafely(activity, intent, -1);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnCancel) {
                            activity.finish();
                        }
                    }
                }).show();
    }

    public static ProgressDialog showLoadingDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Activity activity, String message) {
        return showLoadingDialog(activity, message);
    }

    /** The result of sending a feed, as a notification. */
    public static void showNotification(int status) {
        Context context = context();
        int text;
        switch (status) {
            case STATUS_SUCCESS:
                text = R.string.send_success;
                break;
            case STATUS_VIDEO_SUCCESS:
                text = R.string.video_send_success;
                break;
            case STATUS_VIDEO_FAIL:
                text = R.string.video_send_fail;
                break;
            default:
                text = R.string.send_fail;
                break;
        }
        NotificationChannels.createCommonChannel();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "commonId") : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.xxss_icon_small).setAutoCancel(true)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(text));
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(R.string.send_status, notification);
        }
    }

    /**
     * Takes the pinned state of the own posts from a page of feeds into the pin record that the
     * feed menus read: a feed pinned newest (isTop 1) or earlier (isTop 2) fills that slot, and
     * the pin count is the number of slots filled. A page with no pinned feed leaves the record
     * as it is.
     */
    public static void updateToTopStatus(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        Feed newest = null;
        Feed earlier = null;
        for (Feed feed : feeds) {
            if (feed.getIsTop() == 1) {
                newest = feed;
            } else if (feed.getIsTop() == 2) {
                earlier = feed;
            }
        }
        if (newest == null && earlier == null) {
            return;
        }
        Context context = XApplication.getContext();
        SecurePrefs.putPrivateString(context, "last_to_top_key", pinRecord(newest));
        SecurePrefs.putPrivateString(context, "earlest_to_top_key", pinRecord(earlier));
        SecurePrefs.putPrivateInt(context, "to_top_num_key", newest != null && earlier != null ? 2 : 1);
    }

    private static String pinRecord(Feed feed) {
        if (feed == null) {
            return null;
        }
        Map<String, Integer> record = new HashMap<>();
        record.put(feed.getId(), feed.getIsTop());
        return MentionJsonUtils.toJson(record);
    }
}
