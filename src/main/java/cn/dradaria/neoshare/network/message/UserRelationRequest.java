/*
 * Sends the token, user id and destination user id to the update-user-wealth endpoint and returns
 * the JsonBaseParser that read the reply. The parameters match ChatMessageRequest, but no model is
 * built from the response.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class UserRelationRequest extends ApiRequest<JsonBaseParser> {

	private final String TAG = UserRelationRequest.class.getSimpleName();

	public UserRelationRequest(String token, String userId, String userIdDestHex,
			ResultCallback<JsonBaseParser> callback) {
		super(ApiUrls.updateUserWealthUrl(), callback);
		RequestParams params = new RequestParams();
		params.put("token_id", token);
		params.put("user_id", userId);
		params.put("dest_user_id", userIdDestHex);

		setParams(params);
	}

	@Override
	protected JsonBaseParser parseResponse(String rawString) {
		// The raw response is logged at debug level.
		NeoLog.debug(TAG, rawString);

		// Returning the parser lets the caller read its parsed fields, such as the error code,
		// directly.
		JsonBaseParser parser = new JsonBaseParser();
		parser.onRawResponse(rawString);

		return parser;
	}

}
