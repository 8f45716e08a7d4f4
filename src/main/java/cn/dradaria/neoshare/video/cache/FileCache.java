package cn.dradaria.neoshare.video.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The bytes of one video kept in a file as they arrive: appended in order, read back at any
 * offset below what is stored.
 */
public class FileCache {
    private final RandomAccessFile mFile;

    public FileCache(File file) throws ProxyCacheException {
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            mFile = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening cache file " + file, e);
        }
    }

    public synchronized long available() throws ProxyCacheException {
        try {
            return mFile.length();
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading cache length", e);
        }
    }

    public synchronized void append(byte[] data, int length) throws ProxyCacheException {
        try {
            mFile.seek(mFile.length());
            mFile.write(data, 0, length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error writing cache", e);
        }
    }

    public synchronized int read(byte[] buffer, long offset, int length) throws ProxyCacheException {
        try {
            mFile.seek(offset);
            return mFile.read(buffer, 0, length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading cache", e);
        }
    }

    public synchronized void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
