/*
 * Runs DatabaseTask work on a fixed pool of four background threads and delivers results on the
 * Android main thread. submit wraps each task in a TaskRunnable, which records the worker thread
 * and calls doInBackground unless the task is cancelled. The task's postResult then calls
 * postResult here, which sends a message to a handler bound to the main looper. The handler reads
 * the task's stored result and calls its callback, skipping tasks cancelled in the meantime.
 */
package cn.dradaria.neoshare.database;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskDispatcher {
    private static TaskDispatcher instance;
    private ThreadPoolExecutor executor;
    private Handler mainHandler;

    private TaskDispatcher() {
        // Core and maximum size are both 4 and the queue is unbounded, so submissions beyond four
        // wait in the queue instead of being rejected; the zero keep-alive does not apply because
        // core threads do not time out by default.
        executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new DaoThreadFactory());
        mainHandler = new MainHandler();
    }

    public static TaskDispatcher getInstance() {
        if (instance == null) {
            instance = new TaskDispatcher();
        }
        return instance;
    }

    /**
     * Tasks already cancelled are not queued at all; a later cancel is caught by the check in
     * TaskRunnable.
     */
    public void submit(DatabaseTask<?> task) {
        if (!task.isCancelled()) {
            executor.execute(new TaskRunnable(task));
        }
    }

    /**
     * Message code 1 makes MainHandler pass the result's value to the callback's onResult on the
     * main thread.
     */
    public void postResult(DatabaseTask<?> task) {
        Message msg = mainHandler.obtainMessage();
        msg.what = 1;
        msg.obj = task;
        msg.sendToTarget();
    }

    private class TaskRunnable implements Runnable {
        private final DatabaseTask<?> task;

        public TaskRunnable(DatabaseTask<?> conversionTask) {
            this.task = conversionTask;
        }

        @Override
        public void run() {
            task.setWorkerThread(Thread.currentThread());
            // Thread.interrupted also clears the interrupt flag, so a pooled thread interrupted by
            // an earlier cancel does not carry the flag into doInBackground.
            if (!task.isCancelled() && !Thread.interrupted()) {
                task.doInBackground();
            }
        }
    }

    private class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 0 passes the result's error to onError and code 1 passes its value to onResult;
            // other codes are ignored.
            switch (msg.what) {
                case 0:
                    DatabaseTask task = (DatabaseTask)msg.obj;
                    if (!task.isCancelled()) {
                        if (task.getCallback() != null && task.getResult() != null) {
                            //noinspection unchecked
                            task.getCallback().onError(task.getResult().getError());
                        }
                    }
                    break;
                case 1:
                    task = (DatabaseTask)msg.obj;
                    // Checked again here because cancel can run after the message is sent but
                    // before it is handled, and the callback must not fire then.
                    if (!task.isCancelled()) {
                        if (task.getCallback() != null && task.getResult() != null) {
                            //noinspection unchecked
                            task.getCallback().onResult(task.getResult().getValue());
                        }
                    }
                    break;
            }
        }
    }

    private static class DaoThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolCounter = new AtomicInteger(1);
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private final String namePrefix;

        DaoThreadFactory() {
            // poolCounter is static, so each factory gets a distinct prefix; the first one names
            // threads DaoPool-1-thread-1, DaoPool-1-thread-2 and so on.
            namePrefix = "DaoPool-" + poolCounter.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, namePrefix + threadCounter.getAndIncrement()) {
                @Override
                public void run() {
                    // Process.setThreadPriority with no thread id applies to the calling thread,
                    // so the priority is set inside run on the new thread itself.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
            // New threads inherit daemon status from the creating thread, so this forces pool
            // threads to be non-daemon.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            return t;
        }
    }
}
