/*
 * Process-wide push settings held in one lazily created instance: timeouts, heartbeat bounds and
 * retry delays in milliseconds, plus enabled, auto-reconnect and debug switches. Only
 * connectTimeout, autoReconnect, debug and enabled have setters, so the other intervals always
 * keep the defaults set here.
 */
package cn.dradaria.neopush.protocol.codec;

/**
 * 推送的系统配置
 */
public class PushConfig {
	/**
	 * Created by the first getInstance call and returned to every later caller.
	 */
	private static PushConfig instance = null;

	/**
	 * Defaults to true; only setEnabled changes it.
	 */
	private boolean enabled = true;

	/** 连接超时时间 */
	private long connectTimeout = 180000L;

	/** 数据读取超时时间 */
	private long readTimeout = 180000L;

	/** 心跳间隔最小值（ms） */
	private long heartbeatMin = 60000L;

	/** 通道建立间隔（ms），默认为10分钟 */
	private long retryInterval = 600000L;

	/** 重连延迟（ms） */
	private long reconnectDelay = 30000L;

	/** 心跳间隔最大值（ms），默认为60分钟 */
	private long heartbeatMax = 3600000L;

	/** PING请求间隔（ms） */
	private long pingInterval = 180000L;

	/** 是否需要自动重联，默认需要 */
	private boolean autoReconnect = true;

	/** 输出DEBUG信息，默认不输出 */
	private boolean debug = false;

	public static PushConfig getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new PushConfig();
		return instance;
	}

	/** A wake-up configuration from the server has been applied (its version is no longer the default "0"). */
	public boolean isLoaded() {
		// Reads the version from the WakeupConfiguration singleton on every call instead of
		// caching the answer.
		return !"0".equals(cn.dradaria.neopush.strategy.WakeupConfiguration.getInstance().getVersion());
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getHeartbeatMax() {
		return heartbeatMax;
	}

	/**
	 * 180000 ms is three minutes, the same default as both timeouts.
	 */
	public long getPingInterval() {
		return pingInterval;
	}

	public long getRetryInterval() {
		return retryInterval;
	}

	public long getHeartbeatMin() {
		return heartbeatMin;
	}

	public long getReconnectDelay() {
		return reconnectDelay;
	}

	public long getReadTimeout() {
		return readTimeout;
	}

	public long getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
