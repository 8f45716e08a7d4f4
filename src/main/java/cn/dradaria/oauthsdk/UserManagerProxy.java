/*
 * Validates a client id and access token, then asks NetApis for either the open profile or the
 * full profile and reports the outcome to an OAuthUseInfoCallBack. Both public entry points run
 * the same check first, so an empty id or token throws IllegalArgumentException on the caller's
 * thread before any request is sent. Each request method builds an ordered parameter map and
 * passes an anonymous listener. The listener turns a null response into a "network_error"
 * OAuthError and a nonzero code into an OAuthError carrying that code and the server message.
 * Otherwise it fills a UserInfo from named response fields.
 */
package cn.dradaria.oauthsdk;

import android.text.TextUtils;

import cn.dradaria.oauthsdk.api.NetApis;
import cn.dradaria.oauthsdk.api.NetResponse;
import cn.dradaria.oauthsdk.api.NetResponseListener;
import cn.dradaria.oauthsdk.response.OAuthUseInfoCallBack;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户信息获取的代理类
 */

public class UserManagerProxy implements IUserInfoManager {

	
	@Override
	public void getUserOpenInfo(String clientId, String token, OAuthUseInfoCallBack listener) {
		// Bad arguments surface here as an exception, not through the callback, because the check
		// runs before openInfo is reached.
		checkUserParams(clientId, token);
		openInfo(clientId, token, listener);
		
	}

	@Override
	public void getUserInfo(String clientId, String token, OAuthUseInfoCallBack listener) {
		checkUserParams(clientId, token);
		userInfo(clientId, token, listener);
	}
	/**
	 * 检查用户信息请求的参数
	 */
	private void checkUserParams(String clientId, String token) {
		
		// TextUtils.isEmpty treats both null and "" as empty, so either fails the check.
		if(TextUtils.isEmpty(clientId)){
			throw new IllegalArgumentException("client_id is null");
		}
		if(TextUtils.isEmpty(token)){
			throw new IllegalArgumentException("accesstoken is null");
		}
	}
	
	/**
	 * 第三方应用需要的用户信息
	 */
	private void openInfo(String clientId, String token,
			final OAuthUseInfoCallBack callBack) {
		// LinkedHashMap keeps client_id ahead of access_token in iteration order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("client_id", clientId);
		params.put("access_token", token);
		NetApis.getInstance().getOpenUserInfo(new NetResponseListener<NetResponse>() {

			@Override
			public void onResult(NetResponse result) {
				if (result == null) {
					OAuthError error = new OAuthError("network_error", "network_error");
					callBack.onError(error);
					return;
				}
				int code = result.getCode();
				// Any nonzero code is treated as failure; e.g. code 401 becomes an OAuthError
				// whose first field is "401" and whose second is the response message.
				if (result.getCode() != 0) {
					String errorMsg = result.getMessage();
					OAuthError error = new OAuthError(String.valueOf(code), errorMsg);
					callBack.onError(error);
					return;
				}
				// The String casts throw ClassCastException if a field holds another type; that,
				// or any other exception in this block including one from onUserInfo, ends in a
				// "json exception" error.
				try {
					UserInfo info = new UserInfo();
					info.setOpenId((String)result.get("openId"));
					info.setNickName((String)result.get("nickname"));
					info.setAvatar((String)result.get("avatar"));
					callBack.onUserInfo(info);
				} catch (Exception e) {
					e.printStackTrace();
					OAuthError error = new OAuthError("json exception", "json exception");
					callBack.onError(error);
				}
				
			}
		}, params);
	}
	
	/**
	 * Same flow as openInfo, but it calls getUserInfo and also copies email and mobile.
	 */
	private void userInfo(String clientId, String token,
			final OAuthUseInfoCallBack callBack) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("client_id", clientId);
		params.put("access_token", token);
		NetApis.getInstance().getUserInfo(new NetResponseListener<NetResponse>() {

			@Override
			public void onResult(NetResponse result) {
				if (result == null) {
					OAuthError error = new OAuthError("network_error", "network_error");
					callBack.onError(error);
					return;
				}
				int code = result.getCode();
				if (result.getCode() != 0) {
					String errorMsg = result.getMessage();
					OAuthError error = new OAuthError(String.valueOf(code), errorMsg);
					callBack.onError(error);
					return;
				}
				try {
					UserInfo info = new UserInfo();
					info.setOpenId((String)result.get("openId"));
					info.setNickName((String)result.get("nickname"));
					info.setAvatar((String)result.get("avatar"));
					// Only this full-profile path reads email and mobile; openInfo leaves them
					// unset.
					info.setEmail((String)result.get("email"));
					info.setMobile((String)result.get("mobile"));
					
					callBack.onUserInfo(info);
				} catch (Exception e) {
					e.printStackTrace();
					OAuthError error = new OAuthError("json exception", "json exception");
					callBack.onError(error);
				}
				
			}
		}, params);
	}
}
