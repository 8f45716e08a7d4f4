/*
 * Supplies an identifier for the device. It uses the telephony device id or subscriber id when one
 * is obtained, and otherwise falls back to a freshly generated random id. Nothing stores the
 * fallback, so each call that falls back gets a different value.
 */
package com.ta.utdid2.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Random;

public class DeviceIdUtil {
    // Builds a 16-byte id from seconds, nano time and two random ints.
    public static final String generateRandomId() {
        // Seconds since the epoch are cast to int, and the nano time cast keeps only its low 32
        // bits.
        int time = (int) (System.currentTimeMillis() / 1000);
        int nanoTime = (int) System.nanoTime();
        int i = new Random().nextInt();
        int j = new Random().nextInt();
        byte[] timeBytes = ByteUtil.intToBytes(time);
        byte[] nanoTimeBytes = ByteUtil.intToBytes(nanoTime);
        byte[] iBytes = ByteUtil.intToBytes(i);
        byte[] jBytes = ByteUtil.intToBytes(j);
        // Bytes 0 to 3 hold the seconds, 4 to 7 the nano time, and 8 to 11 and 12 to 15 the two
        // random ints, each in the order ByteUtil.intToBytes produces.
        byte[] bytes = new byte[16];
        System.arraycopy(timeBytes, 0, bytes, 0, 4);
        System.arraycopy(nanoTimeBytes, 0, bytes, 4, 4);
        System.arraycopy(iBytes, 0, bytes, 8, 4);
        System.arraycopy(jBytes, 0, bytes, 12, 4);
        return ByteEncoder.encodeToString(bytes, 2);
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            // Any exception from the lookup, such as a SecurityException when the caller lacks
            // phone permission, is swallowed and leads to the random fallback.
            try {
                // "phone" is the value of Context.TELEPHONY_SERVICE.
                TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
                if (manager != null) {
                    deviceId = manager.getDeviceId();
                }
            } catch (Exception e) {
            }
        }
        if (StringUtil.isEmpty(deviceId)) {
            return generateRandomId();
        }
        return deviceId;
    }

    /**
     * This follows the same flow as getDeviceId but reads the subscriber id; the local variable
     * keeps the name deviceId.
     */
    public static String getSubscriberId(Context context) {
        String deviceId = null;
        if (context != null) {
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
                if (manager != null) {
                    deviceId = manager.getSubscriberId();
                }
            } catch (Exception e) {
            }
        }
        if (StringUtil.isEmpty(deviceId)) {
            return generateRandomId();
        }
        return deviceId;
    }
}
