/*
 * Asks the unauth-post-count endpoint for a user's grant signing info, sending the token and user
 * id. It parses the reply with GrantSigningParser and returns only the resulting
 * UserGrantSigningInfo.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.GrantSigningParser;
import cn.dradaria.neoshare.share.model.UserGrantSigningInfo;
import cn.dradaria.neoshare.utils.NeoLog;

public class GetUserGrantSigningInfoRequest extends ApiRequest {
	/**
	 * This is an instance field rather than a static one, so each request holds its own tag
	 * string.
	 */
	private final String TAG = GetUserGrantSigningInfoRequest.class
			.getSimpleName();

	@Override
	protected Object parseResponse(String result) {
		return parseGrantSigningInfo(result);
	}

	public GetUserGrantSigningInfoRequest(String tokenId,
			String userId, ResultCallback<UserGrantSigningInfo> callback) {
		super(ApiUrls.unauthPostCountUrl(), callback);
		RequestParams params = new RequestParams();
		params.put("token_id", tokenId);
		params.put("user_id", userId);
		setParams(params);
	}

	protected UserGrantSigningInfo parseGrantSigningInfo(String result) {
		NeoLog.debug(TAG, result);
		GrantSigningParser signingParser = new GrantSigningParser();
		// The parser is fed the raw reply first and is only then asked for the signing info it
		// built from that reply.
		signingParser.onRawResponse(result);
		return signingParser.getSigningInfo();
	}
}
