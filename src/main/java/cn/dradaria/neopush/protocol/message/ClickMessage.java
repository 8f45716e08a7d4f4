/*
 * Builds the command with header code 26 that reports clicks as a request id, a type byte and a
 * list of 8-byte message ids. Only the single-id public constructor exists, and it passes type
 * 0x01 to the private one.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.GrowableByteBuffer;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.codec.PacketHeader;
import cn.dradaria.neopush.protocol.codec.PushCommand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ClickMessage extends PushCommand {
    private int length;
    private int requestId;
    private long[] messageIds;
    private int type;

    public ClickMessage(int requestId, long messageId) {
        this(requestId, new long[]{messageId}, 0x01);
    }

    private ClickMessage(int requestId, long[] messageIds, int type) {
        this.requestId = requestId;
        this.messageIds = messageIds;
        PushLog.info("Click messageId=" + messageIds);
        PushLog.info("Click requestId=" + requestId);
        this.type = type;
        try {
            validate();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NeoPushException e) {
            e.printStackTrace();
        }
        // Created after validate because the header length comes from the length field that
        // validate computes. With one id it is 6 + 8 = 14.
        header = new PacketHeader(26, length);
    }

    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
        out.clear2();
        out.write(header.toBytes());
        // requestId and type are masked to their low byte, so values above 255 wrap: 258 is sent
        // as 2.
        out.writeByte(requestId & 0xFF);
        out.writeByte(type & 0xFF);
        for (int i = 0; i < messageIds.length; i++) {
            out.writeLong(messageIds[i]);
        }
        out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException, NeoPushException {
        // Grows by 8 for each message id, the size of each writeLong in execute.
        length = 6 + messageIds.length * 8;
    }

}
