/*
 * Asks the withdrawal account endpoint for a user's wallet summary, sending the stored token and
 * the given user id. WalletSummaryParser turns the reply into an ApiResponse<WithdrawDepositInfo>,
 * so the callback receives the result code along with the data.
 */
package cn.dradaria.neoshare.network.request4;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.parser2.WalletSummaryParser;
import cn.dradaria.neoshare.sell.model.WithdrawDepositInfo;

public class WalletSummaryRequest extends ParamsRequest<ApiResponse<WithdrawDepositInfo>> {
	
	public  WalletSummaryRequest(String userId, ResultCallback<ApiResponse<WithdrawDepositInfo>> listener) {
        super(ApiUrls.withdrawalAccountUrl(), listener);

        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
		addStringParam("user_id", userId);
        applyParams();  
    }

	@Override
	protected ResultParser<ApiResponse<WithdrawDepositInfo>> createParser() {
		// Every call returns a new parser, so no summary cached by getSummary carries over between
		// responses.
		return new WalletSummaryParser();
	}

}
