/*
 * Requests a page of withdrawal records for a user from the withdrawal log endpoint.
 * WithdrawalListParser delivers them wrapped in an ApiResponse that carries the result and error
 * codes.
 */
package cn.dradaria.neoshare.network.request4;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.parser2.WithdrawalListParser;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;

import java.util.List;

public class WithdrawalListRequest extends ParamsRequest<ApiResponse<List<WithdrawDepositRecord>>>{
	
	public  WithdrawalListRequest(String userId,String sinceId, ResultCallback<ApiResponse<List<WithdrawDepositRecord>>> listener) {
        super(ApiUrls.withdrawalLogUrl(), listener);

        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
		addStringParam("user_id", userId);
        // since_id goes to addStringParam in every case, even when it is null or empty, whereas
        // IncomeListRequest leaves an empty value out.
        addStringParam("since_id", sinceId);
        // The page size is fixed at 18 records per request.
        addIntParam("page_size", 18);
        applyParams();
    }


	@Override
	protected ResultParser<ApiResponse<List<WithdrawDepositRecord>>> createParser() {
		return new WithdrawalListParser();
	}

}
