package com.welvilio.hpack;

/**
 * The SETTINGS of an HTTP/2 connection (RFC 7540 §6.5.2), with their defaults. The pending values
 * are the ones sent and not yet acknowledged.
 */
public final class HpackSettings {

	public int headerTableSize = 4096;
	public int enablePush = 1;
	public int maxConcurrentStreams = Integer.MAX_VALUE;
	public int initialWindowSize = 65535;
	public int maxFrameSize = 16384;
	public int maxHeaderListSize = Integer.MAX_VALUE;

	public int pendingHeaderTableSize = 4096;
	public int pendingEnablePush = 1;
	public int pendingMaxConcurrentStreams = Integer.MAX_VALUE;
	public int pendingInitialWindowSize = 65535;
}
