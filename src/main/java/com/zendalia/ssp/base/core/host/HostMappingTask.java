/*
 * Loads the domain-to-hosts mapping, either from shared preferences or from the server, and hands
 * it to HostMappingManager. execute reads the stored interval and the last request time and either
 * parses the saved JSON or runs the base request with the HostConfigRequest from createTask.
 * onResponse stores the mapping, the interval and the request time before parsing, so later calls
 * can reuse them.
 */
package com.zendalia.ssp.base.core.host;

import android.content.SharedPreferences;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
class HostMappingTask extends AbsNetRequest {

	private SharedPreferences configPrefs = SdkUtils.getAdInfoPrefs();

	@Override
	protected AbsNetTask createTask() {
		return new HostConfigRequest();
	}

	@Override
	public void onStatus(int status) {
	}

	@Override
	public void onResponse(NetResponse2 response) throws Exception {
		try {
			JSONObject jsonObject = new JSONObject(response.getContent());
			JSONObject mapping = jsonObject.getJSONObject("mapping");
			String result = JSONObjectInstrumentation
					.toString(mapping);
			// Converted from seconds to milliseconds: an interval of 3600 is stored as 3600000.
			long time = jsonObject.getLong("interval") * 1000L;

			configPrefs.edit().putString("host_key", result)
					.putLong("host_interval", time)
					.putLong("host_last_request", System.currentTimeMillis())
					.commit();
			HostMappingManager.getInstance().parseMapping(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(String errMsg, int errCode) {
		Logger.d("----- onErrorReceived -----");
		Logger.d("----- eroCode : " + errCode);
		Logger.d("----- eroMsg : " + errMsg);
	}

	@Override
	public void onFinish() {
		Logger.d("----- onNetworkError -----");
	}

	@Override
	public void execute() {
		// Reuse the cached mapping until the configured interval has passed
		long time = configPrefs.getLong("host_interval", 86400000L);
		if (!SdkUtils.isIntervalElapsed("host_last_request", time, 0L)) {
			// If no mapping was saved, the null string makes parseMapping return without changing
			// the cache.
			HostMappingManager.getInstance().parseMapping(
					configPrefs.getString("host_key", null));
		} else {
			super.execute();
		}
	}
}
