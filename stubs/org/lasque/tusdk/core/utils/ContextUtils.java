package org.lasque.tusdk.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import org.lasque.tusdk.core.struct.TuSdkSize;

/** Stand-in for TuSDK's context helpers. */
public class ContextUtils {
    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static TuSdkSize getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TuSdkSize.create(metrics.widthPixels, metrics.heightPixels);
    }
}
