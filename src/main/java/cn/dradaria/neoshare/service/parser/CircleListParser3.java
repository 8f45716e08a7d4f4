/*
 * Builds a list of CircleMemberInfo from a JSON array, one per element, each given the circle id
 * passed to the constructor; parseData must run before getParsedResult, which returns null until
 * then.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.circle.model.CircleMemberInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CircleListParser3 extends JsonBaseParser {

	private List<CircleMemberInfo> circles;

	private String circleId;

	public CircleListParser3(String circleId) {
		this.circleId = circleId;
	}

	@Override
	public Object getParsedResult() {
		return circles;
	}

	@Override
	public void parseData(String data) throws JSONException {
		circles = new ArrayList<CircleMemberInfo>();
		JSONArray array = new JSONArray(data);
		int len = array.length();
		for (int i = 0; i < len; i++) {
			circles.add(CircleMemberInfo.fromJson(array.getJSONObject(i),
					circleId));
		}
	}
}
