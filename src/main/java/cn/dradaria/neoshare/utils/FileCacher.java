/*
 * Keeps the app's cache directory in check. A file observer on originalPath fires for each file
 * moved into it and posts a message to a handler. Once that folder reaches the size limit, the
 * handler deletes the oldest files there. Callers lock the paths they are using, so both this
 * cleanup and the manual clear() skip them. clear() wipes externalRootPath except originalPath,
 * and also originalPath when asked. Automatic cleanup starts only after startWatching() has been
 * called.
 */
package cn.dradaria.neoshare.utils;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public enum FileCacher {
    INSTANCE;

    /**
     * Share of the newest files in originalPath that getUnusedFiles leaves out of a cleanup.
     */
    private final float PERCENT = 0.20f;

    /**
     * Size threshold in bytes: 500 * 1024 * 1024 = 524,288,000. Cleanup runs only when the size of
     * originalPath reaches it.
     */
    private long mMaxSize = 500 * 1024 * 1024; //500M
    /**
     * Absolute paths that are exempt from deletion, matched by exact string. Locking the same path
     * twice adds two entries and each unlockFile removes one, so the path stays locked until it
     * has been unlocked twice.
     */
    private List<String> mLockedFiles = new LinkedList<String>();
    private CleanupHandler mFileHandler = new CleanupHandler();
    /**
     * Reacts only to MOVED_TO events, so files written in place inside originalPath don't trigger
     * a cleanup check.
     */
    private CacheObserver mFileCacheObserver = new CacheObserver(Constant.originalPath, FileObserver.MOVED_TO);

    FileCacher(){
    }

    public void init() {
    }

    public long getFileCacheMaxSize() {
        return mMaxSize;
    }

    public void startWatching() {
        mFileCacheObserver.startWatching();
    }

    public void stopWatching() {
        mFileCacheObserver.stopWatching();
    }

    public void lockFile(String path) {
        mLockedFiles.add(path);
    }

    public void unlockFile(String path) {
        mLockedFiles.remove(path);
    }

    public void clear(boolean isTotal) {
        //清理externalRootPath目录下的文件,跳过originalPath目录,originalPath仅在isTotal时清理
        deleteDir(Constant.externalRootPath, Constant.originalPath);
        if (isTotal) {
            deleteDir(Constant.originalPath);
        }
    }

    public String size() {
        return FileUtil.getFormattedFileSize(Constant.externalRootPath);
    }

    /**
     * Measures all of externalRootPath, while the automatic cleanup compares only originalPath
     * against mMaxSize.
     */
    public long getFileCacheUsedSize() {
        return FileUtil.getFolderSize(Constant.externalRootPath);
    }

    /**
     * Deletes unlocked files under sourcePath and skips the entry whose absolute path equals that
     * of originalPath. The skip applies only at this top level, because subdirectories are emptied
     * through the one-argument deleteDir, which has no exclusion. Only files are removed;
     * directories stay.
     */
    private void deleteDir(String sourcePath, String originalPath) {
        File dir = new File(sourcePath);
        if(dir.exists() && dir.isDirectory()) {
            if(dir.listFiles() != null) {
                File[] files = dir.listFiles();
                File tempfile = new File(originalPath);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    LogUtil2.logErrorTag("FileCacher", "deleteDir file.path:" +  file.getAbsolutePath());
                    LogUtil2.logErrorTag("FileCacher", "deleteDir locked.size:" + mLockedFiles.size());
                    LogUtil2.logErrorTag("FileCacher", "deleteDir locked:" + isLockedFile(file.getAbsolutePath()));
                    
                    if(!file.getAbsolutePath().equals(tempfile.getAbsolutePath())) {
                        if(file.isFile()){
                            if (!isLockedFile(file.getAbsolutePath())) {
                                file.delete();
                            }
                        } else {
                            deleteDir(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively deletes every unlocked file below sourcePath and leaves the directory tree in
     * place. A missing path or a non-directory does nothing.
     */
    public void deleteDir(String sourcePath) {
        File dir = new File(sourcePath);
        if(dir.exists() && dir.isDirectory()) {
            if(dir.listFiles() != null) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    LogUtil2.logErrorTag("FileCacher", "deleteDir file.path:" +  file.getAbsolutePath());
                    LogUtil2.logErrorTag("FileCacher", "deleteDir locked.size:" + mLockedFiles.size());
                    LogUtil2.logErrorTag("FileCacher", "deleteDir locked:" + isLockedFile(file.getAbsolutePath()));
                    
                    if(file.isFile()){
                        if (!isLockedFile(file.getAbsolutePath())) {
                            file.delete();
                        }
                    } else {
                        deleteDir(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    public boolean isLockedFile(String path) {
        return mLockedFiles.contains(path);
    }

    /**
     * Returns null when originalPath cannot be listed. Otherwise files are sorted oldest first and
     * the index range [0, size-1-size*0.20) is kept. For example, with 10 files that is indices 0 to
     * 6, so the three newest are excluded.
     */
    private List<File> getUnusedFiles() {
        File dir = new File(Constant.originalPath);
        List<File> fileList = null;
        if(dir.listFiles() != null) {
            fileList = Arrays.asList(dir.listFiles());
            if (fileList != null && fileList.size() != 0) {
                Collections.sort(fileList, new FileModifiedComparator());
                // With a single file the end index is 1-1-0=0, so nothing is returned. With 5
                // files it is 5-1-1=3, which keeps the three oldest.
                fileList = fileList.subList(0, fileList.size() - 1 - (int)(fileList.size() * PERCENT));
            }
        }
        return fileList;
    }

    /**
     * Orders files by last-modified time, oldest first. It returns only the sign of the
     * difference, because casting the long difference to int could drop high bits and flip the
     * order.
     */
    private class FileModifiedComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareLastModified((File)o1, (File)o2);
        }
        public int compareLastModified(File o1, File o2) {
            long diff = o1.lastModified() - o2.lastModified();
            if (diff > 0)
                return 1;
            else if (diff == 0)
                return 0;
            else
                return -1;
        }
    }

    /**
     * Runs the size check and the deletion on the looper from XApplication.getXMainLooper() rather
     * than on the observer's thread. Each message triggers one full check, whatever it contains.
     */
    private class CleanupHandler extends Handler {
        WeakReference<FileCacher> cacherRef = new WeakReference<FileCacher>(FileCacher.this);

        public CleanupHandler() {
            super(XApplication.getXMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil2.logErrorTag("FileCacher", "FileHandler handleMessage");
            // 文件大小达到设定大小时，清理不常用的文件
            long fileSize = FileUtil.getFolderSize(Constant.originalPath);
            LogUtil2.logErrorTag("FileCacher", "FileHandler fileSize:" + fileSize);
            LogUtil2.logErrorTag("FileCacher", "FileHandler mMaxSize:" + cacherRef.get().mMaxSize);
            // Nothing is deleted while the folder is below the limit. At or above it, every
            // unlocked regular file that getUnusedFiles returns is removed in one pass, without
            // rechecking the size after each delete.
            if(fileSize >= cacherRef.get().mMaxSize) {
                List<File> unused = cacherRef.get().getUnusedFiles();
                if (unused != null && unused.size() != 0) {
                    LogUtil2.logErrorTag("FileCacher", "FileHandler unused.size:" + unused.size());
                    for (int i = 0; i < unused.size(); i++) {
                        File file = unused.get(i);
                        LogUtil2.logErrorTag("FileCacher", "FileHandler file:" + file.getAbsolutePath());
                        // 跳过被锁定的文件
                        if(file.isFile() && !cacherRef.get().isLockedFile(file.getAbsolutePath())) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    private class CacheObserver extends FileObserver {
        public CacheObserver(String path, int mask) {
            super(path, mask);
        }
    
        /**
         * FileObserver calls this on its own thread for each matching event. It only posts an
         * empty message, so the folder scan happens on the handler's looper.
         */
        public void onEvent(int event, String path) {
            LogUtil2.logErrorTag("FileCacher", "FileCacheObserver onEvent:" + event + " | path:" + path);
            mFileHandler.obtainMessage().sendToTarget();
        }
    }
}
