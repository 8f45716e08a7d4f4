package com.dradaria.reyun.sdk;

import org.json.JSONObject;

/**
 * 热云Android SDK - 事件派发 接口
 */

public interface EventDispatcher {

	/**
	 * 停止定时批量上报。
	 */
	public void stop();

	/**
	 * 派发一个事件，或 fetchpolicy、fetchtime、batch 等命令。
	 * 
	 * @param time
	 *            事件名或命令名
	 * @param response
	 *            事件数据，命令为 null
	 */
	public void dispatch(String time, JSONObject response);
}
