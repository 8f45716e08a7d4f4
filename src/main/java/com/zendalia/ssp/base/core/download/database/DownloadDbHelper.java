/*
 * Opens the SQLite file "ssp_download_info.db" at schema version 2. It creates a download table
 * keyed by download URL and an install-failure table keyed by app name plus package name. Any
 * version change drops both tables and recreates them, so stored rows are discarded rather than
 * migrated. Each statement goes through SQLiteInstrumentation.execSQL when the database object is
 * a SQLiteDatabase, and through the database's own execSQL otherwise.
 */
package com.zendalia.ssp.base.core.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DownloadDbHelper extends SQLiteOpenHelper {
    /**
     * down_url is the primary key, so each download URL has at most one row. IF NOT EXISTS lets
     * the statement run again without failing when the table is already there.
     */
    private static final String SQL_CreateDownloadInfoTable = "CREATE TABLE IF NOT EXISTS download_info ( name TEXT , size INTEGER , desc TEXT , down_url TEXT , downloaded_tracker TEXT , installed_tracker TEXT , app_icon TEXT , app_version TEXT , reserve_1 TEXT , reserve_2 TEXT , open_tracker TEXT , click_tracker TEXT , deep_link_tracker TEXT , deep_link_path TEXT , down_path TEXT , file_state INTEGER , download_expiration_time INTEGER , start_time INTEGER , net_type INTEGER , e_tag TEXT ,PRIMARY KEY(down_url));";
    /**
     * Failures are counted per app name and package pair, starting from 0 when a row is inserted
     * without a count.
     */
    private static final String SQL_CreateInstallFailedTable = "CREATE TABLE IF NOT EXISTS install_failed_table_name ( app_name TEXT , app_package_name TEXT , count INTEGER DEFAULT 0 , PRIMARY KEY(app_name , app_package_name));";
    private static final String SQL_DROP_DownloadInfoTable = "DROP TABLE IF EXISTS download_info";
    private static final String SQL_DROP_InstallInfoTable = "DROP TABLE IF EXISTS install_failed_table_name";

    DownloadDbHelper(Context context) {
        // Raising this version number makes the next open call onUpgrade, which wipes both tables.
        super(context, "ssp_download_info.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(SQL_CreateDownloadInfoTable);
        } else {
            SQLiteInstrumentation.execSQL(db, SQL_CreateDownloadInfoTable);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(SQL_CreateInstallFailedTable);
        } else {
            SQLiteInstrumentation.execSQL(db, SQL_CreateInstallFailedTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped before being created, because CREATE TABLE IF NOT EXISTS alone
        // would leave the old schema in place.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(SQL_DROP_DownloadInfoTable);
        } else {
            SQLiteInstrumentation.execSQL(db, SQL_DROP_DownloadInfoTable);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(SQL_DROP_InstallInfoTable);
        } else {
            SQLiteInstrumentation.execSQL(db, SQL_DROP_InstallInfoTable);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(SQL_CreateDownloadInfoTable);
        } else {
            SQLiteInstrumentation.execSQL(db, SQL_CreateDownloadInfoTable);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(SQL_CreateInstallFailedTable);
        } else {
            SQLiteInstrumentation.execSQL(db, SQL_CreateInstallFailedTable);
        }
    }
}
