/*
 * Declares the image operations callers use: showing a URL, resource, GIF or memory-uncached
 * bitmap in an ImageView, preloading, a blocking download and clearing caches. GlideImageLoader
 * implements every method, accepting null options and a null callback.
 */
package cn.dradaria.neoshare.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageFetcher {
    void displayBitmap(final Context context, final ImageView imageView, final String imageUrl, final DisplayOptions options, LoadCallback callback);

    void displayUrl(Context context, ImageView imageView, String imageUrl, DisplayOptions options, LoadCallback callback);

    void displayResource(Context context, ImageView imageView, int resource, DisplayOptions options, LoadCallback callback);

    void displayGif(Context context, ImageView imageView, String gifPath, DisplayOptions options, LoadCallback callback);

    void clearMemory(Context context);

    void clearDiskCache(Context context);

    Bitmap loadBitmapSync(Context context, String imageUrl, int width, int height);

    void preload(Context context, String imageUrl, DisplayOptions options, LoadCallback callback);
}
