/*
 * Public entry point that forwards each tracking call to the object from SdkConfig.getScheduler()
 * and adds little logic of its own. The instance is a lazily created singleton. init hands the
 * scheduler the app id, key, channel and push id. The only state kept here is the push target:
 * once setPushTarget sets it, it is attached to every later push event.
 */
package com.dradaria.reyun.sdk;

import android.content.Context;

import com.dradaria.reyun.utils.AppUtils;
import com.dradaria.reyun.utils.SdkTags;

import java.util.HashMap;
import java.util.Map;

/**
 * 热云Android SDK
 */


public class ReYunSDK {

	/**
	 * SDK环境变量
	 */
	public enum Environment {
		
		/**
		 * 正式环境
		 */
		Release,
		
		/**
		 * 内测开发环境
		 */
		Dev,
		
		/**
		 * 内测测试环境
		 */
		Test,
		
		Debug
	}
	
	/**
	 * SDK功能开关
	 */
	public enum EventSwitch {
		Off, On
	}

	private static ReYunSDK instance = null;

	/**
	 * 创建ReYunSDK单例对象
	 */
	private ReYunSDK() {
		// Building the singleton calls stop on the scheduler before init is called.
		SdkConfig.getScheduler().stop();
	}

	/**
	 * 获取单例对象
	 * 
	 * @return 返回单例对象
	 */
	public static ReYunSDK getInstance() {
		// The lock stops two threads from each building an instance, so the constructor's stop
		// call runs once.
		synchronized (ReYunSDK.class) {
			if (null == instance) {
				instance = new ReYunSDK();
			}
		}
		return instance;
	}
	
	public static void setEnvironment(Environment env){
		SdkConfig.setEnvironment(env);
	}

	/**
	 * 初始化 ReYunSDK功能。
	 * 
	 * @param context
	 *            应用程序或Activity对象
	 * @param appId
	 *            产品的唯一标识
	 * @param appKey
	 *            产品的key
	 * @param channel
	 *            渠道号
	 * @param pushId
	 *            推送ID
	 */
	public void init(Context context, String appId, String appKey, String channel, String pushId) {
		// Both switches are always passed as On; this method offers no way to turn them off.
		SdkConfig.getScheduler().init(context, appId, appKey, channel, EventSwitch.On, EventSwitch.On, pushId);
	}
	
	public void trackEvent(String eventName){
		SdkConfig.getScheduler().trackEvent(eventName);
	}
	
	public void trackEventWithData(String eventName, Map<String, Object> params){
		SdkConfig.getScheduler().trackEventWithData(eventName, params);
	}

	public void trackSessionStart(String userId) {
		AppUtils.logError(SdkTags.TAG,"trackSessionStart sessionName:"+userId);
		SdkConfig.getScheduler().trackSessionStart(userId);
	}

	public void trackSessionEnd(String userId) {
		SdkConfig.getScheduler().trackSessionEnd(userId);
	}
	
	
	public void trackCustomEvent (String userId, String category, String action, Map<String, Object> params) {
		AppUtils.logError(SdkTags.TAG,"trackCustomEvent sessionName:"+userId);
		SdkConfig.getScheduler().trackCustomEvent(userId, category, action, params);
	}

	public void setEnabled(boolean enabled) {
		SdkConfig.getScheduler().setEnabled(enabled);
	}

	
	/**
	 * 
	 * @param userAccount String	注册或登录用的游戏用户账号
	 */
	public void trackAccount(String userAccount){
		SdkConfig.getScheduler().recordEvent(userAccount);
	}
	
	public void trackPayment(String iapId, long price, long currencyAmount) {
		SdkConfig.getScheduler().trackPayment(iapId, price, currencyAmount);
	}

	/**
	 * @param sendBySelf true 时由 SDK 自己批量上报事件, 否则交给系统统计服务
	 */
	public void setSendBySelf(boolean sendBySelf) {
		// The flag is inverted: when the SDK sends by itself, direct reporting is off.
		SdkConfig.getScheduler().setDirectReport(!sendBySelf);
	}

	/**
	 * 之后的事件都带上此用户 id.
	 */
	public void setUserId(String userId) {
		SdkConfig.getScheduler().setUserId(userId);
	}

	/**
	 * 登录 (uid 非空时记录登录事件及其参数) 或退出登录 (uid 为空).
	 */
	public void setAccountId(String uid, Map<String, Object> params) {
		SdkConfig.getScheduler().setUserId(uid);
		// A null or empty uid still clears the user id through the call above, but it records no
		// login event.
		if (uid != null && uid.length() > 0) {
			SdkConfig.getScheduler().trackEvent("loggedin", null, null, uid, params);
		}
	}

	/**
	 * 记录一次推送: 账号与推送的开始、结束时间.
	 */
	public void trackPush(String account, long startTime, long endTime) {
		// Start and end are stored as boxed longs; the target is added only after setPushTarget
		// has given one.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("start", startTime);
		params.put("end", endTime);
		if (pushTarget != null) {
			params.put("target", pushTarget);
		}
		SdkConfig.getScheduler().trackEvent("push", null, null, account, params);
	}

	/**
	 * 推送打开的页面, 随推送事件上报.
	 */
	public void setPushTarget(String target) {
		pushTarget = target;
	}

	/**
	 * Null until setPushTarget is called; it is read by trackPush.
	 */
	private String pushTarget;
}
