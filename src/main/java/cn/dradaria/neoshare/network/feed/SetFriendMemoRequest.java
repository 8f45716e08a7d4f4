/*
 * Sets a memo name for a friend by sending friend_id and memo_name to the set-memo-name endpoint,
 * and parses the reply with SimpleCodeParser into a String.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class SetFriendMemoRequest extends ParamsRequest<String> {

    public SetFriendMemoRequest(String friendId, String memoName,
            ResultCallback<String> callback) {
		// No token is set here, unlike every other request in this package, so only the two memo
		// parameters are sent.
		super(ApiUrls.setMemoNameUrl(), callback);
		addStringParam("friend_id", friendId);
		addStringParam("memo_name", memoName);
		applyParams();
	}

	@Override
	protected ResultParser<String> createParser() {
		return new SimpleCodeParser();
	}
}
