/*
 * Decides whether a server reply reports success: true only for a JSON object whose int code is 0
 * and which also has a message; null, empty or malformed text gives false.
 */
package cn.dradaria.upgrade.model;

import android.text.TextUtils;

import cn.dradaria.upgrade.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResponse {

	public static boolean isSuccess(String jsonString) {
		boolean result = false;

		if (jsonString == null || TextUtils.isEmpty(jsonString)) {
			Logger.error("ReportResponse", "Json Null or Empty!!!");
			return result;
		}
		try {
			JSONObject o = new JSONObject(jsonString);
			int code = o.getInt("code");
			// getString throws when message is absent, so an object with code 0 but no message
			// yields false.
			String message = o.getString("message");
			Logger.warn("ReportResponse", "response message:" + message);
			if (code == 0) {
				result = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("ReportResponse", "ParseJson Error!!!");
		}

		return result;
	}
}
