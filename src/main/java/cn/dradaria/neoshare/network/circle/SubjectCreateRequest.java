/*
 * Creates a topic in a circle by posting its name, intro and cover uuid to
 * ApiUrls.createSubjectUrl(), with the stored token and the caller's authentication. The reply is
 * parsed by a RawStringParser, held through its JsonBaseParser supertype, and reduced to a string
 * map for the callback.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.RawStringParser;

import java.util.HashMap;
import java.util.Map;

public class SubjectCreateRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseSubjectMap(response);
    }

    public SubjectCreateRequest(final String authentication, final String coverUuid,
                                final String circleId, final String subjectName, final String subjectIntro,
                                final ResultCallback<Map<String, String>> callback) {

        super(ApiUrls.createSubjectUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("authentication", authentication);
        params.put("circle_id", circleId);
        params.put("cover_uuid", coverUuid);
        params.put("subject_name", subjectName);
        params.put("subject_intro", subjectIntro);
        setParams(params);

    }

    /**
     * 解析创建圈子话题的结果。
     */
    protected Map<String, String> parseSubjectMap(final String response) {
        Map<String, String> map = new HashMap<String, String>();
        // The RawStringParser is needed for its getParsedResult. The variable's declared type is
        // only JsonBaseParser.
        JsonBaseParser result = new RawStringParser();
        result.onRawResponse(response);
        // Success (code 1) yields {code: "1", data: the parsed result as text}. Any other code
        // yields only {code: message}.
        if (result.getErrorCode() == 1) {
            map.put("code", String.valueOf(1));
            // String.valueOf turns a null parsed result into the text "null", not into a null map
            // value.
            map.put("data", String.valueOf(result.getParsedResult()));
        } else {
            map.put("code", result.getMessage());
        }
        return map;
    }
}
