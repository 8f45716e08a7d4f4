/*
 * Requests the hot-fix switch through DexSwitchTask and stores the result as the boolean
 * dex_update_switch in the ad-info preferences. onResponse accepts a body only when its error_code
 * is "0"; the failure and finish callbacks only write trace logs.
 */
package com.zendalia.ssp.base.dexupdate;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import org.json.JSONObject;

public class DexSwitchRequest extends AbsNetRequest {

	private SharedPreferences prefs;

	@Override
	public void onResponse(NetResponse2 headers) throws Exception {
		String resJson = headers.getContent();
		Logger.debug("res_json: " + resJson);
		if (TextUtils.isEmpty(resJson)) {
			Logger.error("json is null");
			return;
		} else {
			JSONObject json = new JSONObject(resJson);
			// getString here and getInt below throw JSONException when their key is missing; the
			// exception propagates out of onResponse, and no preference is written.
			String errorCode = json.getString("error_code");
			if (!"0".equals(errorCode)) {
				// 返回数据出错
				Logger.error("返回数据出现错误");
				Logger.error("error_code : " + errorCode);
				return;
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				int status = json.getInt("status");
				Logger.debug("check hotfix switch status :" + status);
				// Only status 1 turns the switch on; 0, 2 or any other value stores false.
				if (status == 1) {
					editor.putBoolean("dex_update_switch", true);
				} else {
					editor.putBoolean("dex_update_switch", false);
				}
				// commit writes synchronously, so the new value is on disk before onResponse
				// returns.
				editor.commit();
				Logger.debug("qingqiu complete ");
			}
		}
	}

	@Override
	public void onStatus(int statusCode) {
	}

	@Override
	public void onFinish() {
		Logger.trace("----- onNetworkError -----");
	}

	public DexSwitchRequest() {
		prefs = SdkUtils.getAdInfoPrefs();
	}

	@Override
	protected AbsNetTask createTask() {
		return new DexSwitchTask();
	}

	@Override
	public void execute() {
		super.execute();
	}

	@Override
	public void onFailure(String errMsg, int eroCode) {
		Logger.trace("----- onErrorReceived -----");
		Logger.trace("----- eroCode : " + eroCode);
		Logger.trace("----- eroMsg : " + errMsg);
	}

}
