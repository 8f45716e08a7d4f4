package com.dradaria.reyun.sdk;

import org.json.JSONObject;

/**
 * 热云Android SDK - 事件派发 接口
 */

public interface EventDispatcher {

	/**
	 * 事件队列开始派发时，回调此方法。
	 */
	public void onStart();

	/**
	 * 事件队列完成派发，回调此方法。
	 * 
	 * @param time
	 *            本次批量上报完成时间
	 * @param response
	 *            批量上报返回来的结果信息
	 */
	public void onResult(String time, JSONObject response);
}
