package org.lasque.tusdk.core.utils;

import android.graphics.Rect;

import org.lasque.tusdk.core.struct.TuSdkSize;

/** Stand-in for TuSDK's rectangle helper. */
public class RectHelper {
    /** The largest rectangle of the size's aspect ratio that fits centred in the bounds. */
    public static Rect makeRectWithAspectRatioInsideRect(TuSdkSize aspect, Rect bounds) {
        float scale = Math.min((float) bounds.width() / aspect.width, (float) bounds.height() / aspect.height);
        int width = Math.round(aspect.width * scale);
        int height = Math.round(aspect.height * scale);
        int left = bounds.left + (bounds.width() - width) / 2;
        int top = bounds.top + (bounds.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
