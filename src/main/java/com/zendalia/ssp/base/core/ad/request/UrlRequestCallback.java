/*
 * Fetches a URL with GET through UrlRequestTask and hands the body to a StringCallback. Failure
 * and finish both report null, so the listener cannot tell them apart. Every callback dereferences
 * the listener, so it must be non-null.
 */
package com.zendalia.ssp.base.core.ad.request;

import com.zendalia.ssp.base.core.callback.StringCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;

public class UrlRequestCallback extends AbsNetRequest {
	
	String url = null;
	
	StringCallback listener = null;

	public UrlRequestCallback(String u,StringCallback listener){
		this.url = u;
		this.listener = listener;
	}
	
	@Override
	protected AbsNetTask createTask() {
		return new UrlRequestTask(AbsNetTask.ReqType.Get, url);
	}

	@Override
	public void onResponse(NetResponse2 response) throws Exception {
		listener.onResult(response.getContent());
	}

	@Override
	public void onFailure(String errorMsg, int errorCode) {
		listener.onResult(null);
	}

	@Override
	public void onStatus(int type) {
	}

	@Override
	public void onFinish() {
		listener.onResult(null);
	}

}
