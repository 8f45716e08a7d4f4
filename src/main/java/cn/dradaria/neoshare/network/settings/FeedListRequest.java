/*
 * Requests the shortcut comment list from shortcutCommentListUrl, and FeedListParser turns the
 * reply into a CommentSnippet for the callback.
 */
package cn.dradaria.neoshare.network.settings;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.CommentSnippet;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.settings.parser.FeedListParser;

public class FeedListRequest extends ParamsRequest<CommentSnippet> {

    /**
     * No request-specific parameters are added before applyParams.
     */
    public FeedListRequest(ResultCallback<CommentSnippet> resultCallback) {
        super(ApiUrls.shortcutCommentListUrl, resultCallback);
        applyParams();
    }

    @Override
    protected ResultParser<CommentSnippet> createParser() {
        return new FeedListParser();
    }

}
