/*
 * Adapts RequestCallback so that results reach the main thread. The body is parsed on whatever
 * thread calls onSuccess, then the typed result or the error is posted to the main looper.
 */
package cn.dradaria.neoshare.service.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Auto execute callback in MainThread.
 * @param <T> HttpResponse Entity Class
 */
public abstract class MainThreadCallback<T> implements RequestCallback {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onSuccess(String response, final String task) {
        // Parsing runs on the caller's thread before posting. This keeps slow parsing off the main
        // thread, and any exception it throws reaches the caller of onSuccess.
        final T entity = parseResponse(response);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleSuccess(entity, task);
            }
        });
    }

    @Override
    public void onError(final RequestException e, final String task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleError(e, task);
            }
        });
    }

    protected abstract void handleSuccess(T entity, String task);
    protected abstract T parseResponse(String response);
    protected abstract void handleError(RequestException e, String task);
}
