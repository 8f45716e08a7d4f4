/*
 * Reports whether a click came less than a second after the last accepted click. It uses one
 * static timestamp shared by all callers.
 */
package cn.dradaria.componentsdk.pay;

import cn.dradaria.componentsdk.until.LogUtils;

public class ClickThrottle {
	private static long lastClickTime;

	public static boolean isFastClick() {
		boolean flag;

        long currentClickTime = System.currentTimeMillis();
        long timeInterval = currentClickTime - lastClickTime;
        LogUtils.debug("FastDoubleClick", "sLastClickTime = " + lastClickTime
                + "; time=" + lastClickTime);
        // Only an accepted click moves the mark. For example, after a click accepted at 5000 ms, a
        // click at 5400 returns true and the mark stays at 5000. A click at 6100 returns false and
        // moves the mark to 6100.
        if (0 < timeInterval && timeInterval < 1000) {
            flag = true;
        } else {
        lastClickTime = currentClickTime;
            flag = false;
         }
        return flag;
	}
}
