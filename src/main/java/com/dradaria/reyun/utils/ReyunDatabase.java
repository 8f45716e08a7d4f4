/*
 * Wraps one SQLite database from ReyunDbHelper in a single shared instance, with a "game" table of
 * blob events and an "audit" table of per-account, per-day event counters. Callers must call
 * open() before reading or writing, and pair each open() with a close(); the two share a counter,
 * so the connection stays open until the last close. Event rows are read back in batches of row
 * ids and decoded strings, then deleted by id or by age. Audit counters go up by one per event and
 * day, are grouped into one record per account and day, and are pruned by day.
 */
package com.dradaria.reyun.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;
import com.dradaria.reyun.sdk.AuditRecord;
import com.dradaria.reyun.sdk.EventBatch;
import com.dradaria.reyun.sdk.ReyunDbHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

@Instrumented
public class ReyunDatabase {
	/**
	 * Created lazily by getInstance; only the first Context passed is used to build the helper.
	 */
	private static ReyunDatabase instance;
	private ReyunDbHelper dbHelper;
	/**
	 * Null until the first open(); every query and write below goes through this handle.
	 */
	private SQLiteDatabase db;
	/**
	 * Counts open() calls not yet matched by close(); it can go below zero if close() runs more
	 * often than open().
	 */
	private AtomicInteger openCount;

	final String tag = "ReyunDB";

	private ReyunDatabase() {
	}

	private ReyunDatabase(Context context) {
		dbHelper = new ReyunDbHelper(context);
		openCount = new AtomicInteger();
	}

