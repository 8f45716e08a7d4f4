/*
 * GET task for the hot-fix switch URL from UrlConfig, created by DexSwitchRequest; it sends no
 * body and adds no connection settings.
 */
package com.zendalia.ssp.base.dexupdate;

import com.zendalia.ssp.base.UrlConfig;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;

import java.net.HttpURLConnection;

class DexSwitchTask extends AbsNetTask {

	DexSwitchTask() {
		super(AbsNetTask.ReqType.Get);
	}

	@Override
	protected String getUrl() throws Exception {
		return UrlConfig.getHotfixUrl();
	}

	@Override
	public ITask.LaunchMode getLaunchMode() {
		return ITask.LaunchMode.REPLACE_OLD;
	}

	@Override
	public String getTaskName() {
		// Returns the simple class name, "DexSwitchTask", as the name of this task.
		return getClass().getSimpleName();
	}

	@Override
	protected byte[] getPostData() {
		return new byte[0];
	}

	@Override
	protected void setupConnection(HttpURLConnection connection) {
	}

}
