/*
 * Asks the add-follow endpoint to follow the given user for the holder of the session token, and
 * parses the reply with UserWithCodeParser into a map of String keys to values.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.UserWithCodeParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.Map;

public class FollowUserRequest extends ParamsRequest<Map<String, Object>> {
	private static final String TAG = FollowUserRequest.class.getSimpleName();

	public FollowUserRequest(String tokenId, String userId,
			ResultCallback<Map<String, Object>> callback) {
		super(ApiUrls.addFollowUrl(), callback);
		setTokenId(tokenId);
		addStringParam("user_id", userId);
		applyParams();
		// Logs only that the request was built and keeps the token and user id out of the log.
		NeoLog.info(TAG, "FollowUserRequest new");
	}

	@Override
	protected ResultParser<Map<String, Object>> createParser() {
		return new UserWithCodeParser();
	}
}
