/*
 * Requests the chat sessions for the stored account token. ParamsRequest parses the reply through
 * SessionListParser into a list of SessionInfo.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.model.SessionInfo;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.SessionListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class ChatListRequest extends ParamsRequest<List<SessionInfo>> {


    public ChatListRequest(ResultCallback<List<SessionInfo>> responseCallback) {
        super(ApiUrls.cleanSessionsUrl, responseCallback);
        // The token is read from account preferences when the request is built.
        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        applyParams();
    }

    @Override
    protected ResultParser<List<SessionInfo>> createParser() {
        // A new parser is returned on each call, so no parse state is shared between responses.
        return new SessionListParser();
    }


}
