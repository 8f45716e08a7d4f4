/*
 * Asks for one award post's details by post id, type and target id, and returns the
 * AwardDetailParser itself rather than a model object, matching the
 * ResultCallback<AwardDetailParser> type, so the parsed fields are read from the parser.
 */
package cn.dradaria.neoshare.network.discovery;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.contest.AwardDetailParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class ForumPostRequest extends ApiRequest {
    public ForumPostRequest(int postId, int type, int targetId,
            ResultCallback<AwardDetailParser> callback) {
        super(ApiUrls.awardPostInfoUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("post_id", postId);
        params.put("type", type);
        // The constructor's targetId is sent under the name object_id.
        params.put("object_id", targetId);
        setParams(params);
    }


    @Override
    protected Object parseResponse(String content) {
        return parsePost(content);
    }

    protected AwardDetailParser parsePost(String response) {
        AwardDetailParser parser = new AwardDetailParser();
        parser.onRawResponse(response);
        return parser;
    }
}
