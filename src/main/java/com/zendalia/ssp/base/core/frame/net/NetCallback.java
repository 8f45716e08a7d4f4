/*
 * Package-private callback that a network task uses to report its response, status code, failure
 * message with error code, and finish. onResponse may throw, so its caller must handle the
 * exception.
 */
package com.zendalia.ssp.base.core.frame.net;

import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;

/**
 * 网络请求回调
 */
interface NetCallback {
	void onResponse(NetResponse2 response) throws Exception;

	void onStatus(int statusCode);

	void onFailure(String error, int errorCode);

	void onFinish();
}
