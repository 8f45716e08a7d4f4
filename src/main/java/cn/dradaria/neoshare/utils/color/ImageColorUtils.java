package cn.dradaria.neoshare.utils.color;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;

/**
 * The main colour of an image, worked out off the main thread, and whether a colour is dark.
 */
public class ImageColorUtils {

    /** At most this many pixels a side are read; larger images are sampled on a grid. */
    private static final int SAMPLES = 32;

    public interface ColorCallback {
        void onResult(int color);
    }

    /**
     * Averages the image's pixels on a worker thread and hands the colour to the callback on the
     * main thread. A null or recycled bitmap gives white.
     */
    public static void analyze(final Bitmap bitmap, final ColorCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int color = averageColor(bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(color);
                    }
                });
            }
        }, "ImageColorUtils").start();
    }

    static int averageColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return Color.WHITE;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int stepX = Math.max(1, width / SAMPLES);
        int stepY = Math.max(1, height / SAMPLES);
        long red = 0;
        long green = 0;
        long blue = 0;
        long count = 0;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    /** A colour is dark when its relative luminance is below one half. */
    public static boolean isDarkColor(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }
}
