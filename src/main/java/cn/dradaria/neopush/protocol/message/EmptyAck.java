/*
 * Response packet whose body holds nothing to decode; parseBody sets no fields and reads nothing.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.codec.BasePacket;

import java.nio.ByteBuffer;

public class EmptyAck extends BasePacket {

    public EmptyAck(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public void parseBody() {

    }
}
