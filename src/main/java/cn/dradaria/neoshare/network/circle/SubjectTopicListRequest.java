/*
 * Pages the hot posts of a subject with the stored token and returns the PhotoItem list that
 * RecommendPostParser reads.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.RecommendPostParser;

import java.util.List;

public class SubjectTopicListRequest extends ApiRequest {

    /**
     * The activeId argument is sent as subject_id, and count is sent as page_size.
     */
    public SubjectTopicListRequest(String activeId, int count, int lastUpdateItemId, ResultCallback<List<PhotoItem>> listener) {
        super(ApiUrls.postHotBySubjectUrl(), listener);
        RequestParams params = new RequestParams();
		params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("subject_id", activeId);
        params.put("page_size", count);

        // lastUpdateItemId is an item id cursor, with -1 for the first page; a value of 57, for
        // example, yields since_id=57.
        if (lastUpdateItemId != -1) {
            params.put("since_id", lastUpdateItemId);
        }

        setParams(params);
    }

    @Override
    protected List<PhotoItem> parseResponse(String responseString) {
        // Only the post list is passed on, and no status check happens before it is returned.
        RecommendPostParser parser = new RecommendPostParser();
        parser.onRawResponse(responseString);
        return parser.getRecommendPosts();
    }

}
