package com.welvilio.transfer;

/**
 * A frame of a connection's byte stream (an HTTP/2 frame), with the times of the reads that brought
 * its first and last bytes, in microseconds from the start of the connection.
 */
public abstract class TransferFrame {

	private final long startTime;
	private final long endTime;

	protected TransferFrame(long startTime, long endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/** When the frame was complete. */
	public final long getTimestamp()
	{
		return endTime;
	}

	public final long getStartTime()
	{
		return startTime;
	}

	public final long getEndTime()
	{
		return endTime;
	}
}
