/*
 * Parses the "users" array of a JSON object through UserParser. Each getResult call wraps that
 * list with the result and error codes in a new ApiResponse.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.UserParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPageParser extends JsonBaseParser {

    private static final String TAG = UserPageParser.class.getSimpleName();

    /**
     * Stays null when the body has no "users" key or the outer object fails to parse, so the
     * wrapped data can be null. An empty array gives an empty list.
     */
    private List<User> users;

    @Override
    public Object getParsedResult() {
        return getResult();
    }

    public ApiResponse<List<User>> getResult() {
        return new ApiResponse<List<User>>(getResultCode(), getErrorCode(), users);
    }

    @Override
    protected void parseData(String str) throws JSONException {
        try {
            JSONObject json = new JSONObject(str);
            NeoLog.i(TAG, "parseData:" + str);
            if (json.has("users")) {
                // Created only inside this branch, so a later body that carries "users" replaces
                // the earlier list.
                users = new ArrayList<User>();
                JSONArray array = json.getJSONArray("users");
                for (int i = 0; i < array.length(); i++) {
                    String userStr = array.getString(i);
                    UserParser parser = new UserParser();
                    parser.parseData(userStr);
                    users.add(parser.getUser());
                }
            }

        } catch (JSONException e) {

            // A failure partway through keeps the users already added to the new list.
            NeoLog.i(TAG, e.getMessage());
        }
    }

}
