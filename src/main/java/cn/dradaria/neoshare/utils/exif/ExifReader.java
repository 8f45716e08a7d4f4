package cn.dradaria.neoshare.utils.exif;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import cn.dradaria.neoshare.feed.model.ExifInfo;

/** Reads the camera settings and the orientation that a photo keeps in its exif. */
public class ExifReader {

    /** Fills the info from the file; a file without exif leaves it as it was. */
    public static void readExif(String path, ExifInfo info) throws IOException {
        if (path == null || info == null || !new File(path).exists()) {
            return;
        }
        fill(new ExifInterface(path), info);
    }

    /** The info of the file, or null when it has none to read. */
    public static ExifInfo readExifInfo(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            ExifInfo info = new ExifInfo();
            fill(new ExifInterface(path), info);
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    public static ExifInfo read(String path) {
        return readExifInfo(path);
    }

    /** The clockwise turn, in degrees, that shows the picture upright: 0, 90, 180 or 270. */
    public static int readOrientation(InputStream in) throws IOException {
        switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static void fill(ExifInterface exif, ExifInfo info) {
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
    }

    private static String value(ExifInterface exif, String tag) {
        String value = exif.getAttribute(tag);
        return value == null ? "" : value;
    }
}
