/*
 * Builds a UserWithFollowers from a monthly ranking response. Every element of month_rank is
 * parsed again as text by a new UserDetailParser and appended to followers, and self_rank is
 * parsed the same way into user. Each parseData call starts from a fresh result object.
 */
package cn.dradaria.neoshare.network.profile;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.network.parser4.UserDetailParser;
import cn.dradaria.neoshare.profile.model.UserWithFollowers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthRankParser extends JsonBaseParser {

	private UserWithFollowers userWithFollowers;
	
	public UserWithFollowers getUserWithFollowers() {
		return userWithFollowers;
	}
	
	@Override
	public Object getParsedResult() {
		return getUserWithFollowers();
	}

	@Override
	protected void parseData(String data) throws JSONException {
		super.parseData(data);
		userWithFollowers = new UserWithFollowers();
		userWithFollowers.followers = new ArrayList<>();
		
		// No try here, so a body that is not a JSON object throws JSONException to the caller and
		// leaves the just-reset, empty result behind.
		JSONObject json = new JSONObject(data);
		
		JSONArray friendRankArray = json.optJSONArray("month_rank");
		String selfRankString = json.optString("self_rank");
		
		if (friendRankArray != null && friendRankArray.length() != 0) {
			for (int i = 0 ; i < friendRankArray.length() ; i ++) {
				// Entries are added in array order, so followers keeps the server's ranking order.
				String jsonStr = friendRankArray.optString(i);
				// Each entry gets its own parser, which reads the element's JSON text produced by
				// optString.
				UserDetailParser userDetailParser = new UserDetailParser();
				userDetailParser.parseData(jsonStr);
				userWithFollowers.followers.add(userDetailParser.getUser());
			}
		}
		
		if (selfRankString != null) {
			UserDetailParser userDetailParser = new UserDetailParser();
			userDetailParser.parseData(selfRankString);
			userWithFollowers.user = userDetailParser.getUser();
		}
		
	}

}
