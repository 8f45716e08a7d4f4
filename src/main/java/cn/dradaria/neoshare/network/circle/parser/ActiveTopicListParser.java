/*
 * Parses a JSON array of active topics into a list, handing each element's JSON text to a fresh
 * ActiveTopicParser and collecting the topic it builds.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActiveTopicListParser extends JsonBaseParser {
	/**
	 * Created once in the constructor and only appended to, so calling parseData twice on one
	 * instance adds the second batch after the first.
	 */
	private List<FetchedActiveTopic> topics;

	public ActiveTopicListParser() {
		topics = new ArrayList<FetchedActiveTopic>();
	}

	@Override
	public Object getParsedResult() {
		return getTopics();
	}

	@Override
	protected void parseData(String data) throws JSONException {
		JSONArray json = new JSONArray(data);
		int length = json.length();
		for (int i = 0; i < length; i++) {
			ActiveTopicParser parser = new ActiveTopicParser();
			// getString turns the array element back into JSON text for the single-topic parser.
			parser.parseData(json.getString(i));
			topics.add(parser.getTopic());
		}
	}

	public List<FetchedActiveTopic> getTopics() {
		return topics;
	}
}
