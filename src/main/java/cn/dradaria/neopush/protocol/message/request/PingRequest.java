package cn.dradaria.neopush.protocol.message.request;

import cn.dradaria.neopush.protocol.message.ByteValue;

/**
 * A ping under the name that the push app's test screen gives it: the protocol's ping
 * ({@link ByteValue}, one byte of value).
 */
public class PingRequest extends ByteValue {

    public PingRequest(int value) {
        super(value);
    }
}
