package com.welvilio.http;

import com.welvilio.tcp.TcpSession;

/** An HTTP/1.x request as the client sent it: method, target and headers. */
public final class HttpRequest extends HttpParser {

	private String method;
	private String url;

	public HttpRequest(TcpSession stream, long requestTimestamp, long responseTimestamp,
			int clientPort, int serverPort, int serverIp)
	{
		super(stream, requestTimestamp, responseTimestamp, clientPort, serverPort, serverIp);
	}

	/** "GET /a?b=1 HTTP/1.1": the method and the target as written. */
	@Override
	public void onStatusLine(String line)
	{
		String[] parts = line.trim().split(" ");
		method = parts[0];
		if(parts.length > 1)
			url = parts[1];
	}

	/** The Host header is the host of the connection too. */
	@Override
	public void setHost(String host)
	{
		getSource().setHost(host);
	}

	public String getMethod()
	{
		return method;
	}

	public String getUrl()
	{
		return url;
	}
}
