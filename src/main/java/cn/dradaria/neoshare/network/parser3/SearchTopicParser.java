/*
 * Parses the "subjects" array of a topic search response into CircleTopic objects. parseData
 * creates a fresh list and hands each element to parseTopic. parseTopic fills the text fields with
 * optString, which gives an empty string when a key is absent, turns relative cover paths into
 * full URLs and maps subject_type onto the CircleTopicType enum. JSONException is not caught here
 * and reaches the caller.
 */
package cn.dradaria.neoshare.network.parser3;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTopicParser extends JsonBaseParser {
	List<CircleTopic> topics;

	@Override
	public Object getParsedResult() {
		return getTopics();
	}

	public List<CircleTopic> getTopics() {
		return topics;
	}

	@Override
	protected void parseData(String json) throws JSONException {
		JSONArray items;
		items = new JSONObject(json).getJSONArray("subjects");
		// topics is assigned only after "subjects" has been found, so a response without that key
		// leaves the previous value in place (null on a fresh parser).
		topics = new ArrayList<CircleTopic>();
		int count = items.length();
		for (int i = 0; i < count; i++) {
			topics.add(parseTopic(items.getJSONObject(i)));
		}

	}

	private CircleTopic parseTopic(JSONObject json) throws JSONException {
		CircleTopic item = new CircleTopic();
		item.setTopicId(json.optString("id"));
		item.setName(json.optString("name"));
		item.setMasterCircleId(json.optString("circle_id"));
		item.setMasterCircleName(json.optString("circle_name"));
		if (json.has("cover")) {
			String coverUrl = json.getString("cover").trim();
			// A cover that does not start with "http" counts as relative, so " a/b.jpg " is
			// trimmed and becomes ApiUrls.circleImageUrl() + "a/b.jpg".
			if (!coverUrl.startsWith("http")
					&& !coverUrl.startsWith("https")) {
				coverUrl = ApiUrls.circleImageUrl() + coverUrl;
			}
			item.setCover(coverUrl);
		}
		NeoLog.debug("SearchTopicListParser", item.getCover());
		// A missing user count or create time defaults to 0.
		item.setTotalUserCount(json.optInt("user_count", 0));
		item.setCreateTime(json.optLong("create_time", 0));
		// subject_type is used as an ordinal into CircleTopicType, so a missing key gives 0 and a
		// value outside the enum range leaves the type unset.
		int type = json.optInt("subject_type");
		CircleTopic.CircleTopicType[] types = CircleTopic.CircleTopicType.values();
		if (type >= 0 && type < types.length) {
			item.setType(types[type]);
		}
		return item;
	}

}
