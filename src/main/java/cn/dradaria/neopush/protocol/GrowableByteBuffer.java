/*
 * Accumulates bytes in a heap ByteBuffer and swaps in a larger one when a write would pass its
 * capacity. Each write checks position plus the byte count against capacity and calls
 * ensureCapacity first. Callers then use flip2 and read through getBuffer, which returns whichever
 * buffer is current, so a reference held across a growing write goes stale.
 */
package cn.dradaria.neopush.protocol;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GrowableByteBuffer {
    private final int initialCapacity;
    private final int growthIncrement;
    private ByteBuffer buffer;

    public GrowableByteBuffer() {
        this(256, 65536);
    }

    public GrowableByteBuffer(int initialCapacity, int growthIncrement) {
        this.initialCapacity = initialCapacity;
        this.growthIncrement = growthIncrement;
        this.buffer = ByteBuffer.allocate(this.initialCapacity);
        this.buffer.clear();
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public Buffer flip2() {
        return this.buffer.flip();
    }

    public Buffer clear2() {
        return this.buffer.clear();
    }

    public int remaining() {
        return this.buffer.remaining();
    }

    /**
     * Sizes the new buffer to the next multiple of growthIncrement strictly above the request:
     * with the defaults, 257 gives 65536 and 65536 gives 131072. old.clear() exposes every old
     * byte, so put copies the whole array, and then the write position is restored.
     */
    public synchronized void ensureCapacity(int capacity) {
        if (capacity > this.buffer.capacity()) {
            ByteBuffer old = this.buffer;
            int pos = this.buffer.position();
            this.buffer = ByteBuffer.allocate((capacity / this.growthIncrement + 1) * this.growthIncrement);
            old.clear();
            this.buffer.clear();
            this.buffer.put(old);
            this.buffer.position(pos);
        }
    }

    public synchronized void writeByte(int b) throws IOException {
        if (this.buffer.position() + 1 > this.buffer.capacity()) {
            ensureCapacity(this.buffer.capacity() + 1);
        }
        this.buffer.put((byte) b);
    }

    public synchronized void write(byte[] bytes, int off, int len) throws IOException {
        if (this.buffer.position() + len > this.buffer.capacity()) {
            ensureCapacity(this.buffer.capacity() + len);
        }
        this.buffer.put(bytes, off, len);
    }

    public synchronized void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public synchronized void writeLong(long l) throws IOException {
        if (this.buffer.position() + 8 > this.buffer.capacity()) {
            ensureCapacity(this.buffer.capacity() + 8);
        }
        this.buffer.putLong(l);
    }
}
