/*
 * Fetches one page of ten ranked users from a URL the caller supplies, and FriendRankParser turns
 * the reply into UserWithFollowers.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.FriendRankParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.UserWithFollowers;

public class PageRankRequest extends ParamsRequest<UserWithFollowers> {

    public PageRankRequest(String url, int lastRank, ResultCallback<UserWithFollowers> callback) {
        super(url, callback);
        addIntParam("page_size", 10);
        // A lastRank of -1 leaves out last_rank; any other value, 0 included, is sent as it
        // stands.
        if (lastRank != -1)
            addIntParam("last_rank", lastRank);
        applyParams();
    }

    @Override
    protected ResultParser<UserWithFollowers> createParser() {
        return new FriendRankParser();
    }
}
