/*
 * Submits a withdrawal application to the apply-withdrawal endpoint for the given user, account
 * type and amount, with the stored token. SimpleCodeParser parses the reply.
 */
package cn.dradaria.neoshare.network.request4;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class PayRequest extends ParamsRequest<String> {

    public PayRequest(String userId,int type,float money,ResultCallback<String> resultCallback){
        super(ApiUrls.applyWithdrawalUrl(),resultCallback);

        addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        addStringParam("user_id",userId);
        addIntParam("type",type);
        // The amount is sent as String.valueOf(float), so 12.5f becomes "12.5" and 100f becomes
        // "100.0".
        addStringParam("money",String.valueOf(money));
        applyParams();
    }


	@Override
	protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
	}
}
