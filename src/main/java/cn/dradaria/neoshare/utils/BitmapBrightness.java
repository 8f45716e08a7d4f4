package cn.dradaria.neoshare.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/** The brightness of a picture, as the watermark chooses its colour by it. */
public final class BitmapBrightness {

    private BitmapBrightness() {
    }

    /** The mean luma of the pixels, 0 (black) to 255 (white); 0 for an empty bitmap. */
    public static int getBrightness(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int pixel : pixels) {
            sum += (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
        }
        return (int) (sum / pixels.length);
    }
}
