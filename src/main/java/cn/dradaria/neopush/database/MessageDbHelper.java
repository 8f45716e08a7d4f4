/*
 * Caches push messages in the messages table and tracks flags for each message: notified, clicked,
 * passed through and special. Each method that takes a Context borrows the shared connection from
 * DatabaseManager and returns it with a matching closeDatabase, so the reference count is back
 * where it started after every call. Every method except buildContentValues is static synchronized
 * on this class. They therefore run one at a time, and nested calls such as cacheNewMessage into
 * hasMessage re-enter the same lock. A message is inserted once by cacheNewMessage, read out by
 * the get methods as Bundles, and then flagged so that later reads can skip it.
 */
package cn.dradaria.neopush.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.message.MessageContent;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class MessageDbHelper {

	public static synchronized boolean hasMessage(Context context, long messageId) {
		// Existence is judged by row count, so several rows with the same id still give true; the
		// finally block returns the connection even when the query throws.
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		Cursor cursor = null;
		try {
			String where = "message_id" + "=" + messageId;

			if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
				cursor = sqLiteDatabase.query("messages", null, where, null, null, null, null);
			} else {
				cursor = SQLiteInstrumentation.query(sqLiteDatabase, "messages", null, where,
						null, null, null, null);
			}

			if (null != cursor && cursor.getCount() > 0) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance(context).closeDatabase();
		}
		return false;
	}

	public static synchronized long getLatestInsertTime(Context context, long actual_notify_id) {

		// Sorting by insert_time descending and reading the first row yields the newest insert
		// time for this actual_notify_id, or -1 when no row matches.
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		Cursor cursor = null;
		try {
			String where = "actual_notify_id" + "=" + actual_notify_id;
			if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
				cursor = sqLiteDatabase.query("messages", null, where, null, null, null,
						"insert_time" + " DESC");
			} else {
				cursor = SQLiteInstrumentation.query(sqLiteDatabase, "messages", null, where,
						null, null, null, "insert_time" + " DESC");
			}

			if (null != cursor && cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndex("insert_time"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance(context).closeDatabase();
		}
		return -1;
	}

	public static synchronized boolean cacheNewMessage(Context context, MessageContent mc) {
		boolean result = false;
		// The duplicate check runs first and releases its own connection before this method opens
		// one; a null message or an id already stored returns false without touching the table.
		if (mc != null && !hasMessage(context, mc.messageId)) {
			PushLog.info("MessageDbHelper cacheNewMessage not exits");
			SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
			// Rows older than the 14-day window are pruned on every successful cache, before the
			// insert, using the same open connection.
			deleteExpiredMessages(sqLiteDatabase);
			ContentValues values = buildContentValues(mc);

			if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
				sqLiteDatabase.insert("messages", null, values);
			} else {
				SQLiteInstrumentation.insert(sqLiteDatabase, "messages", null, values);
			}

			DatabaseManager.getInstance(context).closeDatabase();
			result = true;
		} else {
			PushLog.info("MessageDbHelper cacheNewMessage exits");
		}
		return result;
	}

	/**
	 * Removes messages inserted more than 14 days ago.
	 */
	public static synchronized void deleteExpiredMessages(SQLiteDatabase sqLiteDatabase) {
		if (sqLiteDatabase == null) {
			return;
		}
		// The cutoff is now minus 1,209,600,000 ms (14 × 86,400,000); with now =
		// 2,000,000,000,000, rows whose insert_time is below 1,998,790,400,000 are removed.
		String where = "insert_time" + "<" + (System.currentTimeMillis() - 1209600000L);
		if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
			sqLiteDatabase.delete("messages", where, null);
		} else {
			SQLiteInstrumentation.delete(sqLiteDatabase, "messages", where, null);
		}
	}

	public static synchronized void clearMessages(Context context) {
		// Deletes every cached row regardless of its flags; a null context is ignored rather than
		// failing.
		if (context == null) {
			return;
		}
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();

		if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
			sqLiteDatabase.delete("messages", null, null);
		} else {
			SQLiteInstrumentation.delete(sqLiteDatabase, "messages", null, null);
		}

		DatabaseManager.getInstance(context).closeDatabase();
	}

	/**
	 * mc must be non-null; insert_time is stamped here with the current millisecond clock, and
	 * spec_msg always starts at 0.
	 */
	public static ContentValues buildContentValues(MessageContent mc) {
		ContentValues values = new ContentValues();
		values.put("content", mc.content);
		values.put("description",mc.description);
		values.put("message_id", mc.messageId);
		values.put("message_sub_type", mc.type);
		values.put("title", mc.title);
		values.put("notify_id", mc.notifyId);
		values.put("notify_type", mc.notifyType);
		values.put("package_name", mc.packageName);
		values.put("show_time", mc.startTime);
		values.put("overdate_time", mc.endTime);
		values.put("extra", mc.extra);
		values.put("spec_msg", 0);
		PushLog.infoTag("PushCache", "not notify OVERdateTime "+mc.endTime);
		values.put("insert_time", System.currentTimeMillis());

		// Bits 2 and 4 of notifyType each request an id from AppUtil.getNotifyId; for example,
		// notifyType 2 or 6 gets one, while 1 or 8 stores -1.
		if ((mc.notifyType & 2) != 0 || (mc.notifyType & 4) != 0) {
			values.put("actual_notify_id", AppUtil.getNotifyId(mc.packageName, mc.notifyId, mc.type));
		} else {
			// neither flag 2 nor flag 4 set: no actual notification id
			values.put("actual_notify_id", -1);
		}
		// Sub-type 1 is stored as already notified and clicked but not yet passed through, so it
		// stays pending for getPassThroughMessages; any other sub-type starts as passed through
		// with notified and clicked both 0.
		values.put("has_clicked", (mc.type == 1) ? 1 : 0);
		values.put("has_notified", (mc.type == 1) ? 1 : 0);
		values.put("has_passthroughed", (mc.type == 1) ? 0 : 1);
		return values;
	}

	/**
	 * Sets has_notified on every row with this message_id; an unknown id simply updates nothing.
	 */
	public static synchronized void markNotified(Context context, long messageId) {
		ContentValues values = new ContentValues();
		values.put("has_notified", 1);

		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		String where = "message_id" + "=" + messageId;
		if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
			sqLiteDatabase.update("messages", values, where, null);
		} else {
			SQLiteInstrumentation.update(sqLiteDatabase, "messages", values, where, null);
		}
		DatabaseManager.getInstance(context).closeDatabase();
	}

	/**
	 * Rows flagged here are left out by getUnnotifiedMessages when include is false.
	 */
	public static synchronized void markSpecial(Context context, long messageId) {
		ContentValues values = new ContentValues();
		values.put("spec_msg", 1);

		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		String where = "message_id" + "=" + messageId;
		if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
			sqLiteDatabase.update("messages", values, where, null);
		} else {
			SQLiteInstrumentation.update(sqLiteDatabase, "messages", values, where, null);
		}
		DatabaseManager.getInstance(context).closeDatabase();
	}

	/**
	 * Only getClickedMessage calls this, after that method has already released its connection.
	 */
	private static synchronized void markClicked(Context context, long messageId) {
		ContentValues values = new ContentValues();
		values.put("has_clicked", 1);

		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		String where = "message_id" + "=" + messageId;
		if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
			sqLiteDatabase.update("messages", values, where, null);
		} else {
			SQLiteInstrumentation.update(sqLiteDatabase, "messages", values, where, null);
		}
		DatabaseManager.getInstance(context).closeDatabase();
	}

	private static synchronized void markPassthrough(Context context, List<Long> messageList) {
		// A null or empty list returns before the database is opened, which also avoids building
		// an empty "in ()" clause.
		if (null == messageList || messageList.size() <= 0) {
			return;
		}
		// The ids are joined without a trailing comma, so [5, 7, 9] gives "message_id in (5,7,9)".
		StringBuffer messageIDs = new StringBuffer();
		for (int i = 0; i < messageList.size(); i++) {
			if (i == messageList.size() - 1) {
				messageIDs.append(messageList.get(i));
			} else {
				messageIDs.append(messageList.get(i)).append(",");
			}
		}
		String where = "message_id" + " in (" + messageIDs + ")";
		PushLog.infoTag("PushDb", "passthroughMessage where=" + where);

		ContentValues values = new ContentValues();
		values.put("has_passthroughed", 1);

		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();

		if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
			sqLiteDatabase.update("messages", values, where, null);
		} else {
			SQLiteInstrumentation.update(sqLiteDatabase, "messages", values, where, null);
		}
		DatabaseManager.getInstance(context).closeDatabase();
	}

	/**
	 * get passthrough messages
	 */
	public static synchronized Bundle getPassThroughMessages(Context context, String packagename) {
		// Selects unexpired, not yet passed-through sub-type 1 rows of one package, newest first;
		// the package name is bound as an argument while the time bound is written inline.
		Bundle parentBundle = null;

		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		Cursor cursor = null;
		List<Long> messageList = new ArrayList<Long>();
		try {
			// overdate_time is compared with the current time divided by 1000, that is in seconds;
			// at 2,000,000,000,000 ms a row needs overdate_time of at least 2,000,000,000.
			String where = "has_passthroughed" + " = 0 and " + "message_sub_type" + " = "
					+ 1 + " and " + "package_name" + " = ?" + " and "
					+ "overdate_time" + " >= " + System.currentTimeMillis() / 1000;
			String[] whereArgs = new String[] { packagename };
			PushLog.infoTag("PushDb", "getPassThroughMessages == " + where);
			if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
				cursor = sqLiteDatabase.query("messages", null, where, whereArgs, null, null,
						"insert_time" + " DESC");
			} else {
				cursor = SQLiteInstrumentation.query(sqLiteDatabase, "messages", null, where,
						whereArgs, null, null, "insert_time" + " DESC");
			}

			if (null != cursor && cursor.moveToFirst()) {
				PushLog.infoTag("PushDb", "getPassThroughMessages cursor count== " + cursor.getCount());
				parentBundle = new Bundle();
				// count numbers the keys from message_1, so three rows give message_1 for the
				// newest through message_3 for the oldest.
				int count = 0;
				do {
					count++;
					Bundle messageBundle = new Bundle();
					messageBundle.putString("package_name",
							cursor.getString(cursor.getColumnIndex("package_name")));
					messageBundle.putString("content",
							cursor.getString(cursor.getColumnIndex("content")));
					messageBundle.putString("description",
							cursor.getString(cursor.getColumnIndex("description")));

					long id = cursor.getLong(cursor.getColumnIndex("message_id"));
					// The collected ids are flagged after the loop so that the next call does not
					// return these messages again.
					messageList.add(id);
					messageBundle.putLong("message_id", id);

					messageBundle.putInt("notify_type",
							cursor.getInt(cursor.getColumnIndex("notify_type")));
					messageBundle.putInt("notify_id", cursor.getInt(cursor.getColumnIndex("notify_id")));
					messageBundle.putInt("message_type",
							cursor.getInt(cursor.getColumnIndex("message_sub_type")));
					messageBundle.putString("title",
							cursor.getString(cursor.getColumnIndex("title")));
					messageBundle.putString("extra",cursor.getString(cursor.getColumnIndex("extra")));
					parentBundle.putBundle("message" + "_" + count, messageBundle);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance(context).closeDatabase();
		}
		// Marking runs after the finally block has closed the cursor and released the connection,
		// so it opens its own; with no rows the list is empty and markPassthrough returns at once,
		// and the method returns null rather than an empty Bundle.
		markPassthrough(context, messageList);
		if (parentBundle != null) {
			PushLog.info("MessageDbHelper parentBundle=" + parentBundle.toString());
		}
		return parentBundle;
	}

	/**
	 * get notify messages
	 */
	public static synchronized Bundle getUnnotifiedMessages(Context context, boolean include) {
		// Unlike the passthrough reader, this neither filters by package nor marks rows, so
		// repeated calls return the same messages until markNotified or other updates change their
		// flags.
		Bundle parentBundle = null;

		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		Cursor cursor = null;
		List<Long> messageList = new ArrayList<Long>();
		try {
			String where;
			// The parentheses matter because AND binds tighter than OR; without them spec_msg
			// would restrict only the has_passthroughed branch, whereas include true returns every
			// row lacking either flag.
			if (!include) {
				where = "( " + "has_notified" + " = 0 or " + "has_passthroughed" + " = 0 ) and "
						+ "spec_msg" + " = 0";
			} else {
				where = "has_notified" + " = 0 or " + "has_passthroughed" + " = 0";
			}

			if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
				cursor = sqLiteDatabase.query("messages", null, where, null, null, null,
						"insert_time" + " DESC");
			} else {
				cursor = SQLiteInstrumentation.query(sqLiteDatabase, "messages", null, where,
						null, null, null, "insert_time" + " DESC");
			}

			if (null != cursor && cursor.moveToFirst()) {
				parentBundle = new Bundle();
				int count = 0;
				do {
					count++;
					Bundle messageBundle = new Bundle();
					messageBundle.putString("package_name",
							cursor.getString(cursor.getColumnIndex("package_name")));
					messageBundle.putString("content",
							cursor.getString(cursor.getColumnIndex("content")));
					messageBundle.putString("description",
							cursor.getString(cursor.getColumnIndex("description")));
					long id = cursor.getLong(cursor.getColumnIndex("message_id"));
					messageList.add(id);
					messageBundle.putLong("message_id", id);
					messageBundle.putInt("notify_type",
							cursor.getInt(cursor.getColumnIndex("notify_type")));
					messageBundle.putInt("notify_id", cursor.getInt(cursor.getColumnIndex("notify_id")));
					messageBundle.putInt("message_type",
							cursor.getInt(cursor.getColumnIndex("message_sub_type")));
					messageBundle.putString("title",
							cursor.getString(cursor.getColumnIndex("title")));
					// show_time is exposed under the key notify_time.
					messageBundle.putLong("notify_time", cursor.getLong(cursor.getColumnIndex("show_time")));
					messageBundle.putLong("overdate_time",
							cursor.getLong(cursor.getColumnIndex("overdate_time")));
					messageBundle.putString("extra",
							cursor.getString(cursor.getColumnIndex("extra")));
					parentBundle.putBundle("message" + "_" + count, messageBundle);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance(context).closeDatabase();
		}
		if (parentBundle != null) {
			PushLog.info("MessageDbHelper parentBundle=" + parentBundle.toString());
		}
		return parentBundle;
	}

	
	/**
	 * get a notify message
	 */
	public static synchronized Bundle getClickedMessage(Context context, String packagename, long id) {
		// Returns at most one Bundle, for this id and package, and only if its sub-type is not 1
		// and it has not been clicked; message_num is fixed at 1.
		Bundle messageBundle = null;

		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance(context).openDatabase();
		Cursor cursor = null;
		long idTmp = -1;
		try {
			String where = "has_clicked" + " = 0 and " + "message_sub_type" + " <> "
					+ 1 + " and " + "message_id" + " = " + id + " and "
					+ "package_name" + " = ?";
			String[] whereArgs = new String[] { packagename };
			PushLog.infoTag("PushDb", "getClickedMessage == " + where);
			if (!(sqLiteDatabase instanceof SQLiteDatabase)) {
				cursor = sqLiteDatabase.query("messages", null, where, whereArgs, null, null,
						"insert_time" + " DESC");
			} else {
				cursor = SQLiteInstrumentation.query(sqLiteDatabase, "messages", null, where,
						whereArgs, null, null, "insert_time" + " DESC");
			}

			if (null != cursor && cursor.moveToFirst()) {
				PushLog.infoTag("PushDb", "getClickedMessage cursor count== " + cursor.getCount());
				messageBundle = new Bundle();
				messageBundle.putString("package_name",
						cursor.getString(cursor.getColumnIndex("package_name")));
				messageBundle.putString("content",
						cursor.getString(cursor.getColumnIndex("content")));
				messageBundle.putString("description",
						cursor.getString(cursor.getColumnIndex("description")));
				idTmp = cursor.getLong(cursor.getColumnIndex("message_id"));
				messageBundle.putLong("message_id", idTmp);
				messageBundle.putInt("message_num", 1);
				messageBundle.putInt("notify_type", cursor.getInt(cursor.getColumnIndex("notify_type")));
				messageBundle.putInt("notify_id", cursor.getInt(cursor.getColumnIndex("notify_id")));
				messageBundle.putInt("message_type",
						cursor.getInt(cursor.getColumnIndex("message_sub_type")));
				messageBundle.putString("title",
						cursor.getString(cursor.getColumnIndex("title")));
				messageBundle.putString("extra",
						cursor.getString(cursor.getColumnIndex("extra")));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance(context).closeDatabase();
		}

		// idTmp stays -1 unless a row was read, so a miss skips the update; because the test is
		// idTmp > 0, a stored message_id of 0 or below is returned but not marked clicked.
		if (idTmp > 0) {
			markClicked(context, id);
		}
		return messageBundle;
	}
}
