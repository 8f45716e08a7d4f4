/*
 * Copies each file listed directly under an asset folder into a directory on disk, creating that
 * directory first if it is missing. For each entry it compares the asset's size with any existing
 * output file and skips the copy when they match. Repeated calls therefore rewrite only changed or
 * absent files. Any exception ends the loop and is only logged, so files copied earlier stay in
 * place.
 */
package com.sensetime.image;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetCopyUtil {

    /**
     * inFileName is an asset path relative to the asset root, and outFileName is a directory path
     * on disk. Only the entries listed directly under inFileName are handled; nothing recurses
     * into them.
     */
    public static void copyAssetDir(Context context, String inFileName, String outFileName) {
        File pictureDir = new File(outFileName);
        if (!pictureDir.exists() || !pictureDir.isDirectory()) {
            Log.e("CvImageUtil", "pictureDir is not exist : " + outFileName);
            pictureDir.mkdirs();
        }

        String[] fileNames;
        try {
            fileNames = context.getAssets().list(inFileName);
            Log.e("CvImageUtil", "assetPath : " + inFileName + ",fileNames " + fileNames.length);
            if (fileNames.length != 0) {

                for (int i = 0; i < fileNames.length; i++) {
                    File outFile = new File(outFileName + File.separator + fileNames[i]);
                    // skip files already copied with the same size
                    if (outFile.exists() && outFile.isFile()) {
                        long fileSize = FileUtil.getAssetFileSize(context, inFileName + File.separator + fileNames[i]);
                        if (fileSize == FileUtil.getFileSize(outFile)) {
                            continue;
                        }
                    }

                    InputStream is = context.getAssets().open(inFileName + File.separator + fileNames[i]);
                    // The whole asset is read into one buffer sized by available(), so each file
                    // is held in memory at once; readFully throws if fewer bytes arrive than the
                    // buffer expects.
                    byte[] buffer = new byte[is.available()];
                    new DataInputStream(is).readFully(buffer);
                    is.close();
                    String savePathAndName = outFileName + File.separator + fileNames[i];
                    FileOutputStream fos = new FileOutputStream(savePathAndName);
                    fos.write(buffer);
                    fos.flush();
                    fos.close();

                    // This is reached only when the last listed entry was actually copied; if that
                    // entry was skipped through continue, no success line is logged.
                    if (i == (fileNames.length - 1)) {
                        Log.e("CvImageUtil", "CvImageUtil copy model success");
                    }
                }

            }
        } catch (Exception e) {
            Log.e("CvImageUtil", "CvImageUtil copy model fail : " + e.getMessage());
            e.printStackTrace();
        }
    }
}
