/*
 * Parses the users array of a JSON object into User objects. Each entry's JSON text goes to a
 * fresh UserParser, and its result is collected.
 */
package cn.dradaria.neoshare.network.request.parser;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.UserParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UserListParser.
 * 用于解析用户列表
 */
public class UserListParser extends JsonBaseParser {

    /**
     * Stays null unless the data has a users key.
     */
    private List<User> users;

    @Override
    public Object getParsedResult() {
        return getUsers();
    }

    public List<User> getUsers() {
        return users;
    }

    @Override
    public void parseData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("users")) {
                users = new ArrayList<User>();
                JSONArray jsonArray = json.getJSONArray("users");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString returns an object entry as its JSON text, which
                    // UserParser.parseData then reads; a new parser per entry keeps each user
                    // separate.
                    String userStr = jsonArray.getString(i);
                    UserParser parser = new UserParser();
                    parser.parseData(userStr);
                    users.add(parser.getUser());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
