package com.welvilio.http;

/** The tokens of HTTP/1.x that the parsers look for. */
public final class HttpTokens {

	/** Request methods; a request line starts with one of them and a space. */
	public static final String[] METHODS = {"GET", "POST", "HEAD", "PUT", "DELETE", "OPTIONS",
			"TRACE", "CONNECT", "PATCH"};

	public static final byte[] CRLF = {'\r', '\n'};

	private HttpTokens()
	{
	}
}
