package com.welvilio.http;

import com.welvilio.tcp.TcpSession;

/** An HTTP/1.x response: status and headers, the body only counted. */
public final class HttpResponse extends HttpParser {

	public HttpResponse(TcpSession stream, long requestTimestamp, long responseTimestamp,
			int clientPort, int serverPort, int serverIp)
	{
		super(stream, requestTimestamp, responseTimestamp, clientPort, serverPort, serverIp);
	}

	/** "HTTP/1.1 404 Not Found": the status code; one that is not a number leaves it 0. */
	@Override
	public void onStatusLine(String line)
	{
		String[] parts = line.trim().split(" ");
		if(parts.length > 1)
		{
			try
			{
				setStatusCode(Integer.parseInt(parts[1]));
			}
			catch(NumberFormatException e)
			{
				// no status
			}
		}
	}
}
