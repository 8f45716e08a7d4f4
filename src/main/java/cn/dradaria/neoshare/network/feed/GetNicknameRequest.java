/*
 * Looks up a user by nickname and yields that user's id as a String, or null when
 * ResponseParsers.parseUserInfo gives back no request.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.http.HttpRequest;
import cn.dradaria.neoshare.service.parser2.ResponseParsers;

public class GetNicknameRequest extends ParamsRequest {
	public GetNicknameRequest(String tokenId, String nickname,
			ResultCallback<String> callback) {
		super(ApiUrls.userInfoByNickNameUrl(), callback);
		addStringParam("tokenid", tokenId);
		addStringParam("nickname", nickname);
		applyParams();
	}

	/**
	 * Overrides parseResponse directly instead of supplying a parser through createParser.
	 */
	@Override
	protected Object parseResponse(String result) {
		return findNickname(result);
	}

	/**
	 * Casts the parsed payload to User and returns its getUserId value, not a nickname.
	 */
	protected String findNickname(String result) {
		HttpRequest request = ResponseParsers.parseUserInfo(result);

		if (request != null) {
			User user = (User) request.getPayload();
			return user.getUserId();
		}
		return null;
	}
}
