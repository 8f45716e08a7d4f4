/*
 * Extracts the "status" string from a JSON object response. A body that is not a JSON object
 * leaves status unchanged, which is null if nothing parsed before.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser extends JsonBaseParser{

	String status;
	
	@Override
	public Object getParsedResult() {
		return getStatus();
	}
	
	public String getStatus() {
		return status;
	}
	
	
	@Override
	protected void parseData(String jsonStr) throws JSONException {
		try {
			
			JSONObject json = new JSONObject(jsonStr);
			// A missing "status" key gives an empty string, not null.
			status = json.optString("status");
			
		} catch (JSONException e) {
		}
	}

}
