/*
 * Posts the stored app token id, read from AccountPrefs, to the resend-message URL. parseResponse
 * goes through parseBody, which ignores the body and returns null, so the Void callback receives
 * no value.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class TokenRequest extends ApiRequest {

	public TokenRequest(ResultCallback<Void> callback) {
		super(ApiUrls.resendMessageUrl(), callback);
		RequestParams params = new RequestParams();
		params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
		setParams(params);
	}

	protected Void parseBody(String body) {
		return null;
	}

	@Override
	protected Object parseResponse(String response) {
		return parseBody(response);
	}

}
