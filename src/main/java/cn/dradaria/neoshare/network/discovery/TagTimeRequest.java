/*
 * Requests a page of selected posts for a tag, optionally from a selection timestamp, and returns
 * the same code/data map shape that MegagameSortRequest builds.
 */
package cn.dradaria.neoshare.network.discovery;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.LabelPostsParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class TagTimeRequest extends ApiRequest {

    public TagTimeRequest(int tagId, int pageSize, long timeStamp,
                          ResultCallback<Map<String, Object>> callback) {
        super(ApiUrls.postSelectedByTagUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("tag_id", tagId);
        // -1 means no timestamp and omits selected_time; every other value, including 0, is sent
        // as a long.
        if (timeStamp != -1){
            params.put("selected_time", timeStamp);
        }
        params.put("page_size", pageSize);
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseTimedMap(content);
    }

    protected Map<String, Object> parseTimedMap(String response) {
        Map<String, Object> contestMap = new HashMap<>();
        LabelPostsParser labelPostsParser = new LabelPostsParser();
        labelPostsParser.onRawResponse(response);
        // On error code 1 the map holds "code" = "1" and "data" = the parsed posts; otherwise only
        // "code" is set, carrying the parser's message text.
        if (labelPostsParser.getErrorCode() == 1) {
            contestMap.put("code", String.valueOf(1));
            contestMap.put("data", labelPostsParser.getPosts());
        } else {
            contestMap.put("code", labelPostsParser.getMessage());
        }
        return contestMap;
    }
}
