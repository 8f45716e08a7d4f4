/*
 * Requests the ranking from weekRankUrl for the given rank_type, and WeekRankParser turns the
 * reply into UserWithFollowers.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.WeekRankParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.UserWithFollowers;

public class RankListRequest extends ParamsRequest<UserWithFollowers> {
    public RankListRequest(int rankType, ResultCallback<UserWithFollowers> callback) {
        super(ApiUrls.weekRankUrl, callback);
        // rankType is sent unchanged; unlike the paged requests here, -1 gets no special case.
        addIntParam("rank_type", rankType);
        applyParams();
    }

    @Override
    protected ResultParser<UserWithFollowers> createParser() {
        return new WeekRankParser();
    }
}
