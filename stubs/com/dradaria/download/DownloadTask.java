package com.dradaria.download;

/**
 * Stand-in for a download of the vendor download library (com.dradaria.download): one url saved
 * to one file path, with its byte counts and an optional callback of its own.
 */
public class DownloadTask {
    private final String url;
    private final String path;
    private volatile long completedSize;
    private volatile long totalSize;
    private volatile boolean paused;
    private DownloadCallback callback;

    public DownloadTask(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public long getCompletedSize() {
        return completedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    void setSizes(long completedSize, long totalSize) {
        this.completedSize = completedSize;
        this.totalSize = totalSize;
    }

    boolean isPaused() {
        return paused;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }
}
