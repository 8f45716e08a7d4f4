/*
 * Builds a command with header code 3 whose body is a single value byte. The constructor creates
 * the header and calls validate, which fixes the header length at 5. execute writes the header and
 * then the byte.
 */
package cn.dradaria.neopush.protocol.message;

import cn.dradaria.neopush.protocol.GrowableByteBuffer;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.codec.PacketHeader;
import cn.dradaria.neopush.protocol.codec.PushCommand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ByteValue extends PushCommand {

    private int value = 0;

    public ByteValue(int value) {
        header = new PacketHeader(3);
        this.value = value;
        try {
            validate();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void execute(GrowableByteBuffer out) throws IOException, NeoPushException {
        out.clear2();
        out.write(header.toBytes());
        out.writeByte(value);
        out.flip2();
    }

    @Override
    protected void validate() throws UnsupportedEncodingException {
        // Fixed regardless of value, because execute always writes exactly one byte after the
        // header.
        header.setLength(5);
    }
}
