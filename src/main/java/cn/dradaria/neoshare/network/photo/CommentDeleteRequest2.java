/*
 * Posts a comment_id and the caller's token_id to the URL from ApiUrls.reportCommentUrl. The raw
 * response body goes to the callback unchanged.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class CommentDeleteRequest2 extends ApiRequest {
    @Override
    protected Object parseResponse(String response) {
        return extractResult(response);
    }

    public CommentDeleteRequest2(String tokenId, String commentId, ResultCallback<String> callback) {
        super(ApiUrls.reportCommentUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("comment_id", commentId);
        params.put("token_id", tokenId);
        setParams(params);
    }

    /**
     * Returns the body text as is, so the callback must judge success or failure itself.
     */
    protected String extractResult(String response) {
        return response;
    }
}
