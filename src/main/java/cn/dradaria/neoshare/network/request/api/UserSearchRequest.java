/*
 * Searches users for query q with optional paging. It returns the matching User list, or an empty
 * list on an error reply.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.SearchUserParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

public class UserSearchRequest extends SearchBaseRequest<List<User>> {
	public UserSearchRequest(String q, int from, int size,
			ResultCallback<List<User>> callback) {
		super(0, ApiUrls.userModuleUrl(), q, from, size,
				callback);
		// The signature is taken over the parameters without itself. It is then added, and the
		// full map is handed to the request.
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	@Override
	protected List<User> parseResponse(String response) {
		return parseUsers(response);
	}

	protected List<User> parseUsers(String response) {
		super.parseResponse(response);
		// The whole raw reply is logged at debug level before any error check.
		NeoLog.debug("SearchUserRequest", "parse string is " + response);
		List<User> users;
		if(!hasError && !hasSensitiveError){
			SearchUserParser parser = new SearchUserParser();
			parser.onRawResponse(response);
			users = parser.getUsers();
		}else{
			users = new ArrayList<User>();
		}
		return users;
	}
}
