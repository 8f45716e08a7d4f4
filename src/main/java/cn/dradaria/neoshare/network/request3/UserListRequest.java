/*
 * Requests one page of a user's collection from collectionsUrl() with the stored token id.
 * HorizontalWallFeedParser turns the reply into a PostList.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.HorizontalWallFeedParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.PostList;

public class UserListRequest extends ParamsRequest<PostList> {

	public UserListRequest(String userId, int pageIndex, int pageSize,
			ResultCallback<PostList> callback) {
		super(ApiUrls.collectionsUrl(), callback);
		// The token is read from AccountPrefs when the request is built.
		setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
		addStringParam("user_id", userId);
		// The page index and size are sent as given, with no defaults or -1 handling.
		addIntParam("page_index", pageIndex);
		addIntParam("page_size", pageSize);
		applyParams();
	}

	@Override
	protected ResultParser<PostList> createParser() {
		return new HorizontalWallFeedParser();
	}
}
