/*
 * Mutable host and port pair, filled from one entry of the server list response.
 */
package cn.dradaria.neopush.protocol.codec;

/**
 * 服务器地址
 */
public class ServerAddress {

	private String host;

	private int port;

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}
}
