/*
 * Volley request whose parsed result is the response string unchanged; the constructor applies
 * headers and params after the base setup.
 */
package cn.dradaria.neoshare.service.http.api;

import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;

import com.android.volley.Response;

import java.util.Map;

public class TextRequest extends ApiRequest {

    public TextRequest(int method, String url, Map<String, String> headers,
            RequestParams params, Response.Listener<String> responseListener,
            Response.ErrorListener errorListener) {
        super(method, url, responseListener, errorListener);
        setHeaders(headers);
        setParams(params);
    }

    /**
     * Identity hook; a subclass can override it to change the text before parseResponse returns
     * it.
     */
    protected String parseString(String response) {
        return response;
    }

    @Override
    protected Object parseResponse(String response) {
        return parseString(response);
    }
}
