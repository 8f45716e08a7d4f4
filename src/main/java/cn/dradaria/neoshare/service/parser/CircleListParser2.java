/*
 * Parses a JSON array of circle summaries into a list of CircleItem, one per element, each pairing
 * a Circle with a CircleUser that carries the circle id and the caller's role. parseData creates a
 * fresh list on each call, and parseItem maps the scalar fields. parseTopics and parseTopic turn
 * the nested circle_posts array into CircleTopic objects. getParsedResult and getItems return the
 * list from the last call, or null before any call.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleListParser2 extends JsonBaseParser {

    List<CircleItem> items;

    @Override
    public Object getParsedResult() {
        return getItems();
    }

    public List<CircleItem> getItems() {
        return items;
    }

    @Override
    public void parseData(String data) throws JSONException {
        JSONArray json = new JSONArray(data);
        items = new ArrayList<CircleItem>();
        // An empty array is logged and leaves items as an empty list, not null.
        if (json.length() == 0) {
            LogUtil2.logErrorTag("circlelog", "mCircle size == 0");
        } else {
            int length = json.length();
            for (int i = 0; i < length; i++) {
                items.add(parseItem(json.getJSONObject(i)));
            }
        }
    }

    /**
     * The CircleUser is always attached to the item, even when neither id nor role is present.
     */
    private CircleItem parseItem(JSONObject json) throws JSONException {
        CircleItem item = new CircleItem();

        Circle circle = new Circle();
        CircleUser user = new CircleUser();

        if (json.has("id")) {
            circle.setCircleId(json.getString("id"));
            user.setCircleId(json.getString("id"));
        }
        if (json.has("name")) {
            String name = json.getString("name");

            circle.setName(name);
        }
        if (json.has("user_count")) {
            // Counts and times are read as text and converted with parseInt or parseLong, so "42"
            // becomes 42; non-numeric text throws NumberFormatException, which is unchecked and
            // escapes the JSONException signature.
            circle.setTotalUserCount(Integer.parseInt(json.getString("user_count")));
        }
        if (json.has("subject_count")) {
            circle.setTotalTopicCount(Integer.parseInt(json.getString("subject_count")));
        }
        if (json.has("update_time")) {
            circle.setLastUpdateTime(Long.parseLong(json.getString("update_time")));
        }
        if (json.has("cover")) {
            circle.setCover(json.getString("cover"));
        }
        if (json.has("role")) {
            user.setRole(Integer.parseInt(json.getString("role")));
        }

        if (json.has("circle_posts")) {
            circle.setTopics(parseTopics(json.getJSONArray("circle_posts")));
        }
        // Only the creator's nickname is available here, so the creator CircleUser carries no id.
        if (json.has("createer_nickname")) {
            CircleUser createer = new CircleUser();
            createer.setNickname(json.optString("createer_nickname"));
            circle.setCreator(createer);
        }

        item.setCircle(circle);
        item.setUser(user);
        return item;
    }

    private List<CircleTopic> parseTopics(JSONArray topics) throws JSONException {
        List<CircleTopic> list = new ArrayList<CircleTopic>();
        int length = topics.length();
        for (int i = 0; i < length; i++) {
            list.add(parseTopic(topics.getJSONObject(i)));
        }
        return list;
    }

    /**
     * A topic carries only id, name and cover, and a key missing from the element leaves that
     * field unset.
     */
    private CircleTopic parseTopic(JSONObject topic) throws JSONException {
        CircleTopic t = new CircleTopic();
        if (topic.has("subject_id")) {
            t.setTopicId(topic.getString("subject_id"));
        }
        if (topic.has("subject_name")) {
            t.setName(topic.getString("subject_name"));
        }
        if (topic.has("post_cover")) {
            t.setCover(topic.getString("post_cover"));
        }
        return t;
    }
}
