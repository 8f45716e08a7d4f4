package cn.dradaria.accountsdk.common;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool that account requests run on. release() stops the current pool; the next
 * request starts a fresh one, so the same executor can be used again.
 */
public class TaskExecutor implements Executor {
    private final int mCoreSize;
    private final int mMaxSize;
    private ThreadPoolExecutor mPool;

    public TaskExecutor() {
        this(1, 1);
    }

    public TaskExecutor(int coreSize, int maxSize) {
        mCoreSize = coreSize;
        mMaxSize = Math.max(1, maxSize);
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (mPool == null || mPool.isShutdown()) {
            // An unbounded queue only ever uses the core threads, so at least one is kept.
            mPool = new ThreadPoolExecutor(Math.max(mCoreSize, mMaxSize), Math.max(mCoreSize, mMaxSize),
                    30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            mPool.allowCoreThreadTimeOut(true);
        }
        mPool.execute(command);
    }

    public synchronized void release() {
        if (mPool != null) {
            mPool.shutdownNow();
            mPool = null;
        }
    }

    public synchronized boolean isTaskExecutorFree() {
        return mPool == null || (mPool.getActiveCount() == 0 && mPool.getQueue().isEmpty());
    }
}
