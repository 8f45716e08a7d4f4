/*
 * Sends a withdrawal account binding (account type, open id, union id and nickname) for a user,
 * together with the stored token. SimpleCodeParser reads the reply as a String.
 */
package cn.dradaria.neoshare.network.request4;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class BindAccountRequest extends ParamsRequest<String> {

	public BindAccountRequest(String user,int type,
                              String openId,String unionId,String nickname,ResultCallback<String> resultCallback){
		super(ApiUrls.bindWithdrawalAccountUrl(),resultCallback);

		addStringParam("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
		// Unlike token_id, the user id comes from the caller and not from AccountPrefs.
		addStringParam("user_id",user);
        addIntParam("type",type);
        addStringParam("open_id",openId);
        addStringParam("union_id",unionId);
        addStringParam("nick_name",nickname);
		applyParams();
	}


	@Override
	protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
	}
}
