package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/** The crop request and the media scan of {@link FileUtil} under the name some screens use. */
public class CropIntents extends FileUtil {

    public static Intent createCropIntent(File source, File output, int aspectX, int aspectY, int outputX, int outputY) {
        return buildCropIntent(source, output, aspectX, aspectY, outputX, outputY);
    }

    public static Intent createIntent(File source, File output, int aspectX, int aspectY, int outputX, int outputY) {
        return buildCropIntent(source, output, aspectX, aspectY, outputX, outputY);
    }

    public static Intent getCropIntent(File source, File output, int aspectX, int aspectY, int outputX, int outputY) {
        return buildCropIntent(source, output, aspectX, aspectY, outputX, outputY);
    }

    /** A photo just taken goes into the gallery before it is cropped. */
    public static void processImage(Context context, String path) {
        scanFile(context, path);
    }

    public static void prepareImage(Context context, String path) {
        scanFile(context, path);
    }
}
