package com.zendalia.ssp.base.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件与流工具.
 */
public class IoUtils {

    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    public static byte[] readBytes(InputStream in) {
        try {
            return toByteArray(in);
        } catch (IOException e) {
            Logger.warn("readBytes: " + e);
            return new byte[0];
        } finally {
            closeQuietly(in);
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    private static String dir(String name) {
        Context context = SdkUtils.getAppContext();
        File base = context == null ? new File(System.getProperty("java.io.tmpdir")) : context.getFilesDir();
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 图片缓存目录, 以分隔符结尾.
     */
    public static String getCacheDir() {
        return dir("ssp_cache");
    }

    /**
     * 视频缓存目录, 以分隔符结尾.
     */
    public static String getCachePath() {
        return dir("ssp_video");
    }

    /**
     * APK 下载目录, 以分隔符结尾.
     */
    public static String getDownloadDir() {
        return dir("ssp_download");
    }

    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return UrlUtils.bytesToHexString(md.digest());
        } catch (Exception e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }
}
