/*
 * Keeps one process-wide SQLite connection to neopush.db and shares it by reference counting.
 * Callers pair each openDatabase with a closeDatabase. The first opener makes the helper produce a
 * writable database, and the last closer closes it. The nested helper defines schema version 6
 * with a single messages table. Any version change, up or down, drops and recreates that table,
 * which discards all cached rows.
 */
package cn.dradaria.neopush.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dradaria.neopush.commons.PushLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.concurrent.atomic.AtomicInteger;

class DatabaseManager {
	private static final String TAG = DatabaseManager.class.getSimpleName();
	private static DatabaseManager instance;
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase; the connection stays open while
	 * this is above zero.
	 */
	private AtomicInteger openCount = new AtomicInteger();

	private DatabaseManager(Context context) {
		if (helper != null) {
			helper.close();
		}
		helper = new DatabaseHelper(context, "neopush.db");
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseManager.class) {
				instance = new DatabaseManager(context);
			}
		}
		return instance;
	}

	/**
	 * Only the call that lifts the count from 0 to 1 fetches the database; later callers get the
	 * same cached object, so two nested opens both receive one connection.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		int size = openCount.incrementAndGet();
		if (size == 1) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		// Closes only when the count returns to 0, so an inner caller's close leaves the
		// connection usable for an outer caller that opened first.
		int size = openCount.decrementAndGet();
		if (size == 0) {
			database.close();
		}
	}

	@Instrumented
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name) {
			// The stored version is compared with 6 to choose onCreate, onUpgrade or onDowngrade;
			// the null factory selects the default cursor.
			super(context, name, null, 6);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PushLog.debugTag(TAG, "Upgrading DB from version : " + oldVersion + " to " + newVersion);

			// No data is carried across versions: the messages table is dropped and rebuilt empty.
			dropTables(db);
			createTables(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PushLog.debugTag(TAG, "onDowngrade DB from version : " + oldVersion + " to " + newVersion);

			dropTables(db);
			createTables(db);
		}

		private void dropTables(SQLiteDatabase db) {
			if (!(db instanceof SQLiteDatabase)) {
				db.execSQL("DROP TABLE IF EXISTS messages");
			} else {
				SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS messages");
			}
		}

		private void createTables(SQLiteDatabase db) {
			createMessagesTable(db);
		}

		public void createMessagesTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS messages(" + "_id INTEGER PRIMARY KEY autoincrement,"
					+ "message_id LONG NOT NULL," + "insert_time LONG," + "actual_notify_id LONG,"
					+ "message_sub_type INTEGER," + "content TEXT," + "title TEXT," + "description TEXT,"
					+ "notify_id INTEGER," + "notify_type INTEGER," + "package_name TEXT," + "show_time LONG,"
					+ "overdate_time LONG," + "spec_msg INTEGER," + "has_notified INTEGER,"
					+ "has_clicked INTEGER," + "has_passthroughed INTEGER," + "extra TEXT" + ");";
			if (!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

		}
	}
}
