/*
 * Fetches one user's profile with the token stored in AccountPrefs, and parses the reply with
 * UserProfileParser into an ApiResponse wrapping a User.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.UserProfileParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

public class GetUserInfoRequest extends ParamsRequest<ApiResponse<User>> {

	public GetUserInfoRequest(String userId,
			ResultCallback<ApiResponse<User>> callback) {
		super(ApiUrls.userInfoUrl(), callback);

		setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
		addStringParam("user_id", userId);
		applyParams();
	}

	@Override
	protected ResultParser createParser() {
		return new UserProfileParser();
	}
}
