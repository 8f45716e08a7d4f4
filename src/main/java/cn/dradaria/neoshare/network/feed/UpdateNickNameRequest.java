/*
 * Sends the token and a new nickname, as "nick_name", to the URL from ApiUrls.checkBlackUrl().
 * StatusParser turns the reply into the String passed to the callback.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.StatusParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

public class UpdateNickNameRequest extends ParamsRequest<String> {

    public UpdateNickNameRequest(String token, String nickName,
            ResultCallback<String> callback) {
        super(ApiUrls.checkBlackUrl(), callback);
        // The token goes through setTokenId rather than a named string parameter.
        setTokenId(token);
        addStringParam("nick_name", nickName);
        applyParams();
    }
    
    @Override
    protected ResultParser<String> createParser() {
        return new StatusParser();
    }
}
