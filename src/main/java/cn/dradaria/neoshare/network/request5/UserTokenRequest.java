/*
 * Requests a login token from ApiUrls.thirdLoginUrl for one user, sending the token id and
 * user_id. TokenParser pulls the token string out of the response for the callback.
 */
package cn.dradaria.neoshare.network.request5;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.response.TokenParser;

public class UserTokenRequest extends ParamsRequest<String> {

    public UserTokenRequest(String tokenId, String userId, ResultCallback<String> callback) {
        super(ApiUrls.thirdLoginUrl, callback);

        setTokenId(tokenId);
        addStringParam("user_id", userId);
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new TokenParser();
    }
}
