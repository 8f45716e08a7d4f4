/*
 * Sends a broadcast with action UPDATE_FOLLOWERS from the application context, carrying a user id
 * and a followed flag as extras.
 */
package cn.dradaria.neoshare.utils;

import android.content.Intent;

import cn.dradaria.neoshare.XApplication;

public class FollowersBroadcaster {

	public static void sendFollowersUpdate(String userId, boolean followed){
		Intent intent = new Intent("UPDATE_FOLLOWERS");
		intent.putExtra("userId", userId);
		intent.putExtra("followed", followed);
		XApplication.getContext().sendBroadcast(intent);
	}

}
