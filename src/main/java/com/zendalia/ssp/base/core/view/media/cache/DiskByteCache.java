package com.zendalia.ssp.base.core.view.media.cache;

import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 磁盘字节缓存: one file per url, IoUtils.getCacheDir() + UrlUtils.toFileName(url) + ".0".
 */
public class DiskByteCache implements ByteCache {

    private static File fileOf(String url) {
        return new File(IoUtils.getCacheDir() + UrlUtils.toFileName(url) + ".0");
    }

    @Override
    public byte[] get(String url) {
        if (url == null) {
            return null;
        }
        File file = fileOf(url);
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] data = IoUtils.readBytes(new FileInputStream(file));
            return data.length == 0 ? null : data;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void put(String url, byte[] data) {
        if (url == null || data == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileOf(url));
            out.write(data);
        } catch (IOException e) {
            fileOf(url).delete();
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    @Override
    public void clear() {
        File[] files = new File(IoUtils.getCacheDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".0")) {
                    file.delete();
                }
            }
        }
    }
}
