/*
 * Forwards native crash context and crash messages to the trace recorder and crash reporter
 * singletons.
 */
package com.welvilio.net.format;

import com.welvilio.crash.CrashReporter;
import com.welvilio.trace.TraceRecorder;

public class NativeCrashJniUtil {
	
	/**
	 * 添加NativeCrash时的运行环境信息
	 */
	public void addCrashTrace(String key, String value) {
		// Recorded as key@value with a custom-entry suffix.
		TraceRecorder.getInstance().addTrace(key + "@" + value + "(自定义)");
	}
	
	/**
	 * 抛出NativeCrash
	 */
	public void throwNativeCrash(String crashMsg) {
		CrashReporter.getInstance().reportCrash(crashMsg);
	}
	
}
