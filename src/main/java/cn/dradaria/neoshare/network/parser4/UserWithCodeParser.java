/*
 * Produces a map holding the result code under "code" and, when the JSON "users" array is
 * non-empty, its first user under "user". If getResultMap runs before parseData, the map holds
 * only the error code under "code".
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.UserParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWithCodeParser extends JsonBaseParser {
	private static final String TAG = UserWithCodeParser.class
			.getSimpleName();
	private User user;
	/**
	 * Null until parseData or getResultMap creates it; getResultMap returns this map itself, so
	 * callers share it.
	 */
	private Map<String,Object> data2;
	
	
	@Override
	public Object getParsedResult() {
		return getResultMap();
	}



	public Map<String, Object> getResultMap() {
		if(data2 == null){
			data2 = new HashMap<String,Object>();
			data2.put("code", getErrorCode());
		}
		return data2;
	}



	@Override
	protected void parseData(String str) throws JSONException {
		try {

			NeoLog.d(TAG, "str: " + str);
			// The map is created before the body is parsed, so even malformed JSON leaves a map
			// holding the code as a string; a result code of 1 is stored as "1".
			data2 = new HashMap<String,Object>();
			data2.put("code",""+ getResultCode());
			JSONObject json = new JSONObject(str);
			if (json.has("users")) {
				JSONArray array = json.getJSONArray("users");
				// Only element 0 is read; any further users in the array are ignored.
				if (array != null && array.length() > 0) {
					UserParser parser = new UserParser();

					// getJSONObject throws if the first element is not an object. The catch logs
					// it, and the map keeps just "code".
					JSONObject object = array.getJSONObject(0);
					parser.parseData(object.toString());
					user = parser.getUser();
					data2.put("user", user);
				}
				
			}
			
		} catch (Exception e) {
			NeoLog.e(TAG, "UserListParser e= " + e.getMessage());
		}
	}
	
}
