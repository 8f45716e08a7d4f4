/*
 * Helpers for hashing ids and for storing id lists as strings. sha256Hex hashes a UTF-8 signature
 * followed by random bytes and toHex renders the digest as lowercase hex. joinIds and splitIds
 * turn a list into a "|a|b|" string and back.
 */
package com.zendalia.ssp.base.core.common.device;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.ArrayList;

public class HashUtils {

	static String sha256Hex(String deviceSignature, byte[] random) {
		String sha256Hex = null;
		// Either input alone is enough. Returns null when both are empty or when the digest
		// throws.
		if (!TextUtils.isEmpty(deviceSignature) || (random != null && random.length > 0)) {
			try {
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				if (!TextUtils.isEmpty(deviceSignature)) {
					sha256.update(deviceSignature.getBytes("UTF-8"));
				}

				if (random != null && random.length > 0) {
					sha256.update(random);
				}

				sha256Hex = toHex(sha256.digest());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return sha256Hex;
	}

	static String toHex(byte[] bytes) {
		// A null array gives an empty string, not null.
		String hex = "";
		if (bytes != null) {
			StringBuilder sb = new StringBuilder(2 * bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				// Masking before the shift keeps negative bytes in 0..15 per nibble: byte 0xA5
				// gives 10 then 5, which renders as "a5".
				sb.append(HEX_DIGITS[(bytes[i] & 0xF0) >> 4]).append(
						HEX_DIGITS[(bytes[i] & 0x0F)]);
			}
			hex = sb.toString();
		}
		return hex;
	}

	static boolean isAllZeros(String s) {
		// A null or empty string counts as not all zeros; "000" gives true.
		if (!TextUtils.isEmpty(s)) {
			for (int i = 0; i < s.length(); i++) {
				if ('0' != s.charAt(i)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	static String joinIds(ArrayList<String> idlist) {
		StringBuilder builder = new StringBuilder();
		if (idlist != null && idlist.size() > 0) {

			for (String id : idlist) {
				if (id != null) {
					// Each id is written with a leading "|", and a closing "|" is added only if
					// something was written: ["a","b"] gives "|a|b|", while an empty list or
					// all-null list gives "".
					builder.append("|").append(id);
				}
			}
			if (builder.length() > 0) {
				builder.append("|");
			}
		}
		return builder.toString();
	}

	static void splitIds(String ids, ArrayList<String> idlist,
                         boolean ignoreAllZero) {
		if (!TextUtils.isEmpty(ids) && idlist != null) {
			// The empty token before the first "|" is skipped by the isEmpty check. Ids are
			// appended to the existing list, skipping ones already present: "|a|b|a|" adds a and b
			// once each.
			String[] idArray = ids.split("\\|", 0);
			if (idArray != null) {
				for (String id : idArray) {
					if (!TextUtils.isEmpty(id)) {
						if (!idlist.contains(id)) {
							if (!ignoreAllZero || !isAllZeros(id)) {
								idlist.add(id);
							}
						}
					}
				}
			}
		}
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
