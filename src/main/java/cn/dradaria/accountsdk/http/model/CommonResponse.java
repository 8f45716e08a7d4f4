/*
 * Parses a generic reply into code, message and an optional nested response object, and lets
 * callers read single values from that object by key. parse turns an empty body into code -1,
 * invalid JSON into -2 and JSON without a code key into null; it logs the whole body first when
 * debug logging is on.
 */
package cn.dradaria.accountsdk.http.model;

import android.text.TextUtils;

import cn.dradaria.accountsdk.common.SDKLogUtils;
import cn.dradaria.accountsdk.http.HttpApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonResponse extends BaseResponse {

    private JSONObject mResponse;

    public CommonResponse(int code) {
        super(code);
    }

    public CommonResponse(int code, String msg) {
        super(code, msg);
    }

    private CommonResponse(JSONObject jsonObject) {
        // Starts from code 0 and a null message; the fields below are read in order, so a failure
        // skips the rest.
        super();
        try {
            if (jsonObject.has(HttpApiConstants.PARAM_CODE)) {
                // getInt accepts a numeric string but throws on text such as "abc", leaving code 0
                // and skipping message and response.
                setErrorCode(jsonObject.getInt(HttpApiConstants.PARAM_CODE));
            }

            if (jsonObject.has(HttpApiConstants.PARAM_MESSAGE)) {
                setErrorMsg(jsonObject.getString(HttpApiConstants.PARAM_MESSAGE));
            }

            if (jsonObject.has(HttpApiConstants.PARAM_RESPONSE)) {
                // A response value that is not an object throws here, leaving mResponse null.
                mResponse = jsonObject.getJSONObject(HttpApiConstants.PARAM_RESPONSE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw org.json value (String, Number, Boolean, JSONObject, JSONArray or
     * JSONObject.NULL), or null when there is no response object or the key is absent; callers
     * cast it.
     */
    public Object get(String key) {
        Object ret = null;
        if (mResponse != null) {
            try {
                if (mResponse.has(key)) {
                    ret = mResponse.get(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static CommonResponse parse(final String httpBody) {

        if (SDKLogUtils.DEBUG) {
            SDKLogUtils.i("http[json]:" + httpBody);
        }

        CommonResponse result = null;
        if (!TextUtils.isEmpty(httpBody)) {
            try {
                JSONObject jsonObject = new JSONObject(httpBody);
                // Valid JSON without code yields null, as in AccountInfoResponse.parse.
                if (jsonObject.has(HttpApiConstants.PARAM_CODE)) {
                    result = new CommonResponse(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = new CommonResponse(-2);
            }
        } else {
            result = new CommonResponse(-1);
        }
        return result;
    }
}
