/*
 * Logs Volley traffic: request lines only in test builds, response bodies always through the debug
 * logger, and errors and non-zero response codes through the error logger.
 */
package cn.dradaria.neoshare.network.core;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.utils.NeoLog;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkLogUtils {

    public static void logRequest(String tag, int method, String url, RequestParams params) {
        if (!BuildConfig.isTestBuild()) {
            return;
        }
        String methodExp;
        // Only GET and POST get a name; PUT, DELETE and other Volley methods are logged as NONE.
        switch (method) {
            case Request.Method.GET:
                methodExp = "GET";
                break;
            case Request.Method.POST:
                methodExp = "POST";
                break;
            default:
                methodExp = "NONE";
                break;
        }
        String requestInfo = "Volley ---> " +
                "Method: " + methodExp +
                " Tag: " + tag +
                " Url: " + url + "?" + ((params == null) ? "" : params.toQueryString());
        LogUtil2.logDebugTag("NetworkLogUtils", requestInfo);
    }

    public static void logResponse(String response) {
        // The body is parsed only to check its code field; text that is not a JSON object just
        // prints the stack trace and is still logged below.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseObj = new JSONObject(response);
                if (responseObj.has("code")) {
                    // getString also converts a numeric code, so a JSON 0 compares equal to the
                    // string "0".
                    String code = responseObj.getString("code");
                    if (!"0".equals(code)) {
                        NeoLog.error("NetworkLogUtils", "volley response code:" + code);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtil2.logDebugTag("NetworkLogUtils", "Volley <--- response: " + response);
    }

    public static void logError(String errorType) {
        NeoLog.error("NetworkLogUtils", "Volley <--- error: " + errorType);
    }

}
