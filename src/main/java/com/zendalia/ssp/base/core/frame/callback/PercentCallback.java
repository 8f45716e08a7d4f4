/*
 * Callback that receives a progress value as an int percentage.
 */
package com.zendalia.ssp.base.core.frame.callback;

public interface PercentCallback {

	public void onPercent(int percent);

}
