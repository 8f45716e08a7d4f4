/*
 * Sends a comment id with an explicit token to the URL from ApiUrls.albumDeleteCommentUrl() and
 * reads the reply with a SimpleCodeParser as a String result.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class CommentRequest extends ParamsRequest<String> {
    public CommentRequest(String tokenId, int commentId, ResultCallback<String> callback) {
        super(ApiUrls.albumDeleteCommentUrl(), callback);
        setTokenId(tokenId);
        addIntParam("comment_id", commentId);
        // Called last, after the token and the comment id have been set.
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
