package cn.dradaria.neoshare.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import cn.dradaria.neoshare.share.OnPhotoEditedListener;
import cn.dradaria.neoshare.utils.CommonUtils;

/**
 * The shared helpers under the name that some screens use; they are those of {@link CommonUtils},
 * with the few forms that only these screens call.
 */
public class AppUtils extends CommonUtils {

    private static final Pattern IDENTITY_CARD = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");

    public static void clearCache(Context context, String request) {
        sendTokenErrorBroadcast(context, request);
    }

    public static void copyText(Context context, String text) {
        copyToClipboard(context, text);
    }

    public static String formatVideoTime(Context context, int seconds) {
        return formatDuration(context, seconds);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getFilePathFromUri(context, uri);
    }

    /** 15 digits, or 17 digits and a digit or X. */
    public static boolean isIdentityCard(String text) {
        return text != null && IDENTITY_CARD.matcher(text.trim()).matches();
    }

    public static boolean isMobile(String text) {
        return isPhoneNumber(text);
    }

    public static <T> ArrayList<T> readList(String key) {
        return getLabelHistory(key);
    }

    public static void saveList(List<? extends Serializable> list, String key) {
        saveLabelHistory(list, key);
    }

    /** Hands the listener the URI under which the photo at {@code path} goes to the editor. */
    public static void getEditUri(String path, OnPhotoEditedListener listener) {
        listener.onPhotoEdited(Uri.fromFile(new File(path)));
    }
}
