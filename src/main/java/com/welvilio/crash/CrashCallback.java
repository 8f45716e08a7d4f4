/*
 * Runs as a delayed callback after a crash. It looks up the agent's current crash reporter and, if
 * there is one, resumes that reporter's upload controller and sets its state to 5.
 */
package com.welvilio.crash;

import com.welvilio.agent.android.util.Callback;

final class CrashCallback implements Callback {
	private CrashReporter	reporter;

	CrashCallback(CrashReporter r) {
		reporter = r;
	}

	@Override
	public final Object call() {

		// 恢复上传控制器
		if (reporter.agent != null) {

			if (reporter.agent.getCrashReporter() != null) {
				CrashReporter monitor = reporter.agent.getCrashReporter();
				monitor.agent.getDataManager().getUploadController().resume();
				monitor.agent.getDataManager().getUploadController().setState(5);
			}
		}
		return null;
	}

}
