/*
 * Converts a JSON array of circle objects into CircleItem entries. Each entry pairs a Circle with
 * a CircleUser that records a role for that circle. Unlike most of the sibling parsers, parseData
 * lets JSONException reach the caller.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleListParser extends JsonBaseParser{
	List<CircleItem> circleItems;
	@Override
	public Object getParsedResult() {
		return getCircleItems();
	}

	@Override
	public void parseData(String data) throws JSONException {
		JSONArray jsonArray = new JSONArray(data);
		int len = jsonArray.length();
		// An empty array leaves circleItems unassigned, so getCircleItems returns null or the list
		// from an earlier call.
		if(len > 0) {
			circleItems = new ArrayList<CircleItem>();
			for(int i = 0; i < len; i++) {
				circleItems.add(parseCircleItem(jsonArray.getJSONObject(i)));
			}
		}
		
	}
	public List<CircleItem> getCircleItems() {
		return circleItems;
	}
	 
	private CircleItem parseCircleItem(JSONObject jsonObject) throws JSONException {
		CircleItem item = new CircleItem();
		Circle circle = new Circle();
		CircleUser user = new CircleUser();
		user.setRole(4);
		circle.setCircleId(jsonObject.optString("id"));
		circle.setName(jsonObject.optString("name"));
		circle.setTotalUserCount(jsonObject.optInt("user_count"));
		circle.setTotalTopicCount(jsonObject.optInt("subject_count"));
		circle.setCover(jsonObject.optString("cover"));
		circle.setLastUpdateTime(jsonObject.optLong("update_time"));
		// optInt gives 0 when "role" is missing. The user is given the same "id" as the circle so
		// the two stay linked.
		user.setRole(jsonObject.optInt("role"));
		user.setCircleId(jsonObject.optString("id"));
		item.setCircle(circle);
		item.setUser(user);
		return item;
	}
}
