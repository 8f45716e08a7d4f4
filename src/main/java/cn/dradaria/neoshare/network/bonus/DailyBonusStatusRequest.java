/*
 * Builds the request posted to ApiUrls.signUrl for the current account. DailyBonusStatusParser
 * reads the reply into a DailyBonusCheckDoneModel whose isSign is true only when the server
 * returns a "sign_info" object.
 */
package cn.dradaria.neoshare.network.bonus;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.dailybonus.parse.DailyBonusStatusParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;

public class DailyBonusStatusRequest  extends ParamsRequest<DailyBonusCheckDoneModel>{
	private static final String PARAM_KEY_USER_ID        = "user_id";
	public DailyBonusStatusRequest(ResultCallback<DailyBonusCheckDoneModel> callback) {
		super(ApiUrls.signUrl, callback);
		// As in the other bonus requests, the uid is looked up in AccountPrefs during construction
		// and sent as "user_id".
		String userid  = AccountPrefs.getAppUid(XApplication.getContext());
		addStringParam(PARAM_KEY_USER_ID, userid);
		applyParams();
	}

	@Override
	protected ResultParser<DailyBonusCheckDoneModel> createParser() {
		return new DailyBonusStatusParser();
	}

	
}
