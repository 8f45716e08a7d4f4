/*
 * Builds a paged request to the user award URL with a page size of 10 and is_include_total set to
 * "true". ProfileDetailParser turns the reply into an AwardPostList for the callback.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.ProfileDetailParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.AwardPostList;

public class AwardPostsRequest extends ParamsRequest<AwardPostList> {

    public AwardPostsRequest(int destUserId, long lastAwardPostTime, ResultCallback<AwardPostList> callback) {
        super(ApiUrls.userAwardUrl, callback);
        // A value of -1 means omit: no dest_user_id is sent for -1, and no last_award_post_time
        // for -1L.
        if (destUserId != -1)
            addIntParam("dest_user_id", destUserId);
        addIntParam("page_size", 10);
        addStringParam("is_include_total", "true");
        if (lastAwardPostTime != -1L)
            addLongParam("last_award_post_time", lastAwardPostTime);
        // applyParams runs last, once every parameter has been added.
        applyParams();
    }

    @Override
    protected ResultParser<AwardPostList> createParser() {
        return new ProfileDetailParser();
    }
}
