/*
 * Request that runs DexConfigTask to fetch the SDK version configuration, checking checkCondition
 * before it executes. It does not process the response and only traces failures.
 */
package com.zendalia.ssp.base.dexupdate;

import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.utils.Logger;

public class DexUpdateRequest extends AbsNetRequest {

	@Override
	public void onResponse(NetResponse2 headers) throws Exception {
	}

	private boolean checkCondition() {
		return true;
	}

	@Override
	public void onStatus(int statusCode) {
	}

	@Override
	public void onFinish() {
		Logger.trace("----- onNetworkError -----");
	}

	@Override
	protected AbsNetTask createTask() {
		return new DexConfigTask();
	}

	@Override
	public void execute() {
		// checkCondition returns true, so execute always goes on to super.execute and the warning
		// branch is never reached.
		if (!checkCondition()) {
			Logger.warn("不符合更新dex接口条件，中断请求");
		} else {
			super.execute();
		}
	}

	@Override
	public void onFailure(String errMsg, int eroCode) {
		Logger.trace("----- onErrorReceived -----");
		Logger.trace("----- eroCode : " + eroCode);
		Logger.trace("----- eroMsg : " + errMsg);
	}

}
