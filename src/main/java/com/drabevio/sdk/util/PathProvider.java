package com.drabevio.sdk.util;

import android.content.Context;

import java.io.File;

/**
 * 升级包存放路径: files/update/VERSION/ in the app's storage.
 */
public class PathProvider {
    private static PathProvider instance;

    private final File baseDir;

    private PathProvider(Context context) {
        baseDir = new File(context.getFilesDir(), "update");
    }

    public static synchronized PathProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PathProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return 该版本的下载目录, 以分隔符结尾
     */
    public String getDownloadDir(String versionName) {
        File dir = new File(baseDir, String.valueOf(versionName));
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
