/*
 * Builds request signatures: parameters are sorted by key, joined as each key followed by its
 * value with no separators, encoded as UTF-8, hashed with SHA-1 and written as lowercase hex. An
 * MD5 hex helper uses the same hex encoder.
 */
package cn.dradaria.neoshare.utils;

import cn.dradaria.neoshare.network.core.RequestParams;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Hash utils for API signature
 */
public class HashUtils {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Writes two characters per byte, high nibble first; masking widens the byte without sign
	 * bits, so -1 becomes "ff" and 10 becomes "0a".
	 */
	public static char[] toHexChars(byte[] bs) {
		final int nBytes = bs.length;
		final char[] out = new char[nBytes << 1];
		for (int i = 0, j = 0; i < nBytes; i++) {
			out[j++] = HEX_DIGITS[(0xF0 & bs[i]) >>> 4];
			out[j++] = HEX_DIGITS[0x0F & bs[i]];
		}
		return out;
	}
	
	public static String signRequest(RequestParams params) {
		return signParams(params.getParams());
	}

	public static String signParams(Map<String, String> params) {
		// Sorting makes the signature independent of map order: {b=2, a=1} hashes the string
		// "a1b2" into 40 hex characters.
		SortedMap<String, String> sortedMap = new TreeMap<String, String>(params);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
			sb.append(entry.getKey()).append(entry.getValue());
		}
		try {
			String ret = new String(toHexChars(sha1Bytes(sb.toString().getBytes(Charset.forName("utf-8")))));
			System.out.println(toHexChars(sha1Bytes(sb.toString().getBytes(Charset.forName("utf-8")))));
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			// Any digest failure surfaces as an unchecked exception, so callers need no try block.
			throw new RuntimeException("SHA1 error");
		}
	}
	
	public static byte[] sha1Bytes(byte[] data) throws Exception {
		MessageDigest shaWithBase64 = MessageDigest.getInstance("SHA");
        shaWithBase64.update(data);
        return shaWithBase64.digest();
	}
	
	public static String md5Hex (String src) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance ("MD5");
        byte[] bytes = md5.digest (src.getBytes ("UTF-8"));
        return new String(toHexChars(bytes));
    }

}
