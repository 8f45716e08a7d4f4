/*
 * Requests a page of posts in a megagame, optionally sorted and filtered by group, and reduces the
 * LabelPostsParser result to a map with a "code" entry and, on success, a "data" entry holding the
 * posts.
 */
package cn.dradaria.neoshare.network.discovery;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.LabelPostsParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class MegagameSortRequest extends ApiRequest {

    public MegagameSortRequest(int megagameId, int pageSize, String sortKey, int groupId,
                               ResultCallback<Map<String, Object>> callback) {
        super(ApiUrls.postByMegagameUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("megagame_id", megagameId);
        // TextUtils.isEmpty treats null and "" alike, so either one leaves sort_key out of the
        // request.
        if (!TextUtils.isEmpty(sortKey)) {
            params.put("sort_key", sortKey);
        }
        params.put("page_size", pageSize);
        // Any negative group id drops the filter, while 0 is still sent.
        if (groupId > -1){
            params.put("group_id",groupId);
        }
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseMegagameMap(content);
    }


    protected Map<String, Object> parseMegagameMap(String response) {
        Map<String, Object> contestMap = new HashMap<>();
        LabelPostsParser labelPostsParser = new LabelPostsParser();
        labelPostsParser.onRawResponse(response);
        // Error code 1 stores "code" as the string "1"; any other code puts the parser's message
        // under "code" and adds no "data", so a reader must compare "code" with "1" before reading
        // "data".
        if (labelPostsParser.getErrorCode() == 1) {
            contestMap.put("code", String.valueOf(1));
            contestMap.put("data", labelPostsParser.getPosts());
        } else {
            contestMap.put("code", labelPostsParser.getMessage());
        }
        return contestMap;
    }
}
