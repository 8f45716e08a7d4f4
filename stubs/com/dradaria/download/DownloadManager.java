package com.dradaria.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the download manager of the vendor download library (com.dradaria.download), which
 * is not served on Maven Central. It downloads each task's url over HTTP into its path on a pool
 * of at most maxThreads threads. A paused task stops after its current block and keeps its partial
 * file; added again, it resumes from there with a Range request. Callbacks (the manager's, then the
 * task's) run on the main thread.
 */
public class DownloadManager {
    private final Context context;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadCallback downloadCallback;

    private DownloadManager(Builder builder) {
        context = builder.context;
        executor = Executors.newFixedThreadPool(Math.max(1, builder.maxThreads));
    }

    public void setDownloadCallback(DownloadCallback callback) {
        downloadCallback = callback;
    }

    public void addTask(final DownloadTask task) {
        task.setPaused(false);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    public void pauseTask(DownloadTask task) {
        task.setPaused(true);
    }

    private void download(DownloadTask task) {
        HttpURLConnection connection = null;
        File file = new File(task.getPath());
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            long done = file.exists() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            long length = connection.getContentLength();
            task.setSizes(done, length < 0 ? -1 : done + length);
            post(task, 0);
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!task.isPaused() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.setSizes(done, task.getTotalSize());
                    post(task, 1);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!task.isPaused()) {
                task.setSizes(done, done);
                post(task, 3);
            }
        } catch (IOException e) {
            post(task, 2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** event: 0 start, 1 progress, 2 error, 3 complete. */
    private void post(final DownloadTask task, final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(downloadCallback, task, event);
                deliver(task.getCallback(), task, event);
            }
        });
    }

    private static void deliver(DownloadCallback callback, DownloadTask task, int event) {
        if (callback == null) {
            return;
        }
        switch (event) {
            case 0:
                callback.onStart(task);
                break;
            case 1:
                callback.onProgress(task);
                break;
            case 2:
                callback.onError(task);
                break;
            default:
                callback.onComplete(task);
                break;
        }
    }

    public static class Builder {
        private Context context;
        private int maxThreads = 1;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMaxThreads(int maxThreads) {
            this.maxThreads = maxThreads;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
