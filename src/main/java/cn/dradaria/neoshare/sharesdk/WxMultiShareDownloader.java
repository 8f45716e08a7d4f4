/*
 * A single enum instance wraps a DownloadManager capped at three threads. It tracks queued tasks
 * by a key built from the url and destination path. The manager's callbacks are fanned out to
 * every registered DownloadListener2 with the task's url and path. Each queued task also gets a
 * RequestCleanupListener that drops its key when it completes, so only unfinished or paused tasks
 * stay in the map for reuse.
 */
package cn.dradaria.neoshare.sharesdk;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.DownloadListener2;
import com.dradaria.download.DownloadCallback;
import com.dradaria.download.DownloadManager;
import com.dradaria.download.DownloadTask;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum WxMultiShareDownloader {

    INSTANCE;

    private static final String TAG = "WxMultiShareDownloader";
    /**
     * Separator for keys, e.g. url "u" and path "p" give "u+neoShare+p".
     */
    private final String NEO_SHARE = "+neoShare+";

    private final int MAX_THREAD = 3;
    private DownloadManager mDownloadManager;

    /**
     * A ConcurrentHashMap lets RequestCleanupListener remove entries while cancelAll is iterating
     * without throwing.
     */
    private Map<String, DownloadTask> mRequestMap;
    /**
     * A HashSet, so a listener added twice is stored and notified once.
     */
    private Set<DownloadListener2> mOnDownloadListeners;

    /**
     * Runs once, when INSTANCE is first used; the callback must be created before it is handed to
     * the manager.
     */
    WxMultiShareDownloader() {
        mDownloadListener = new DownloadCallback() {
            @Override
            public void onStart(DownloadTask task) {
                WxMultiShareDownloader.this.notifyStart(task);
            }

            @Override
            public void onProgress(DownloadTask task) {
                WxMultiShareDownloader.this.notifyProgress(task);
            }

            @Override
            public void onError(DownloadTask task) {
                WxMultiShareDownloader.this.notifyError(task);
            }

            @Override
            public void onComplete(DownloadTask task) {
                WxMultiShareDownloader.this.notifyComplete(task);
            }
        };

        // Uses the application context, so the singleton holds no activity.
        mDownloadManager = new DownloadManager.Builder().setContext(XApplication.getContext()).setMaxThreads(MAX_THREAD).build();
        mDownloadManager.setDownloadCallback(mDownloadListener);
        mRequestMap = new ConcurrentHashMap<String, DownloadTask>();
        mOnDownloadListeners = new HashSet<DownloadListener2>();

    }

    /**
     * Tasks are paused, not removed, so a later download with the same url and path reuses the
     * paused task.
     */
    public void cancelAll() {
        if (mRequestMap != null) {
            for (Map.Entry<String, DownloadTask> entry : mRequestMap.entrySet()) {
                mDownloadManager.pauseTask(entry.getValue());
            }
        }
    }

    /**
     * Reuses a tracked task for the same key. Each call gives it a fresh cleanup callback and adds
     * it to the manager again.
     */
    public void download(String httpUrl, String destPath) {
        String key = generateKey(httpUrl, destPath);

        DownloadTask task = getRequest(key);
        LogUtil2.logErrorTag("downloaddebug", "downloader request:" + task);
        if (task == null) {
            task = new DownloadTask(httpUrl, destPath);
            mRequestMap.put(key, task);
        }
        task.setCallback(new RequestCleanupListener(key));
        mDownloadManager.addTask(task);
    }

    /**
     * Runs the same steps as the two-argument overload.
     */
    public void download(String httpUrl, String destPath, DownloadListener2 downloadListener) {
        String key = generateKey(httpUrl, destPath);

        DownloadTask task = getRequest(key);
        LogUtil2.logErrorTag("downloaddebug", "downloader request:" + task);
        if (task == null) {
            task = new DownloadTask(httpUrl, destPath);
            mRequestMap.put(key, task);
        }
        task.setCallback(new RequestCleanupListener(key));
        mDownloadManager.addTask(task);
    }

    public void pause(String httpUrl, String destPath) {
        String key = generateKey(httpUrl, destPath);
        LogUtil2.logErrorTag("downloaddebug", "downloader pause key:" + key);
        DownloadTask task = getRequest(key);
        LogUtil2.logErrorTag("downloaddebug", "downloader pause request:" + task);
        if (task != null) {
            // Clearing the callback means the cleanup listener cannot remove this key, so the
            // paused task stays tracked for reuse.
            task.setCallback(null);
            mDownloadManager.pauseTask(task);
        }
    }

    private String generateKey(String httpUrl, String destPath) {
        return httpUrl + NEO_SHARE + destPath;
    }

    public void addOnDownloadListener(DownloadListener2 downloadListener) {
        mOnDownloadListeners.add(downloadListener);
    }

    public void removeOnDownloadListener(DownloadListener2 downloadListener) {
        mOnDownloadListeners.remove(downloadListener);
    }

    private DownloadTask getRequest(String key) {
        return mRequestMap.get(key);
    }

    private void notifyStart(DownloadTask task) {

        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onStart(task.getUrl(), task.getPath());
            }
        }
    }

    private void notifyProgress(DownloadTask task) {

        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                // Completed over total, computed as a double; for example, 512 of 2048 bytes gives
                // 0.25.
                float progress = (float) ((double) task.getCompletedSize() / task.getTotalSize());
                listener.onProgress(task.getUrl(), task.getPath(), progress);
            }
        }

    }

    private void notifyComplete(DownloadTask task) {

        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onComplete(task.getUrl(), task.getPath());
            }
        }

    }

    private void notifyError(DownloadTask task) {
        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onError(task.getUrl(), task.getPath());
            }
        }
    }

    /**
     * Per-task callback; only completion acts, by removing the key. An error leaves the entry, so
     * a retry reuses the same task.
     */
    class RequestCleanupListener implements DownloadCallback {
        private String requestKey;

        public RequestCleanupListener(String requestKey) {
            this.requestKey = requestKey;
        }

        @Override
        public void onComplete(DownloadTask task) {
            WxMultiShareDownloader.this.mRequestMap.remove(requestKey);
        }

        @Override
        public void onError(DownloadTask task) {

        }

        @Override
        public void onProgress(DownloadTask task) {

        }

        @Override
        public void onStart(DownloadTask task) {

        }
    }

    /**
     * Assigned in the constructor and handed to the manager as its callback.
     */
    private DownloadCallback mDownloadListener;

}
