/*
 * Decodes standard Base64 text into bytes using a lookup table filled once in the static block.
 * decode first strips spaces, tabs, CR and LF, then requires whole four-character groups. Every
 * group but the last is decoded in a loop, and the last group is handled separately so it may end
 * in one or two '=' characters. Malformed or null input returns null instead of throwing.
 */
package com.dradaria.reyun.utils.crypto;

public final class Base64Decoder {

	private static final byte[] decodeTable = new byte[128];

	private static final char[] encodeTable = new char[64];

	static {

		for (int i = 0; i < 128; ++i) {
			// -1 marks characters outside the alphabet for isBase64Char; '=' keeps -1 and is
			// recognised by isPadChar instead.
			decodeTable[i] = -1;
		}

		for (int i = 'Z'; i >= 'A'; i--) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (int i = 'z'; i >= 'a'; i--) {
			decodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '9'; i >= '0'; i--) {
			decodeTable[i] = (byte) (i - '0' + 52);
		}

		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		for (int i = 0; i <= 25; ++i) {
			encodeTable[i] = (char) ('A' + i);
		}
		for (int i = 26, j = 0; i <= 51; ++i, ++j) {
			encodeTable[i] = (char) ('a' + j);
		}
		for (int i = 52, j = 0; i <= 61; ++i, ++j) {
			encodeTable[i] = (char) ('0' + j);
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';

	}

	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\r' || c == '\n' || c == '\t';
	}

	private static boolean isPadChar(char c) {
		return c == '=';
	}

	private static boolean isBase64Char(char c) {
		// The c < 128 check stops non-ASCII characters from indexing past the 128-entry table.
		return ((c < 128) && (decodeTable[c] != -1));
	}

	/**
	 * Moves the kept characters to the front of the same array and returns their count; entries
	 * past that count are stale leftovers.
	 */
	private static int stripWhitespace(char[] data) {
		if (data != null) {
			int newSize = 0;
			int len = data.length;
			for (int i = 0; i < len; ++i) {
				if (!isWhitespace(data[i])) {
					data[newSize++] = data[i];
				}
			}
			return newSize;
		} else {
			return 0;
		}
	}

	public static byte[] decode(String base64String) {
		if (base64String != null) {

			char[] base64Data = base64String.toCharArray();

			int realLen = stripWhitespace(base64Data);

			// Base64 encoded data size must be a multiple of 4.
			if (realLen % 4 != 0) {
				return null;
			}

			int groups = realLen / 4;
			if (groups == 0) {
				// Empty or all-whitespace input decodes to a zero-length array.
				return new byte[0];
			}

			byte[] decodedData = new byte[groups * 3];

			int idx = 0;
			// Stops one group short because only the final group may contain padding.
			for (int i = 0; i < groups - 1; ++i) {

				char ch0 = base64Data[idx++];
				char ch1 = base64Data[idx++];
				char ch2 = base64Data[idx++];
				char ch3 = base64Data[idx++];

				if (!isBase64Char(ch0) || !isBase64Char(ch1)
						|| !isBase64Char(ch2) || !isBase64Char(ch3)) {
					return null;
				}

				byte b0 = decodeTable[ch0];
				byte b1 = decodeTable[ch1];
				byte b2 = decodeTable[ch2];
				byte b3 = decodeTable[ch3];

				int nextIdx = i * 3;
				// Four 6-bit values become three bytes: "TWFu" gives 19, 22, 5 and 46, which
				// produce 77, 97 and 110.
				decodedData[nextIdx++] = (byte) ((b0 << 2) | (b1 >> 4));
				decodedData[nextIdx++] = (byte) (((b1 & 15) << 4)
						| ((b2 >> 2) & 15));
				decodedData[nextIdx++] = (byte) ((b2 << 6) | b3);

			}

			// Handle last 4 characters group.

			char ch0 = base64Data[idx++];
			char ch1 = base64Data[idx++];
			if (!isBase64Char(ch0) || !isBase64Char(ch1)) {
				return null;
			}

			byte b0 = decodeTable[ch0];
			byte b1 = decodeTable[ch1];

			char ch2 = base64Data[idx++];
			char ch3 = base64Data[idx++];

			if (isBase64Char(ch2) && isBase64Char(ch3)) {

				byte b2 = decodeTable[ch2];
				byte b3 = decodeTable[ch3];

				int nextIdx = (groups - 1) * 3;
				decodedData[nextIdx++] = (byte) ((b0 << 2) | (b1 >> 4));
				decodedData[nextIdx++] = (byte) (((b1 & 15) << 4)
						| ((b2 >> 2) & 15));
				decodedData[nextIdx++] = (byte) ((b2 << 6) | b3);

				return decodedData;
			}

			if (isPadChar(ch2) && isPadChar(ch3)) {

				// With "==" only one byte is produced, so the low four bits of the second
				// character must be zero; otherwise the input is rejected.
				if ((b1 & 15) != 0) {
					return null;
				}

				byte[] tmp = new byte[(groups - 1) * 3 + 1];
				System.arraycopy(decodedData, 0, tmp, 0, (groups - 1) * 3);
				tmp[tmp.length - 1] = (byte) ((b0 << 2) | (b1 >> 4));

				return tmp;
			}

			if (!isPadChar(ch2) && isPadChar(ch3)) {

				byte b2 = decodeTable[ch2];

				// With a single '=' two bytes are produced, so the low two bits of the third
				// character must be zero.
				if ((b2 & 3) != 0) {
					return null;
				}

				byte[] tmp = new byte[(groups - 1) * 3 + 2];
				System.arraycopy(decodedData, 0, tmp, 0, (groups - 1) * 3);
				tmp[tmp.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
				tmp[tmp.length - 1] = (byte) (((b1 & 15) << 4)
						| ((b2 >> 2) & 15));

				return tmp;
			}

			// Reached when the third character is '=' but the fourth is not, or when either one is
			// outside the alphabet.
			return null;

		} else {
			return null;
		}
	}

}
