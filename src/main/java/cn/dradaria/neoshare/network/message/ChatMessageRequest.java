/*
 * Queries the letter-permit endpoint with the token, the user id and a destination user id. The
 * reply is parsed by UserRelationParser into a UserRelation.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.message.model.UserRelation;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.UserRelationParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class ChatMessageRequest extends ApiRequest<UserRelation> {

	/**
	 * The log tag is the class's simple name.
	 */
	private final String TAG = ChatMessageRequest.class.getSimpleName();

	public ChatMessageRequest(String token, String userId, String userIdDestHex,
			ResultCallback<UserRelation> callback) {
		super(ApiUrls.letterPermitUrl(), callback);
		RequestParams params = new RequestParams();
		params.put("token_id", token);
		params.put("user_id", userId);
		// The destination id is passed as the string given; no hex conversion happens here.
		params.put("dest_user_id", userIdDestHex);

		setParams(params);
	}

	@Override
	protected UserRelation parseResponse(String rawString) {
		// The raw response is written to the debug log before parsing.
		NeoLog.debug(TAG, rawString);

		UserRelationParser parser = new UserRelationParser();
		parser.onRawResponse(rawString);

		return parser.getRelation();
	}

}
