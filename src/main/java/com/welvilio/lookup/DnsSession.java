package com.welvilio.lookup;

import com.welvilio.net.format.DnsEventData;
import com.welvilio.network.NetSession;
import com.welvilio.network.NetState;

import java.util.List;

/**
 * One DNS lookup (session type 1) as the hook reported it, kept until the collector reports its
 * error or no connection can use it any more. Times are µs on the agent's clock; the creation
 * time is the device's uptime, for the session's age.
 */
public final class DnsSession extends NetSession {
    private final DnsEventData data;
    private final NetState netState;
    private final long createUptimeUs;

    public DnsSession(DnsEventData data, NetState netState, long createUptimeUs) {
        super(1);
        this.data = data;
        this.netState = netState;
        this.createUptimeUs = createUptimeUs;
    }

    public String getDomain() {
        return data.domain;
    }

    public int[] getIps() {
        return data.ips;
    }

    public List<String> getCnames() {
        return data.cnames;
    }

    public long getStartTimeUs() {
        return data.startTimeUs;
    }

    public long getEndTimeUs() {
        return data.endTimeUs;
    }

    public long getDnsTimeUs() {
        return data.endTimeUs - data.startTimeUs;
    }

    /** The resolver's error, 0 when the name resolved. */
    public int getErrorCode() {
        return data.errorCode;
    }

    public boolean isBackground() {
        return data.isBackground();
    }

    public NetState getNetState() {
        return netState;
    }

    public long getCreateUptimeUs() {
        return createUptimeUs;
    }
}
