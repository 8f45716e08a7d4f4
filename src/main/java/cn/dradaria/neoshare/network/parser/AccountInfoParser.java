/*
 * Turns a login response body into an ApiResponse carrying an AccountInfo with its nested User.
 * parseData reads each field leniently and stores the wrapped result. getParsedResult and
 * getAccountInfo hand that result out, falling back to a response built only from the result and
 * error codes when no account data was parsed.
 */
package cn.dradaria.neoshare.network.parser;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoParser extends JsonBaseParser {

	private static final String TAG = AccountInfoParser.class.getSimpleName();
	private ApiResponse<AccountInfo> accountInfo;

	@Override
	public Object getParsedResult() {
		return getAccountInfo();
	}

	/**
	 * Lazily builds the code-only response and caches it, so every later call returns that same
	 * object until parseData replaces it.
	 */
	public ApiResponse<AccountInfo> getAccountInfo() {
		if (accountInfo == null) {
			accountInfo = new ApiResponse<>(getResultCode(), getErrorCode());
		}
		return accountInfo;
	}

	@Override
	public void parseData(String data) throws JSONException {
		NeoLog.info(TAG, "parseData");
		AccountInfo info = new AccountInfo();
		JSONObject json = new JSONObject(data);
		User user = new User();

		// The optString, optInt and optBoolean calls never throw on a missing key: absent text
		// becomes "", absent numbers 0 and an absent is_bind false.
		user.setUserId(json.optString("id"));
		user.setName(json.optString("name"));
		user.setNickname(json.optString("nickname"));
		user.setSign(json.optString("signature"));
		user.setAvatarUrl(json.optString("avatar"));
		user.setSex(json.optString("sex"));
		user.setLevel(json.optInt("title_type"));
		user.setFollowers(json.optInt("follow_count"));
		user.setFans(json.optInt("fans_count"));
		info.setUser(user);

		// 如遇到非空字段缺失几个，暂时当成空处理
		info.setTokenId(json.optString("token_id"));
		info.setAccessKey(json.optString("access_key"));
		info.setSecretKey(json.optString("secret_key"));
		info.setBound(json.optBoolean("is_bind"));

		// Overwrites any cached code-only response, so getAccountInfo returns the parsed account
		// after this point.
		accountInfo = new ApiResponse<>(getResultCode(), info);
	}
}
