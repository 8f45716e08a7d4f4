/*
 * Sends one app log entry to a fixed log endpoint by copying six form fields from the caller's
 * map. The request expects no parsed result.
 */
package cn.dradaria.neoshare.network.log;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;

import java.util.Map;

public class AppLogRequest extends ParamsRequest<Void> {
	/**
	 * A fixed address, rather than one taken from ApiUrls as the other requests do.
	 */
	private static final String API_URL = "http://applog.example/appLog/receiveAppLog.action";
	private static final String PARAM_KEY_PACKAGE_NAME = "package_name";
	private static final String PARAM_KEY_MODEL = "model";
	private static final String PARAM_KEY_LANGUAGE = "language";
	private static final String PARAM_KEY_SYS_VERSION = "sys_version";
	private static final String PARAM_KEY_APP_VERSION = "app_version";
	private static final String PARAM_KEY_LOG_MSG = "log_msg";

	public AppLogRequest(Map<String, String> params,
			ResultCallback<Void> callback) {
		super(API_URL, callback);
		// The caller's map must use these same key strings. A key the map lacks gives null from
		// get() for that parameter, and a null map throws NullPointerException here.
		addStringParam(PARAM_KEY_PACKAGE_NAME, params.get(PARAM_KEY_PACKAGE_NAME));
		addStringParam(PARAM_KEY_MODEL, params.get(PARAM_KEY_MODEL));
		addStringParam(PARAM_KEY_LANGUAGE, params.get(PARAM_KEY_LANGUAGE));
		addStringParam(PARAM_KEY_SYS_VERSION, params.get(PARAM_KEY_SYS_VERSION));
		addStringParam(PARAM_KEY_APP_VERSION, params.get(PARAM_KEY_APP_VERSION));
		addStringParam(PARAM_KEY_LOG_MSG, params.get(PARAM_KEY_LOG_MSG));

		applyParams();
	}
}
