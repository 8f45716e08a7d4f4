/*
 * Network task that sends a GET for the SDK version configuration. It builds its URL by formatting
 * the UrlConfig template with patch parameters from SdkUtils.
 */
package com.zendalia.ssp.base.dexupdate;

import com.zendalia.ssp.base.UrlConfig;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.net.HttpURLConnection;

class DexConfigTask extends AbsNetTask {

	DexConfigTask() {
		super(AbsNetTask.ReqType.Get);
	}

	@Override
	protected String getUrl() throws Exception {
		return String.format(UrlConfig.getSdkVersionUrl(),
				SdkUtils.buildPatchParams());
	}

	@Override
	public ITask.LaunchMode getLaunchMode() {
		return ITask.LaunchMode.REPLACE_OLD;
	}

	@Override
	public String getTaskName() {
		return getClass().getSimpleName();
	}

	@Override
	protected byte[] getPostData() {
		// GET requests send no body, so an empty array is returned.
		return new byte[0];
	}

	@Override
	protected void setupConnection(HttpURLConnection connection) {
	}

}
