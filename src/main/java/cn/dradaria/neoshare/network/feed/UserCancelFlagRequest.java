/*
 * Calls the special-follow toggle URL for one user with is_cancel set to 0. SimpleCodeParser turns
 * the reply into a String. UserCancelRequest calls the same URL with 1.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class UserCancelFlagRequest extends ParamsRequest<String> {

    public UserCancelFlagRequest(String tokenId, String userId,
            ResultCallback<String> callback) {
        super(ApiUrls.toggleSpecialFollowUrl(), callback);
        setTokenId(tokenId);
        addStringParam("user_id", userId);
        addIntParam("is_cancel", 0);
        applyParams();
    }

    /**
     * Returns true for every name and value, so this check never rejects the 0 added in the
     * constructor.
     */
    @Override
    protected boolean isValidIntParam(String name, int value) {
        return true;
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
