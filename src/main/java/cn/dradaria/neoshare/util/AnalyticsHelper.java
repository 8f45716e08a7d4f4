package cn.dradaria.neoshare.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.exif.ExifReader;

/**
 * The shared helpers under the name that some screens use; they are those of {@link CommonUtils},
 * with the few forms that only these screens call.
 */
public class AnalyticsHelper extends CommonUtils {

    public static final int SEND_STATE_SENDING = 0;
    public static final int SEND_STATE_SUCCESS = 1;
    public static final int SEND_STATE_FAILED = 2;

    public static int computePage(int loaded, int pageSize) {
        return calcPageCount(loaded, pageSize);
    }

    public static boolean isPhotoDirReady() {
        return isCacheDirExists();
    }

    public static boolean createPhotoDir() {
        return createCacheDir();
    }

    /** A dialog with the message, not yet shown. */
    public static ProgressDialog createProgressDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    public static String getPhotoPath(String url) {
        return getDownloadPath(url);
    }

    public static void handleNoData(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void handleRequestFailure(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void logEvent(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void reportError(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void showError(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static ExifInfo readExif(String path) {
        return ExifReader.readExifInfo(path);
    }

    /** The end of a send shows as a notification; a send in progress shows nothing. */
    public static void updateSendState(int state) {
        if (state == SEND_STATE_SUCCESS) {
            showNotification(STATUS_SUCCESS);
        } else if (state == SEND_STATE_FAILED) {
            showNotification(STATUS_FAIL);
        }
    }
}
