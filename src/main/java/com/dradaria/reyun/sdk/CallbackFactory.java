package com.dradaria.reyun.sdk;

/**
 * 热云Android SDK - 事件派发器 工厂类
 * <p>
 * 功能描述
 *   用于创建 事件派发器
 */

public class CallbackFactory {

	public static EventDispatcher create(SdkConfig sdkConfig) {
		// Each call builds a new ReportScheduler; nothing is shared or cached.
		return new ReportScheduler(sdkConfig);
	}

}
