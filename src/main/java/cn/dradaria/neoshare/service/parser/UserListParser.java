/*
 * Parses the "users" array of a JSON object into User models, handing each element to UserParser.
 * Without a "users" key the list stays unassigned, and any exception is logged and ends parsing
 * with the users added so far.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListParser extends JsonBaseParser {

	ArrayList<User> users;

	@Override
	public Object getParsedResult() {
		return getUsers();
	}

	public ArrayList<User> getUsers() {
		return users;
	}

	@Override
	public void parseData(String dataStr) {
		try {
			JSONObject jsonObject = new JSONObject(dataStr);
			if (jsonObject.has("users")) {
				users = new ArrayList<User>();
				JSONArray jsonUserArray = jsonObject.getJSONArray("users");
				for (int i = 0; i < jsonUserArray.length(); i++) {
					// Each element's JSON text is parsed by its own new UserParser.
					String personData = jsonUserArray.getString(i);
					UserParser parser = new UserParser();
					parser.parseData(personData);
					users.add(parser.getUser());
				}
			}
		} catch (Exception e) {
			LogUtil2.logErrorTag("rtan", "UserListParser e= " + e.getMessage());
		}
	}
	 
}
