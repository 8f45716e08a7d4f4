package com.welvilio.net.format;

import java.util.List;

/**
 * A DNS lookup as the agent's native hook reports it: the name, the IPv4 addresses it gave (as
 * a·2²⁴ + b·2¹⁶ + c·2⁸ + d), the CNAME chain, when it started and ended (µs, the agent's clock) and
 * the resolver's error code (0 when it resolved).
 */
public class DnsEventData {
    public final String domain;
    public final int[] ips;
    public final List<String> cnames;
    public final long startTimeUs;
    public final long endTimeUs;
    public final int errorCode;
    private boolean background;

    public DnsEventData(String domain, int[] ips, List<String> cnames, long startTimeUs, long endTimeUs,
            int errorCode) {
        this.domain = domain;
        this.ips = ips;
        this.cnames = cnames;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.errorCode = errorCode;
    }

    /** Seen while the app was in the background. */
    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }
}
