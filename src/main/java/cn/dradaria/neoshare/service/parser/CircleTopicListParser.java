/*
 * Converts a JSON array of topic summaries into CircleTopic objects, one per element, and stores
 * the creator's role on a bare CircleUser. parseData builds a new list on each call and hands each
 * element to parseTopic.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleTopicListParser extends JsonBaseParser {
    List<CircleTopic> topics;

    @Override
    public Object getParsedResult() {
        return getTopics();
    }

    public List<CircleTopic> getTopics() {
        return topics;
    }

    @Override
    public void parseData(String data) throws JSONException {
        JSONArray json = new JSONArray(data);
        topics = new ArrayList<CircleTopic>();
        int length = json.length();
        for (int i = 0; i < length; i++) {
            topics.add(parseTopic(json.getJSONObject(i)));
        }
    }

    private CircleTopic parseTopic(JSONObject json) throws JSONException {
        CircleTopic topic = new CircleTopic();

        if (json.has("id")) {
            topic.setTopicId(json.getString("id"));
        }
        if (json.has("name")) {
            String name = json.getString("name");
            topic.setName(name);

        }

        // optString gives "" for a missing key, so these three fields are always set, and are
        // empty when the key is absent.
        topic.setMasterCircleId(json.optString("circle_id"));
        topic.setMasterCircleName(json.optString("circle_name"));
        topic.setCover(json.optString("cover"));

        // subject_type is used as an enum ordinal: a missing key gives 0, the first constant, and
        // a value outside 0 to values().length-1 throws ArrayIndexOutOfBoundsException.
        int type = json.optInt("subject_type");
        topic.setType(CircleTopic.CircleTopicType.values()[type]);

        CircleUser user = new CircleUser();
        // A missing role becomes 0.
        user.setRole(json.optInt("role"));
        topic.setTopicCreator(user);
        return topic;
    }

}
