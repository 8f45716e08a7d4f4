/*
 * Turns a JSON response holding a "circles" array into a list of CircleItem objects. Each item
 * pairs a Circle with a CircleUser that carries the same circle id and the caller's role.
 * parseData must run before getCircleItems or getParsedResult, which return the list it stores.
 * Each entry is built by parseCircleItem, which hands any "circle_posts" array to
 * parseCircleTopics and then to parseCircleTopic for each element. Missing optional keys are
 * skipped, while a missing "circles" array or non-numeric count text raises an exception out of
 * parseData.
 */
package cn.dradaria.neoshare.network.parser3;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleListParser extends JsonBaseParser {

    /**
     * Holds the result of the last parseData call; it is null until parseData first runs and is
     * replaced by a new list on each call.
     */
    List<CircleItem> circleItems;

    public CircleListParser() {

    }

    @Override
    public Object getParsedResult() {
        return getCircleItems();
    }

    public List<CircleItem> getCircleItems() {
        return circleItems;
    }

    @Override
    public void parseData(String data) throws JSONException {
        JSONObject obj = new JSONObject(data);
        JSONArray circles = obj.getJSONArray("circles");
        // The list is created before the empty check, so an empty "circles" array leaves an empty
        // list rather than null.
        circleItems = new ArrayList<CircleItem>();
        if (circles.length() == 0) {
            LogUtil2.logErrorTag("dev_log", "mCircle size == 0");
            return;
        }
        int len = circles.length();
        for (int i = 0; i < len; ++i) {
            JSONObject item = circles.getJSONObject(i);
            CircleItem circleItem = parseCircleItem(item);
            circleItems.add(circleItem);
        }
    }

    private CircleItem parseCircleItem(JSONObject obj) throws JSONException {
        CircleItem circleItem = new CircleItem();
        Circle circle = new Circle();
        CircleUser user = new CircleUser();
        // The same id goes to both the circle and the user, so both halves of the item carry one
        // circle id.
        if (obj.has("id")) {
            circle.setCircleId(obj.getString("id"));
            user.setCircleId(obj.getString("id"));
        }

        if (obj.has("name")) {
            circle.setName(obj.getString("name"));
        }

        // Counts arrive as text: the key must exist and be non-empty, then Integer.parseInt
        // converts it, e.g. "12" gives 12; text such as "12a" throws NumberFormatException, which
        // is unchecked and leaves parseData.
        if (obj.has("user_count")
                && !TextUtils.isEmpty(obj.getString("user_count"))) {
            circle.setTotalUserCount(Integer.parseInt(obj
                    .getString("user_count")));
        }

        if (obj.has("subject_count")
                && !TextUtils.isEmpty(obj.getString("subject_count"))) {
            circle.setTotalTopicCount(Integer.parseInt(obj
                    .getString("subject_count")));
        }

        if (obj.has("update_time")
                && !TextUtils.isEmpty(obj.getString("update_time"))) {
            circle.setLastUpdateTime(Long.parseLong(obj
                    .getString("update_time")));
        }
        if (obj.has("cover")) {
            String cover = obj.getString("cover").trim();
            // A cover that does not start with "http" is treated as a relative path and joined to
            // ApiUrls.circleImageUrl(), e.g. "a.jpg" becomes circleImageUrl() + "a.jpg"; a value
            // starting with "https" also starts with "http" and is kept as is.
            if (!cover.startsWith("http") && !cover.startsWith("https")) {
                cover = ApiUrls.circleImageUrl() + cover;
                circle.setCover(cover);
            } else {
                circle.setCover(cover);
            }
        }

        if (obj.has("role")) {
            // Unlike the counts, role has no empty-string check, so empty or non-numeric text here
            // throws NumberFormatException.
            user.setRole(Integer.parseInt(obj.getString("role")));
        }

        if (obj.has("circle_posts")) {
            JSONArray circle_posts = obj.getJSONArray("circle_posts");
            List<CircleTopic> topics = parseCircleTopics(circle_posts);
            circle.setTopics(topics);
        }
        if (obj.has("createer_nickname")) {
            CircleUser creator = new CircleUser();
            creator.setNickname(obj.optString("createer_nickname"));
            circle.setCreator(creator);
        }

        circleItem.setCircle(circle);
        circleItem.setUser(user);

        return circleItem;
    }

    private List<CircleTopic> parseCircleTopics(JSONArray obj)
            throws JSONException {
        List<CircleTopic> topics = new ArrayList<CircleTopic>();
        int len = obj.length();
        for (int i = 0; i < len; ++i) {
            JSONObject item = obj.getJSONObject(i);
            CircleTopic topic = parseCircleTopic(item);
            topics.add(topic);
        }
        return topics;
    }

    private CircleTopic parseCircleTopic(JSONObject obj) throws JSONException {
        CircleTopic topic = new CircleTopic();
        if (obj.has("subject_id")) {
            topic.setTopicId(obj.getString("subject_id"));
        }

        if (obj.has("subject_name")) {
            topic.setName(obj.getString("subject_name"));
        }

        // post_cover is stored first; a "cover" key read next overwrites it, after the same
        // relative-path prefixing used for a circle cover.
        if (obj.has("post_cover")) {
            topic.setCover(obj.getString("post_cover"));
        }
        if (obj.has("cover")) {
            String cover = obj.getString("cover").trim();
            if (!cover.startsWith("http") && !cover.startsWith("https")) {
                cover = ApiUrls.circleImageUrl() + cover;
                topic.setCover(cover);
            } else {
                topic.setCover(cover);
            }
        }

        return topic;
    }

}
