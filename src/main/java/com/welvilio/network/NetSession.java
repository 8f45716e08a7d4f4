package com.welvilio.network;

/**
 * A DNS lookup (type 1) or TCP connection (type 2) that the agent's hook follows until the network
 * collector reports it; an invalid session is dropped at the next collection.
 */
public abstract class NetSession {

	private final int type;
	private volatile boolean valid = true;

	protected NetSession(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}

	public final boolean isValid() {
		return valid;
	}

	public final void setValid(boolean valid) {
		this.valid = valid;
	}
}
