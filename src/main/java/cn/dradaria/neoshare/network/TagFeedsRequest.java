/*
 * Requests photo posts for a fixed tag id with a since cursor and a page size chosen by the
 * caller, and parses the reply into PhotoItem objects with RecommendPostParser. The stored app
 * token is attached, and every instance sends the same tag id, so callers can only vary the
 * paging.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.RecommendPostParser;

import java.util.List;

public class TagFeedsRequest extends ApiRequest {
    private static final String tagFeedsUrl = ApiUrls.mettlePostFallsByJoinDateUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseTags(response);
    }

    public TagFeedsRequest(int sinceId, int pageSize,
                           ResultCallback<List<PhotoItem>> callback) {
        super(tagFeedsUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // The tag id is hard-coded, not a constructor argument.
        params.put("tag_id", 5694);
        // -1 leaves since_id out; any other value is sent unchanged.
        if (-1 != sinceId) {
            params.put("since_id", sinceId);
        }
        params.put("page_size", pageSize);

        setParams(params);
    }

    protected List<PhotoItem> parseTags(String response) {
        final RecommendPostParser parser = new RecommendPostParser();
        parser.onRawResponse(response);

        return parser.getRecommendPosts();
    }
}
