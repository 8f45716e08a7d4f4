/*
 * Reports whether an APK may be installed; the check ignores the given activity, logs a debug line
 * and always returns true.
 */
package cn.dradaria.neoshare.apk.update;

import android.app.Activity;

import cn.dradaria.neoshare.utils.NeoLog;

/**
 * 安装apk权限检查
 *
 */
public class ApkInstallPermission {

	private static final String TAG = ApkInstallPermission.class.getSimpleName();

	/**
	 * 目前总是允许安装
	 */
	public static boolean hasInstallPermission(Activity activity) {
		NeoLog.debug(TAG, "Has Permission to install apk.");
		return true;
	}
}
