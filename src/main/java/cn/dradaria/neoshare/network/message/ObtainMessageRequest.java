/*
 * Reports a message id and a session id to the letter-status endpoint, together with the caller's
 * token. The reply carries no payload, so createParser returns an EmptyResultParser and the
 * callback is typed Void.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.EmptyResultParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

public class ObtainMessageRequest extends ParamsRequest<Void> {

	public ObtainMessageRequest(String tokenId, int msgId, int sessionId, ResultCallback<Void> callback) {
		super(ApiUrls.updateLetterStatusUrl(), callback);
		setTokenId(tokenId);
		addIntParam("obtain_msg_id", msgId);
		addIntParam("session_id", sessionId);
		applyParams();
	}

	@Override
	protected ResultParser<Void> createParser() {
		return new EmptyResultParser();
	}

}
