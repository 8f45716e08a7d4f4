/*
 * Maps a JSON object to a UserGrantSigningInfo, taking the sign status from "is_auth" and the
 * ungranted count from "unsale_count". Both fall back to 0 when missing.
 */
package cn.dradaria.neoshare.network.parser4;

import android.text.TextUtils;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.share.model.UserGrantSigningInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GrantSigningParser extends JsonBaseParser {

	private UserGrantSigningInfo signingInfo;
	
	@Override
	public Object getParsedResult() {
		return getSigningInfo();
	}

	public UserGrantSigningInfo getSigningInfo() {
		return signingInfo;
	}

	@Override
	protected void parseData(String jsonStr) throws JSONException {
		// With a null or empty body, signingInfo stays null, so getSigningInfo returns null rather
		// than an empty object.
		if (!TextUtils.isEmpty(jsonStr)) {
			signingInfo = new UserGrantSigningInfo();
			JSONObject obj = new JSONObject(jsonStr);
			signingInfo.setSignStatus(obj.optInt("is_auth"));
			signingInfo.setUngrantCount(obj.optInt("unsale_count"));
		}
	}
	
}
