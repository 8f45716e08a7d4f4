/*
 * Guards crash uploads. execute() goes on only when the report switch allows the current network
 * type and 86,400,000 ms (24 hours) have passed since the last successful upload; the inherited
 * request then runs a CrashLogRequest. A response stores the current time as the last report time
 * and clears the stored crashes. A failure leaves both untouched, so the records stay for a later
 * call.
 */
package com.zendalia.ssp.base.core.crash;

import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.base.utils.SdkUtils;

/**
 * 崩溃日志上报请求.
 */
class CrashUploadTask extends AbsNetRequest {



	@Override
	public void onResponse(NetResponse2 response) throws Exception {
		Logger.info("上传崩溃日志成功");
		// The timestamp is written with commit() before the rows are cleared. The interval check
		// in execute() reads this same key.
		SdkUtils.getAdInfoPrefs()
				.edit()
				.putLong("report_exception_last_time", System.currentTimeMillis())
				.commit();
		// Clears every stored crash, including any that were saved after this batch was loaded.
		CrashHandler.getInstance().clearCrashLogs();
	}

	@Override
	public void onFailure(String error_msg, int errorNo) {
		// A failure keeps both the rows and the old timestamp, so the next eligible execute()
		// tries again.
		Logger.error("上传崩溃日志失败   eroCode   :  " + errorNo + "    eroMsg   ："+error_msg);
	}

	@Override
	public void onFinish() {
		Logger.error("上传崩溃日志  网络错误");
	}

	@Override
	public void onStatus(int statusCode) {

	}

	@Override
	protected AbsNetTask createTask() {
		return new CrashLogRequest();
	}

	@Override
	public void execute() {
		if (!isReportEnabled()) {
			Logger.warn("不符合上报崩溃信息网络条件 当前网络类型：" + NetworkUtils.getNetworkType());
			return;
		}
		//判断和上次发送时间是否达到24小时
		if (!SdkUtils.isIntervalElapsed("report_exception_last_time",
				86400000L,0L)) {
			Logger.warn("距离上次发送时间未达到24小时，中断上报");
			return;
		}
		super.execute();
	}

	/**
	 * 只有当设置上传日志并且当前网络条件满足的情况下,才执行.
	 */
	private boolean isReportEnabled() {
		int type = NetworkUtils.getNetworkType();
		int switchValue = SdkUtils.getAdInfoPrefs().getInt("is_report_crash_log_switch", 0);
		Logger.info("崩溃日志上传开关 : " + switchValue);
		// Compares the two as numbers. With the default switch of 0 when none is stored, uploads
		// are allowed only when getNetworkType() returns 0 or less; a switch of 2 allows any type
		// up to 2.
		return switchValue >= type ;
	}

}
