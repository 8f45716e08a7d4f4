/*
 * Base for one background request: a subclass supplies processRequest, which runs on the executor
 * thread, and its result goes to the listener given at construction. The looper of the
 * constructing thread is captured so the listener runs back on that thread; with no looper it runs
 * on the worker thread. Delivery happens from doInBackground itself, not from onPostExecute.
 */
package cn.dradaria.accountsdk.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public abstract class HttpAsyncRequest<T> extends AsyncTask<Void, Void, Void> {

    private Looper mCurLooper;

    private final NetResponseListener<T> mListener;

    public HttpAsyncRequest(final NetResponseListener<T> listener) {
        this.mListener = listener;
        // Must be read here, on the caller's thread; reading it later in doInBackground would give
        // the worker's looper.
        mCurLooper = Looper.myLooper();
    }

    @Override
    protected Void doInBackground(final Void... args) {
        if (!isCancelled()) {
            final T result = processRequest();
            deliverResult(result);
        }
        return null;
    }

    // Posts the result back to the creating thread's looper when there is one
    private void deliverResult(final T result) {
        // Cancellation is checked again after the request finishes, but a Runnable already posted
        // still runs if cancel comes afterwards.
        if (!isCancelled()) {
            if (hasLooper()) {
                new Handler(mCurLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(result);
                    }
                });
            } else {
                notifyListener(result);
            }
        }
    }

    public void cancel() {
        // Passing true interrupts the worker thread if processRequest is running.
        super.cancel(true);
    }

    public abstract T processRequest();

    private boolean hasLooper() {
        return mCurLooper != null;
    }

    private void notifyListener(final T result) {
        mListener.onResult(result);
    }
}
