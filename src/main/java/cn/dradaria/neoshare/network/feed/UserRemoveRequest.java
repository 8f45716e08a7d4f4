/*
 * Sends the token, user_id and is_remove set to 0 to the toggle-black URL. SimpleCodeParser turns
 * the reply into a String for the callback.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class UserRemoveRequest extends ParamsRequest<String> {

    public UserRemoveRequest(String tokenId, String userId,
            ResultCallback<String> callback) {
        super(ApiUrls.toggleBlackUrl(), callback);
        setTokenId(tokenId);
        addStringParam("user_id", userId);
        addIntParam("is_remove", 0);
        applyParams();
    }
    
    /**
     * Returns true for every int parameter, so this check does not reject the 0 value of
     * is_remove.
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
