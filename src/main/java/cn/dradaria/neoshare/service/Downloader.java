/*
 * Keeps one shared download manager for the whole process and tracks its tasks by URL and target
 * path. A download or pause call names a URL and path. If a task for that pair is still in the
 * request map it is reused, otherwise a new task is created and stored. Every manager event goes
 * through one internal callback, which passes it to all registered DownloadListener2 observers and
 * turns byte counts into a progress fraction. Each started task also gets its own callback that
 * drops the map entry on completion. Pausing detaches that callback, so the entry stays for a
 * later resume.
 */
package cn.dradaria.neoshare.service;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;

import com.dradaria.download.DownloadCallback;
import com.dradaria.download.DownloadManager;
import com.dradaria.download.DownloadTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum Downloader {
    /**
     * The single enum constant makes the manager, task map and listener set process-wide. The
     * constructor runs once, when the enum class is initialized.
     */
    INSTANCE;

    /**
     * Separator between URL and path in map keys. For URL "u" and path "/p" the key is
     * "u+neoShare+/p".
     */
    private final String NEO_SHARE = "+neoShare+";
    private final int MAX_THREAD = 3;
    /**
     * Observers notified of every task's events. Because this is a set, adding the same listener
     * twice registers it once.
     */
    private Set<DownloadListener2> mOnDownloadListeners;
    /**
     * Manager-wide callback installed in the constructor. Each method only forwards the event to
     * the matching notify method.
     */
    private DownloadCallback mDownloadListener = new DownloadCallback() {

        @Override
        public void onStart(DownloadTask request) {
            notifyStart(request);
        }

        @Override
        public void onProgress(DownloadTask request) {
            notifyProgress(request);
        }

        @Override
        public void onError(DownloadTask request) {
            notifyError(request);
        }

        @Override
        public void onComplete(DownloadTask request) {
            notifyComplete(request);
        }

    };
    private DownloadManager mDownloadManager;
    /**
     * Maps each URL/path key to its task, so repeated download or pause calls act on the same
     * DownloadTask. Entries are removed only when a task completes.
     */
    private Map<String, DownloadTask> mRequestMap;

    private Downloader() {
        mDownloadManager = new DownloadManager.Builder()
                .setContext(XApplication.getContext()).setMaxThreads(MAX_THREAD).build();

        mDownloadManager.setDownloadCallback(mDownloadListener);
        mRequestMap = new HashMap<String, DownloadTask>();
        mOnDownloadListeners = new HashSet<DownloadListener2>();
    }

    /**
     * Reuses the stored task for this URL and path if there is one, otherwise creates and records
     * a new one. It then attaches a fresh removal callback and hands the task to the manager. The
     * callback is set again on every call because pause clears it.
     */
    public void download(String url, String path) {
        String key = generateKey(url, path);
        DownloadTask request = getRequest(key);
        LogUtil2.logErrorTag("wangmin", "downloader request:" + request);
        if (request == null) {
            request = new DownloadTask(url, path);
            mRequestMap.put(key, request);
        }
        request.setCallback(new RemoveRequestListener(key));
        mDownloadManager.addTask(request);
    }

    public void download(String url, String path, DownloadListener2 listener) {
        String key = generateKey(url, path);
        DownloadTask request = getRequest(key);
        LogUtil2.logErrorTag("wangmin", "downloader request:" + request);
        if (request == null) {
            request = new DownloadTask(url, path);
            mRequestMap.put(key, request);
        }
        request.setCallback(new RemoveRequestListener(key));
        mDownloadManager.addTask(request);
    }

    /**
     * Looks up the task by the same key that download uses. An unknown URL/path pair is ignored.
     */
    public void pause(String url, String path) {
        String key = generateKey(url, path);
        LogUtil2.logErrorTag("wangmin", "downloader pause key:" + key);
        DownloadTask request = getRequest(key);

        LogUtil2.logErrorTag("wangmin", "downloader pause request:" + request);
        if (request != null) {
            // The per-task callback is cleared before pausing, so the map entry is not removed. A
            // later download call with the same URL and path then picks up this same task.
            request.setCallback(null);
            mDownloadManager.pauseTask(request);
        }
    }

    private String generateKey(String url, String path) {
        return url + NEO_SHARE + path;
    }

    public void addOnDownloadListener(DownloadListener2 listener) {
        mOnDownloadListeners.add(listener);
    }

    public void removeOnDownloadListener(DownloadListener2 listener) {
        mOnDownloadListeners.remove(listener);
    }

    private DownloadTask getRequest(String key) {
        return mRequestMap.get(key);
    }

    /**
     * Each notify method skips null entries, which the HashSet accepts, and calls listeners in the
     * set's unspecified iteration order.
     */
    private void notifyStart(DownloadTask request) {
        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onStart(request.getUrl(), request.getPath());
            }
        }
    }

    private void notifyProgress(DownloadTask request) {
        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                // Computed in double to avoid integer division, so 512 of 2048 bytes gives 0.25.
                // With a total of 0 the division yields NaN or Infinity rather than throwing.
                float progress = (float) ((double) request.getCompletedSize() / request.getTotalSize());
                listener.onProgress(request.getUrl(), request.getPath(), progress);
            }
        }
    }

    private void notifyComplete(DownloadTask request) {
        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onComplete(request.getUrl(), request.getPath());
            }
        }
    }

    private void notifyError(DownloadTask request) {
        for (DownloadListener2 listener : mOnDownloadListeners) {
            if (listener != null) {
                listener.onError(request.getUrl(), request.getPath());
            }
        }
    }

    // Drops the finished request from the request map
    class RemoveRequestListener implements DownloadCallback {

        /**
         * Map key of the task this callback belongs to, built by generateKey at download time.
         */
        private String key;

        public RemoveRequestListener(String key) {
            this.key = key;
        }

        @Override
        public void onStart(DownloadTask request) {

        }

        @Override
        public void onProgress(DownloadTask request) {

        }

        @Override
        public void onError(DownloadTask request) {

        }

        @Override
        public void onComplete(DownloadTask request) {
            // Removes the finished task, so the next download of the same URL and path creates a
            // new DownloadTask instead of reusing this one.
            mRequestMap.remove(key);
        }

    }

}
