/*
 * Reads the "users" array from a JSON object and hands each element's text to UserParser. It
 * collects the resulting User objects into the list that serves as the parsed result.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.UserParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerListParser extends JsonBaseParser {

    /**
     * Created with the parser and never cleared, so a second parseData call appends after the
     * first batch; a body without "users" leaves it empty.
     */
    private List<User> followers = new ArrayList<User>();

    @Override
    public Object getParsedResult() {
        return getFollowers();
    }

    public List<User> getFollowers() {
        return followers;
    }

    @Override
    protected void parseData(String str) throws JSONException {
        try {
            JSONObject json = new JSONObject(str);
            NeoLog.i("FollowerFragment", "parseData");
            if (json.has("users")) {
                JSONArray array = json.getJSONArray("users");
                for (int i = 0; i < array.length(); i++) {
                    // getString returns the element's JSON text, which UserParser parses again on
                    // its own. Any exception ends the loop, and the users added before it stay in
                    // the list.
                    String userStr = array.getString(i);
                    UserParser parser = new UserParser();
                    parser.parseData(userStr);
                    followers.add(parser.getUser());
                }
            }
        } catch (Exception e) {
        }

    }

}
