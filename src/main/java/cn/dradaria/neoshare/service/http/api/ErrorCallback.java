/*
 * Turns a failed Volley request into a ResultDispatcher run on a new thread, with the HTTP status
 * code as both error code and message, then passes the error to CertificateChecker.
 */
package cn.dradaria.neoshare.service.http.api;

import cn.dradaria.neoshare.network.diagnostic.CertificateChecker;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.ResultDispatcher;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorCallback implements Response.ErrorListener {
    private RequestCallback callback;
    private String url;

    public ErrorCallback(RequestCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Both stay empty when there is no error or no network response, so the dispatcher then
        // gets empty strings, not null.
        String mErrorCode = "";
        String mErrorMessage = "";
        if (error != null && error.networkResponse != null) {
            mErrorCode = String.valueOf(error.networkResponse.statusCode);
            mErrorMessage = String.valueOf(error.networkResponse.statusCode);
        }
        new Thread(new ResultDispatcher(null, url, callback, mErrorCode,
                mErrorMessage)).start();
        CertificateChecker.handleVolleyError(error);
    }
}
