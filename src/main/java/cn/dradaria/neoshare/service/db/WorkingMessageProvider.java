/*
 * Stores chat messages in the workingmessage table through the application's database helper and
 * tells observers when rows change. Callers may put a should_notify flag in the values; insert and
 * update take it out and use it to decide whether to send a change notice. insert fills defaults
 * for missing columns, skips a status-1 row when MessageSessionChecker reports a pending message
 * for its session_id and msg_id, and bumps ImLoadCount for the talker for each row it writes. The
 * two pull URIs only accept inserts; query, update, delete and getType accept only the collection
 * URI and the single-id URI.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.message.data.ImLoadCount;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class WorkingMessageProvider extends ContentProvider {
	private static final String TAG = WorkingMessageProvider.class.getSimpleName();
	/**
	 * Fixed columns for the default query path, where a caller's projection is ignored; the index
	 * comments give each column's position in cursors from that path.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id", // 0
			"type", // 1
			"date", // 2
			"snippet", // 3
			"talker_id", // 4
			"status", //5
			"attach_url", //6
			"is_come", //7
			"msg_id", //8
			"session_id", //9
			"photo_id", //10
			"auth_id", //11
			"origin" //12
	};

	private static final UriMatcher uriMatcher;
	private static final int MESSAGES = 1;
	private static final int MESSAGES_ID = 2;
	private static final int MESSAGES_PULL_NOTIFY_SYSTEM = 3;
	private static final int MESSAGES_PULL_NORMAL = 4;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.dradaria.provider.WorkingMessage", "workingmessage", MESSAGES);
		uriMatcher.addURI("com.dradaria.provider.WorkingMessage", "workingmessage/pull_notify", MESSAGES_PULL_NOTIFY_SYSTEM);
		uriMatcher.addURI("com.dradaria.provider.WorkingMessage", "workingmessage/pull_normal", MESSAGES_PULL_NORMAL);
		// # matches digits only, so the literal pull_notify and pull_normal paths never reach
		// MESSAGES_ID.
		uriMatcher.addURI("com.dradaria.provider.WorkingMessage", "workingmessage/#", MESSAGES_ID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count_ = 0;

		switch (uriMatcher.match(uri)) {
		case MESSAGES:
			NeoLog.debug(TAG, "WORKINGMESSAGE sessionId delete");
			NeoLog.debug(TAG, "WORKINGMESSAGE where :::" + selection);
			count_ = ((XApplication) getContext()).getDatabaseHelper().delete(
					"workingmessage", selection, selectionArgs);
			break;
		case MESSAGES_ID:
			String segment = uri.getPathSegments().get(1);
			// The selection is appended with a plain AND: workingmessage/9 with "is_come=1" gives
			// "_id = 9 AND is_come=1".
			String where2 = "_id = " + segment;
			if (selection != null) {
				where2 += " AND " + selection;
			}
			count_ = ((XApplication) getContext()).getDatabaseHelper().delete(
					"workingmessage", where2, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified after any matched delete, even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		NeoLog.debug(TAG, "count=" + count_);

		return count_;
	}

	@Override
	public String getType(Uri uri) {
		String rv = null;
		switch (uriMatcher.match(uri)) {
		case MESSAGES:
			// Only these two URI shapes report a type; the pull URIs throw here even though insert
			// accepts them.
			rv = "vnd.android.cursor.dir/vnd.nubia.workingmessage";
			break;
		case MESSAGES_ID:
			rv = "vnd.android.cursor.item/vnd.nubia.workingmessage";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return rv;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri rv = null;
        boolean is_notify = true;
        // If values is null, or should_notify holds null or a value that can't be read as a
        // boolean, the exception is logged and is_notify stays true.
        try{
            if(values.containsKey("should_notify"))
            {
                is_notify = values.getAsBoolean("should_notify");
                values.remove("should_notify");
            }else{
                //数据中没有这个字段，表示需要通知UI刷新
                is_notify = true;
            }
        }catch(Exception e)
        {
            LogUtil2.logInfoTag(TAG,e.getMessage());
        }
		// All three matches share one insert path; the URI code is checked again after the write
		// to choose the result and the notices.
		switch (uriMatcher.match(uri)) {
		case MESSAGES_PULL_NORMAL:
		case MESSAGES_PULL_NOTIFY_SYSTEM:

		case MESSAGES: {
				ContentValues vals;
				if (values != null) {
					// Defaults go into a copy, so the caller's ContentValues gains no columns;
					// null values arrive here as an empty copy.
					vals = new ContentValues(values);
				} else {
					vals = new ContentValues();
				}

				Long now = Long.valueOf(System.currentTimeMillis());
				// Make sure all rows have a date
				if (!vals.containsKey("date")) {
					vals.put("date", now);
				}

				// Make sure all rows have a snippet
				if (!vals.containsKey("snippet")) {
					vals.put("snippet", "");
				}

				// Make sure all rows have a talker_id
				if (!vals.containsKey("talker_id")) {
					vals.put("talker_id", "");
				}

				// Make sure all rows have a status
				if (!vals.containsKey("status")) {
					// The default status of 1 also makes the row subject to the pending-message
					// check below.
					vals.put("status", 1);
				}

				// Make sure all rows have a attach_url
				if (!vals.containsKey("attach_url")) {
					vals.put("attach_url", "");
				}

				// Make sure all rows have a type
				if (!vals.containsKey("type")) {
					vals.put("type", 0);
				}

				// Make sure all rows have is_come flag
				if(!vals.containsKey("is_come")) {
					vals.put("is_come", 1);
				}
				long rowId = 0;
				LogUtil2.logErrorTag(TAG,"provider insert  start");
				// The row is written only when status is not 1 or no pending message exists for
				// this session_id and msg_id; otherwise rowId stays 0.
				if (vals.getAsInteger("status") != 1 ||
						!MessageSessionChecker.hasPendingMessage(vals.getAsInteger("session_id"), vals.getAsInteger("msg_id"))) {
					rowId = ((XApplication) getContext()).getDatabaseHelper().insert(
							"workingmessage", vals);
				}
				LogUtil2.logErrorTag(TAG, "provider insert  rowId=" + rowId + ";shouldNotify=" + is_notify + "---" + uriMatcher.match(uri));

				// A collection insert is counted and returned as workingmessage/<rowId>; a skipped
				// insert returns null.
				if (uriMatcher.match(uri) == MESSAGES && rowId > 0) {
					ImLoadCount.INSTANCE.incrementLoadCount(vals.getAsString("talker_id"), 1);
					rv = ContentUris.withAppendedId(WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, rowId);
					if (is_notify)
						getContext().getContentResolver().notifyChange(rv, null);
				} else if (uriMatcher.match(uri) == MESSAGES_PULL_NOTIFY_SYSTEM || uriMatcher.match(uri) == MESSAGES_PULL_NORMAL) {
					if (rowId > 0) {
						ImLoadCount.INSTANCE.incrementLoadCount(vals.getAsString("talker_id"), 1);
					}
					if (is_notify)
						getContext().getContentResolver().notifyChange(WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, null);
				}

			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return rv;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		String where;
		switch (uriMatcher.match(uri)) {
		case MESSAGES:
			where = selection;
			break;

		case MESSAGES_ID:
			String segment = uri.getPathSegments().get(1);
			where = "_id = " + segment;
			if (selection != null) {
				where += " AND " + selection;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "_id ASC";
		} else {
			orderBy = sortOrder;
		}
        LogUtil2.logInfoTag("createMessage", "orderBy=" + orderBy);
		Cursor cursor = null;

		// When both key.limit and a selection are given, the table is read directly with all
		// columns, the caller's selection alone (any _id from the path is not applied) and the
		// limit; key.limit=20 returns at most 20 rows. Otherwise the helper query runs with
		// PROJECTION and the built where clause, and no limit applies.
		String strLimit = uri.getQueryParameter("key.limit");
		if (strLimit != null && selection != null) {
			SQLiteDatabase db = ((XApplication) getContext()).getDatabaseHelper().getOpenHelper()
					.getWritableDatabase();
            if(!(db instanceof SQLiteDatabase)) {
                cursor = db.query(false, "workingmessage", null, selection, selectionArgs,
                        null, null, orderBy, strLimit);
            }else {
                cursor = SQLiteInstrumentation.query(db, false, "workingmessage", null,
                        selection, selectionArgs, null, null, orderBy, strLimit);
            }
		} else {
			cursor = ((XApplication) getContext()).getDatabaseHelper().query(
					"workingmessage", PROJECTION, where == null ? selection : where,
					selectionArgs, orderBy);
		}
		// Observers of this exact URI are told to requery whenever it is notified.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int count = 0;
        boolean is_notify = true;
        // Same should_notify handling as in insert, except that a failure here is not logged.
        try {
            if (values.containsKey("should_notify")) {
                is_notify = values.getAsBoolean("should_notify");
                values.remove("should_notify");
            } else
            {
                is_notify = true;
            }
        } catch (Exception e) {
        }


        switch (uriMatcher.match(uri)) {

		case MESSAGES: {
				count = ((XApplication) getContext()).getDatabaseHelper().update(
						"workingmessage", values, selection, selectionArgs);
				String myString = count+"";
				LogUtil2.logInfoTag("UpdateMessage", "count =" + myString);
			}
			break;
		case MESSAGES_ID: {
				String segment = uri.getPathSegments().get(1);
				String where2 = "_id = " + segment;
				if (selection != null) {
					where2 += " AND " + selection;
				}
				count = ((XApplication) getContext()).getDatabaseHelper().update(
						"workingmessage", values, where2, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
        // The notice depends only on is_notify, so it is sent even when no row changed.
        if(is_notify)
		    getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

}
