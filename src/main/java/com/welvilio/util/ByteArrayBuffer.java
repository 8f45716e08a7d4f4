package com.welvilio.util;

import java.util.Arrays;

/** A growing array of bytes for data that comes in pieces. */
public final class ByteArrayBuffer {

	private byte[] buffer = new byte[64];
	private int length;

	/** Appends the first count bytes of data. */
	public void append(byte[] data, int count)
	{
		appendRange(data, count, 0);
	}

	/** Appends count bytes of data from offset on. */
	public void appendRange(byte[] data, int count, int offset)
	{
		if(data == null || count <= 0)
			return;
		count = Math.min(count, data.length - offset);
		if(count <= 0)
			return;
		ensure(length + count);
		System.arraycopy(data, offset, buffer, length, count);
		length += count;
	}

	public void appendByte(byte b)
	{
		ensure(length + 1);
		buffer[length++] = b;
	}

	/** The bytes from index from (inclusive) to to (exclusive), or null when they are not all held. */
	public byte[] copyRange(int from, int to)
	{
		if(from < 0 || to > length || from > to)
			return null;
		return Arrays.copyOfRange(buffer, from, to);
	}

	/** The bytes held, or null when there are none. */
	public byte[] getBytes()
	{
		return length == 0 ? null : Arrays.copyOf(buffer, length);
	}

	public int length()
	{
		return length;
	}

	/** Drops the first count bytes. */
	public void remove(int count)
	{
		count = Math.min(count, length);
		System.arraycopy(buffer, count, buffer, 0, length - count);
		length -= count;
	}

	public String asString()
	{
		return new String(buffer, 0, length);
	}

	public void clear()
	{
		length = 0;
	}

	private void ensure(int capacity)
	{
		if(capacity > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
	}
}
