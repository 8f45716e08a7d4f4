package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.database.DatabaseTask;

/**
 * A {@link RequestCallback} that also cancels its bound database task.
 */
class TaskBoundCallback<T> extends RequestCallback<T> {

    /**
     * Set only once the network step has handed off to a database step; it stays null until then.
     */
    private DatabaseTask<T> task;

    TaskBoundCallback(DataCallback<T> callback) {
        super(callback);
    }

    /*package*/ void setTask(DatabaseTask<T> task) {
        this.task = task;
    }

    @Override
    public void cancel() {
        // The parent is cancelled first, so results stop reaching the delegate before the task is
        // stopped.
        super.cancel();
        if (task != null) {
            task.cancel();
        }
    }
}
