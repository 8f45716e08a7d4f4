package cn.dradaria.neopush.protocol.codec;

import cn.dradaria.neopush.protocol.NeoPushException;

/**
 * 推送包头解析
 */
public class PacketHeader {

	/** 校验 */
	private boolean parity;

	/** 标识 */
	private boolean flagged;

	/** 指令 */
	private int type;

	/** 长度（包含可变包头） */
	private int length;

	/**
	 * 固定包头构造函数
	 * 
	 * @param type 指令类型集
	 */
	public PacketHeader(int type) {
		// A length of -1 is stored as -5, so toBytes throws until setLength is called.
		this(type, -1);
	}

	/**
	 * 可变包头构造函数
	 * 
	 * @param type 指令类型集
	 * @param length 包长度
	 */
	public PacketHeader(int type, int length) {
		this(type, length, false);
	}

	/**
	 * 完整的包头函数
	 * 
	 * @param type 指令类型集
	 * @param length 包长度
	 * @param flagged 协议标识
	 */
	public PacketHeader(int type, int length, boolean flagged) {
		this.type = type;
		// Stores the length without the 4 header bytes; for example 20 is stored as 16.
		this.length = length - 4;
		this.flagged = flagged;
	}

	/**
	 * 通过包头数据，实例化包头
	 * 
	 * @param data 包头数据
	 */
	public PacketHeader(byte[] data) {
		// The bytes are signed, so each is masked to its unsigned value before summing.
		length = ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8) + (data[3] & 0xff);
		// Type occupies bits 2-7 of byte 0, the flag is bit 1 and parity is bit 0.
		type = (data[0] >> 2) & 0xff;
		flagged = ((data[0] >> 1) & 0x01) > 0;
	}

	/**
	 * 获取包长度
	 * 
	 * @return 长度
	 */
	public int getLength() {
		return length;
	}

	/**
	 * 设置包长度
	 * 
	 * @param length 长度
	 */
	public void setLength(int length) {
		this.length = length - 4;
	}

	/**
	 * 获取指令类型
	 * 
	 * @return 指令类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * 合成包头数据
	 * 
	 * @return 包头数据
	 */
	public byte[] toBytes() throws NeoPushException {
		if (length < 0 || type < 0) {
			throw new NeoPushException("message init error");
		}

		byte[] bytes = new byte[4];

		// Even parity over type and length: bit 0 is set when the count of 1 bits is odd.
		parity = isOdd(countBits((type << 24) + length));
		bytes[0] = (byte) (parity ? 0x01 : 0x00);
		// A type above 63 overflows into the sign bit of byte 0.
		bytes[0] += (type << 2) + (flagged ? 2 : 0);

		// The length fits in 24 bits big-endian, so anything over 0xFFFFFF is truncated.
		bytes[1] = (byte) ((length >> 16) & 0xff);
		bytes[2] = (byte) ((length >> 8) & 0xff);
		bytes[3] = (byte) (length & 0xff);
		return bytes;
	}

	/**
	 * 统计置位的位数
	 * 
	 * @param length 转换后的长度
	 * @return 位数
	 */
	private int countBits(int length) {
		int count = 0;
		// Negative input gives a count of 0.
		while (length > 0) {
			length = length & (length - 1);
			count++;
		}
		return count;
	}

	/**
	 * 判断是否是奇数
	 * 
	 * @param count 位数
	 * @return true,false
	 */
	private boolean isOdd(int count) {
		return count % 2 != 0;
	}
}
