package com.welvilio.record;

import com.welvilio.network.NetState;

/**
 * One request or response that the agent saw on a connection (an HTTP/1 message, an HTTP/2
 * stream's side), as the network collector reports it. Times are microseconds from the start of
 * the session that carried it.
 */
public interface NetRecord {

	/** 1 HTTP/1, 2 WebSocket, 3 HTTP/2. */
	byte getType();

	long getStartTimeUs();

	long getEndTimeUs();

	int getDurationUs();

	/** Bytes of the record on the wire. */
	int getDataSize();

	String getHeader();

	int getStatusCode();

	NetState getNetState();
}
