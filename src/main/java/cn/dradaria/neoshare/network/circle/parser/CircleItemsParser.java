/*
 * Parses a JSON array of circles into CircleItem objects, each pairing a Circle built from the
 * entry with a CircleUser that holds the current user's role in that circle. Nested subjects
 * become CircleTopic objects, and the nested user becomes the circle's creator. Each field is read
 * only when its key is present, so absent keys leave model defaults. A present key with an
 * unusable value throws JSONException or NumberFormatException, which stops the whole parse.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleItemsParser extends JsonBaseParser {

    private List<CircleItem> items;

    @Override
    public Object getParsedResult() {
        return getItems();
    }

    public List<CircleItem> getItems() {
        return items;
    }

    @Override
    public void parseData(String data) throws JSONException {
        // The raw response is logged in full before parsing.
        NeoLog.info("CircleItemsParser", "parseData:" + data);
        JSONArray json = new JSONArray(data);
        // Assigned before the length check, so an empty array yields an empty, non-null list along
        // with a logged error.
        items = new ArrayList<CircleItem>();
        int length = json.length();
        if (length == 0) {
            NeoLog.error("CircleItemsParser", "Circle size == 0");
        } else {
            for (int i = 0; i < length; i++) {
                CircleItem item = parseItem(json.getJSONObject(i));
                items.add(item);
            }
        }
    }

    private CircleItem parseItem(JSONObject json) throws JSONException {
        CircleItem item = new CircleItem();
        Circle circle = new Circle();
        CircleUser user = new CircleUser();
        // Role 4 is the value kept when the entry has no role key.
        user.setRole(4);
        if (json.has("id")) {
            circle.setCircleId(json.getString("id"));
            // The circle id is copied into the user too, tying the role to this circle.
            user.setCircleId(json.getString("id"));
        }
        if (json.has("name")) {
            circle.setName(json.getString("name"));
        }
        if (json.has("intro")) {
            circle.setDescription(json.getString("intro"));
        }
        if (json.has("post_count")) {
            // post_count is stored as the circle's unread count.
            circle.setUnreadCount(json.getInt("post_count"));
        }
        if (json.has("subject_count")) {
            // subject_count is read as a string and then parsed, so a numeric JSON value works
            // through coercion, while a non-numeric string throws NumberFormatException.
            circle.setTotalTopicCount(Integer.parseInt(json
                    .getString("subject_count")));
        }
        if (json.has("subjects")) {
            circle.setTopics(parseTopics(json.getJSONArray("subjects")));
        }
        if (json.has("update_time")) {
            // The update time is read the same way, as a string parsed to a long.
            circle.setLastUpdateTime(Long.parseLong(json
                    .getString("update_time")));
        }
        if (json.has("role")) {
            user.setRole(Integer.parseInt(json.getString("role")));
        }
        if (json.has("user_count")) {
            circle.setTotalUserCount(json.getInt("user_count"));
        }
        if (json.has("cover")) {
            circle.setCover(json.getString("cover"));
        }
        if (json.has("user")) {
            circle.setCreator(parseUser(json.getJSONObject("user")));
        }
        item.setCircle(circle);
        item.setUser(user);
        if (json.has("curuser_role")) {
            // curuser_role goes to the item's position, separate from the role stored on the user.
            item.setPosition(json.getInt("curuser_role"));
        }
        return item;
    }

    /**
     * Builds the circle's creator from the nested user object, reading each key only when present.
     */
    private CircleUser parseUser(JSONObject json) throws JSONException {
        CircleUser user = new CircleUser();
        if (json.has("id")) {
            user.setUserId(json.getString("id"));
        }
        if (json.has("nickname")) {
            user.setNickname(json.getString("nickname"));
        }
        if (json.has("avatar")) {
            user.setAvatarUrl(json.getString("avatar"));
        }
        if (json.has("title_type")) {
            user.setLevel(json.getInt("title_type"));
        }
        if (json.has("signature")) {
            user.setSign(json.getString("signature"));
        }
        return user;
    }

    private List<CircleTopic> parseTopics(JSONArray json) throws JSONException {
        List<CircleTopic> result = new ArrayList<CircleTopic>();
        int length = json.length();
        for (int i = 0; i < length; i++) {
            CircleTopic topic = parseTopic(json.getJSONObject(i));
            result.add(topic);
        }
        return result;
    }

    private CircleTopic parseTopic(JSONObject json) throws JSONException {
        CircleTopic topic = new CircleTopic();
        if (json.has("subject_id")) {
            topic.setTopicId(json.getString("subject_id"));
        }
        if (json.has("subject_name")) {
            topic.setName(json.getString("subject_name"));
        }
        if (json.has("cover")) {
            topic.setCover(json.getString("cover"));
        }
        if (json.has("post_count")) {
            topic.setTotalFeedCount(json.getInt("post_count"));
        }
        if (json.has("update_time")) {
            // The topic update time also goes through Long.parseLong on the string form of the
            // value.
            topic.setUpdateTime(Long.parseLong(json.getString("update_time")));
        }
        return topic;
    }

}
