package com.welvilio.websocket;

import com.welvilio.network.NetState;
import com.welvilio.record.NetRecord;

/**
 * One WebSocket message or control frame on a connection (record type 2); a close frame's status
 * code is its status code. Times are µs from the start of the session that carried it.
 */
public final class WebSocketRecord implements NetRecord {
    private final WebSocketFrame frame;
    private final int statusCode;
    private final long startTimeUs;
    private final long endTimeUs;
    private final int dataSize;
    private final NetState netState;

    public WebSocketRecord(WebSocketFrame frame, int statusCode, long startTimeUs, long endTimeUs, int dataSize,
            NetState netState) {
        this.frame = frame;
        this.statusCode = statusCode;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.dataSize = dataSize;
        this.netState = netState;
    }

    public WebSocketFrame getFrame() {
        return frame;
    }

    @Override
    public byte getType() {
        return 2;
    }

    @Override
    public long getStartTimeUs() {
        return startTimeUs;
    }

    @Override
    public long getEndTimeUs() {
        return endTimeUs;
    }

    @Override
    public int getDurationUs() {
        return (int) (endTimeUs - startTimeUs);
    }

    @Override
    public int getDataSize() {
        return dataSize;
    }

    /** A frame has no header text. */
    @Override
    public String getHeader() {
        return null;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public NetState getNetState() {
        return netState;
    }
}
