/*
 * Parses a JSON array by handing each element, as text, to a new CircleTopicParser and collecting
 * the resulting topics in order. Every element must meet that parser's requirements, including a
 * role key, or the whole call fails with JSONException.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.network.request.NetworkJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CircleTopicIdListParser extends NetworkJsonParser {
    private List<CircleTopic> topics;

    @Override
    public Object getParsedResult() {
        return getTopics();
    }

    public List<CircleTopic> getTopics() {
        return topics;
    }

    @Override
    public void parseData(String data) throws JSONException {
        topics = new ArrayList<CircleTopic>();
        JSONArray json = new JSONArray(data);
        for (int i = 0; i < json.length(); i++) {
            // A fresh parser for each element keeps one topic's state out of the next.
            CircleTopicParser parser = new CircleTopicParser();
            parser.parseData(json.getString(i));
            topics.add(parser.getTopic());
        }
    }
}
