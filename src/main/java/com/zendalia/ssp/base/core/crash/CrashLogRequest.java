/*
 * Network task that posts every stored crash record as a single JSON body of the form
 * {"exception":[...]} to the crash report URL. run() builds that body from
 * CrashHandler.loadCrashLogs() before the inherited request runs, and returns without any request
 * when there is nothing to send.
 */
package com.zendalia.ssp.base.core.crash;

import android.text.TextUtils;

import com.zendalia.ssp.base.UrlConfig;
import com.zendalia.ssp.base.core.common.UrlParams;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 实际执行的Crash上报任务.
 */
class CrashLogRequest extends AbsNetTask {

	private String content;

	CrashLogRequest() {
		super(ReqType.Post);
	}

	@Override
	public ITask.LaunchMode getLaunchMode() {
		return ITask.LaunchMode.ADD_NEW;
	}

	@Override
	public String getTaskName() {
		return getClass().getSimpleName();
	}

	@Override
	protected byte[] getPostData() {
		byte[] body = null;
		try {
			// run() sets content before super.run(), so content is filled whenever a request is
			// made. The body is its UTF-8 bytes.
			body = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	@Override
	protected String getUrl() throws Exception {
		// The fixed tag SSP_SDK is formatted into the URL template, and then the shared query
		// string is appended.
		return String.format(UrlConfig.getCrashReportUrl(), "SSP_SDK") + UrlParams.buildQuery();
	}

	@Override
	protected void setupConnection(HttpURLConnection conn) {

	}

	@Override
	public void run() {
		content = buildCrashJson();
		// Null here covers both an empty table and a failed build, so neither case makes a
		// request.
		if (TextUtils.isEmpty(content)) {
			Logger.warn("没有异常日志上报");
			return;
		}
		super.run();
	}

	private String buildCrashJson() {
		String exception = null;
		try {
			Map<String, String> paramsMap = CrashHandler.getInstance().loadCrashLogs();
			if (paramsMap.isEmpty())
				return null;
			JSONStringer js = new JSONStringer();
			js.object().key("exception").array();
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				// Each stored value is parsed back into a JSONObject so the array holds objects
				// rather than quoted strings. One unparseable record makes the whole build return
				// null.
				JSONObject jo = new JSONObject(entry.getValue());
				js.value(jo);
			}
			js.endArray().endObject();
			exception = js.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exception;
	}

}
