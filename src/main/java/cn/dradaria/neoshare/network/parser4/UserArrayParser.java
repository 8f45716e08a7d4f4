/*
 * Parses a top-level JSON array of user objects with the circle package's UserParser. It marks
 * each resulting User as blacklisted and collects them into the parsed list.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.circle.parser.UserParser;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserArrayParser extends JsonBaseParser {
    private static final String TAG = UserWithCodeParser.class.getSimpleName();

    /**
     * Never reset, so repeated parseData calls accumulate users.
     */
    private List<User> users = new ArrayList<User>();

    @Override
    public Object getParsedResult() {
        return getUsers();
    }

    public List<User> getUsers() {
        return users;
    }

    @Override
    protected void parseData(String jsonStr) {
        try {
            JSONArray array = new JSONArray(jsonStr);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String userString = array.getString(i);
                UserParser parser = new UserParser();
                parser.parseData(userString);
                User user = parser.getUser();
                // The blacklist flag is set to true for every user in this response, whatever the
                // element itself contains.
                user.setInBlackListFlag(true);
                users.add(user);
            }
        } catch (JSONException e) {
            // The raw body is logged on a JSON failure, and users parsed before the failure stay
            // in the list.
            NeoLog.i(TAG, "-----------data:" + jsonStr);
            e.printStackTrace();
        }
    }
}
