/*
 * Requests a user's favorites from the get_user_favorite action under the configured API base URL,
 * and parses the reply into ProfileContent with ProfileHomeParser.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.ProfileHomeParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.ProfileContent;

public class GetUserFavoriteRequest extends ParamsRequest<ProfileContent> {
	/**
	 * The URL is built once when the class loads, so a later change to the ApiConfig base URL does
	 * not reach this constant.
	 */
	private static final String USER_FAVORITE_URL = ApiConfig.getApiUrl()
			+ "user/get_user_favorite.action";

	public GetUserFavoriteRequest(String tokenId, String userId,
			ResultCallback<ProfileContent> callback) {
		super(USER_FAVORITE_URL, callback);

		setTokenId(tokenId);
		addStringParam("user_id", userId);
		applyParams();
	}

	@Override
	protected ResultParser<ProfileContent> createParser() {
		return new ProfileHomeParser();
	}
}
