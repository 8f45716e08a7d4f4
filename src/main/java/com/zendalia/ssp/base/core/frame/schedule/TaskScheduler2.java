package com.zendalia.ssp.base.core.frame.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK 的全局调度器与线程池.
 */
public class TaskScheduler2 {
    private static TaskScheduler defaultScheduler;
    private static TaskScheduler adScheduler;
    private static TaskScheduler downloadScheduler;
    private static TaskScheduler backgroundScheduler;
    private static final Map<String, ThreadPool> pools = new HashMap<String, ThreadPool>();

    /**
     * 命名线程池, 同名共用.
     */
    public static class ThreadPool {
        private ExecutorService executor = Executors.newFixedThreadPool(3);

        public synchronized void execute(Runnable runnable) {
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(3);
            }
            executor.execute(runnable);
        }

        synchronized void shutdown() {
            executor.shutdownNow();
        }
    }

    public static synchronized TaskScheduler getInstance() {
        return getDefaultScheduler();
    }

    public static synchronized TaskScheduler getDefaultScheduler() {
        if (defaultScheduler == null) {
            defaultScheduler = new TaskScheduler(2);
        }
        return defaultScheduler;
    }

    public static synchronized TaskScheduler getAdScheduler() {
        if (adScheduler == null) {
            adScheduler = new TaskScheduler(2);
        }
        return adScheduler;
    }

    public static synchronized TaskScheduler getDownloadScheduler() {
        if (downloadScheduler == null) {
            downloadScheduler = new TaskScheduler(2);
        }
        return downloadScheduler;
    }

    public static synchronized TaskScheduler getBackgroundScheduler() {
        if (backgroundScheduler == null) {
            backgroundScheduler = new TaskScheduler();
        }
        return backgroundScheduler;
    }

    public static synchronized ThreadPool getPool(String name) {
        ThreadPool pool = pools.get(name);
        if (pool == null) {
            pool = new ThreadPool();
            pools.put(name, pool);
        }
        return pool;
    }

    public static synchronized void shutdown() {
        for (TaskScheduler scheduler : new TaskScheduler[]{defaultScheduler, adScheduler, downloadScheduler, backgroundScheduler}) {
            if (scheduler != null) {
                scheduler.shutdown();
            }
        }
        defaultScheduler = adScheduler = downloadScheduler = backgroundScheduler = null;
        for (ThreadPool pool : pools.values()) {
            pool.shutdown();
        }
    }
}
