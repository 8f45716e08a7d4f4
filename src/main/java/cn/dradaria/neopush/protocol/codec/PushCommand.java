/*
 * Abstract base for commands that carry a PacketHeader; subclasses implement execute, which takes
 * a GrowableByteBuffer, and validate, and both may throw NeoPushException.
 */
package cn.dradaria.neopush.protocol.codec;

import cn.dradaria.neopush.protocol.GrowableByteBuffer;
import cn.dradaria.neopush.protocol.NeoPushException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class PushCommand {
	protected PacketHeader header;

	public abstract void execute(GrowableByteBuffer GrowableByteBuffer) throws IOException,
			NeoPushException;

	protected abstract void validate() throws UnsupportedEncodingException, NeoPushException;

	public PacketHeader getHeader() {
		return header;
	}
}
