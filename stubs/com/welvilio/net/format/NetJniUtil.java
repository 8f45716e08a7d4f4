package com.welvilio.net.format;

import android.content.Context;

import com.welvilio.core.AgentImpl;
import com.welvilio.dns.NetCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the APM agent's native network hook library (libc's DNS and socket calls hooked in
 * the app's process), a device-level piece that can't be had here. Its callbacks {@link #onDns}
 * and {@link #onSocket} are where the hook hands each event to the agent's network collector;
 * it keeps each lookup's CNAME chain for the collector, as the library does.
 */
public class NetJniUtil {
    private static final Map<String, String> dnsMessages = new HashMap<>();
    private static volatile boolean capturing;

    public NetJniUtil(Context context) {
    }

    /** The library's start check for the device: 0 when the hook is in place, which it then is. */
    public int DB559E062E10D35448AC161EE6542097(AgentImpl.DeviceInfo deviceInfo, int mode) {
        capturing = true;
        return 0;
    }

    /** Stops handing on events. */
    public void A73B6E14A665E8A0757D352AB7D5CD06() {
        capturing = false;
    }

    public String getSoVersion() {
        return "stand-in";
    }

    /** "domain#cname1#cname2…" of the last lookup of the domain, or null. */
    public String getDNSCNAME(String domain) {
        synchronized (dnsMessages) {
            return dnsMessages.get(domain);
        }
    }

    public void clearDnsMsg() {
        synchronized (dnsMessages) {
            dnsMessages.clear();
        }
    }

    /** The stand-in keeps no socket events: each is handed on as it comes. */
    public void clearSocketMsg() {
    }

    /** The hook saw a lookup: its CNAME chain is kept and the event handed to the collector. */
    public static boolean onDns(DnsEventData data) {
        if (!capturing) {
            return false;
        }
        StringBuilder message = new StringBuilder(data.domain);
        if (data.cnames != null) {
            for (String cname : data.cnames) {
                message.append('#').append(cname);
            }
        }
        synchronized (dnsMessages) {
            dnsMessages.put(data.domain, message.toString());
        }
        return NetCollector.recordDnsEvent(data);
    }

    /** The hook saw a socket call: handed to the collector. */
    public static boolean onSocket(SocketEventData data) {
        return capturing && NetCollector.recordSocketEvent(data);
    }
}
