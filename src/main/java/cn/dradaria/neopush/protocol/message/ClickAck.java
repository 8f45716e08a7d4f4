/*
 * Parses a click acknowledgement by reading a return code from body offset 4 and a status from
 * offset 5, then logs the return code.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec.BasePacket;

import java.nio.ByteBuffer;

public class ClickAck extends BasePacket {
    private int returnCode;
    private int status;

    public ClickAck(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public void parseBody() {
        returnCode = buffer.get(4);
        // Both are read with get, so bytes above 0x7F come out negative.
        status = buffer.get(5);
        PushLog.info("ClickAck returnCode=" + returnCode);
    }
}
