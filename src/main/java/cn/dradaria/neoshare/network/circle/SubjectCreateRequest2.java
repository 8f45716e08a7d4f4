/*
 * Sends a subject name and circle id with the stored token to ApiUrls.isSameSubjectUrl(). It
 * returns "1" on success or the server's message otherwise.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class SubjectCreateRequest2 extends ApiRequest {

    public SubjectCreateRequest2(String tagName, String circleId, ResultCallback<String> listener)  {
        super(ApiUrls.isSameSubjectUrl(), listener);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("subject_name", tagName);
        params.put("circle_id", circleId);
        setParams(params);
    }

    @Override
    protected String parseResponse(String responseString) {
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(responseString);
        // Error code 1 maps to "1", and any other code returns parser.getMessage(), so callers
        // test for "1" to detect success.
        if(parser.getErrorCode() == 1)
            return String.valueOf(1);
        else
            return parser.getMessage();
    }

}
