/*
 * Defines the SQLite schema for the SDK's local store in four tables: tracker URLs with their last
 * request time, error message text, exception message text, and an ad cache keyed by a unique
 * integer id with its request time. SQLiteOpenHelper calls onCreate when it first opens a new file
 * and onUpgrade when the stored version is below VERSION, and onUpgrade rebuilds three of the
 * tables.
 */
package com.zendalia.ssp.base.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 数据库操作帮助类
 *
 */
@Instrumented
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * database file.
     */
    private static final int VERSION = 4;
    private static final String DB_NAME="nubia_ad.db";
    /**
     * Package-private, so only classes in this package can build one; DatabaseManager creates the
     * instance it shares.
     */
    DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS trackers("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "url TEXT NOT NULL , last_request_time TEXT NOT NULL );");
        db.execSQL("CREATE TABLE IF NOT EXISTS error_cache("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "error_msg TEXT NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS exception_cache("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "exception_msg TEXT NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ad_cache("
                + " _id INTEGER UNIQUE, "
                + "request_time TEXT NOT NULL, ad_cache TEXT NOT NULL );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping trackers, error_cache and exception_cache discards their rows; ad_cache is not
        // dropped, so the IF NOT EXISTS create below leaves its table and data as they were.
        db.execSQL("DROP TABLE IF EXISTS trackers");
        db.execSQL("DROP TABLE IF EXISTS error_cache");
        db.execSQL("DROP TABLE IF EXISTS exception_cache");
        db.execSQL("CREATE TABLE IF NOT EXISTS trackers("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "url TEXT NOT NULL , last_request_time TEXT NOT NULL );");
        db.execSQL("CREATE TABLE IF NOT EXISTS error_cache("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "error_msg TEXT NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS exception_cache("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "exception_msg TEXT NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ad_cache("
                + " _id INTEGER UNIQUE, "
                + "request_time TEXT NOT NULL, ad_cache TEXT NOT NULL );");
    }
}
