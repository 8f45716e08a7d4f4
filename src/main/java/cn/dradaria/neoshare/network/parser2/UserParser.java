/*
 * Parses one user JSON object into a User, logging the raw response and copying only the keys that
 * are present. The nickname, name and sign fields go through the same check that maps the literal
 * text "null" to an empty string.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends JsonBaseParser {
	User user;
	/**
	 * Compared with the string values of userNickName, userName and userSign.
	 */
	final String nullValue="null";

	@Override
	public Object getParsedResult() {
		return getUser();
	}

	public User getUser() {
		return user;
	}

	@Override
	public void parseData(String response) {
		LogUtil2.logInfoTag("zpy", "UserParser=" + response);
		try {
			// A new User is made before parsing, so after a failure midway getUser returns a
			// partly filled object, not the previous one.
			user = new User();
			JSONObject userObject = new JSONObject(response);
			String nickname;
			if (userObject.has("userNickName")) {
				nickname=userObject.getString("userNickName");
				if(nullValue.equals(nickname)){
					nickname="";
				}
				user.setNickname(nickname);
			}
			if (userObject.has("title")) {
				user.setTitle(userObject.getString("title"));
			}
			if (userObject.has("userSex")) {
				// userSex is read as an int and stored as its decimal text; for example, 1 becomes
				// "1".
				user.setSex(String.valueOf(userObject.getInt("userSex")));
			}
			if (userObject.has("userId")) {
				user.setUserId(userObject.getString("userId"));
			}
			if (userObject.has("userName")) {
				nickname=userObject.getString("userName");
				if(nullValue.equals(nickname)){
					nickname="";
				}
				user.setName(nickname);
			}
			if (userObject.has("userSign")) {
				nickname=userObject.getString("userSign");
				if(nullValue.equals(nickname)){
					nickname="";
				}
				user.setSign(nickname);
			}
			if (userObject.has("userImage")) {
				user.setAvatarUrl(userObject.getString("userImage"));
			}
			if (userObject.has("isV")) {
				// isV is read as a string and parsed, so "1" or 1 both give level 1; a non-numeric
				// value makes Integer.parseInt throw NumberFormatException, which leaves parseData
				// because only JSONException is caught.
				user.setLevel(Integer.parseInt(userObject.getString("isV")));
			}
		} catch (JSONException e) {
			// JSON errors are printed and dropped, and any fields set before the error remain.
			e.printStackTrace();
		}
	}
}
