/*
 * Parses a profile detail body as a JSON object and passes it to AwardPostList.fromJson, keeping
 * the result for getAwardPostList and getParsedResult; a malformed body throws JSONException to
 * the caller.
 */
package cn.dradaria.neoshare.network.profile;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.AwardPostList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetailParser extends JsonBaseParser {
	private AwardPostList awardPostList;

	@Override
	public Object getParsedResult() {		
		return getAwardPostList();
	}

	@Override
	protected void parseData(String data) throws JSONException {
		super.parseData(data);
		JSONObject obj = new JSONObject(data);
		awardPostList = AwardPostList.fromJson(obj);
	}

	public AwardPostList getAwardPostList() {
		return awardPostList;
	}
}
