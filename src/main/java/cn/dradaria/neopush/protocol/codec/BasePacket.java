/*
 * Base for packets received on the heartbeat channel: the constructor decodes the 4-byte header
 * through PacketHeader, then calls parseBody so each subclass reads its own body.
 */
package cn.dradaria.neopush.protocol.codec;

import java.nio.ByteBuffer;

/**
 * HC心跳通道接收到数据包
 */
public abstract class BasePacket {
    protected ByteBuffer buffer;
    private PacketHeader header;

    public BasePacket(ByteBuffer buffer) {
        this.buffer = buffer;
        byte[] bytesHeader = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Absolute get(i) leaves the buffer position unchanged, so parseBody still starts from
            // where the caller left it.
            bytesHeader[i] = this.buffer.get(i);
        }
        header = new PacketHeader(bytesHeader);
        parseBody();
    }

    public abstract void parseBody();

    public int getLength() {
        return header.getLength();
    }

    public int getType() {
        return header.getType();
    }
}
