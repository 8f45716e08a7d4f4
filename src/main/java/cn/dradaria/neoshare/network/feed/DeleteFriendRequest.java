/*
 * Sends the session token, the target user id and is_remove=1 to the toggle-black endpoint, and
 * parses the reply with SimpleCodeParser into a String.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class DeleteFriendRequest extends ParamsRequest<String> {

	public DeleteFriendRequest(String tokenId, String userFriendId,
			ResultCallback<String> callback) {
		super(ApiUrls.toggleBlackUrl(), callback);

		setTokenId(tokenId);
		addStringParam("user_id", userFriendId);
		addIntParam("is_remove", 1);
		applyParams();
	}

	/**
	 * Replaces the base class check so that every int parameter is accepted, whatever its key or
	 * value.
	 */
	@Override
	protected boolean isValidIntParam(String key, int value) {
		return true;
	}

	@Override
	protected ResultParser<String> createParser() {
		return new SimpleCodeParser();
	}
}
