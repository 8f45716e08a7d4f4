package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.service.request.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer that lists the user's forum friends who use the app: its code ("0" for
 * success, else the server's error code) and the friends, each with id, nickname, avatar and sign.
 */
public class ForumFriendsParser extends JsonBaseParser {

    private List<User> friends;

    public void parse(String response) {
        onRawResponse(response);
    }

    public RequestResult getResult() {
        return new RequestResult(getErrorCode() == 1 ? "0" : getMessage(), friends);
    }

    @Override
    public void parseData(String data) {
        friends = new ArrayList<User>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                User friend = new User();
                friend.setUserId(item.optString("userid"));
                friend.setNickname(item.optString("nickname"));
                friend.setAvatarUrl(item.optString("userimage"));
                friend.setSign(item.optString("usersign"));
                friends.add(friend);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
