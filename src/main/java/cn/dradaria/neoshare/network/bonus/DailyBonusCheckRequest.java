/*
 * Builds the request that checks whether the current account has signed in for the daily bonus. It
 * sends the stored app user id, and DailyBonusCheckParser turns the reply into a
 * DailyBonusCheckDoneModel.
 */
package cn.dradaria.neoshare.network.bonus;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.dailybonus.parse.DailyBonusCheckParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;

public class DailyBonusCheckRequest  extends ParamsRequest<DailyBonusCheckDoneModel>{
	private static final String PARAM_KEY_USER_ID        = "user_id";
	public DailyBonusCheckRequest(ResultCallback<DailyBonusCheckDoneModel> callback) {
		super(ApiUrls.checkSignUrl, callback);
		// The user id is looked up in AccountPrefs while the request is constructed, so the
		// request carries whichever account was stored at that moment.
		String userid  = AccountPrefs.getAppUid(XApplication.getContext());
		addStringParam(PARAM_KEY_USER_ID, userid);
		applyParams();
	}

	@Override
	protected ResultParser<DailyBonusCheckDoneModel> createParser() {
		return new DailyBonusCheckParser();
	}
}
