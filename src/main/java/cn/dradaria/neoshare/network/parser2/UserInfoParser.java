/*
 * Parses a JSON object into a User, copying id, name, nickname and img. A null or empty body
 * leaves user null. Missing keys become empty strings through optString, and a non-object body
 * throws JSONException to the caller.
 */
package cn.dradaria.neoshare.network.parser2;

import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoParser extends JsonBaseParser {

    private User user;

    @Override
    public Object getParsedResult() {
        return getUser();
    }

    public User getUser() {
        return user;
    }

    @Override
    protected void parseData(String body) throws JSONException {
        if (!TextUtils.isEmpty(body)) {
            user = new User();
            JSONObject json = new JSONObject(body);
            user.setUserId(json.optString("id"));
            user.setName(json.optString("name"));
            user.setNickname(json.optString("nickname"));
            user.setAvatarUrl(json.optString("img"));
        }
    }

}
