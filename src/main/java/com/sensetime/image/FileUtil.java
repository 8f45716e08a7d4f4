/*
 * Size and directory helpers used by the asset copy step. One measures a file on disk, one
 * measures an asset through AssetManager, and one checks that a path is an existing directory.
 * Both sizes come from InputStream.available() and fall back to 0 on missing input.
 */
package com.sensetime.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * Returns 0 for a missing path or a directory. Otherwise it returns available() on a fresh
     * stream, which for a regular file is its full length. IO errors propagate to the caller.
     */
    public static long getFileSize(File f) throws Exception {
        long size = 0;
        if (!f.exists() || f.isDirectory()) {
            Log.e("CvFileUtil", "getFileSize file is not exists or isDirectory !");
            return size;
        }

        if (f.exists()) {
            FileInputStream fis;
            fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        }
        return size;
    }

    /**
     * Returns 0 when the context or name is null or empty, or when the asset cannot be opened. A
     * size comparison can therefore see 0 for both a missing asset and an empty one.
     */
    public static long getAssetFileSize(Context context, String fileName) {
        long fileSize = 0;

        if (context == null || fileName == null || "".equals(fileName)) {
            Log.e("CvFileUtil", "getAssertFileSize context is null or path is null !");
            return fileSize;
        }

        AssetManager assetManager = context.getAssets();

        try {
            InputStream inputStream = assetManager.open(fileName);

            fileSize = inputStream.available();
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    public static boolean isDirectoryExist(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isDirectory()) {
            return true;
        } else {
            Log.d("CvFileUtil", "Directory " + file.getAbsolutePath() + "is not exist or is not directory");
            return false;
        }
    }
}
