/*
 * Requests recommended topic items for the fixed tag id, ten per page, and parses them through the
 * RecommendList returned by createParser. It matches TopicRecommendRequest parameter for parameter
 * and differs only in using the V2 URL field.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.discovery.model.RecommendList;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class TagTopicsRequest extends ParamsRequest<List<RecommendItem>> {
    public TagTopicsRequest(boolean recommend, int sinceId, ResultCallback< List< RecommendItem > > callback) {
        super(ApiUrls.recommendMettlePostFallsV2Url, callback);

        addIntParam("tag_id", 5694);
        addIntParam("page_size", 10);
        if (-1 != sinceId) {
            addIntParam("since_id", sinceId);
        }
        // The boolean is sent as an int flag: true becomes 1 and false becomes 0.
        addIntParam("is_recommend", recommend ? 1 : 0);

        applyParams();
    }

    @Override
    protected ResultParser< List< RecommendItem > > createParser() {
        return new RecommendList();
    }
}
