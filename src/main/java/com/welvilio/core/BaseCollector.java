package com.welvilio.core;

import com.welvilio.log.LogFactory;
import com.welvilio.log.Logger;

/**
 * A collector of the agent: started and stopped with it, it keeps what it records until the
 * agent's report takes it, and tells its listener when new data is ready.
 */
public abstract class BaseCollector {
	public static final Logger log = LogFactory.getLogger();

	protected final Agent agent;
	protected volatile boolean isCollectorStarted;
	protected DataListener listener;

	/** Told when a collector has new data. */
	public interface DataListener {
		void onDataReady();
	}

	protected BaseCollector(Agent agent) {
		this.agent = agent;
	}

	public abstract boolean startCollecting();

	public abstract boolean stopCollecting();
}
