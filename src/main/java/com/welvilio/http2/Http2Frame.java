package com.welvilio.http2;

import com.welvilio.transfer.TransferFrame;
import com.welvilio.util.ByteArrayBuffer;

/**
 * An HTTP/2 frame (RFC 7540 §4.1): a 9-byte head (length, type, flags, stream id), then the
 * payload. The payload kept leaves out a HEADERS frame's priority fields and a PUSH_PROMISE's
 * promised stream id, so that what follows the pad length is the header block fragment.
 */
public final class Http2Frame extends TransferFrame {

	public static final int HEAD_LENGTH = 9;

	private static final int FLAG_END_STREAM = 0x1;
	private static final int FLAG_ACK = 0x1;
	private static final int FLAG_END_HEADERS = 0x4;
	private static final int FLAG_PADDED = 0x8;
	private static final int FLAG_PRIORITY = 0x20;

	private final int type;
	private final int flags;
	private final int streamId;
	private final ByteArrayBuffer payload = new ByteArrayBuffer();

	/** bytes holds the head and the whole payload, from offset on. */
	public Http2Frame(byte[] bytes, int offset, long startTime, long endTime)
	{
		super(startTime, endTime);
		int length = payloadLength(bytes, offset);
		type = bytes[offset + 3] & 0xff;
		flags = bytes[offset + 4] & 0xff;
		streamId = ((bytes[offset + 5] & 0x7f) << 24) | ((bytes[offset + 6] & 0xff) << 16)
				| ((bytes[offset + 7] & 0xff) << 8) | (bytes[offset + 8] & 0xff);
		int start = offset + HEAD_LENGTH;
		int skip = 0;
		if(type == 1 && (flags & FLAG_PRIORITY) != 0)
			skip = 5;
		else if(type == 5)
			skip = 4;
		if(skip > 0 && isPadded() && length > 0)
		{
			payload.appendByte(bytes[start]);
			payload.appendRange(bytes, length - 1 - skip, start + 1 + skip);
		} else
		{
			payload.appendRange(bytes, length - skip, start + skip);
		}
	}

	/** The payload length that the head at offset gives. */
	public static int payloadLength(byte[] bytes, int offset)
	{
		return ((bytes[offset] & 0xff) << 16) | ((bytes[offset + 1] & 0xff) << 8)
				| (bytes[offset + 2] & 0xff);
	}

	public int getType()
	{
		return type;
	}

	public int getStreamId()
	{
		return streamId;
	}

	/** Length of the payload kept. */
	public int getLength()
	{
		return payload.length();
	}

	public ByteArrayBuffer getPayload()
	{
		return payload;
	}

	public boolean isEndStream()
	{
		return (type == 0 || type == 1) && (flags & FLAG_END_STREAM) != 0;
	}

	public boolean isAck()
	{
		return (type == 4 || type == 6) && (flags & FLAG_ACK) != 0;
	}

	public boolean isEndHeaders()
	{
		return (type == 1 || type == 5 || type == 9) && (flags & FLAG_END_HEADERS) != 0;
	}

	public boolean isPadded()
	{
		return (type == 0 || type == 1 || type == 5) && (flags & FLAG_PADDED) != 0;
	}

	/** The pad length of a padded frame, -1 when the frame has none. */
	public int getPadLength()
	{
		byte[] first = payload.copyRange(0, 1);
		return isPadded() && first != null ? first[0] & 0xff : -1;
	}
}
