/*
 * Reads a response envelope whose "data" array holds one friend per element and parses each
 * element through FriendParser into a FriendItem. Any exception, including a non-array "data", is
 * logged and ends parsing.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.friend.FriendItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListParser extends JsonBaseParser {
	ArrayList<FriendItem> friends;

	@Override
	public Object getParsedResult() {
		return getFriends();
	}

	public ArrayList<FriendItem> getFriends() {
		return friends;
	}

	@Override
	public void parseData(String dataStr) {
		try {
			JSONObject jsonObject = new JSONObject(dataStr);
			if (jsonObject.has("code")) {
				String code = jsonObject.getString("code");
				// Code "0" sets resultCode to 1, and the raw code string is still passed to
				// setErrorCode whenever getErrorCode is not 1.
				if ("0".equals(code)) {
					setResultCode(1);
				}
				if (getErrorCode() != 1) {
					setErrorCode(code);
				}
				if (jsonObject.has("data")) {
					JSONArray jsonUserArray = jsonObject.getJSONArray("data");
					friends = new ArrayList<FriendItem>();
					for (int i = 0, size = jsonUserArray.length(); i < size; i++) {
						// getString on an object element yields its JSON text, which FriendParser
						// then parses again.
						String personData = jsonUserArray.getString(i);
						FriendParser parser = new FriendParser();
						parser.parseData(personData);
						friends.add(parser.getFriend());
					}
					LogUtil2.logErrorTag("bwu","--------------->size: "+friends.size());
				}
			}
		} catch (Exception e) {
			LogUtil2.logErrorTag("rtan", "UserListParser e= " + e.getMessage());
		}
	}

}
