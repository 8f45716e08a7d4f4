/*
 * Creates and upgrades the SQLite database "ssp_common_ad_info.db", which has one table that maps
 * an ad id to its JSON data.
 */
package com.zendalia.ssp.base.core.lockscreen.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
class AdCacheDbHelper extends SQLiteOpenHelper {
	/**
	 * 构造方法
	 *
	 * @param context 上下文
	 */
	AdCacheDbHelper(Context context) {
		// Schema version 1; raising it runs onUpgrade on existing installs.
		super(context, "ssp_common_ad_info.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE constraint on common_ad_id allows at most one stored row per ad id.
		SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS common_ad_info ( "
				+ "common_ad_id TEXT UNIQUE , "
				+ "common_ad_data TEXT )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// On any version change the table is dropped and rebuilt, so every cached ad is lost.
		SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS common_ad_info");
		SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS common_ad_info ( "
				+ "common_ad_id TEXT UNIQUE , "
				+ "common_ad_data TEXT )");
	}
}
