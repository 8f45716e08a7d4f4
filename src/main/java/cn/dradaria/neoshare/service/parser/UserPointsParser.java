/*
 * Fills a UserPoints from a JSON object with level-up state, level, medal URL and name, credit and
 * wealth. A fresh object is created on each call, and a JSONException keeps the fields set so far.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.profile.model.UserPoints;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPointsParser extends JsonBaseParser {

	private UserPoints userPoints;

	@Override
	public Object getParsedResult() {

		return getUserPoints();
	}

	/**
	 * @return the userPoints
	 */
	public UserPoints getUserPoints() {
		return userPoints;
	}

	@Override
	public void parseData(String data) {
		userPoints = new UserPoints();
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject.has("isLevelUp")) {
				// Any value other than the exact string "0" counts as a level-up, including
				// "false" or an empty string.
				boolean isLevelUP = !jsonObject.getString("isLevelUp").equals(
						"0");
				userPoints.setLevelUp(isLevelUP);
			}
			if (jsonObject.has("level")) {
				userPoints.setLevel(jsonObject.getString("level"));
			}
			if (jsonObject.has("url")) {
				userPoints.setMetalUrl(jsonObject.getString("url"));
			}
			if (jsonObject.has("medal_name")) {
				userPoints.setMetalName(jsonObject.getString("medal_name"));
			}
			if (jsonObject.has("credit")) {
				userPoints.setCredit(jsonObject.getInt("credit"));
			}
			if (jsonObject.has("credit_description_url")) {
				userPoints.setCreditDescUrl(jsonObject
						.getString("credit_description_url"));
			}
			// optInt gives 0 when "wealth" is missing or not a number.
			userPoints.setWealth(jsonObject.optInt("wealth"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
