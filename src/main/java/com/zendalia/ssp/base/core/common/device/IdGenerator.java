/*
 * Makes a new hex id on each call by hashing a device signature together with 32 fresh secure
 * random bytes, so equal signatures still give different ids.
 */
package com.zendalia.ssp.base.core.common.device;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.security.SecureRandom;

public class IdGenerator {

	/**
	 * The holder creates the shared SecureRandom only when generateId first runs.
	 */
	private static class SecureRandomHolder {
		static final SecureRandom random = new SecureRandom();
	}

	static String generateId(String signature) {
		// Only null triggers collection; an empty string is hashed as is, which leaves just the
		// random bytes.
		if (signature == null) {
			signature = DeviceIdCollector.getDeviceSignature();
			if (TextUtils.isEmpty(signature)) {
				signature = Build.MANUFACTURER + Build.MODEL + Build.ID
						+ SystemClock.uptimeMillis();
			}
		}

		byte[] random = new byte[32];
		SecureRandomHolder.random.nextBytes(random);

		String id = HashUtils.sha256Hex(signature, random);
		if (TextUtils.isEmpty(id)) {
			// Falls back to the random bytes as 64 hex characters, then to a fixed string.
			id = HashUtils.toHex(random);
		}
		if (TextUtils.isEmpty(id)) {
			id = "00000000";
		}
		return id;
	}
}
