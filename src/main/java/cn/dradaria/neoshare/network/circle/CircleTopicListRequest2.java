/*
 * Pages the posts of a circle and hands back the FeedListParser itself, so the callback reads both
 * the status and the items from the parser.
 */
package cn.dradaria.neoshare.network.circle;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedListParser;

public class CircleTopicListRequest2 extends ApiRequest {

    /**
     * The activeId argument is sent as circle_id, and count is sent as page_size.
     */
    public CircleTopicListRequest2(String token, String activeId, String timestamp, int count, ResultCallback<FeedListParser> listener) {
        super(ApiUrls.postByCircleUrl(), listener);
        RequestParams params = new RequestParams();
        params.put("circle_id", activeId);
        params.put("token_id", token);
        params.put("page_size", count);

        // A null or empty timestamp requests the first page. Otherwise the timestamp is sent as
        // since_id.
        if (!TextUtils.isEmpty(timestamp)) {
            params.put("since_id", timestamp);
        }
        setParams(params);
    }

    @Override
    protected FeedListParser parseResponse(String responseString) {
        // The parser is filled by onRawResponse and then returned, with no status check done here.
        FeedListParser result = new FeedListParser("");
        result.onRawResponse(responseString);
        return result;
    }

}
