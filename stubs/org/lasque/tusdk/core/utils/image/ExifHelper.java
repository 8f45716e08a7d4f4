package org.lasque.tusdk.core.utils.image;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lasque.tusdk.core.exif.ExifInterface;

/**
 * Stand-in for TuSDK's EXIF helper: reads an image's EXIF tags and writes them into an edited
 * copy, through Android's own EXIF reader and writer.
 */
public class ExifHelper {
    private static final String[] TAGS = {
            android.media.ExifInterface.TAG_DATETIME, android.media.ExifInterface.TAG_MAKE,
            android.media.ExifInterface.TAG_MODEL, android.media.ExifInterface.TAG_ORIENTATION,
            android.media.ExifInterface.TAG_GPS_LATITUDE, android.media.ExifInterface.TAG_GPS_LATITUDE_REF,
            android.media.ExifInterface.TAG_GPS_LONGITUDE, android.media.ExifInterface.TAG_GPS_LONGITUDE_REF,
            android.media.ExifInterface.TAG_EXPOSURE_TIME, android.media.ExifInterface.TAG_F_NUMBER,
            android.media.ExifInterface.TAG_ISO_SPEED_RATINGS, android.media.ExifInterface.TAG_FOCAL_LENGTH,
            android.media.ExifInterface.TAG_FLASH, android.media.ExifInterface.TAG_WHITE_BALANCE};

    public static ExifInterface getExifInterface(String path) {
        Map<String, String> tags = new LinkedHashMap<String, String>();
        try {
            android.media.ExifInterface exif = new android.media.ExifInterface(path);
            for (String tag : TAGS) {
                String value = exif.getAttribute(tag);
                if (value != null) tags.put(tag, value);
            }
        } catch (IOException e) {
            Log.w("ExifHelper", "no EXIF read from " + path + ": " + e);
        }
        return new ExifInterface(tags);
    }

    public static void writeExifInterface(ExifInterface exifInterface, String path) {
        if (exifInterface == null || exifInterface.getAllTags() == null) return;
        try {
            android.media.ExifInterface exif = new android.media.ExifInterface(path);
            for (Map.Entry<String, String> tag : exifInterface.getAllTags().entrySet()) {
                exif.setAttribute(tag.getKey(), tag.getValue());
            }
            exif.saveAttributes();
        } catch (IOException e) {
            Log.w("ExifHelper", "no EXIF written to " + path + ": " + e);
        }
    }
}
