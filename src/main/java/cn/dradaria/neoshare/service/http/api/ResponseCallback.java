/*
 * Hands a successful Volley string response, with the stored url value, to a ResultDispatcher on a
 * new thread.
 */
package cn.dradaria.neoshare.service.http.api;

import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.ResultDispatcher;

import com.android.volley.Response;

public class ResponseCallback implements Response.Listener<String> {
    private RequestCallback callback;
    private String url;

    public ResponseCallback(RequestCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onResponse(String response) {
        // ErrorCallback passes a null response with codes; this passes the response with null
        // codes.
        new Thread(new ResultDispatcher(response, url, callback, null, null))
        .start();
    }
}
