/*
 * Holds a string with a two-byte big-endian length prefix: one constructor measures a string's
 * UTF-8 size, the other parses prefixed bytes, and toBytes writes the prefix followed by the UTF-8
 * body.
 */
package cn.dradaria.neopush.protocol.codec;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec2.ByteArrayUtils;

import java.io.UnsupportedEncodingException;

public class LengthPrefixedString {
    private int lowByte = 0;
    private int highByte = 0;
    private String value;

    public LengthPrefixedString(String data) {
        this.value = data;
        if (data != null) {
            try {
                int len = data.getBytes("UTF-8").length;
                lowByte = len & 0xFF;
                // Example: a 300-byte UTF-8 string gives lowByte 0x2C and highByte 0x01; lengths
                // above 65535 lose their upper bits.
                highByte = len >> 8 & 0xFF;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            lowByte = 0;
            highByte = 0;
        }
    }

    public LengthPrefixedString(byte[] data) {
        highByte = data[0];
        lowByte = data[1];
        // Two zero prefix bytes stand for a null value.
        if (highByte == lowByte && highByte == 0) {
            value = null;
        } else {
            value = ByteArrayUtils.toUtf8String(ByteArrayUtils.copyRange(data, 2, data.length - 1));
            PushLog.errorTag("llxie", "variable data parser = " + value);
        }
    }

    public String getValue() {
        return value;
    }

    public byte[] toBytes() throws UnsupportedEncodingException {
        byte[] result = null;
        int len;
        if (value != null) {
            result = value.getBytes("UTF-8");
            len = result.length + 2;
        } else {
            len = 2;
        }
        byte[] headbyte = new byte[len];
        // The stored prefix bytes are written as they are, not recomputed from value; with a null
        // value len is 2 and the copy loop does nothing.
        headbyte[0] = (byte) (highByte & 0xFF);
        headbyte[1] = (byte) (lowByte & 0xFF);
        for (int i = 2; i < len; i++) {
            headbyte[i] = result[i - 2];
        }
        return headbyte;
    }
}
