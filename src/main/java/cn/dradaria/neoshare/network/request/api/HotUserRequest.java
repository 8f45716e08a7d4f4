/*
 * Fetches recommended users as a list of User. It signs the base search parameters with
 * "StartRecommend" as the query and no paging.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.SearchUserParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class HotUserRequest extends SearchBaseRequest<List<User>> {
	public HotUserRequest(ResultCallback<List<User>> callback) {
		super(0, ApiUrls.userRecommendUrl(),
				"StartRecommend", -1, -1, callback);
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	@Override
	protected List<User> parseResponse(String response) {
		return parseUsers(response);
	}

	protected List<User> parseUsers(String response) {
		// The base parse runs only for its effect on the error flags and searchVersion. The user
		// parser then reads the same raw string whether or not an error was flagged.
		super.parseResponse(response);
		NeoLog.debug("HotUserRequest", "parse string is " + response);
		SearchUserParser parser = new SearchUserParser();
		parser.onRawResponse(response);
		return parser.getUsers();
	}
}
