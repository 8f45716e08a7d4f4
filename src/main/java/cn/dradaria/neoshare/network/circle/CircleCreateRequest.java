/*
 * Creates a circle by posting its name, intro, cover uuid and type id to
 * ApiUrls.createCircleUrl(), along with the stored token and the caller's authentication value.
 * When the reply arrives, parseResponse passes it to parseCreateResult, and the callback receives
 * the string that method returns.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CircleCreateRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseCreateResult(response);
    }

    /**
     * 创建网络请求。
     */
    public CircleCreateRequest(final String authentication, final String circleName, final String circleIntro,
                               final String coverUuid, final String circleTypeId,
                               final ResultCallback<String> callback) {

        super(ApiUrls.createCircleUrl(), callback);

        RequestParams params = new RequestParams();
        // The stored app token id and the caller's authentication string are both sent, under
        // separate keys.
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("authentication", authentication);
        params.put("circle_name", circleName);
        params.put("circle_intro", circleIntro);
        params.put("cover_uuid", coverUuid);
        params.put("circle_type_id", circleTypeId);
        setParams(params);

    }

    /**
     * 解析圈创建的结果。
     */
    protected String parseCreateResult(final String response) {
        JsonBaseParser result = new JsonBaseParser();
        result.onRawResponse(response);
        // An error code of 1 counts as success and gives the callback the string "1". Any other
        // code returns the message the parser read, so a failed create delivers that text instead
        // of "1".
        if (result.getErrorCode() == 1) {
            return String.valueOf(1);
        }

        return result.getMessage();
    }
}
