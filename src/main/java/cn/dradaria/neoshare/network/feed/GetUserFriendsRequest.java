/*
 * Fetches one page of a user's follows with the stored app token and parses the reply with
 * FollowerListParser into a list of User.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.FollowerListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class GetUserFriendsRequest extends ParamsRequest<List<User>> {

	public GetUserFriendsRequest(String userId, int pageIndex, int pageSize,
                                 ResultCallback<List<User>> callback) {
		// The endpoint depends on whose list is asked for. When userId equals the stored app uid,
		// the my-follow URL is used, and otherwise the system-follows URL. userId must not be
		// null, since equals is called on it.
		super(!userId.equals(AccountPrefs.getAppUid(XApplication.getContext()))
                ? ApiUrls.systemFollowsUrl() : ApiUrls.myFollowUrl(), callback);

		setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));

		addStringParam("user_id", userId);
		addIntParam("page_index", pageIndex);
		addIntParam("page_size", pageSize);
		applyParams();
	}

	@Override
	protected ResultParser<List<User>> createParser() {
		return new FollowerListParser();
	}
}
