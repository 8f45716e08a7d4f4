package cn.dradaria.neoshare.profile.center;

import android.os.Handler;
import android.os.Looper;

import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;

/**
 * A request's result handled in two steps: the answer text is parsed off the main thread
 * ({@link #doInBackground}), then the parsed data is shown on the main thread
 * ({@link #onPostExecute}); a failed request calls {@link #onError} on the main thread.
 */
public abstract class AsyncLoadTask implements ServiceCallback {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract Object doInBackground(String response);

    protected abstract void onPostExecute(Object data, String requestId);

    protected abstract void onError();

    @Override
    public final void onSuccess(String response, final String tag) {
        final Object data = doInBackground(response);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(data, tag);
            }
        });
    }

    @Override
    public final void onError(ServiceError error, String tag) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError();
            }
        });
    }
}
