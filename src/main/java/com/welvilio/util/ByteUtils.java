package com.welvilio.util;

/** Big-endian (network order) numbers from bytes. */
public final class ByteUtils {

	private ByteUtils()
	{
	}

	/** Two bytes as an unsigned 16-bit number. */
	public static int toShort(byte[] bytes)
	{
		return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
	}

	/** Four bytes as a signed 32-bit number. */
	public static int toInt(byte[] bytes)
	{
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8)
				| (bytes[3] & 0xff);
	}

	/** Four bytes as an unsigned 32-bit number. */
	public static long toUnsignedInt(byte[] bytes)
	{
		return toInt(bytes) & 0xffffffffL;
	}
}
