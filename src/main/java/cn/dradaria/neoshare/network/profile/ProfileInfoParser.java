/*
 * Reads a profile info JSON object into a Counters instance, exposed through getCounters and
 * getParsedResult. When the body is not valid JSON it logs the error instead of throwing.
 */
package cn.dradaria.neoshare.network.profile;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.Counters;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfoParser extends JsonBaseParser {
	private static final String TAG = ProfileInfoParser.class.getSimpleName();
	private Counters counters;

	@Override
	public Object getParsedResult() {		
		return getCounters();
	}

	public Counters getCounters() {
		return counters;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		NeoLog.debug(TAG, "parseData:" + data);
		// Made before the try, so a bad body still yields a Counters with default values.
		counters = new Counters();
		try {
			JSONObject obj = new JSONObject(data);
			// Each counter uses optInt, so a missing or unparsable key leaves 0 rather than
			// causing a failure.
			counters.fansCount = obj.optInt("authState");
			counters.followingCount = obj.optInt("image");
			counters.postCount = obj.optInt("nickName");
			counters.likeCount = obj.optInt("certifyDescription");
			counters.commentCount = obj.optInt("photo");
			counters.shareCount = obj.optInt("fans");
			counters.title = obj.optString("bind_url");

		} catch (JSONException e) {
			NeoLog.error(TAG, e.toString());
			e.printStackTrace();
		}

	}

}
