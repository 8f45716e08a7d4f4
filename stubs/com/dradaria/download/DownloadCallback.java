package com.dradaria.download;

/**
 * Stand-in for the callback of the vendor download library (com.dradaria.download), which is not
 * served on Maven Central. Called on the main thread.
 */
public interface DownloadCallback {
    void onStart(DownloadTask task);

    void onProgress(DownloadTask task);

    void onError(DownloadTask task);

    void onComplete(DownloadTask task);
}
