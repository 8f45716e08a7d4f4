/*
 * Carries an API call through Volley: it holds params, headers, url and listener, adds default and
 * signature params when params are bound, and picks the retry policy and priority by url. GET
 * sends params in the url, and other methods send them as form fields through getParams. Response
 * bytes are decoded, logged and passed to the owning ApiRequest's parseResponse on the network
 * thread, and deliverResponse then hands the value to the listener.
 */
package cn.dradaria.neoshare.network.core;

import android.os.Build;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.HashUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class VolleyApiRequest<T> extends Request<T> {

    private ApiRequest<T> owner;

    private RequestParams params;

    private Map<String, String> headers;

    private String body;

    private final Response.Listener<T> listener;

    private String url;

    public VolleyApiRequest(ApiRequest<T> owner, int method, String url, Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.owner = owner;
        // url must be assigned before initRetryPolicy, which reads it; it stays the bare url,
        // without the GET query that getUrl adds.
        this.url = url;
        // Every request shares this class-name tag until ApiRequest.setTag replaces it.
        this.setTag(getClass().getSimpleName());
        this.listener = listener;
        initRetryPolicy();
    }

    protected void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    protected void setParams(RequestParams params) {
        bindParams(params);
    }

    public RequestParams getRequestParams() {
        return params;
    }

    private void bindParams(RequestParams params) {
        // Binding runs now, so time_stamp and the account keys reflect when params were set, not
        // when the request executes.
        this.params = params;
        if (this.params != null) {
            // Defaults go in first so they are in the map handed to the signer.
            addDefaultParams();
            signParams(getRequestUrl());
        }
    }

    private void addDefaultParams() {
        if (params != null) {
            params.put("os_platform", "android");
            params.put("os_version", Build.VERSION.RELEASE);
            params.put("apk_version", ApiConfig.configRevision);
            params.put("time_stamp", String.valueOf(System.currentTimeMillis()));
        }
    }

    // Signs the parameters with the account keys; the secret key itself is not sent.
    private void signParams(String requestUrl) {
        if (params != null) {
            // Without a stored access key, no signing fields are added.
            if(!TextUtils.isEmpty(AccountPrefs.getAccessKey(XApplication.getContext()))){
                NeoLog.debug("rroe","access_key=="+AccountPrefs.getAccessKey(XApplication.getContext()));

                params.put("access_key", AccountPrefs.getAccessKey(XApplication.getContext()));
                params.put("secret_key", AccountPrefs.getSecretKey(XApplication.getContext()));
                // The sign is computed while secret_key is still in the map, which is why the
                // removal must stay after it.
                String sign = HashUtils.signRequest(params);
                params.put("sign", sign);
                params.remove("secret_key");
            }
        }
    }

    private void initRetryPolicy() {
        if(isSpecialUrl(getRequestUrl())) {
            // DefaultRetryPolicy takes a timeout, a retry count and a backoff multiplier; each
            // retry adds the timeout times the multiplier, so this starts at 30 s and retries up
            // to 5 times at 60 s, 120 s and so on.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000 * 3, 5, 1.0f);
            setRetryPolicy(retryPolicy);
        } else if(ApiUrls.commonTokenUrl().equals(getRequestUrl())) {
            LogUtil2.logInfoTag("AccountManger", "initRetryPolicy");
            // The token url gets 20 s and no retry.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000 * 2, 0, 0.2f);
            setRetryPolicy(retryPolicy);
        } else {
            // Other urls get 10 s, then one retry at 20 s.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
            setRetryPolicy(retryPolicy);
        }
    }

    @Override
    public Priority getPriority() {
        // These four urls jump ahead of Volley's NORMAL default in the queue.
        return (isSpecialUrl(getRequestUrl()) || ApiUrls.uploadRateUrl().equals(getRequestUrl()))
                ? Priority.IMMEDIATE : super.getPriority();
    }

    private boolean isSpecialUrl(String requestUrl) {
        return ApiUrls.authenticationUrl().equals(requestUrl)
                || ApiUrls.initCreatePostUrl().equals(requestUrl)
                || ApiUrls.completeCreatePostUrl().equals(requestUrl);
    }

    private String getRequestUrl() {
        return url;
    }

    @Override
    public String getUrl() {
        // For GET, the url becomes base?x=1&y=2 built from the params.
        if (getMethod() == Method.GET && params != null) {
            return super.getUrl() + "?" + params.toQueryString();
        }
        return super.getUrl();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers set here replace Volley's defaults rather than merging with them.
        if (headers != null) {
            return headers;
        }
        return super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (params != null) {
            return params.getParams();
        }
        return super.getParams();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
        String responseStr;
        try {
            // Uses the setBody charset if one is given, else the header charset; an unknown name
            // falls back to the platform default.
            responseStr = new String(networkResponse.data,
                    resolveBody(networkResponse.headers));
        } catch (UnsupportedEncodingException e) {
            responseStr = new String(networkResponse.data);
        }
        NetworkLogUtils.logResponse(responseStr);
        return Response.success(parseResponse(responseStr),
                HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    public void setBody(String body) {
        this.body = body;
    }

    // Charset used to decode the response: the explicit value if set, else the one from the headers.
    private String resolveBody(Map<String, String> headers) {
        return TextUtils.isEmpty(body) ? HttpHeaderParser.parseCharset(headers) : this.body;
    }

    protected T parseResponse(String response) {
        return owner.parseResponse(response);
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
