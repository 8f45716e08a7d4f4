/*
 * Calls the special-follow toggle URL for one user with is_cancel set to 1. It differs from
 * UserCancelFlagRequest only in that flag value.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class UserCancelRequest extends ParamsRequest<String> {

    public UserCancelRequest(String tokenId, String userId,
            ResultCallback<String> callback) {
        super(ApiUrls.toggleSpecialFollowUrl(), callback);
        setTokenId(tokenId);
        addStringParam("user_id", userId);
        addIntParam("is_cancel", 1);
        applyParams();
    }
    
    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }

    /**
     * Accepts every int parameter, the same override as in UserCancelFlagRequest, so the flag
     * passes this check whatever its value.
     */
    @Override
    protected boolean isValidIntParam(String name, int value) {
        return true;
    }
}
