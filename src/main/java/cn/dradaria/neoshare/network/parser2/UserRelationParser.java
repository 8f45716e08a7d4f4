/*
 * Reads one JSON object of integer relation flags into a UserRelation, mapping each server key to
 * a setter. getParsedResult returns that object.
 */
package cn.dradaria.neoshare.network.parser2;

import android.text.TextUtils;

import cn.dradaria.neoshare.message.model.UserRelation;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRelationParser extends JsonBaseParser {

	private UserRelation relation;

	@Override
	public Object getParsedResult() {
		return getRelation();
	}

	public UserRelation getRelation() {
		return relation;
	}

	@Override
	protected void parseData(String body) throws JSONException {
		// A null or empty body leaves relation null instead of creating an object with every field
		// at 0.
		if (!TextUtils.isEmpty(body)) {
			relation = new UserRelation();
			JSONObject json = new JSONObject(body);
			// optInt turns a missing or non-numeric key into 0.
			relation.setWhiteUser(json.optInt("is_white_user"));
			relation.setSilence(json.optInt("is_silence"));
			relation.setSilenceDest(json.optInt("is_silence_dest"));
			relation.setOnBlackList(json.optInt("is_on_blacklist"));
			relation.setOnBlackListDest(json.optInt("is_on_blacklist_dest"));
			relation.setRelation(json.optInt("relation"));
			// user_wealth is stored as the balance, and below, deduct_count is stored as the
			// price.
			relation.setBalance(json.optInt("user_wealth"));
			relation.setDeduct(json.optInt("is_deduct"));
			relation.setPrice(json.optInt("deduct_count"));
		}
	}

}
