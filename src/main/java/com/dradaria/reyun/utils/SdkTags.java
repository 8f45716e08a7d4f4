/*
 * Shares one log tag: the simple name of the ReYunSDK class.
 */
package com.dradaria.reyun.utils;

import com.dradaria.reyun.sdk.ReYunSDK;

public interface SdkTags {

	String TAG = ReYunSDK.class.getSimpleName();
	
}
