/*
 * Fetches a page of circles for one type id from ApiUrls.circleByTypeUrl(). The outcome is packed
 * into a map for the callback: a "code" entry and, on success, a "data" entry holding the parsed
 * circle items.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleListParser;

import java.util.HashMap;
import java.util.Map;

public class FeedPageRequest extends ApiRequest {

    @Override
    protected Object parseResponse(final String response) {
        return parseFeedMap(response);
    }

    public FeedPageRequest(final int pageSize, final long sinceTime, final String typeId,
                           final ResultCallback<Map<String, Object>> callback) {

        super(ApiUrls.circleByTypeUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("page_size", pageSize);
        // since_time is left out only when it is exactly 0, so a negative value is still sent.
        // pageSize is always sent, even when it is zero.
        if (sinceTime != 0) {
            params.put("since_time", sinceTime);
        }
        params.put("type_id", typeId);
        setParams(params);

    }

    protected Map<String, Object> parseFeedMap(final String response) {
        Map<String, Object> map = new HashMap<String, Object>();
        CircleListParser result = new CircleListParser();
        result.onRawResponse(response);
        // On code 1 the map holds code "1" plus the data. Otherwise "code" holds the parser's
        // message and there is no "data" key, giving a map such as {code: message}.
        if (result.getErrorCode() == 1) {
            map.put("code", String.valueOf(1));
            map.put("data", result.getCircleItems());
        } else {
            map.put("code", result.getMessage());
        }
        return map;
    }
}
