/*
 * Turns a JSON array of topic objects into a list of ActiveTopic. parseTopic copies each field by
 * key with the opt getters, and getTopics, or getParsedResult, returns the list after parseData
 * has run.
 */
package cn.dradaria.neoshare.network.request.topic;

import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveTopicList extends JsonBaseParser {

    /**
     * Null until parseData runs; replaced on each parse.
     */
    private List<ActiveTopic> topics;

    @Override
    public Object getParsedResult() {
        return getTopics();
    }

    public List<ActiveTopic> getTopics() {
        return topics;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // The base parseData runs first, and only then is the same string read as an array.
        super.parseData(data);
        topics = new ArrayList<ActiveTopic>();
        JSONArray jsonArray = new JSONArray(data);
        // An empty array leaves topics as an empty list, not null.
        if (jsonArray.length() != 0) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // getJSONObject throws JSONException for an element that is not an object; the
                // exception leaves parseData.
                topics.add(parseTopic(jsonArray.getJSONObject(i)));
            }
        }
    }

    /**
     * The opt getters never throw for a missing key. A missing string becomes "" and a missing
     * number becomes 0, so a sparse object still yields a topic, only with default values.
     */
    private ActiveTopic parseTopic(JSONObject data) {
        ActiveTopic activeTopic = new ActiveTopic();
        activeTopic.setSubtitle(data.optString("official_subject_id"));
        activeTopic.setMasterCircleName(data.optString("circle_name"));
        activeTopic.setMasterCircleId(data.optString("circle_id"));
        activeTopic.setCover(data.optString("cover"));
        activeTopic.setTopicId(data.optString("subject_id"));
        activeTopic.setName(data.optString("official_subject_name"));
        activeTopic.setStartTime(data.optLong("activi_start_time"));
        activeTopic.setEndTime(data.optLong("activi_end_time"));
        // last_day is stored as the user count and last_hours as the topic count.
        activeTopic.setUserCount(data.optInt("last_day"));
        activeTopic.setTopicCount(data.optInt("last_hours"));
        activeTopic.setStatusFromInt(data.optInt("activity_status"));
        activeTopic.setTypeFromInt(data.optInt("subject_type"));
        activeTopic.setFeedCount(data.optInt("count"));
        activeTopic.setRole(data.optInt("role"));
        // rewards_short_desc is stored through setUrl.
        activeTopic.setUrl(data.optString("rewards_short_desc"));
        return activeTopic;
    }
}
