/*
 * Runs Runnables on a fixed array of worker threads that share one FIFO list, guarded by that
 * list's monitor. execute appends a task, creates and starts all workers on the first call after
 * construction or release, and wakes one waiting worker. Each worker loops taking tasks through
 * popTask until told to quit. release interrupts and drops every worker and clears pending tasks,
 * and the next execute builds a fresh set. A running-task counter and the finish time of the last
 * task let isTaskExecutorFree report idleness only after 15 seconds with nothing queued or
 * running.
 */
package cn.dradaria.oauthsdk.aidl;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * 消息队列管理系统， 采用ExecutorThread 实现执行
 */
public final class TaskExecutor implements Executor {
    /**
     * Idle timeout in milliseconds used by isTaskExecutorFree.
     */
    private static final long FREE_TIME_OUT = 15000l;
    private final LinkedList<Runnable> mTaskQ = new LinkedList<>();
    private final int mThreadPriority;
    private final ExecutorThread[] mThreadPool;
    private volatile int mCurrentExecuteTask;
    private volatile long mLaskTaskRunningTime;
    public TaskExecutor(int maxThreadNum, int priority) {
        if (maxThreadNum <= 0) {
            // The default pool is three quarters of the cores rounded down, at least 1; e.g. 4
            // cores give 3 threads, and 1 core gives 0, which becomes 1.
            maxThreadNum = (3 * Runtime.getRuntime().availableProcessors()) / 4;
            if (maxThreadNum <= 0) {
                maxThreadNum = 1;
            }
        }
        // Only a warning; the requested count is still used.
        if (maxThreadNum > 2 * Runtime.getRuntime().availableProcessors()) {
            Log.w("TaskExecutor", "Too many threads");
        }
        mThreadPriority = priority;
        mThreadPool = new ExecutorThread[maxThreadNum];
    }

    public TaskExecutor() {
        // 0 selects the default pool size; 5 is Thread.NORM_PRIORITY.
        this(0, 5);
    }

    private Runnable popTask() {
        Runnable task = null;
        synchronized (this.mTaskQ) {
            // The size is rechecked after each wake-up because wait can return spuriously or
            // another worker may already have taken the task.
            while (this.mTaskQ.size() == 0) {
                try {
                    this.mTaskQ.wait();
                } catch (InterruptedException e) {
                    // quit's interrupt lands here, leaving the loop with the list possibly empty,
                    // so null is returned and the worker rechecks mQuit.
                    break;
                }
            }
            if (this.mTaskQ.size() > 0) {
                task = this.mTaskQ.removeFirst();
                if (this.mTaskQ.size() > 0) {
                    // execute notifies only one worker, so a worker that leaves tasks behind
                    // passes the wake-up on.
                    this.mTaskQ.notify();
                }
            }
        }
        return task;
    }

    public void execute(Runnable task) {
        synchronized (mTaskQ) {
            this.mTaskQ.add(task);
            startThreads();
            this.mTaskQ.notify();
        }
    }

    private void startThreads() {
        // Slot 0 stands for the whole array because start and stop always fill or clear every slot
        // together.
        if (mThreadPool[0] == null) {
            for (int i = 0; i < this.mThreadPool.length; i++) {
                this.mThreadPool[i] = new ExecutorThread(i + 1, this.mThreadPriority);
                this.mThreadPool[i].start();
            }
        }
    }

    public void release() {
        synchronized (mTaskQ) {
            stopThreads();
            // Queued tasks are discarded; a task already running keeps going, since quit only sets
            // a flag and interrupts.
            this.mTaskQ.clear();
        }
    }

    private void stopThreads() {
        if (this.mThreadPool[0] != null) {
            for (int i = 0; i < this.mThreadPool.length; i++) {
                this.mThreadPool[i].quit();
                this.mThreadPool[i] = null;
            }
        }
    }


    public boolean isTaskExecutorFree() {
        synchronized (mTaskQ) {
            // E.g. if the last task finished at 100000 ms, this is true only once the clock passes
            // 115000; a fresh executor has time 0, so it is free as soon as it is empty.
            return mTaskQ.isEmpty() && mCurrentExecuteTask == 0
                    && (mLaskTaskRunningTime + FREE_TIME_OUT < System.currentTimeMillis());
        }
    }

    private final class ExecutorThread extends Thread {
        private volatile boolean mQuit = false;

        ExecutorThread(int threadNum, int priority) {
            // Threads are numbered from 1: TaskExecutorThread#1, #2 and so on.
            super(String.format("TaskExecutorThread#%d", new Object[]{Integer.valueOf(threadNum)}));
            setPriority(priority);
        }

        public void run() {
            while (!this.mQuit) {
                Runnable task = TaskExecutor.this.popTask();
                if (task != null) {
                    runTask(task);
                }
            }
        }

        private void runTask(Runnable task) {
            try {
                TaskExecutor.this.mCurrentExecuteTask++;
                task.run();
            } catch (Exception e) {
                // On a task exception the counter is still decremented below and pending tasks keep
                // running.
                e.printStackTrace();
            }
            TaskExecutor.this.mCurrentExecuteTask--;
            // Stamped after every task so the idle timeout counts from the latest completion.
            TaskExecutor.this.mLaskTaskRunningTime = System.currentTimeMillis();
        }

        void quit() {
            this.mQuit = true;
            interrupt();
        }
    }


}
