/*
 * Right-pads the text of a byte array with spaces until its byte length is a multiple of the given
 * block size.
 */
package com.dradaria.reyun.utils.aes;

public class PaddingUtils { 
	public static byte[] padToBlockSize(int blockSize, byte[] data) { 
		String dataStr = new String(data);
		// A width no larger than the current string adds nothing, so growth starts only once the
		// width passes the length, one space per pass. Example: 5 bytes with block 4 gives widths
		// 3, 4 and 5 (no change), then 6, 7 and 8, and the loop stops at 8.
		int padRightLength = data.length / 2;

		while ((data.length % blockSize) != 0) {
			dataStr = padRight(dataStr, ++padRightLength);
			data = dataStr.getBytes();
		}

		return data;
		
	}

	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}
}
