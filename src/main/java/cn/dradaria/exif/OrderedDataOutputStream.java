/*
 * Writes shorts, ints and rationals to the wrapped stream in a chosen byte order. Each value is
 * encoded through one reused four-byte buffer, whose order stays big-endian until setByteOrder is
 * called.
 */
package cn.dradaria.exif;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class OrderedDataOutputStream extends FilterOutputStream {
    private final ByteBuffer buffer = ByteBuffer.allocate(4);

    public OrderedDataOutputStream(OutputStream out) {
        super(out);
    }

    public OrderedDataOutputStream setByteOrder(ByteOrder order) {
        buffer.order(order);
        return this;
    }

    public OrderedDataOutputStream writeShort(short val) throws IOException {
        // Rewinding puts the value at the start of the buffer, so only the first two bytes are
        // written.
        buffer.rewind();
        buffer.putShort(val);
        out.write(buffer.array(), 0, 2);
        return this;
    }

    public OrderedDataOutputStream writeInt(int val) throws IOException {
        buffer.rewind();
        buffer.putInt(val);
        out.write(buffer.array());
        return this;
    }

    public OrderedDataOutputStream writeRational(Rational rat) throws IOException {
        writeInt((int) rat.numerator());
        writeInt((int) rat.denominator());
        return this;
    }
}
