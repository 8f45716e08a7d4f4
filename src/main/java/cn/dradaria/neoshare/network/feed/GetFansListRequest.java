/*
 * Requests one page of the given user's follows list and parses the reply with UserXmlListParser
 * into a list of User.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.UserXmlListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class GetFansListRequest extends ParamsRequest<List<User>> {

    public GetFansListRequest(String tokenId, String userId, int pageIndex, int pageSize,
            ResultCallback<List<User>> callback) {
        super(ApiUrls.followsUrl(), callback);

        // The token goes in as a plain tokenid parameter rather than through setTokenId. The keys
        // here have no underscores (tokenid, userid, pageindex, pagesize), unlike most requests in
        // this package.
        addStringParam("tokenid", tokenId);
        addStringParam("userid", userId);
        addIntParam("pageindex", pageIndex);
        addIntParam("pagesize", pageSize);

        applyParams();
    }

    @Override
    protected ResultParser<List<User>> createParser() {
        return new UserXmlListParser();
    }

}
