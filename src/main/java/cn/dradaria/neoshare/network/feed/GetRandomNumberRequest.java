/*
 * Sends the token with random=1 to the same recommend-user endpoint that the paged notifications
 * request uses, and returns a FriendListParser holding the parsed reply.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FriendListParser;

public class GetRandomNumberRequest extends ApiRequest {
	@Override
	protected Object parseResponse(String result) {
		return parseRandomResult(result);
	}

	/**
	 * The callback is raw-typed, and the value that parseResponse produces for it is a
	 * FriendListParser.
	 */
	public GetRandomNumberRequest(String tokenId, ResultCallback callback) {
		super(ApiUrls.recommendUserUrl(), callback);
		RequestParams params = new RequestParams();
		params.put("token_id", tokenId);
		params.put("random", 1);
		setParams(params);
	}

	protected FriendListParser parseRandomResult(String result) {
		FriendListParser friendParser = new FriendListParser();
		friendParser.parseData(result);
		return friendParser;

	}
}
