package cn.dradaria.neoshare.network.core;

import cn.dradaria.neoshare.network.diagnostic.CertificateChecker;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley response listener adapter. It adapts the request callback {@link ResultCallback }
 * to the volley listeners.
 *
 */
public class VolleyCallbackAdapter<T> implements Response.ErrorListener, Response.Listener<T> {

    private ResultCallback<T> callback;

    public VolleyCallbackAdapter(ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // CertificateChecker sees every error, even when no callback is set.
        CertificateChecker.handleVolleyError(error);
        if (callback != null) {
            // Wrap the volley error for users.
            NetworkException networkException = new NetworkException(error);
            callback.onFail(networkException);
        }
        // The callback is cleared after it fires, so at most one of onFail or onSuccess reaches
        // it.
        callback = null;
    }

    @Override
    public void onResponse(T response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
        callback = null;
    }
}
