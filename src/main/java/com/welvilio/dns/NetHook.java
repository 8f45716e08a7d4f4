package com.welvilio.dns;

import android.os.SystemClock;

import com.welvilio.core.AgentConfig;
import com.welvilio.lookup.DnsSession;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.network.NetSession;
import com.welvilio.network.NetState;
import com.welvilio.tcp.TcpSession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Java side of the native hook: turns the lookups and socket calls it reports into DNS and TCP
 * sessions, which wait here until the network collector reports and removes them. A connection is
 * named by the last lookup that gave its target address.
 */
final class NetHook {
    private final List<NetSession> sessions = new CopyOnWriteArrayList<>();
    private final Map<Integer, TcpSession> openSockets = new ConcurrentHashMap<>();
    private volatile boolean started;
    private volatile boolean paused;
    private volatile long appStartUs;

    void start() {
        // the wall clock (µs) at the agent's clock's zero, for the times that pages report
        appStartUs = System.currentTimeMillis() * 1000L - AgentConfig.currentTimeUs();
        paused = false;
        started = true;
    }

    void stop() {
        started = false;
        sessions.clear();
        openSockets.clear();
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }

    long getAppStartUs() {
        return appStartUs;
    }

    List<NetSession> getSessions() {
        return sessions;
    }

    boolean recordDns(DnsEventData data) {
        if (!started || paused) {
            return false;
        }
        sessions.add(new DnsSession(data, NetState.read(AgentConfig.getInstance().getContext()),
                1000L * SystemClock.uptimeMillis()));
        return true;
    }

    boolean recordSocket(SocketEventData data) {
        if (!started || paused) {
            return false;
        }
        if (data.event == SocketEventData.CONNECT) {
            TcpSession session = new TcpSession(data.socketId, data.localIp, data.localPort, data.targetIp,
                    data.targetPort, data.startTimeUs);
            session.setDomain(lookedUp(data.targetIp));
            session.setNetState(NetState.read(AgentConfig.getInstance().getContext()));
            session.setBackground(data.isBackground());
            openSockets.put(data.socketId, session);
            sessions.add(session);
            session.onConnect(data.endTimeUs, data.errorCode, data.subErrorCode);
            if (session.isClosed()) {
                openSockets.remove(data.socketId);
            }
            return true;
        }
        TcpSession session = openSockets.get(data.socketId);
        if (session == null) {
            return false;
        }
        if (data.event == SocketEventData.SEND) {
            session.onSend(data.data, data.endTimeUs);
        } else if (data.event == SocketEventData.RECEIVE) {
            session.onReceive(data.data, data.endTimeUs);
        } else if (data.event == SocketEventData.CLOSE) {
            session.onClose(data.endTimeUs, data.errorCode, data.subErrorCode);
            openSockets.remove(data.socketId);
        } else {
            return false;
        }
        return true;
    }

    /** The domain of the last lookup that gave the address, or null. */
    private String lookedUp(int ip) {
        String domain = null;
        for (NetSession session : sessions) {
            if (session instanceof DnsSession && ((DnsSession) session).getIps() != null) {
                for (int address : ((DnsSession) session).getIps()) {
                    if (address == ip) {
                        domain = ((DnsSession) session).getDomain();
                    }
                }
            }
        }
        return domain;
    }

    /** "a.b.c.d" of an IPv4 address held as a·2²⁴ + b·2¹⁶ + c·2⁸ + d. */
    static String ipToString(long ip) {
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }
}
