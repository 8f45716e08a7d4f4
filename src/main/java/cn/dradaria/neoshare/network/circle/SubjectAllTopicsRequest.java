/*
 * Pages the photo grid of a subject with the stored token and returns the list of PhotoItem that
 * RecommendPostParser extracts.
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
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class SubjectAllTopicsRequest extends ApiRequest {

    /**
     * The lastId argument is an item id cursor rather than a time, and -1 requests the first page.
     */
    public SubjectAllTopicsRequest(String subject, int size, int lastId, ResultCallback<List<PhotoItem>> listener) {
        super(ApiUrls.postGridBySubjectUrl(), listener);
        RequestParams params = new RequestParams();
		params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("subject_id", subject);
        params.put("page_size", size);

        // With lastId = 42 the request carries since_id=42, and with -1 the param is absent.
        if (lastId != -1) {
            params.put("since_id", lastId);
        }

        setParams(params);
    }

    @Override
    protected List<PhotoItem> parseResponse(String responseString) {
        // Logs the raw body under the "all" tag.
        NeoLog.info("all", "string: " + responseString);
        RecommendPostParser parser = new RecommendPostParser();
        parser.onRawResponse(responseString);
        // The callback receives only the post list, not any status from the parser.
        return parser.getRecommendPosts();
    }

}
