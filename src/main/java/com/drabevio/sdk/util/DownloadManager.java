package com.drabevio.sdk.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 安装包下载: each download runs on its own thread and reports to every listener.
 */
public enum DownloadManager {
    INSTANCE;

    public interface DownloadListener2 {
        void onStart();

        /**
         * @param progress 已下载的比例, 0 到 1
         */
        void onProgress(float progress);

        void onFailed();

        void onComplete();
    }

    private final List<DownloadListener2> listeners = new CopyOnWriteArrayList<DownloadListener2>();
    /** Running downloads by url and path; the value is set to true to cancel. */
    private final Map<String, Boolean> running = new ConcurrentHashMap<String, Boolean>();

    private static String key(String url, String path) {
        return url + "\n" + path;
    }

    public void addListener(DownloadListener2 listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener2 listener) {
        listeners.remove(listener);
    }

    public boolean isDownloading(String url, String path) {
        return running.containsKey(key(url, path));
    }

    public void cancelDownload(String url, String path) {
        String key = key(url, path);
        if (running.containsKey(key)) {
            running.put(key, true);
        }
    }

    public void download(final String url, final String path) {
        final String key = key(url, path);
        if (running.putIfAbsent(key, false) != null) {
            return;
        }
        new Thread("drabevio-download") {
            @Override
            public void run() {
                boolean ok = fetch(url, path, key);
                running.remove(key);
                for (DownloadListener2 listener : listeners) {
                    if (ok) {
                        listener.onComplete();
                    } else {
                        listener.onFailed();
                    }
                }
            }
        }.start();
    }

    private boolean fetch(String url, String path, String key) {
        HttpURLConnection connection = null;
        File file = new File(path);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            for (DownloadListener2 listener : listeners) {
                listener.onStart();
            }
            long total = connection.getContentLength();
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Boolean.TRUE.equals(running.get(key))) {
                        out.close();
                        file.delete();
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        for (DownloadListener2 listener : listeners) {
                            listener.onProgress(done / (float) total);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return total <= 0 || file.length() == total;
        } catch (Exception e) {
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
