/*
 * Opens the local SQLite database Reyun.db at schema version 2. It has two tables: game, with
 * what, value (BLOB) and priority columns, and audit, with account id, day, event name, count and
 * timestamp columns. New installs create both tables, while an upgrade from version 1 only adds
 * audit. Raising the version passed to the superclass needs a matching onUpgrade branch.
 */
package com.dradaria.reyun.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * 热云Android SDK - 本地数据库
 */

@Instrumented
public class ReyunDbHelper extends SQLiteOpenHelper {

	public ReyunDbHelper(Context context) {
		super(context, "Reyun.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SQLiteInstrumentation.execSQL(db,
				"CREATE TABLE IF NOT EXISTS game(_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB, priority INTEGER);");
		SQLiteInstrumentation.execSQL(db,
				"CREATE TABLE IF NOT EXISTS audit(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id char, day INTEGER, event_name TEXT, count INTEGER, timestamp INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 版本2之前没有audit表
		if (oldVersion < 2) {
			SQLiteInstrumentation.execSQL(db,
					"CREATE TABLE IF NOT EXISTS audit(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id char, day INTEGER, event_name TEXT, count INTEGER, timestamp INTEGER);");
		}
	}

}
