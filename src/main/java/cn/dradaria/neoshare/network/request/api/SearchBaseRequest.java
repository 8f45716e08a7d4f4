/*
 * Builds the signed parameter set shared by the search and recommend requests, and makes the first
 * pass over their replies. Subclass constructors call buildEncodedParams, sign, addParam and
 * setParameters in that order. Subclass parsers call parseResponse here to set the error flags and
 * searchVersion before their own parser runs.
 */
package cn.dradaria.neoshare.network.request.api;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.signature.SignatureUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBaseRequest<T> extends ApiRequest<T> {

    private static final String TAG = "SearchBaseRequest";
    private static final String accessKeyId = ApiConfig.searchKeyId;
    private static final String signKey = ApiConfig.searchKey;
    /**
     * This field is static and public, so the value from the most recently parsed reply of any
     * search request is shared process-wide.
     */
    public static String searchVersion = "-1";
    private RequestParams params;

    /**
     * These flags are per instance and are only ever set to true, never reset.
     */
    protected boolean hasSensitiveError = false;
    protected boolean hasError = false;

    public SearchBaseRequest(int method, String url, String q, int from,
            int size, ResultCallback<T> callback) {
        super(method, url, callback);

        params = new RequestParams();
        params.put("api_version", "v1.0");
        params.put("access_key_id", accessKeyId);
        params.put("user_id",
                AccountPrefs.getAppUid(XApplication.getContext()));
        params.put("signature_method", "SHA1");

        // The nonce is the timestamp followed by a random int from 0 to 9999. For example,
        // timestamp "12345" and random 42 give "1234542".
        String timeStamp = String.valueOf(System.currentTimeMillis());
        params.put("timestamp", timeStamp);
        params.put("signature_nonce",
                timeStamp + String.valueOf((int) (Math.random() * 10000)));

        // A null or empty q is left out, and from and size are sent only when positive. So -1, or
        // a from of 0, adds nothing.
        if (!TextUtils.isEmpty(q)) {
            params.put("q", q);
        }
        if (from > 0) {
            params.put("from", from);
        }
        if (size > 0) {
            params.put("size", size);
        }
    }

    protected String buildEncodedParams() {
        String encodedUrl = params.toQueryString();
        NeoLog.debug("wjd", "encodeUrl: " + encodedUrl);
        // switch to RFC 3986 style percent-encoding
        encodedUrl = encodedUrl.replaceAll("\\+", "%20");
        encodedUrl = encodedUrl.replaceAll("\\*", "%2A");
        encodedUrl = encodedUrl.replaceAll("%7E", "~");
        NeoLog.debug("wjd", "replacedEncodeUrl: " + encodedUrl);
        return encodedUrl;
    }

    protected String sign(String signString) {
        NeoLog.debug(TAG, "signature str is: " + signString);
        return SignatureUtils.sign(signString, signKey);
    }

    public void addParam(String name, Object object) {
        params.put(name, object);
    }

    public void setParameters() {
        NeoLog.debug(TAG, "setParameters");
        params.remove("access_key");
        NeoLog.debug(TAG, "mParams is: " + params.toString());
        for (String key : params.keys()) {
            NeoLog.debug(TAG, key + " is: " + params.get(key));
        }
        setParams(params);

    }

    @Override
    protected T parseResponse(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            if (json.has("search_version")) {
                searchVersion = json.getString("search_version");
            }
            if (json.has("error")) {
                // hasError is set before type is read. An error object without a type therefore
                // still counts as an error, and the resulting JSONException is caught below.
                hasError = true;
                JSONObject errorObject = json.getJSONObject("error");
                String type = errorObject.getString("type");
                if ("sensitive_error".equals(type)) {
                    hasSensitiveError = true;
                }
            }
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                // A data object overrides the top-level search_version, falling back to "-1" if it
                // lacks the key. For example, {"search_version":"3","data":{}} leaves "-1".
                searchVersion = data.optString("search_version", "-1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