	/**
	 * Every call after the first returns the same object, and the context passed in is then
	 * ignored.
	 */
	public static ReyunDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ReyunDatabase(context);
		}
		return instance;
	}

	// Reference-counted: only the first caller actually opens the database
	public synchronized void open() {
		// The counter goes up even when db is already open, so every open() needs a matching
		// close(). For example, open, open, close leaves the count at 1 and the database open.
		int count = openCount.incrementAndGet();
		if (db == null || db.isOpen() == false) {
			// Only the call that brings the count to 1 opens a connection; a closed db with a
			// count above 1 stays closed.
			if (count == 1) {
				db = dbHelper.getWritableDatabase();
			}
		} else {
			// When the database is already open, only the counter changes and a message is logged.
			AppUtils.logError(tag, "Database was opened!");
		}

	}

	/**
	 * Returns the new row id, or -1 when open() was never called or the database is read-only.
	 */
	public synchronized long insert(String table, ContentValues values) {
		long result = -1;
		if (db == null) {
			AppUtils.logError(tag,
					"Did you call method 'open' before you call this method?");
		} else {
			// Reopening goes through open(), which also raises the open counter.
			if (!db.isOpen()) {
				open();
			}
			if (db.isReadOnly()) {
				AppUtils.logError(tag, "Your memory is not enough!");
			} else {
				if(db instanceof SQLiteDatabase){
        			result =SQLiteInstrumentation.insert(db, table, null, values);
        		}else{
        			result =db.insert(table, null, values);
        		}
			}
		}
		return result;
	}

	/**
	 * Has the same preconditions as insert, but reports neither the outcome nor the number of rows
	 * removed.
	 */
	public synchronized void delete(String table, String whereClause,
			String[] whereArgs) {
		if (db == null) {
			AppUtils.logError(tag,
					"Did you call method 'open' before you call this method?");
		} else {
			if (!db.isOpen()) {
				open();
			}
			if (db.isReadOnly()) {
				AppUtils.logError(tag, "Your memory is not enough!");
			} else {
				if(!(db instanceof SQLiteDatabase)){
					db.delete(table, whereClause, whereArgs);
        		}else{
        			SQLiteInstrumentation.delete(db, table, whereClause, whereArgs);
        		}
			}
		}
	}

	// Reads up to 'limit' rows (500 when limit <= 0); values go into the list or the JSON array depending on isList
	public synchronized EventBatch query(String table, int limit, boolean isList) {
		EventBatch eventBatch = null;
		if (db == null || db.isOpen() == false) {
			AppUtils.logError(tag,
					"Did you call method 'open' before you call this method?");
		} else {
			Cursor cursor = null;
			if (limit > 0) {
				if(db instanceof SQLiteDatabase){
					// The table name is placed into the SQL text, so it must be a plain table name
					// such as game; only the limit is a bound argument.
					cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM " + table + " limit ?",
	        				new String[]{String.valueOf(limit)});
	        		}else{
	        			cursor = db.rawQuery("SELECT * FROM " + table + " limit ?",
	        					new String[] {String.valueOf(limit)});
	        		}
				
			} else {
				if(db instanceof SQLiteDatabase){
					cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM " + table + " limit ?",
	        				new String[]{String.valueOf(500)});
	        		}else{
	        			cursor = db.rawQuery("SELECT * FROM " + table + " limit ?",
	        					new String[] {String.valueOf(500)});
	        		}
				
			}
			if (cursor != null) {
				ArrayList<String> ids = new ArrayList<String>();
				JSONArray datas = new JSONArray();
				List<String> originDatas = new ArrayList<String>();
				while (cursor.moveToNext()) {
					// Expects the columns _id and value; ids are kept as strings so they can be
					// passed to deleteGame.
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					byte[] data = cursor.getBlob(cursor.getColumnIndex("value"));
					ids.add(String.valueOf(id));
					// A null blob becomes a null string in the batch.
					String eventStr = bytesToString(data);
					// Only one of datas and originDatas is filled; the other stays empty.
					if (isList) {
						originDatas.add(eventStr);
					} else {
						datas.put(eventStr);
					}
				}
				// The method returns null only when db is not open; otherwise it returns a batch,
				// which may have empty lists.
				eventBatch = new EventBatch(ids, datas, originDatas);
				cursor.close();
			}
		}
		return eventBatch;
	}

	public long insertGame(ContentValues values) {
		return insert("game", values);
	}

	/**
	 * Removes the single row whose _id matches, such as an id taken from a batch returned by
	 * queryGame.
	 */
	public void deleteGame(String id) {
		delete("game", "_id=?", new String[] { id });
	}

	public EventBatch queryGame(int limit, boolean isList) {
		return query("game", limit, isList);
	}

	public int countGame() {
		return countRows("game");
	}

	public void deleteByPriority(int hours) {
		// Example: now = 1,000,000 seconds and hours = 2 give 1,000,000 − 7,200 = 992,800. Unlike
		// insert, this method neither checks db nor reopens it, so open() must come first.
		int now =(int)(System.currentTimeMillis() / 1000);
		// Rows whose priority is below the current epoch seconds minus the given hours are deleted.
		int priorityTime = now - hours * 3600;
		if(!(db instanceof SQLiteDatabase)){
			db.delete("game", "priority<?",
					new String[] { String.valueOf(priorityTime) });
		}else{
			SQLiteInstrumentation.delete(db, "game","priority<?",
					new String[] { String.valueOf(priorityTime) });
		}
	}
	

	// Only closes the database once every open() has been matched
	public synchronized void close() {
		// The counter is lowered even when the database is already closed.
		int count = openCount.decrementAndGet();
		if (db == null || db.isOpen() == false) {
			Log.w(tag, "Database was closed!");

		} else {
			// Example: two open() calls then one close() leave the count at 1 and db open; the
			// second close() reaches 0 and closes it.
			if (count == 0) {
				db.close();
			}
		}
	}

	private String bytesToString(byte[] b) {
		String str = null;
		if (b != null) {
			try {
				// ISO-8859-1 maps each byte to one char, so every byte value decodes.
				str = new String(b, "iso-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	// Returns the stored count, or -1 when there is no row
	public synchronized long queryAuditCount(String event, String id, long day) {
		long count = -1;
		Cursor cursor = null;
		try {
			// day is passed as a decimal string so that it can be compared with the stored day
			// column.
			cursor = queryTable("audit", null,
					"account_id=? and day=? and event_name=?", new String[] {
							id, day + "", event }, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Only the count from the first matching row is used.
				if (cursor.moveToFirst()) {
					count = cursor.getLong(cursor
							.getColumnIndex("count"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Throws SQLException when the insert returns 0 or less, which includes the -1 failure result.
	 */
	public synchronized long insertAudit(String event, String id,
			long timeStamp, long count, long day) {
		long rowId = -1;
		ContentValues values = new ContentValues();
		values.put("account_id", id);
		values.put("day", day);
		values.put("event_name", event);
		values.put("count", count);
		values.put("timestamp", timeStamp);
		if(!(db instanceof SQLiteDatabase)){
			rowId = db.insert("audit", null, values);
        }else{
        	rowId =SQLiteInstrumentation.insert(db, "audit", null, values);
        }
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into audit");
		}
		return rowId;
	}

	private synchronized int updateAudit(String event, String id,
			long timeStamp, long count, long day) {
		ContentValues values = new ContentValues();
		values.put("count", count);
		values.put("timestamp", timeStamp);
		// Returns the number of rows changed, or -1 when db is not open.
		return updateTable("audit", values,
				"account_id=? and day=? and event_name=?", new String[] { id,
						day + "", event });
	}

	/**
	 * The read and the write happen inside one synchronized method, so two calls on this instance
	 * cannot both see -1 and insert the same key. Any exception, including the SQLException from
	 * insertAudit, is printed and not rethrown.
	 */
	public synchronized void recordAudit(String event, String id,long timeStamp) {
		try {
			long day = toDay(timeStamp);
			// Example: a third call for the same account, day and event finds a count of 2 and
			// updates it to 3.
			long count = queryAuditCount(event, id, day);
			if (count != -1) {
				long newCount = count + 1;
				updateAudit(event, id, timeStamp, newCount, day);
			} else {
				insertAudit(event, id, timeStamp, 1, day);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Converts a millisecond timestamp to a day index in the default time zone
	private long toDay(long time) {
		// getOffset includes any daylight-saving shift in effect at that instant. Example: time
		// 57,600,000 ms with an offset of 28,800,000 ms gives 86,400,000 / 86,400,000, which is
		// day 1.
		long moffset = TimeZone.getDefault().getOffset(time);
		time += moffset;
		return time / TimeUnit.DAYS.toMillis(1);
	}

	// Groups audit rows by account and day
	public synchronized List<AuditRecord> queryAudits( long dayTime) {
		// Stays null when db is not open or the audit table has no rows; otherwise every row of
		// the table is read.
		List<AuditRecord> list = null;
		Cursor cursor = null;
		try {
			cursor = queryTable("audit", null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<AuditRecord>();
				if (cursor.moveToFirst()) {
					do {
						String id = cursor.getString(cursor
								.getColumnIndex("account_id"));
						long count = cursor.getLong(cursor
								.getColumnIndex("count"));
						long day = cursor.getLong(cursor
								.getColumnIndex("day"));
						String event = cursor
								.getString(cursor
										.getColumnIndex("event_name"));
						long timeStamp = cursor.getLong(cursor
								.getColumnIndex("timestamp"));
						// Searches the list one by one; eventName holds the account id and
						// startTime holds the day index.
						int recordCount = list.size();
						if (recordCount != 0) {
							int i = 0;
							for (; i < recordCount; i++) {
								AuditRecord record = list.get(i);
								if (id.equals(record.eventName)
										&& day == record.startTime) {
									// The newest timestamp among the grouped rows becomes endTime
									// and audittime.
									if(record.endTime<timeStamp){
										record.endTime=timeStamp;
										record.params.put("audittime", timeStamp);
									}
									// Each event name becomes the key audit_<event>, holding its
									// count.
									record.params.put("audit_" + event, count);
									break;
								}
							}
							if (i >= recordCount) {
								AuditRecord record = new AuditRecord();
								record.eventName = id;
								record.startTime = day;
								record.endTime = timeStamp;
								record.params = new HashMap<String, Object>();
								record.params.put("audit_" + event, count);
								record.params.put("audittime",  timeStamp);
								list.add(record);
							}
						} else {
							// The very first record starts without an audittime entry; it gains
							// one only if a later row for the same account and day has a newer
							// timestamp.
							AuditRecord record = new AuditRecord();
							record.eventName = id;
							record.startTime = day;
							record.endTime = timeStamp;
							record.params = new HashMap<String, Object>();
							record.params.put("audit_" + event, count);
							list.add(record);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Removes rows whose day index is below the day of timeStamp, so rows from that same day are
	 * kept.
	 */
	public synchronized void deleteAuditsBefore(long timeStamp) {
		long day = toDay(timeStamp);
		delete("audit", "day <? ",
				new String[] { String.valueOf(day) });
	}

	/**
	 * Throws on a null table name and returns null when db is not open; callers close the returned
	 * cursor.
	 */
	private synchronized Cursor queryTable(String tableName, String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		Cursor cursor = null;
		if (tableName == null)
			throw new IllegalArgumentException("tableName:null");
		if (db == null || db.isOpen() == false) {
			AppUtils.logError(tag,
					"Did you call method 'open' before you call this method?");
		} else {
			if(!(db instanceof SQLiteDatabase)){
				cursor = db.query(tableName, columns, selection, selectionArgs,
						null, null, orderBy);
			}else{
				cursor = SQLiteInstrumentation.query(db, tableName, columns, selection, selectionArgs,
						null, null, orderBy);
			}	
		}
		return cursor;
	}

	public synchronized int updateTable(String tableName,
			ContentValues values, String selection, String[] selectionArgs) {
		int affectLine = -1;
		if (tableName == null)
			throw new IllegalArgumentException("tableName:null");
		if (db == null || db.isOpen() == false) {
			AppUtils.logError(tag,
					"Did you call method 'open' before you call this method?");
		} else {
			if(!(db instanceof SQLiteDatabase)){
				affectLine = db.update(tableName, values, selection,
						selectionArgs);
			}else{
				affectLine = SQLiteInstrumentation.update(db, tableName, values, selection,
						selectionArgs);
			}
			
		}
		return affectLine;
	}

	/**
	 * Returns 0 when open() was never called.
	 */
	private synchronized int countRows(String table) {
		int result = 0;
		if (db == null) {
			AppUtils.logError(tag,
					"Did you call method 'open' before you call this method?");
		} else {
			if (!db.isOpen()) {
				open();
			}
			Cursor c;
			if(!(db instanceof SQLiteDatabase)){
			c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
			}else{
			c = SQLiteInstrumentation.rawQuery(db, "SELECT COUNT(*) FROM " + table, null);
			}
			if (c != null) {
				// COUNT(*) yields one row, and its first column holds the count.
				if (c.moveToFirst()) {
					result = c.getInt(0);
					c.close();
				}
			}
		}
		return result;
	}

}
