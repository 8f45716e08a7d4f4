/*
 * Wraps the server's JSON reply as a code, a message and an optional "response" object. It also
 * supplies local error codes when the body is empty or not JSON.
 */
package cn.dradaria.oauthsdk.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetResponse {

	public NetResponse(int code) {
		mCode = code;
	}
	
	public NetResponse(int code, String message) {
		mCode = code;
		mMessage = message;
	}
	
	/**
	 * Fields missing from the JSON keep their defaults: code 0, and a null message and payload. A
	 * type error stops the reading of any later fields.
	 */
	public NetResponse(JSONObject result) {
		try {
			if(result.has("code")) {
				setCode(result.getInt("code"));
			}
			if(result.has("message")) {
				setMessage(result.getString("message"));
			}
			if(result.has("response")) {
				setResponse(result.getJSONObject("response"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * There are three outcomes. Empty or null text gives code -1, and text that is not a JSON
	 * object gives -2. A JSON object without "code" gives null, so callers must check for null.
	 */
	public static NetResponse parse(String result) {
		NetResponse response = null;
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject resultObj = new JSONObject(result);
				if(resultObj.has("code")) {
					response = new NetResponse(resultObj);
				} 
			} catch (Exception e) {
				e.printStackTrace();
				response = new NetResponse(-2, "ERROR_DATA_FORMAT_INCORRECT");
			}
		} else {
			response = new NetResponse(-1, "ERROR_NETWORK_UNAVAILABLE");
		}
		return response;
	}
	
	/**
	 * Returns null when there is no payload or the key is absent; values come back as raw JSON
	 * types.
	 */
	public Object get(String key) {
		Object obj = null;
		if (mResponse != null) {
			try {
				if(mResponse.has(key)) {
					obj = mResponse.get(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	private int mCode;
	private String mMessage;
	private JSONObject mResponse;

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public JSONObject getResponse() {
		return mResponse;
	}

	public void setResponse(JSONObject response) {
		this.mResponse = response;
	}
}
