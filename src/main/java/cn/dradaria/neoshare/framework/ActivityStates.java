/*
 * Reports whether an Activity has been destroyed. On API 17 and newer it asks
 * Activity.isDestroyed; on older releases, where that call does not exist, it always answers
 * false.
 */
package cn.dradaria.neoshare.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

/**
 * Utils to get {@link Activity} states.
 *
 */
public class ActivityStates {
	@SuppressLint("NewApi")
	@TargetApi(17)
	public static boolean isActivityDestroyed(Activity activity) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? activity.isDestroyed() : false;
	}

}
