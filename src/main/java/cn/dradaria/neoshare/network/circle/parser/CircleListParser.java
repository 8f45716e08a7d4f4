/*
 * Maps a JSON array of circles into CircleItem objects, each with a Circle and a CircleUser, using
 * opt getters so missing keys become empty strings or 0 instead of throwing.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleListParser extends JsonBaseParser {
	private List<CircleItem> circles;

	@Override
	public Object getParsedResult() {
		return getCircles();
	}

	@Override
	public void parseData(String data) throws JSONException {
		JSONArray json = new JSONArray(data);
		int length = json.length();
		// An empty array leaves circles unassigned, so getCircles returns null until a non-empty
		// parse.
		if (length > 0) {
			circles = new ArrayList<CircleItem>();
			for (int i = 0; i < length; i++) {
				CircleItem item = parseCircle(json.getJSONObject(i));
				circles.add(item);
			}
		}
	}

	public List<CircleItem> getCircles() {
		return circles;
	}

	private CircleItem parseCircle(JSONObject json) throws JSONException {
	    CircleItem item = new CircleItem();
	    Circle circle = new Circle();
        CircleUser user = new CircleUser();
        user.setRole(4);
		circle.setCircleId(json.optString("id"));
		circle.setName(json.optString("name"));
		circle.setTotalUserCount(json.optInt("user_count"));
		circle.setTotalTopicCount(json.optInt("subject_count"));
		circle.setCover(json.optString("cover"));
		circle.setLastUpdateTime(json.optLong("update_time"));
		// optInt returns 0 when role is missing, so the user's final role is the entry's role
		// value or 0, replacing the 4 set above.
		user.setRole(json.optInt("role"));
		// The user carries the circle id, so the role belongs to this circle.
		user.setCircleId(json.optString("id"));
		item.setCircle(circle);
		item.setUser(user);
		return item;
	}
}
