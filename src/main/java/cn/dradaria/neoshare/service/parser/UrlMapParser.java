/*
 * Builds a map from "detail_id,uuid" keys to real URLs out of a JSON array. Entries that lack any
 * of the three fields, or whose real_url is the text "null" in any case, are skipped.
 */
package cn.dradaria.neoshare.service.parser;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlMapParser extends JsonBaseParser {

	private Map<String, String> urlMap;
	
	@Override
	public Object getParsedResult() {
		return this.urlMap;
	}

	@Override
	public void parseData(String data) throws JSONException {
		urlMap = new HashMap<String, String>();
		JSONArray jsonArray = new JSONArray(data);
		for (int i = 0, len = jsonArray.length(); i < len; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String detailId = jsonObject.optString("detail_id");
			String uuid = jsonObject.optString("uuid");
			String realUrl = jsonObject.optString("real_url");
			if (!TextUtils.isEmpty(detailId) && !TextUtils.isEmpty(uuid) && 
					!TextUtils.isEmpty(realUrl) &&
					!realUrl.equalsIgnoreCase("null")) {
				// For detail_id "12" and uuid "ab" the key is "12,ab"; a later entry with the same
				// pair overwrites the earlier URL.
				String key = detailId + ","+ uuid;
				urlMap.put(key, realUrl);
			}
		}
	}

}
