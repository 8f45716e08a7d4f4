/*
 * Updates a circle's intro, authentication text and cover using the stored token. It returns a map
 * holding a status and, on success, the updated circle from CircleParser.
 */
package cn.dradaria.neoshare.network.circle;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleParser;

import java.util.HashMap;
import java.util.Map;

public class CircleUpdateRequest extends ApiRequest {

    public CircleUpdateRequest(String circleId, String summary, String effort, String coverUuid, ResultCallback<Map<String, Object>> listener) {
        super(ApiUrls.updateCircleUrl(), listener);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        // The summary is tested against null only, so an empty string is still sent. The next two
        // fields are also left out when they are empty.
        if (summary != null) {
            params.put("circle_intro", summary);
        }
        if (!TextUtils.isEmpty(effort)) {
            params.put("authentication", effort);
        }
        if (!TextUtils.isEmpty(coverUuid)) {
            params.put("cover_uuid", coverUuid);
        }

        setParams(params);
    }

    @Override
    protected Map<String, Object> parseResponse(String responseString) {
        Map<String, Object> result = new HashMap<String, Object>();
        CircleParser parser = new CircleParser();
        parser.onRawResponse(responseString);
        // Error code 1 means success: "code" holds the String "1" and "data" holds
        // parser.getCircle().
        if (parser.getErrorCode() == 1) {
            result.put("code", String.valueOf(1));
            result.put("data", parser.getCircle());
        } else {
            // On failure "code" holds the raw error code rather than a String, and there is no
            // "data" key. A caller reading "code" must therefore handle both kinds of value.
            result.put("code", parser.getErrorCode());
        }
        return result;
    }

}
