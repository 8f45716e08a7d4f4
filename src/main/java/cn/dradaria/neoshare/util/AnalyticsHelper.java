package cn.dradaria.neoshare.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.utils.CommonUtils;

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

    /** The camera settings kept in the photo's exif, or null when the file has none to read. */
    public static ExifInfo readExif(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            ExifInfo info = new ExifInfo();
            info.setMaker(value(exif, ExifInterface.TAG_MAKE));
            info.setModel(value(exif, ExifInterface.TAG_MODEL));
            info.setIso(value(exif, ExifInterface.TAG_ISO_SPEED_RATINGS));
            info.setWidth(exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            info.setHeight(exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            info.setTime(value(exif, ExifInterface.TAG_DATETIME));
            info.setFocal(value(exif, ExifInterface.TAG_FOCAL_LENGTH));
            info.setShutter(value(exif, ExifInterface.TAG_EXPOSURE_TIME));
            info.setAperture(value(exif, ExifInterface.TAG_F_NUMBER));
            info.setFlash(value(exif, ExifInterface.TAG_FLASH));
            info.setWhiteBalance(value(exif, ExifInterface.TAG_WHITE_BALANCE));
            info.setOrientation(value(exif, ExifInterface.TAG_ORIENTATION));
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    private static String value(ExifInterface exif, String tag) {
        String value = exif.getAttribute(tag);
        return value == null ? "" : value;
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
