package org.lasque.tusdk.core.struct;

import android.graphics.Bitmap;

/** Stand-in for TuSDK's size value. */
public class TuSdkSize {
    public int width;
    public int height;

    public static TuSdkSize create(int width, int height) {
        TuSdkSize size = new TuSdkSize();
        size.width = width;
        size.height = height;
        return size;
    }

    public static TuSdkSize create(TuSdkSize size) {
        return size == null ? null : create(size.width, size.height);
    }

    public static TuSdkSize create(Bitmap bitmap) {
        return bitmap == null ? null : create(bitmap.getWidth(), bitmap.getHeight());
    }

    public boolean isSize() {
        return width > 0 && height > 0;
    }

    public float getRatioFloat() {
        return height == 0 ? 0 : (float) width / height;
    }
}
