/*
 * Holds one crash: a random UUID, a process name, the crash time in milliseconds, the trail id
 * captured at construction, and one pending log that can be taken only once.
 */
package com.welvilio.crash;

import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.core.AgentConfig;
import com.welvilio.log.LogFactory;

import java.util.Random;
import java.util.UUID;

public class CrashRecord {
	private UUID uuid;
	public String processName;
	public long crashTime;
	/**
	 * 路径跟踪
	 */
	public long trail;
	private CrashLogBean pendingLog = null;

	public CrashRecord() {
		Random random = new Random();
		uuid = new UUID(random.nextLong(), random.nextLong());

		// crashTime is in milliseconds here, matching the stored millisecond timestamp
		// that loadCrashes later sets.
		crashTime = System.currentTimeMillis();
		trail = AgentConfig.getTrailId();
	}

	public final UUID getUuid() {
		return uuid;
	}

	public final void setUuid(String key) {
		uuid = UUID.fromString(key);
	}

	/**
	 * Hands the pending log over and clears it, so a second call returns null. The store relies on
	 * this when it takes the log to save it.
	 */
	public final CrashLogBean takePendingLog() {
		CrashLogBean crashLogBean = null;
		if(pendingLog != null) {
			crashLogBean = pendingLog;
			pendingLog = null;

			if(AgentConfig.debugEnabled) {
				LogFactory.getLogger().debug(crashLogBean.toString());
			}
		}
		return crashLogBean;
	}

	public final void setPendingLog(CrashLogBean log) {
		pendingLog = log;
	}
}
