package cn.dradaria.neopush.protocol.codec;

/**
 * 固定头解析
 */
public class FixedHeaderFlags {
	/**
	 * Bit positions here differ from PacketHeader, which reads type from bits 2 and up.
	 */
	public int type;
	public int qos;
	public int dup;
	public int retain;

	public FixedHeaderFlags(byte header) {
		// Type is the top bit, so it is 0 or 1.
		type = header >> 7 & 0x01;
		qos = header >> 5 & 0x03;
		dup = header >> 1 & 0x01;
		retain = header & 0x01;
	}
}
