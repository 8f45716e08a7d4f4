package com.welvilio.http2;

import com.welvilio.transfer.TransferData;

/**
 * One side of an HTTP/2 stream as the network collector reports it: the request's URL, and the
 * response's status, which a reset of the stream or of the connection replaces with its error code.
 */
public abstract class Http2Record extends TransferData {

	protected Http2Record(long requestTimestamp, long responseTimestamp, int clientPort,
			int serverPort, int serverIp, byte type)
	{
		super(requestTimestamp, responseTimestamp, clientPort, serverPort, serverIp, type);
	}

	public abstract String getUrl();

	public final int getErrorCode()
	{
		return getStatusCode();
	}
}
