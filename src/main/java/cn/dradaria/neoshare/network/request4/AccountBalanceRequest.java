/*
 * Requests the signed-in user's income summary from the income endpoint, sending the stored token
 * and user id. AccountBalanceParser turns the response into the IncomeModel handed back for the
 * callback.
 */
package cn.dradaria.neoshare.network.request4;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.parser2.AccountBalanceParser;
import cn.dradaria.neoshare.sell.model.IncomeModel;
import cn.dradaria.neoshare.utils.NeoLog;

public class AccountBalanceRequest extends ApiRequest{
	
	private final String tag = AccountBalanceRequest.class.getSimpleName();
	
	@Override
	protected Object parseResponse(String response) {
		return parseBalance(response);
	}

	public AccountBalanceRequest(ResultCallback<IncomeModel> resultCallback) {
		super(ApiUrls.myIncomeUrl(),resultCallback);
        RequestParams requestParams = new RequestParams();
        // Both parameters are read from AccountPrefs with the application context, so the request
        // always targets whichever account is currently stored.
        requestParams.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        requestParams.put("user_id", AccountPrefs.getAppUid(XApplication.getContext()));
        setParams(requestParams);
	}

	protected IncomeModel parseBalance(String response) {
		// A new parser is used for each response. getBalance is read after the raw response is
		// passed in, and it returns null when the body was empty.
		NeoLog.debug(tag, response);
		AccountBalanceParser parser = new AccountBalanceParser();
		parser.onRawResponse(response);
		return parser.getBalance();
	}

}
