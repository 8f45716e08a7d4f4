/*
 * Fills one User from a JSON object that may use either of two key styles, such as "name" or
 * "username", "sex" or "usersex", and "follow_count" or "followcount". Keys are read in a fixed
 * order, and a later key overwrites what an earlier one set, so reordering the blocks changes
 * which value wins when both are present. The literal text "null" becomes "" for names, nickname
 * and signatures and "0" for area. A JSONException stops parsing but keeps the fields already set.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends JsonBaseParser {
	User user;
	final String nullValue = "null";

	@Override
	public Object getParsedResult() {
		return getUser();
	}

	public User getUser() {
		return user;
	}

	@Override
	public void parseData(String data) {
		LogUtil2.logInfoTag("kmo","UserParser="+data);
		try {
			// A new User is created on every call, so values from an earlier parse never carry
			// over.
			user = new User();
			JSONObject jsonObject = new JSONObject(data);
			// "id" is read first and is overwritten further down when "userid" or "user_id" is
			// present.
			if (jsonObject.has("id")) {
				user.setUserId(jsonObject.getString("id"));
			}
			if (jsonObject.has("name")) {
				String name = jsonObject.getString("name");
				if(nullValue.equals(name)){
					name = "";
				}
				user.setName(name);
			}
			if (jsonObject.has("signature")) {
				String sign = jsonObject.getString("signature");
				if(nullValue.equals(sign)){
					sign = "";
				}
				user.setSign(sign);
			}
			if (jsonObject.has("avatar")) {
				user.setAvatarUrl(jsonObject.getString("avatar"));
			}
			if (jsonObject.has("original_avatar")) {
				user.setOriginalAvatarUrl(jsonObject.getString("original_avatar"));
			}
			if (jsonObject.has("title_type")) {
				user.setLevel(jsonObject.getInt("title_type"));
			}
			if (jsonObject.has("title")) {
				user.setTitle(jsonObject.getString("title"));
			}
			// "usersex" is read only when "sex" is absent; either must be an integer and is stored
			// as its decimal string, so 2 becomes "2".
			if (jsonObject.has("sex")) {
				user.setSex(String.valueOf(jsonObject.getInt("sex")));
			} else if(jsonObject.has("usersex")) {
				user.setSex(String.valueOf(jsonObject.getInt("usersex")));
			}
			if (jsonObject.has("usertoken_id")) {
				user.setThirdId(jsonObject.getString("usertoken_id"));
			}
			if (jsonObject.has("follow_count")) {
				user.setFollowers(jsonObject.getInt("follow_count"));
			}
			if (jsonObject.has("fans_count")) {
				user.setFans(jsonObject.getInt("fans_count"));
			}
			if (jsonObject.has("favorite_count")) {
				user.setLikes(jsonObject.getInt("favorite_count"));
			}
			if (jsonObject.has("photo_count")) {
				user.setPictures(jsonObject.getInt("photo_count"));
			}
			if (jsonObject.has("collection_count")) {
				user.setStores(jsonObject.getInt("collection_count"));
			}
			if (jsonObject.has("cover")) {
				user.setCoverUrl(jsonObject.getString("cover"));
			}
			if (jsonObject.has("userid")) {
				user.setUserId(jsonObject.getString("userid"));
			} else if (jsonObject.has("user_id")) {
				user.setUserId(jsonObject.getString("user_id"));
			}
			if (jsonObject.has("username")) {
				String name = jsonObject.getString("username");
				if(nullValue.equals(name)){
					name = "";
				}
				user.setName(name);
			}
			if (jsonObject.has("nickname")) {
				String nickname = jsonObject.getString("nickname");
				if(nullValue.equals(nickname)){
					nickname = "";
				}
				user.setNickname(nickname);
			}
			if (jsonObject.has("usersign")) {
				String sign = jsonObject.getString("usersign");
				if(nullValue.equals(sign)){
					sign = "";
				}
				user.setSign(sign);
			}
			if (jsonObject.has("userimage")) {
				// "userimage" replaces any avatar set earlier from "avatar".
				user.setAvatarUrl(jsonObject.getString("userimage"));
			}

			if (jsonObject.has("faned")) {
				// Only the text "true" gives relation "1"; a boolean true also passes, because
				// getString turns it into "true".
				user.setRelation("true".equals(jsonObject.getString("faned")) ? "1":"0");
			}
			if (jsonObject.has("followcount")) {
				// These counts arrive as strings and go through Integer.parseInt, which throws
				// NumberFormatException on non-numeric text; that exception is not caught by the
				// JSONException handler.
				user.setFollowers(Integer.parseInt(jsonObject
						.getString("followcount")));
			}
			if (jsonObject.has("fanscount")) {
				user.setFans(Integer.parseInt(jsonObject.getString("fanscount")));
			}

			if (jsonObject.has("favoritecount")) {
				user.setLikes(Integer.parseInt(jsonObject
						.getString("favoritecount")));
			}
			if (jsonObject.has("photocount")) {
				user.setPictures(Integer.parseInt(jsonObject
						.getString("photocount")));
			}
			if (jsonObject.has("isV")) {
				user.setLevel(Integer.parseInt(jsonObject
						.getString("isV")));
			}
			if(jsonObject.has("area")){
				String area = jsonObject.getString("area");
				if(nullValue.equals(area)){
					// An area sent as the text "null" becomes "0" rather than an empty string.
					area = "0";
				}
				user.setArea(area);
			}
			if (jsonObject.has("usertitle")) {
				user.setTitle(jsonObject.getString("usertitle"));
			}
			if (jsonObject.has("relation")) {
				// "relation" is read after "faned", so it replaces the "1" or "0" derived from
				// "faned".
				user.setRelation(jsonObject.getString("relation"));
			}
			if (jsonObject.has("number")) {
				user.setPhoneNumber(jsonObject.getString("number"));
			}
            if (jsonObject.has("backimage")) {
                user.setCoverUrl(jsonObject.getString("backimage"));
            }
            if (jsonObject.has("thirdId")) {
                user.setThirdId(jsonObject.getString("thirdId"));
            }
			if (jsonObject.has("circle_count")) {
				user.setCircleNums(jsonObject.getInt("circle_count"));
			}
			if (jsonObject.has("homeLink")) {
				user.setHomeLink(jsonObject.getString("homeLink"));
			}
			if (jsonObject.has("is_silence")) {
				user.setAccountStatus(jsonObject.getString("is_silence"));
			}
			if (jsonObject.has("is_special_attention")) {
				// Only 1 sets these flags; any other integer clears them.
				user.setSpecialFollowFlag(jsonObject.getInt("is_special_attention") == 1);
			}
			if (jsonObject.has("is_on_blacklist")) {
				user.setInBlackListFlag(jsonObject.getInt("is_on_blacklist") == 1);
			}
			// A missing "find_by_number" counts as 1, so setNotifyEnabled receives true unless the
			// key is present with another value.
			user.setNotifyEnabled(jsonObject.optInt("find_by_number", 1) == 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
