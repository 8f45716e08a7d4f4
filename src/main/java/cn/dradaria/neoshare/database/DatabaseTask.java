/*
 * Base class for work run off the main thread. TaskDispatcher records the pool thread through
 * setWorkerThread and calls doInBackground; the subclass then calls postResult, which wraps the
 * value in a TaskResult and hands the task back to the dispatcher. The dispatcher delivers it on
 * the main thread.
 */
package cn.dradaria.neoshare.database;

public abstract class DatabaseTask<T> {
    private DataCallback<T> callback;
    private TaskResult<T> result;
    private volatile boolean cancelled;
    private Thread workerThread;

    public DatabaseTask() {

    }

    public DatabaseTask(DataCallback<T> callback) {
        this.callback = callback;
    }

    protected abstract void doInBackground();

    /**
     * Interrupts the worker only if one has started; a task still queued is stopped by the
     * volatile flag, which TaskRunnable checks before calling doInBackground.
     */
    public void cancel() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
        cancelled = true;
    }

    protected final void postResult(T result) {
        if (!cancelled) {
            this.result = new TaskResult<T>(result);
            TaskDispatcher.getInstance().postResult(this);
        }
    }

    DataCallback<T> getCallback() {
        return callback;
    }

    TaskResult<T> getResult() {
        return result;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void setWorkerThread(Thread workerThread) {
        this.workerThread = workerThread;
    }

    static class TaskResult<T> {
        private final T value;
        private final AccessError error = null;

        TaskResult(T value) {
            this.value = value;
        }

        public AccessError getError() {
            return error;
        }

        public T getValue() {
            return value;
        }
    }
}
