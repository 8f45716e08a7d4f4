/*
 * Parses the monthly sign-in history into a DailyBonusCheckHistory of two flag arrays and a
 * timestamp. Each flag is 1 where the server listed a matching value.
 */
package cn.dradaria.neoshare.network.dailybonus.parse;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckHistory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyBonusParser  extends JsonBaseParser{
	private DailyBonusCheckHistory bonusInfo;
	@Override
	public Object getParsedResult() {
		return getBonusInfo();
	}

	@Override
	protected void parseData(String response) throws JSONException {
		super.parseData(response);
		final JSONObject jsonObject = new JSONObject(response);
		bonusInfo = new DailyBonusCheckHistory();
		JSONArray continuityArray = jsonObject.optJSONArray("continuity_list");
		if (continuityArray != null && continuityArray.length() > 0) {
			// Each of the three recognised values in "continuity_list" sets one slot, and all
			// other values are ignored. For [10000025, 10000026] the map becomes {0, 1, 1}.
			int[] map = new int[3];
			for (int i = 0; i < continuityArray.length(); i++) {
				int type = continuityArray.optInt(i);
				if (type == 10000024) {
					map[0] = 1;
				} else if (type == 10000025) {
					map[1] = 1;
				} else if (type == 10000026) {
					map[2] = 1;
				}
			}
			// An absent or empty list leaves checkContinuityMap untouched on the new model.
			bonusInfo.checkContinuityMap = map;
		}
		
		JSONArray signArray = jsonObject.optJSONArray("sign_list");
		if (signArray != null && signArray.length() > 0) {
			// one flag per day of the month; the list holds 1-based day numbers
			int[] doneMap = new int[31];
			for (int i = 0; i < signArray.length(); i++) {
				int type = signArray.optInt(i);
				if(type >= 1 && type <= 31){
					// For a sign_list of [1, 15, 32], slots 0 and 14 become 1, and 32 is dropped
					// by the range check.
					doneMap[type - 1] = 1;
				}
			}
			bonusInfo.checkDoneDayMap = doneMap;
		}
		// 0 when "current_time" is missing.
		bonusInfo.timeStamp = jsonObject.optLong("current_time");
	}

	public DailyBonusCheckHistory getBonusInfo() {
		return bonusInfo;
	}

	
}
