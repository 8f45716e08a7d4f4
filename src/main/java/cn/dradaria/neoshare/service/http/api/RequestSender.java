/*
 * Builds Volley text requests for the app's HTTP API. The asynchronous methods send POSTs whose
 * results go through ResponseCallback and ErrorCallback, and each request is tagged with the
 * userId value so cancelRequest can target it. fetchSync performs a GET directly on the calling
 * thread and returns the body text.
 */
package cn.dradaria.neoshare.service.http.api;

import android.content.Context;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.VolleyRequestManager;
import cn.dradaria.neoshare.network.diagnostic.CertificateChecker;
import cn.dradaria.neoshare.service.ValueHolder;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestParameters;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class RequestSender {
    public ApiRequest sendRequest(Context context, String url,
            ValueHolder userId, RequestParameters postParams,
            RequestCallback callback) {
        // Delegates unchanged to enqueueRequest.
        return enqueueRequest(context, url, userId, postParams, callback);
    }

    public ApiRequest enqueueRequest(Context context, String url,
            ValueHolder userId, RequestParameters postParams,
            RequestCallback callback) {
        // Both callbacks receive the userId value as their url argument.
        ResponseCallback respCallback = new ResponseCallback(callback,
                userId.getValue());
        ErrorCallback errorCallback = new ErrorCallback(callback,
                userId.getValue());
        RequestParams params = new RequestParams();
        // Parameters are copied by index into the Volley-side RequestParams; a null postParams
        // sends a POST with no parameters.
        if (postParams != null) {
            for (int i = 0; i < postParams.size(); i++) {
                String key = postParams.getKey(i);
                params.put(key, postParams.getValue(key));
            }
        }

        TextRequest request = new TextRequest(Method.POST, url, null, params,
                respCallback, errorCallback);
        // The tag is the same value that is later passed to cancelRequest.
        request.setTag(userId.getValue());

        /**
         * 此处强制指定其用utf-8编码
         */
        if (ApiUrls.wechatUserInfoUrl().equals(url)) {
            request.setBody("UTF-8");
        }

        request.execute();
        return request;
    }

    public void sendPostRequest(Context context, final String url,
            ValueHolder userId, Map<String, String> headers,
            RequestCallback callback) {
        ResponseCallback respCallback = new ResponseCallback(callback,
                userId.getValue());
        ErrorCallback errorCallback = new ErrorCallback(callback,
                userId.getValue());
        // Only headers are set and nothing is returned, so the userId tag is the only handle for
        // cancelling this request.
        TextRequest request = new TextRequest(Method.POST, url, headers, null,
                respCallback, errorCallback);
        request.setTag(userId.getValue());
        request.execute();
    }

    public String fetchSync(Context context, String url,
            Map<String, String> params) {
        // The params map goes in the headers position of TextRequest, and no listeners are set
        // because the response is read directly below.
        TextRequest request = new TextRequest(Method.GET, url, params, null,
                null, null);
        NetworkResponse response = null;
        String response_data = null;
        try {
            // A new BasicNetwork over HurlStack is built on each call, and the request blocks the
            // calling thread, which on Android must not be the main thread.
            Network mNetwork = new BasicNetwork(
                    new HurlStack());
            response = mNetwork.performRequest(request.getRequest()); // 同步发出网络请求
            response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (VolleyError e) {
            e.printStackTrace();
            CertificateChecker.handleVolleyError(e);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset falls back to the platform default decoding.
            response_data = new String(response.data);
        }

        return response_data;
    }

    public void cancelAll() {
        VolleyRequestManager.INSTANCE.cancelAll();
    }

    public void cancelRequest(String userId) {
        VolleyRequestManager.INSTANCE.cancel(userId);
    }
}
