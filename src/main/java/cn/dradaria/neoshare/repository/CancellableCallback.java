/*
 * Wraps a DataCallback and drops every result or failure once cancel() has been called; before
 * that, both pass straight to the delegate.
 */
package cn.dradaria.neoshare.repository;

/**
 * Cancellable DataCallback.
 */
class CancellableCallback<T> implements DataCallback<T>, CancelableRequest {

    /**
     * This field is volatile so that a cancel() on one thread is seen by a result delivered on
     * another; cancellation is one-way and nothing resets it.
     */
    private volatile boolean cancelled = false;
    private DataCallback<T> delegate;

    public CancellableCallback(DataCallback<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public void notifySuccess(T data) {
        if (!isCancelled()) {
            // Success is forwarded through the delegate's onSuccess3.
            delegate.onSuccess3(data);
        }
    }

    @Override
    public void onFailure(Exception ex) {
        if (!isCancelled()) {
            delegate.onFailure(ex);
        }
    }
}
