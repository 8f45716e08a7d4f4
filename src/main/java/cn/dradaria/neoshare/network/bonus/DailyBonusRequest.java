/*
 * Builds the request for the current account's sign-in history for the month. The stored app user
 * id goes out as "user_id", and DailyBonusParser turns the reply into a DailyBonusCheckHistory of
 * per-day and streak flags.
 */
package cn.dradaria.neoshare.network.bonus;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.dailybonus.parse.DailyBonusParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckHistory;

public class DailyBonusRequest extends ParamsRequest<DailyBonusCheckHistory>{

	private static final String PARAM_KEY_USER_ID        = "user_id";
	public DailyBonusRequest(ResultCallback<DailyBonusCheckHistory> callback) {
		super(ApiUrls.monthSignListUrl, callback);
		String userid  = AccountPrefs.getAppUid(XApplication.getContext());
		// The parameter is added before applyParams(), the same order every ParamsRequest
		// constructor in these classes follows.
		addStringParam(PARAM_KEY_USER_ID, userid);
		applyParams();
	}

	@Override
	protected ResultParser<DailyBonusCheckHistory> createParser() {
		return new DailyBonusParser();
	}
}
