package cn.dradaria.neopush.protocol;

/** Socket settings of the push connection; times in milliseconds, sizes in bytes. */
public class ConnectionConfig {
    private int reconnectDelay = 5000;
    private long closeInterval = 10 * 1000;
    private int connectTimeout = 15 * 1000;
    private int soTimeout = 30 * 1000;
    private boolean tcpNoDelay = true;
    private int bufferSize = 16 * 1024;
    private int maxBufferSize = 256 * 1024;

    public int getReconnectDelay() {
        return reconnectDelay;
    }

    public long getCloseInterval() {
        return closeInterval;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }
}
