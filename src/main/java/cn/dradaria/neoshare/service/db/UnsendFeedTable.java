/*
 * Defines the unsend_feeds SQLite table: its column contract plus create, drop and upgrade steps.
 * When the database is an SQLiteDatabase, each statement is run through the instrumentation
 * wrapper's execSQL. upgradeTable rebuilds an existing table to add the two grant columns while
 * keeping its rows.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cn.dradaria.neoshare.sdk.helper.Columns.SdkColumns;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class UnsendFeedTable {
	/**
	 * Column contract of the unsend_feeds table.
	 */
	public static class UnsendFeedColumns implements BaseColumns, SdkColumns {

	}

	static void dropTable(SQLiteDatabase db) {
		String dropTableSql = "DROP TABLE IF EXISTS unsend_feeds";
		if(!(db instanceof SQLiteDatabase)){
			db.execSQL(dropTableSql);
		}else{
			SQLiteInstrumentation.execSQL(db,dropTableSql);
		}
	}

	static void createTable(SQLiteDatabase db) {
		// time is NOT NULL, so every insert must supply it. SQLite stores the BOOLEAN columns as
		// integers, which is why readers use getInt.
		String sql = "CREATE TABLE IF NOT EXISTS unsend_feeds(_id INTEGER PRIMARY KEY autoincrement,feed_id INTEGER,time TIME NOT NULL,cover_url TEXT,latitude TEXT,longtitude TEXT,location TEXT,compress TEXT,state INTEGER,title TEXT,shareto INTEGER,tags TEXT,token TEXT,expire INTEGER,feed_type INTEGER,video_time INTEGER,video_url TEXT,failstate INTEGER,encodestate BOOLEAN,cutstate BOOLEAN,cutstarttime INTEGER,cutendtime INTEGER,circle_subjectid TEXT,circle_subjectname TEXT,panorama BOOLEAN,grant_current INTEGER,grant_all INTEGER);";
		
		if(!(db instanceof SQLiteDatabase)){
			db.execSQL(sql);
		}else{
			SQLiteInstrumentation.execSQL(db,sql);
		}
	}
	static void createTableIfNotExists(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS unsend_feeds(_id INTEGER PRIMARY KEY autoincrement,feed_id INTEGER,time TIME NOT NULL,cover_url TEXT,latitude TEXT,longtitude TEXT,location TEXT,compress TEXT,state INTEGER,title TEXT,shareto INTEGER,tags TEXT,token TEXT,expire INTEGER,feed_type INTEGER,video_time INTEGER,video_url TEXT,failstate INTEGER,encodestate BOOLEAN,cutstate BOOLEAN,cutstarttime INTEGER,cutendtime INTEGER,circle_subjectid TEXT,circle_subjectname TEXT,panorama BOOLEAN,grant_current INTEGER,grant_all INTEGER);";
        
        if(!(db instanceof SQLiteDatabase)){
			db.execSQL(sql);
		}else{
			SQLiteInstrumentation.execSQL(db,sql);
		}
    }
	
	/**
	 * The rename must come first so that createTableIfNotExists really creates a new table. The
	 * copy's select * plus two constants must fill all 27 columns, so the old table must have
	 * exactly the first 25 columns, in this order.
	 */
	static void upgradeTable(SQLiteDatabase db){
		// rebuild the table, filling the two new grant columns of old rows with '0'
		String tempTableName = "temp_unsend_feeds";
		String sql1 = "alter table unsend_feeds rename to " + tempTableName;
		if(!(db instanceof SQLiteDatabase)){
			db.execSQL(sql1);
		}else{
			SQLiteInstrumentation.execSQL(db,sql1);
		}
		
		createTableIfNotExists(db);
		
		String sql2 = "insert into unsend_feeds select *,'0','0' from "
				+ tempTableName;
		if(!(db instanceof SQLiteDatabase)){
			db.execSQL(sql2);
		}else{
			SQLiteInstrumentation.execSQL(db,sql2);
		}
		// Runs only after the copy has completed, so the old rows are dropped only once they are
		// in the new table.
		String sql3 = "drop table " + tempTableName;
		if(!(db instanceof SQLiteDatabase)){
			db.execSQL(sql3);
		}else{
			SQLiteInstrumentation.execSQL(db,sql3);
		}
	}
}
