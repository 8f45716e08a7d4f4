/*
 * Base for the JSON parsers: onRawResponse reads the response's code, message, silence flag and
 * data, then hands the data text to parseData, which subclasses override together with
 * getParsedResult. Code 900010, and code 2011 with silence set, send a broadcast and return before
 * any data is parsed.
 */
package cn.dradaria.neoshare.service.parser;

import android.util.Log;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.http.BaseResponse2;
import cn.dradaria.neoshare.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBaseParser extends BaseResponse2 {

	protected final String dataKey = "data";
	protected final String codeKey = "code";
	protected final String silenceKey = "is_silence_me";
	protected final String messageKey = "message";
	
	private int silenceMe=-1; //1 是，0 否

	@Override
	public final void onRawResponse(String e) {
		LogUtil2.logErrorTag(tag, "JsonBaseParser parse:" + e);
		try {
			JSONObject json = new JSONObject(e);
			if (json.has(codeKey)) {
				// getString turns a numeric code into text, so 0 and "0" both count as success.
				String code = json.getString(codeKey);
				// result code 1 marks a successful response
				if ("0".equals(code)) {
					setResultCode(1);
				}

				if (getErrorCode() != 1) {
					setErrorCode(code);
					setMessage(json.optString(messageKey));
					// silenceMe stays -1 when the key is absent, so code 2011 alone sends no
					// broadcast.
					if(json.has(silenceKey)){
						silenceMe = json.getInt(silenceKey);
					}
					
					if("900010".equals(code)){
						if (!AccountPrefs.isAppUidDefault(XApplication
								.getContext())) {
							Log.e(tag," JsonBaseParser parse SECRET_KEY_EXPIRE ");
							CommonUtils.sendTokenErrorBroadcast(XApplication
									.getContext(), "fetch_dynamic_recommend_circle");
						}
						return;
					}else if("2011".equals(code)&&1==silenceMe){
						CommonUtils.sendAccountBlockBroadcast(XApplication
								.getContext());
						return;
					}
				}

				if (json.has(dataKey)) {
					// payload is inherited; getString turns a nested object or array into JSON
					// text, which parseData parses again.
					payload = json.getString(dataKey);
					parseData(payload);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public void parseData(String data) throws JSONException {
		
	}
	
	public Object getParsedResult() {
		return getErrorCode();
	
	}
	/**
	 * The raw "data" string of the last response, or null when it had none.
	 */
	public String getData() {
		return payload;
	}

	public int getSilenceMe(){
		return silenceMe;
	}
}
