/*
 * Network task for a fixed URL given at construction, using the caller's request type, an empty
 * body and no connection setup. It runs in REPLACE_OLD mode and is named by its simple class name.
 */
package com.zendalia.ssp.base.core.ad.request;

import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;

import java.net.HttpURLConnection;

public class UrlRequestTask extends AbsNetTask {
	
	String url = null;

	public UrlRequestTask(ReqType type,String u) {
		super(type);
		this.url = u;
	}

	@Override
	protected byte[] getPostData() {
		return new byte[0];
	}

	@Override
	protected String getUrl() throws Exception {
		return url;
	}

	@Override
	protected void setupConnection(HttpURLConnection connection) {
		
	}

	@Override
	public ITask.LaunchMode getLaunchMode() {
		return ITask.LaunchMode.REPLACE_OLD;
	}

	@Override
	public String getTaskName() {
		return getClass().getSimpleName();
	}

}
