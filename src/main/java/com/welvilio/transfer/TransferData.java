package com.welvilio.transfer;

import com.welvilio.network.NetState;
import com.welvilio.record.NetRecord;

/**
 * One message of a connection as the agent parses it from the bytes its hook sees: an HTTP/1
 * request or response (type 1) or one side of an HTTP/2 stream (type 3). State -1 means the message
 * is complete; the subclasses number the states before. Times are microseconds from the start of
 * the connection.
 */
public abstract class TransferData implements NetRecord {

	private final byte type;
	private volatile byte state;
	private long startTime;
	private long endTime;
	private int dataSize;
	private NetState netState;

	/**
	 * The ports and the server's address are the connection's; the session that creates the data
	 * keeps them.
	 */
	protected TransferData(long requestTimestamp, long responseTimestamp, int clientPort,
			int serverPort, int serverIp, byte type)
	{
		this.startTime = requestTimestamp;
		this.endTime = responseTimestamp;
		this.type = type;
	}

	/** Takes the bytes that belong to this message and returns how many they are. */
	public int parse(byte[] buf)
	{
		// Data that is handed whole frames (HTTP/2) takes no bytes itself.
		return 0;
	}

	public final byte getState()
	{
		return state;
	}

	public final void setState(byte state)
	{
		this.state = state;
	}

	public boolean isEndOfStream()
	{
		return state == -1;
	}

	public boolean isComplete()
	{
		return isEndOfStream();
	}

	public int getStreamId()
	{
		return 0;
	}

	public abstract String getHeaders();

	@Override
	public abstract int getStatusCode();

	@Override
	public final String getHeader()
	{
		return getHeaders();
	}

	@Override
	public final byte getType()
	{
		return type;
	}

	public final void updateStartTime(long time)
	{
		if(time < startTime)
			startTime = time;
	}

	public final void updateEndTime(long time)
	{
		if(time > endTime)
			endTime = time;
	}

	@Override
	public final long getStartTimeUs()
	{
		return startTime;
	}

	@Override
	public final long getEndTimeUs()
	{
		return endTime;
	}

	@Override
	public final int getDurationUs()
	{
		return (int)(endTime - startTime);
	}

	public final void addDataSize(int length)
	{
		dataSize += length;
	}

	@Override
	public final int getDataSize()
	{
		return dataSize;
	}

	public final void setNetState(NetState netState)
	{
		this.netState = netState;
	}

	@Override
	public final NetState getNetState()
	{
		return netState;
	}
}
