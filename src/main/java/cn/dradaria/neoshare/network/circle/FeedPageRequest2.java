/*
 * Pages the list of all circles with the stored token and maps the CircleListParser result into a
 * map keyed by "code" and "data".
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleListParser;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.HashMap;
import java.util.Map;

public class FeedPageRequest2 extends ApiRequest {

    public FeedPageRequest2(int count, long lastUpdateTime, ResultCallback<Map<String, Object>> listener) {
        super(ApiUrls.allCirclesUrl(), listener);
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("page_size", count);
        // In this request 0, not -1, marks the first page. since_time is added only for a nonzero
        // time, such as the update time of the last circle on the previous page.
        if (lastUpdateTime != 0) {
            params.put("since_time", lastUpdateTime);
        }
        setParams(params);
    }

    @Override
    protected Map<String, Object> parseResponse(String responseString) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The parser is declared as JsonBaseParser but built as CircleListParser, so
        // getParsedResult() returns the circle list.
        JsonBaseParser parser = new CircleListParser();
        parser.onRawResponse(responseString);
        // Success (code 1) stores "1" together with the data. Any other code stores only the
        // numeric code, with no "data" entry.
        if (parser.getErrorCode() == 1) {
            result.put("code", String.valueOf(1));
            result.put("data", parser.getParsedResult());
        } else {
            result.put("code", parser.getErrorCode());
        }
        return result;
    }

}
