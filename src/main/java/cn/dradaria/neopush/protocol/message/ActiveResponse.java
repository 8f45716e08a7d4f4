/*
 * Parses a reply whose body is a status byte at offset 4 followed by a length-prefixed message
 * string. parseBody fills code and message from the buffer held by the base packet.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.LengthPrefixedString;
import cn.dradaria.neopush.protocol.codec2.ByteArrayUtils;

import java.nio.ByteBuffer;

public class ActiveResponse extends BasePacket {
    private int code;
    private String message;

    public ActiveResponse(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public void parseBody() {
        code = buffer.get(4);
        // The string length is big-endian in bytes 5 and 6. The copy spans offset 5 through 6 +
        // length, so it holds the prefix plus the string; length 3 copies offsets 5 to 9.
        int length = (0xff00 & (buffer.get(5) << 8)) + (0xff & buffer.get(6));
        LengthPrefixedString response = new LengthPrefixedString(ByteArrayUtils
                .copyRangeFromBuffer
                        (buffer, 5, 7 + length - 1));
        message = response.getValue();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
