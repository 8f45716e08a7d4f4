/*
 * Wraps one VolleyApiRequest built at construction and forwards tag, header, param and setBody
 * settings to it. Subclasses turn the raw response text into T through parseResponse, which the
 * inner request calls while parsing. execute logs the request and queues it on the shared
 * VolleyRequestManager, so all settings belong before it.
 */
package cn.dradaria.neoshare.network.core;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

public abstract class ApiRequest<T> {

    /* volley request  */
    private VolleyApiRequest<T> request;

    public ApiRequest(String url, ResultCallback<T> callback) {
        this(Request.Method.POST, url, callback);
    }

    /**
     * One adapter wraps the callback and serves as both the success listener and the error
     * listener.
     */
    public ApiRequest(int method, String url, ResultCallback<T> callback) {
        VolleyCallbackAdapter<T> adapter = new VolleyCallbackAdapter<>(callback);
        request = new VolleyApiRequest<>(this, method, url, adapter, adapter);
    }

    public ApiRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        request = new VolleyApiRequest<>(this, method, url, listener, errorListener);
    }

    public void setTag(String tag) {
        request.setTag(tag);
    }

    public void setHeaders(Map<String, String> headers) {
        request.setHeaders(headers);
    }

    protected void setParams(RequestParams params) {
        request.setParams(params);
    }

    /**
     * The inner request uses this string as the charset name for decoding the response.
     */
    public void setBody(String body) {
        request.setBody(body);
    }

    protected abstract T parseResponse(String response);

    /**
     * Execute volley request.
     */
    public void execute() {
        NetworkLogUtils.logRequest(String.valueOf(request.getTag()), request.getMethod(), request.getUrl(), request.getRequestParams());
        VolleyRequestManager.INSTANCE.execute(request);
    }

    public void cancel() {
        request.cancel();
    }

    public Request getRequest() {
        return request;
    }

}
