/*
 * Converts the "users" array of a user search response into User objects through parseUser and
 * stores the list for getUsers and getParsedResult. postcount, relation and nickname are read with
 * strict getters. If one user lacks any of them, JSONException leaves parseData, and users keeps
 * only the entries added before that user.
 */
package cn.dradaria.neoshare.network.parser3;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class SearchUserParser extends JsonBaseParser {
	List<User> users;

	@Override
	public Object getParsedResult() {
		return getUsers();
	}

	public List<User> getUsers() {
		return users;
	}

	@Override
	protected void parseData(String json) throws JSONException {
		JSONArray items;
		items = new JSONObject(json).getJSONArray("users");

		NeoLog.debug("SearchUserListParser",
				"get json is" + items.toString());

		users = new ArrayList<User>();
		int count = items.length();
		for (int i = 0; i < count; i++) {
			users.add(parseUser(items.getJSONObject(i)));
		}
	}

	private User parseUser(JSONObject json) throws JSONException {
		NeoLog.debug("SearchUserListParser", "parserItem");
		User item = new User();
		item.setUserId(json.optString("userid"));
		item.setPictures(json.getInt("postcount"));
		item.setRelation(json.getString("relation"));
		item.setFans(json.optInt("fancount"));
		item.setNickname(json.getString("nickname"));
		if (json.has("userimage")) {
			String picUrl = json.getString("userimage").trim();
			// A relative avatar path gets the user image base URL prepended; an absolute one is
			// stored trimmed but otherwise unchanged.
			if (!picUrl.startsWith("http") && !picUrl.startsWith("https")) {
				item.setAvatarUrl(ApiUrls.userImageUrl() + picUrl);
			} else {
				item.setAvatarUrl(picUrl);
			}
		}
		// The "isV" value is stored as the level, and is 0 when the key is absent.
		item.setLevel(json.optInt("isV"));
		return item;
	}

}
