/*
 * Reads which contact methods an account has bound from a JSON body, producing an AccountBindInfo
 * whose phone number and email are set and marked bound when present.
 */
package cn.dradaria.neoshare.network.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.AccountBindInfo;

import org.json.JSONObject;

public class ProfileParser extends JsonBaseParser {

	private AccountBindInfo profile;

	@Override
	public Object getParsedResult() {
		return getProfile();
	}

	@Override
	public void parseData(String data) {
		JSONObject json;
		try {
			json = new JSONObject(data);
			// Assigned after the JSON parses, so a body that is not JSON leaves profile at its
			// previous value, null on a new parser.
			profile = new AccountBindInfo();
			
			// A field counts as bound only if present, non-empty and not the text "null" in any
			// letter case.
			if (json.has("number") 
					&& !TextUtils.isEmpty(json.getString("number"))
					&& !"null".equalsIgnoreCase(json.getString("number"))) {
				profile.markPhoneBound();
				profile.setPhone(json.getString("number"));
			}
			
			if (json.has("email")
					&& !TextUtils.isEmpty(json.getString("email"))
					&& !"null".equalsIgnoreCase(json.getString("email"))) {
				profile.markEmailBound();
				profile.setEmail(json.getString("email"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public AccountBindInfo getProfile() {
		return profile;
	}

}
