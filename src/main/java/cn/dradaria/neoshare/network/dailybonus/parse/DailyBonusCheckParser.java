/*
 * Turns the sign-in check reply into a DailyBonusCheckDoneModel. It holds the signed flag, an
 * optional recommended object with streak counts, today's sign details when signed, and the
 * expected experience.
 */
package cn.dradaria.neoshare.network.dailybonus.parse;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyBonusCheckParser extends JsonBaseParser{
	/**
	 * Null until parseData runs; each parse replaces it with a fresh model.
	 */
	private DailyBonusCheckDoneModel model;
	@Override
	public Object getParsedResult() {
		return getModel();
	}

	@Override
	protected void parseData(String response) throws JSONException {
		final JSONObject respObject = new JSONObject(response);
		model = new DailyBonusCheckDoneModel();

		int is_sign = respObject.optInt("is_sign");
		// Only an is_sign of exactly 1 counts as signed; 0, a missing key or any other number
		// gives false.
		if(is_sign  == 1){
			model.isSign = true;
		}else{
			model.isSign = false;
		}
		JSONObject recomended = respObject.optJSONObject("recommend_object");
		if(recomended != null){
			model.recommendName = recomended.optString("name");
			model.recommendCover = recomended.optString("cover");
			model.recommendObjectId = recomended.optInt("objectId");
			model.recommendObjectType = recomended.optInt("objectType");
			model.recommendShowType = recomended.optInt("showType");
			// Both streak counts are read from inside "recommend_object", so they are not set when
			// that object is absent.
			model.continuitySignDays = recomended.optInt("continuitySignDays");
			model.continuityLoginDays = recomended.optInt("continuityLoginDays");
		}
		if(model.isSign){
			JSONObject signedObject = respObject.optJSONObject("sign_info");
			if(signedObject != null){
				model.todayExperience =signedObject.optInt("today_experience");
				model.continuitySignTask =signedObject.optInt("continuity_sign_task");
				model.continuitySignTaskExperience =signedObject.optInt("continuity_sign_task_experience");
			}
		}
		// Read in every case, whether signed or not; 0 when the key is missing.
		model.expectExperience = respObject.optInt("expect_experience");
	}

	public DailyBonusCheckDoneModel getModel(){
		return model;
	}
	
}
