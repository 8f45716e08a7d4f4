/*
 * Requests one page of the black-user list for the given token and parses the reply with
 * UserArrayParser into a list of User.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.UserArrayParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class GetUserListRequest extends ParamsRequest<List<User>> {

	public GetUserListRequest(String tokenId, int pageIndex, int pageSize,
			ResultCallback<List<User>> callback) {
		super(ApiUrls.blackUserListUrl(), callback);

		setTokenId(tokenId);
		addIntParam("page_index", pageIndex);
		addIntParam("page_size", pageSize);

		applyParams();
	}

	/**
	 * Accepts every int parameter regardless of key or value, so the caller's page index and page
	 * size are kept as given.
	 */
	@Override
	protected boolean isValidIntParam(String key, int value) {
		return true;
	}

	@Override
	protected ResultParser<List<User>> createParser() {
		return new UserArrayParser();
	}
}
