package com.welvilio.net.format;

/**
 * A socket call as the agent's native hook reports it: a connect (its start and end), the bytes of
 * a send or a receive, or the close, of one socket (its id and addresses; IPv4 as
 * a·2²⁴ + b·2¹⁶ + c·2⁸ + d). Times are µs on the agent's clock; error codes are 0 when the call
 * succeeded.
 */
public class SocketEventData {
    public static final int CONNECT = 1;
    public static final int SEND = 2;
    public static final int RECEIVE = 3;
    public static final int CLOSE = 4;

    public final int event;
    public final int socketId;
    public int localIp;
    public int localPort;
    public int targetIp;
    public int targetPort;
    /** When the call was made (a connect) and when it returned. */
    public long startTimeUs;
    public long endTimeUs;
    public byte[] data;
    public int errorCode;
    public int subErrorCode;
    private boolean background;

    public SocketEventData(int event, int socketId, long startTimeUs, long endTimeUs) {
        this.event = event;
        this.socketId = socketId;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    /** Seen while the app was in the background. */
    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }
}
