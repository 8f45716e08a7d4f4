/*
 * GET network task that HostMappingTask creates to fetch the host mapping. Its URL is
 * UrlConfig.getMappingUrl() followed by the query from UrlParams.buildQuery(). It sends an empty
 * body and adds nothing to the connection.
 */
package com.zendalia.ssp.base.core.host;

import com.zendalia.ssp.base.UrlConfig;
import com.zendalia.ssp.base.core.common.UrlParams;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

class HostConfigRequest extends AbsNetTask {

	HostConfigRequest() {
		super(ReqType.Get);
	}

	@Override
	protected void setupConnection(HttpURLConnection conn) {

	}

	@Override
	protected byte[] getPostData() {

		return new byte[0];
	}

	@Override
	protected String getUrl() throws Exception {
		// Stays empty if building the query throws an encoding error, so the task then returns an
		// empty URL.
		String url = "";
		try {
			StringBuffer sb = new StringBuffer(UrlConfig.getMappingUrl());
			sb.append(UrlParams.buildQuery());
			url = sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public ITask.LaunchMode getLaunchMode() {
		return ITask.LaunchMode.ADD_NEW;
	}

	@Override
	public String getTaskName() {
		return getClass().getSimpleName();
	}

}
