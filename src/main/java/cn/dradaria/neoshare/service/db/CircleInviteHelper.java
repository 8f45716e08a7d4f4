/*
 * Stores, for each circle and user pair, the time an invitation was last recorded, and reports
 * whether that invitation is still inside a seven-day window. recordInvite queries the
 * invited-user content URI for the pair, then either refreshes the stored time through
 * updateInvitedTime or inserts a new row. isUserInvited reads that time back through the same URI,
 * matching on circle_id and user_id with the same selection, so rows written by one are found by
 * the other.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.dradaria.neoshare.LogUtil2;

public class CircleInviteHelper {

	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
	 */
	public static final long INVITE_ABILITY_TIME = 7 * 24 * 60 * 60 * 1000L;

	public static void recordInvite(Context context, String circleId,
			String userId) {
		Cursor cursor = context.getContentResolver().query(
				InvitedCircleUserTable.InvitedCircleUserColumns.CONTENT_URI,
				null,
				"circle_id=?" + " and " + "user_id = ?",
				new String[] { String.valueOf(circleId), String.valueOf(userId) },
				null);
		// A non-empty result means the pair already has a row, so only its time is refreshed;
		// repeated invites therefore keep reusing that row instead of adding more.
		if (cursor != null && cursor.getCount() > 0) {
			updateInvitedTime(context, circleId, userId);
		} else {
			ContentValues values = new ContentValues();
			values.put(
					"invited_time",
					System.currentTimeMillis());
			values.put("circle_id",
					circleId);
			values.put("user_id",
					userId);
			context.getContentResolver()
					.insert(InvitedCircleUserTable.InvitedCircleUserColumns.CONTENT_URI,
							values);
		}
		// The cursor is only used for its count, and it is closed after the write whichever branch
		// ran.
		if (cursor != null) {
			cursor.close();
		}
	}

	public static boolean isUserInvited(Context context, String circleId,
			String userId) {
		Cursor cursor = context.getContentResolver().query(
				InvitedCircleUserTable.InvitedCircleUserColumns.CONTENT_URI,
				null,
				"circle_id=?" + " and " + "user_id = ?",
				new String[] { String.valueOf(circleId), String.valueOf(userId) },
				null);
		boolean isInvite = false;
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				// Only the first matching row is read. Example: a time stored three days ago gives
				// 259,200,000 ms, below 604,800,000, so the result is true; at exactly seven days
				// the strict comparison gives false, as does a null or empty cursor.
				long invitedTime = cursor
						.getLong(cursor
								.getColumnIndex("invited_time"));
				LogUtil2.logInfoTag("hkr", "isUserInvited invitedTime:" + invitedTime);
				// an invitation counts for seven days
				if (System.currentTimeMillis() - invitedTime < INVITE_ABILITY_TIME) {
					isInvite = true;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return isInvite;
	}

	private static void updateInvitedTime(Context context, String circleId,
			String userId) {
		ContentValues values = new ContentValues();
		values.put(
				"invited_time",
				System.currentTimeMillis());
		context.getContentResolver().update(
				InvitedCircleUserTable.InvitedCircleUserColumns.CONTENT_URI,
				values,
				"circle_id=?" + " and " + "user_id = ?",
				new String[] { String.valueOf(circleId), String.valueOf(userId) });
	}
}
