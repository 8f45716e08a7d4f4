/*
 * Reads favourite data into a map with up to two entries: "totalFavorite" as an Integer, and
 * "favorites" as a List of User built from userid, userimage and isV. Every exception is caught
 * and logged, so parseData never throws despite its signature. If the text is not a JSON object,
 * values keeps the map from an earlier call, or null. A failure part way through leaves the
 * entries already put.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFavoritesParser extends JsonBaseParser {

    private Map<String, Object> values;

    @Override
    public Object getParsedResult() {
        return getValues();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public void parseData(String data) throws JSONException {
        try {
            JSONObject json = new JSONObject(data);
            values = new HashMap<String, Object>();
            if (json.has("totalFavorite")) {
                int totalFavorite = json.getInt("totalFavorite");
                values.put("totalFavorite", totalFavorite);
            }

            if (json.has("favorites")) {
                JSONArray favorites = json.getJSONArray("favorites");
                List<User> us = new ArrayList<User>();
                for (int i = 0; i < favorites.length(); i++) {
                    JSONObject cell = favorites.getJSONObject(i);
                    User u = new User();
                    if (cell.has("userid")) {
                        u.setUserId(cell.getString("userid"));
                    }
                    if (cell.has("userimage")) {
                        u.setAvatarUrl(cell.getString("userimage"));
                    }
                    if (cell.has("isV")) {
                        // isV is stored as the user's level.
                        u.setLevel(cell.getInt("isV"));
                    }
                    us.add(u);
                }
                values.put("favorites", us);
            }
        } catch (Exception e) {
            LogUtil2.logErrorTag("devlog", "FeedDetailFavoritesParser e= " + e.getMessage());
        }
    }
}
