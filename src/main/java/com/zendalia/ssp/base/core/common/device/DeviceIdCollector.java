/*
 * Gathers telephony identifiers and a hardware signature through reflective calls.
 * collectDeviceIds gets the slot count, then asks for IMEI, MEID and device id for each slot and
 * once without a slot index. Each value goes through addMobileId, which drops empty, all-zero and
 * duplicate values and files the rest by length into the caller's two lists. Both lists are sorted
 * at the end. getDeviceSignature joins manufacturer, model and serial, and reads the serial from a
 * system property when getSerial gives nothing.
 */
package com.zendalia.ssp.base.core.common.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

class DeviceIdCollector {

	private static ReflectUtil reflector = new ReflectUtil();

	static void collectDeviceIds(Context context,
			ArrayList<String> imeis, ArrayList<String> otherIds) {
		if (context != null) {
			Object telManager = context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null) {
				// Starts at one slot for when the count can't be read, and a reported count below
				// 1 is raised to 1, so every per-slot loop runs at least once; a count of 2
				// queries slots 0 and 1.
				int multiPhoneCount = 1;
				Integer count = (Integer) reflector.invokeMethod(TelephonyManager.class, telManager, "getPhoneCount", null, null);
				if (count != null) {
					multiPhoneCount = count;
					if (multiPhoneCount < 1) {
						multiPhoneCount = 1;
					}
				}

				for (int i = 0; i < multiPhoneCount; i++) {
					String imei = (String) reflector.invokeMethod(TelephonyManager.class, telManager, "getImei", int.class, i);
					addMobileId(imei, imeis, otherIds);
				}
				// The call without an index can repeat a per-slot value, and the contains check in
				// addMobileId keeps that value from being stored twice.
				String imei = (String) reflector.invokeMethod(TelephonyManager.class, telManager, "getImei", null, null);
				addMobileId(imei, imeis, otherIds);

				for (int i = 0; i < multiPhoneCount; i++) {
					String meid = (String) reflector.invokeMethod(TelephonyManager.class, telManager, "getMeid", int.class, i);
					addMobileId(meid, imeis, otherIds);
				}
				String meid = (String) reflector.invokeMethod(TelephonyManager.class, telManager, "getMeid", null, null);
				addMobileId(meid, imeis, otherIds);

				for (int i = 0; i < multiPhoneCount; i++) {
					String deviceId = (String) reflector.invokeMethod(TelephonyManager.class, telManager, "getDeviceId", int.class, i);
					addMobileId(deviceId, imeis, otherIds);
				}
				String deviceId = (String) reflector.invokeMethod(TelephonyManager.class,telManager, "getDeviceId", null, null);
				addMobileId(deviceId, imeis, otherIds);

				// Sorting makes the same set of ids come out in the same order, whichever slot or
				// query reported each one first.
				if (imeis != null && imeis.size() > 1) {
					Collections.sort(imeis);
				}
				if (otherIds != null && otherIds.size() > 1) {
					Collections.sort(otherIds);
				}
			}
		}
	}

	static String getDeviceSignature() {
		String devices = null;
		String manufacturer = (String) reflector.getField(Build.class, Build.class, "MANUFACTURER");
		String model = (String) reflector.getField(Build.class, Build.class, "MODEL");
		// The serial falls back to the ro.serialno system property when getSerial yields null or
		// an empty string.
		String serialno = (String) reflector.invokeMethod(Build.class, Build.class, "getSerial", null, null);
		if (TextUtils.isEmpty(serialno)) {
			Class<?> cls = reflector.loadClass("android.os.SystemProperties");
			serialno = (String) reflector.invokeMethod(cls, cls, "get", String.class, "ro.serialno");
		}

		// Returns null unless all three parts are non-empty, so a partial signature is never
		// produced.
		if (!TextUtils.isEmpty(manufacturer) && !TextUtils.isEmpty(model)
				&& !TextUtils.isEmpty(serialno)) {
			// The parts are joined with no separator.
			devices = manufacturer + model + serialno;
		}
		return devices;
	}

	// Sorts an id by its length: 15 characters go to mobileIds, the other accepted lengths to otherIds.
	private static void addMobileId(String id, ArrayList<String> mobileIds, ArrayList<String> otherIds) {
		// Null, empty and all-'0' ids are dropped silently, with no log.
		if (!TextUtils.isEmpty(id) && !HashUtils.isAllZeros(id)) {
			switch (id.length()) {
				case 14:
				case 18:
				case 19:
					// A null list turns that category off, and ids it would have taken are
					// discarded.
					if (otherIds != null && !otherIds.contains(id)) {
						otherIds.add(id);
					}
					break;
				case 15:
					if (mobileIds != null && !mobileIds.contains(id)) {
						mobileIds.add(id);
					}
					break;
				case 8:
				case 11:
					if (otherIds != null && !otherIds.contains(id)) {
						otherIds.add(id);
					}
					break;
				// Any other length, such as 16, is logged with the id and discarded.
				default:
					Log.w("HwId", "invalid mobile id format " + id);
					break;
			}
		}
	}
}
