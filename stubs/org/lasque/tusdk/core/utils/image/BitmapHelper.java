package org.lasque.tusdk.core.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/** Stand-in for TuSDK's bitmap helpers: decoding a file scaled down, and a centred crop. */
public class BitmapHelper {
    /** Decodes the image's file with its shorter side scaled down towards the given size. */
    public static Bitmap getBitmap(ImageSqlInfo info, int minSide, boolean exact) {
        if (info == null || info.path == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(info.path, bounds);
        int sample = 1;
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        while (minSide > 0 && shorter / (sample * 2) >= minSide) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(info.path, options);
        if (bitmap == null || !exact || minSide <= 0) return bitmap;
        float scale = (float) minSide / Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The centred part of the bitmap with the given width-over-height ratio. */
    public static Bitmap imageCorp(Bitmap source, float ratio) {
        if (source == null || ratio <= 0) return source;
        int width = source.getWidth();
        int height = source.getHeight();
        if ((float) width / height > ratio) width = Math.round(height * ratio);
        else height = Math.round(width / ratio);
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                width, height);
    }
}
