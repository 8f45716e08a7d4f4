/*
 * Parses a reply whose body begins with an unsigned status byte at offset 4. Only status 0 is
 * followed by a length-prefixed text, which parseBody decodes; any other status leaves text null.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.codec.BasePacket;
import cn.dradaria.neopush.protocol.codec.LengthPrefixedString;
import cn.dradaria.neopush.protocol.codec2.ByteArrayUtils;

import java.nio.ByteBuffer;

public class ResultResponse extends BasePacket {

    private int status;
    private String text;

    public ResultResponse(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public void parseBody() {

        status = 0xff & buffer.get(4);
        if (status == 0) {
            // Example: bytes 00 03 at offsets 5 and 6 give length 3, so offsets 5 through 9
            // (prefix plus string) are copied.
            int length = (0xff00 & (buffer.get(5) << 8)) + (0xff & buffer.get(6));
            byte[] bin = ByteArrayUtils.copyRangeFromBuffer(buffer, 5, 7 + length - 1);
            LengthPrefixedString response = new LengthPrefixedString(bin);
            text = response.getValue();
        } else {
            text = null;
        }
    }
    

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

}
