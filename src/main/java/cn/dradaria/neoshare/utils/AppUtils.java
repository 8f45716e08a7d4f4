package cn.dradaria.neoshare.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.share.ImageSelectionActivity;

/**
 * The shared helpers under the name that some screens use; they are those of {@link CommonUtils},
 * with the few forms that only these screens call.
 */
public class AppUtils extends CommonUtils {

    public static int computePage(int loaded, int pageSize) {
        return calcPageCount(loaded, pageSize);
    }

    public static DisplayImageOptions coverOptions() {
        return getCoverOptions();
    }

    public static DisplayImageOptions portraitOptions() {
        return getAvatarOptions();
    }

    public static DisplayImageOptions getLargeAvatarOptions(Context context) {
        return getAvatarOptions();
    }

    public static DisplayImageOptions getReviewImageOptions(Context context) {
        return getDisplayOptions();
    }

    public static DisplayImageOptions getAvatarOptions(Context context) {
        return getAvatarOptions();
    }

    public static DisplayImageOptions getDefaultImageOptions(Context context) {
        return getDefaultImageOptions();
    }

    public static DisplayImageOptions getImageOptions(Context context) {
        return getImageOptions();
    }

    public static DisplayImageOptions getDisplayOptions(Context context) {
        return getDisplayOptions();
    }

    public static boolean createDirectory(String path) {
        return ensureDirExists(path);
    }

    public static ProgressDialog createLoadingDialog(Activity activity, String message) {
        return showLoadingDialog(activity, message);
    }

    /** The view's text with its web addresses, mails and numbers made links. */
    public static CharSequence formatLinks(TextView textView) {
        SpannableString text = new SpannableString(textView.getText());
        Linkify.addLinks(text, Linkify.ALL);
        return text;
    }

    public static String getGifCachePath(String url) {
        return getTempPathFor("gif", url);
    }

    public static String getImageCachePath(String url) {
        return getCacheFilePath(url);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getFilePathFromUri(context, uri);
    }

    public static void handleTokenError(Context context) {
        sendTokenErrorBroadcast(context, "");
    }

    public static void handleErrorCode(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void refreshToken(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleInvalidRecord(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void startLogin(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static boolean isImmersiveEnabled() {
        return isPostKitkatLoggedIn();
    }

    public static boolean isStorageReady() {
        return isCacheDirExists();
    }

    public static boolean prepareStorage() {
        return createCacheDir();
    }

    public static <T> ArrayList<T> loadHistoryLabels(String key) {
        return getLabelHistory(key);
    }

    public static void saveHistoryLabels(List<? extends Serializable> labels, String key) {
        saveLabelHistory(labels, key);
    }

    /** Adds the picture to the phone's gallery. */
    public static Uri saveToGallery(String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, path.toLowerCase().endsWith(".gif") ? "image/gif" : "image/jpeg");
        return XApplication.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Opens the publish path, as the tab bar's publish button does: the photo picker, then the post editor. */
    public static void startShare(Activity activity) {
        activity.startActivity(new Intent(activity, ImageSelectionActivity.class));
    }

    public static void showLoginRequired(Activity activity) {
        showLoginDialog(activity);
    }
}
