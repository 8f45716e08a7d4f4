/*
 * Reads the reply of the sign-in request into a DailyBonusCheckDoneModel. The mere presence of a
 * "sign_info" object counts as a successful sign-in.
 */
package cn.dradaria.neoshare.network.dailybonus.parse;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyBonusStatusParser extends JsonBaseParser {

	private DailyBonusCheckDoneModel model;

	@Override
	public Object getParsedResult() {
		return getModel();
	}

	@Override
	protected void parseData(String response) throws JSONException {
		final JSONObject respObject = new JSONObject(response);
		// A new model is made on each parse, so getModel() returns null only before the first
		// parse.
		model = new DailyBonusCheckDoneModel();
		JSONObject signedObject = respObject.optJSONObject("sign_info");
		// Without "sign_info", isSign and the three experience fields are not set.
		if (signedObject != null) {
			model.isSign = true;
			model.todayExperience = signedObject.optInt("today_experience");
			model.continuitySignTask = signedObject.optInt("continuity_sign_task");
			model.continuitySignTaskExperience = signedObject.optInt("continuity_sign_task_experience");
		}
		
		// Read with optInt, so a missing key gives 0.
		model.currentTime = respObject.optInt("current_time");
	}
	
	public DailyBonusCheckDoneModel getModel(){
		return model;
	}
}
