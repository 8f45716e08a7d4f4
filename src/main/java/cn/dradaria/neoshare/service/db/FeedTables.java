/*
 * Builds and evolves the SQLite schema of the feeds table. Four create methods write successive
 * generations of one column list, each appending trailing columns to the one before (36, 41, 42,
 * then 43 columns counting _id), and a drop method removes the table. The migrate methods move an
 * existing table one generation forward by copying rows with select *, which lines columns up by
 * position, so each works only on a table of the generation directly before its target. Every
 * method is package-private and static, so it is reached only from this package without an
 * instance.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.sdk.helper.Columns.ColumnsBase;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FeedTables {

	/**
	 * Its _id column name comes from BaseColumns and is used as the primary key in every create
	 * method below.
	 */
	public static class FeedColumns implements BaseColumns,ColumnsBase {
		public FeedColumns(){}
	}
	 /**
	  * IF EXISTS makes this a no-op on a database that has no feeds table yet.
	  */
	 static void dropFeedsTable(SQLiteDatabase db) {
			
	db.execSQL("DROP TABLE IF EXISTS " + "feeds");
	}
	/**
	 * First generation with the state column last: 36 columns, and the table
	 * migrateFeedsAddSendState rebuilds into. Column order here matters, because the migrations
	 * copy rows by position.
	 */
	static void createFeedsTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		
		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("feeds").append("(");
		// Autoincrement ids are never reused after deletion, and the migrations copy _id values
		// over unchanged with select *.
		sql.append(FeedColumns._ID).append(" INTEGER PRIMARY KEY autoincrement,");
		sql.append("feed_id").append(" INTEGER,");
		// user_id and time are the only NOT NULL columns, so an insert lacking either one fails.
		sql.append("user_id").append(" TEXT NOT NULL,");
		sql.append("fav_count").append(" INTEGER,");
		sql.append("comment_count").append(" INTEGER,");
		// SQLite has no TIME type; the declared name gives the column NUMERIC affinity.
		sql.append("time").append(" TIME NOT NULL,");
		sql.append("local_path").append(" TEXT,");
		sql.append("thumb_url").append(" TEXT,");
		sql.append("origin_url").append(" TEXT,");
		sql.append("detail_urls").append(" TEXT,");
		sql.append("topicId").append(" TEXT,");
		sql.append("latitude").append(" TEXT,");
		sql.append("longtitude").append(" TEXT,");
		sql.append("location").append(" TEXT,");
		sql.append("is_favorited").append(" TEXT,");
		sql.append("remark").append(" TEXT,");
		sql.append("content").append(" TEXT,");
		sql.append("title").append(" TEXT,");
		sql.append("tie_url").append(" TEXT,");
		sql.append("photo_count").append(" INTEGER,");
		sql.append("score").append(" INTEGER,");
		sql.append("store").append(" TEXT,");
		sql.append("feed_extra").append(" TEXT,");
		sql.append("favorite_users").append(" TEXT,");
		sql.append("tags").append(" TEXT,");
		sql.append("cover_detail_width").append(" INTEGER,");
		sql.append("cover_detail_height").append(" INTEGER, ");
		sql.append("feed_type").append(" INTEGER,");
		sql.append("video_time").append(" INTEGER,");
		sql.append("video_url").append(" TEXT,");
		sql.append("circle_subjectid").append(" TEXT,");
		sql.append("circle_subjectname").append(" TEXT,");
		sql.append("recent_comments").append(" TEXT,");
		sql.append("comment_input_cache").append(" TEXT,");
		// BOOLEAN likewise maps to NUMERIC affinity, so the column holds whatever numeric or text
		// value is written.
		sql.append("panorama").append(" BOOLEAN,");
		// state is the last column, which is why migrateFeedsAddSendState can fill it by appending
		// one literal after select *.
		sql.append("state").append(" TEXT");
		sql.append(");");
		db.execSQL(sql.toString());
	}
	 
	 
	 /**
	  * Same list as createFeedsTable plus five cover columns at the end, giving 41 columns;
	  * migrateFeedsAddCover relies on exactly these five trailing positions.
	  */
	 static void createFeedsTableWithCover(SQLiteDatabase db) {
	        StringBuffer sql = new StringBuffer();
	        sql.append("CREATE TABLE IF NOT EXISTS ");
	        sql.append("feeds").append("(");
	        sql.append(FeedColumns._ID).append(" INTEGER PRIMARY KEY autoincrement,");
	        sql.append("feed_id").append(" INTEGER,");
	        sql.append("user_id").append(" TEXT NOT NULL,");
	        sql.append("fav_count").append(" INTEGER,");
	        sql.append("comment_count").append(" INTEGER,");
	        sql.append("time").append(" TIME NOT NULL,");
	        sql.append("local_path").append(" TEXT,");
	        sql.append("thumb_url").append(" TEXT,");
	        sql.append("origin_url").append(" TEXT,");
	        sql.append("detail_urls").append(" TEXT,");
	        sql.append("topicId").append(" TEXT,");
	        sql.append("latitude").append(" TEXT,");
	        sql.append("longtitude").append(" TEXT,");
	        sql.append("location").append(" TEXT,");
	        sql.append("is_favorited").append(" TEXT,");
	        sql.append("remark").append(" TEXT,");
	        sql.append("content").append(" TEXT,");
	        sql.append("title").append(" TEXT,");
	        sql.append("tie_url").append(" TEXT,");
	        sql.append("photo_count").append(" INTEGER,");
	        sql.append("score").append(" INTEGER,");
	        sql.append("store").append(" TEXT,");
	        sql.append("feed_extra").append(" TEXT,");
	        sql.append("favorite_users").append(" TEXT,");
	        sql.append("tags").append(" TEXT,");
	        sql.append("cover_detail_width").append(" INTEGER,");
	        sql.append("cover_detail_height").append(" INTEGER, ");       
	        sql.append("feed_type").append(" INTEGER,");
	        sql.append("video_time").append(" INTEGER,");
	        sql.append("video_url").append(" TEXT,");
	        sql.append("circle_subjectid").append(" TEXT,");
	        sql.append("circle_subjectname").append(" TEXT,");
	        sql.append("recent_comments").append(" TEXT,");
	        sql.append("comment_input_cache").append(" TEXT,");
	        sql.append("panorama").append(" BOOLEAN,");
	        sql.append("state").append(" TEXT,");
	        // The five cover columns start here; the migration fills them with '0' for this
	        // integer column and empty strings for the four URLs.
	        sql.append("cover_oss_deal").append(" INTEGER,");
	        sql.append("cover_lt_url").append(" TEXT,");
	        sql.append("cover_ft_url").append(" TEXT,");
	        sql.append("cover_xt_url").append(" TEXT,");
	        sql.append("cover_mt_url").append(" TEXT");
	        sql.append(");");
	        db.execSQL(sql.toString());
	}
	 /**
	  * Adds at_users after the cover columns, 42 columns in all, matching the single '' appended
	  * by migrateFeedsAddAtUsers.
	  */
	 static void createFeedsTableWithAtUsers(SQLiteDatabase db) {
	        StringBuffer sql = new StringBuffer();
	        sql.append("CREATE TABLE IF NOT EXISTS ");
	        sql.append("feeds").append("(");
	        sql.append(FeedColumns._ID).append(" INTEGER PRIMARY KEY autoincrement,");
	        sql.append("feed_id").append(" INTEGER,");
	        sql.append("user_id").append(" TEXT NOT NULL,");
	        sql.append("fav_count").append(" INTEGER,");
	        sql.append("comment_count").append(" INTEGER,");
	        sql.append("time").append(" TIME NOT NULL,");
	        sql.append("local_path").append(" TEXT,");
	        sql.append("thumb_url").append(" TEXT,");
	        sql.append("origin_url").append(" TEXT,");
	        sql.append("detail_urls").append(" TEXT,");
	        sql.append("topicId").append(" TEXT,");
	        sql.append("latitude").append(" TEXT,");
	        sql.append("longtitude").append(" TEXT,");
	        sql.append("location").append(" TEXT,");
	        sql.append("is_favorited").append(" TEXT,");
	        sql.append("remark").append(" TEXT,");
	        sql.append("content").append(" TEXT,");
	        sql.append("title").append(" TEXT,");
	        sql.append("tie_url").append(" TEXT,");
	        sql.append("photo_count").append(" INTEGER,");
	        sql.append("score").append(" INTEGER,");
	        sql.append("store").append(" TEXT,");
	        sql.append("feed_extra").append(" TEXT,");
	        sql.append("favorite_users").append(" TEXT,");
	        sql.append("tags").append(" TEXT,");
	        sql.append("cover_detail_width").append(" INTEGER,");
	        sql.append("cover_detail_height").append(" INTEGER, ");       
	        sql.append("feed_type").append(" INTEGER,");
	        sql.append("video_time").append(" INTEGER,");
	        sql.append("video_url").append(" TEXT,");
	        sql.append("circle_subjectid").append(" TEXT,");
	        sql.append("circle_subjectname").append(" TEXT,");
	        sql.append("recent_comments").append(" TEXT,");
	        sql.append("comment_input_cache").append(" TEXT,");
	        sql.append("panorama").append(" BOOLEAN,");
	        sql.append("state").append(" TEXT,");
	        sql.append("cover_oss_deal").append(" INTEGER,");
	        sql.append("cover_lt_url").append(" TEXT,");
	        sql.append("cover_ft_url").append(" TEXT,");
	        sql.append("cover_xt_url").append(" TEXT,");
	        sql.append("cover_mt_url").append(" TEXT,");
	        // Last column of this generation; without the trailing comma the statement closes
	        // cleanly at the next append.
	        sql.append("at_users").append(" TEXT");
	        sql.append(");");
	        db.execSQL(sql.toString());
	}
	 /**
	  * Newest generation: 43 columns ending in is_top, built both by migrateFeedsAddIsTop and when
	  * called directly.
	  */
	 static void createFeedsTableWithTop(SQLiteDatabase db) {
	        StringBuffer sql = new StringBuffer();
	        sql.append("CREATE TABLE IF NOT EXISTS ");
	        sql.append("feeds").append("(");
	        sql.append(FeedColumns._ID).append(" INTEGER PRIMARY KEY autoincrement,");
	        sql.append("feed_id").append(" INTEGER,");
	        sql.append("user_id").append(" TEXT NOT NULL,");
	        sql.append("fav_count").append(" INTEGER,");
	        sql.append("comment_count").append(" INTEGER,");
	        sql.append("time").append(" TIME NOT NULL,");
	        sql.append("local_path").append(" TEXT,");
	        sql.append("thumb_url").append(" TEXT,");
	        sql.append("origin_url").append(" TEXT,");
	        sql.append("detail_urls").append(" TEXT,");
	        sql.append("topicId").append(" TEXT,");
	        sql.append("latitude").append(" TEXT,");
	        sql.append("longtitude").append(" TEXT,");
	        sql.append("location").append(" TEXT,");
	        sql.append("is_favorited").append(" TEXT,");
	        sql.append("remark").append(" TEXT,");
	        sql.append("content").append(" TEXT,");
	        sql.append("title").append(" TEXT,");
	        sql.append("tie_url").append(" TEXT,");
	        sql.append("photo_count").append(" INTEGER,");
	        sql.append("score").append(" INTEGER,");
	        sql.append("store").append(" TEXT,");
	        sql.append("feed_extra").append(" TEXT,");
	        sql.append("favorite_users").append(" TEXT,");
	        sql.append("tags").append(" TEXT,");
	        sql.append("cover_detail_width").append(" INTEGER,");
	        sql.append("cover_detail_height").append(" INTEGER, ");       
	        sql.append("feed_type").append(" INTEGER,");
	        sql.append("video_time").append(" INTEGER,");
	        sql.append("video_url").append(" TEXT,");
	        sql.append("circle_subjectid").append(" TEXT,");
	        sql.append("circle_subjectname").append(" TEXT,");
	        sql.append("recent_comments").append(" TEXT,");
	        sql.append("comment_input_cache").append(" TEXT,");
	        sql.append("panorama").append(" BOOLEAN,");
	        sql.append("state").append(" TEXT,");
	        sql.append("cover_oss_deal").append(" INTEGER,");
	        sql.append("cover_lt_url").append(" TEXT,");
	        sql.append("cover_ft_url").append(" TEXT,");
	        sql.append("cover_xt_url").append(" TEXT,");
	        sql.append("cover_mt_url").append(" TEXT,");
	        sql.append("at_users").append(" TEXT,");
	        // migrateFeedsAddIsTop appends '0' here for every copied row.
	        sql.append("is_top").append(" INTEGER");
	        sql.append(");");
	        db.execSQL(sql.toString());
	        // Logs once the statement has run, so a failing execSQL throws before this line and
	        // logs nothing.
	        NeoLog.debug("wembv52 "+"tables");
	}
	 /**
	  * Builds the same 43-column statement as createFeedsTableWithTop and only skips the debug
	  * log, so both must be edited together to keep one schema.
	  */
	 static void createFeedsTableWithTopNoLog(SQLiteDatabase db) {
	        StringBuffer sql = new StringBuffer();
	        sql.append("CREATE TABLE IF NOT EXISTS ");
	        sql.append("feeds").append("(");
	        sql.append(FeedColumns._ID).append(" INTEGER PRIMARY KEY autoincrement,");
	        sql.append("feed_id").append(" INTEGER,");
	        sql.append("user_id").append(" TEXT NOT NULL,");
	        sql.append("fav_count").append(" INTEGER,");
	        sql.append("comment_count").append(" INTEGER,");
	        sql.append("time").append(" TIME NOT NULL,");
	        sql.append("local_path").append(" TEXT,");
	        sql.append("thumb_url").append(" TEXT,");
	        sql.append("origin_url").append(" TEXT,");
	        sql.append("detail_urls").append(" TEXT,");
	        sql.append("topicId").append(" TEXT,");
	        sql.append("latitude").append(" TEXT,");
	        sql.append("longtitude").append(" TEXT,");
	        sql.append("location").append(" TEXT,");
	        sql.append("is_favorited").append(" TEXT,");
	        sql.append("remark").append(" TEXT,");
	        sql.append("content").append(" TEXT,");
	        sql.append("title").append(" TEXT,");
	        sql.append("tie_url").append(" TEXT,");
	        sql.append("photo_count").append(" INTEGER,");
	        sql.append("score").append(" INTEGER,");
	        sql.append("store").append(" TEXT,");
	        sql.append("feed_extra").append(" TEXT,");
	        sql.append("favorite_users").append(" TEXT,");
	        sql.append("tags").append(" TEXT,");
	        sql.append("cover_detail_width").append(" INTEGER,");
	        sql.append("cover_detail_height").append(" INTEGER, ");       
	        sql.append("feed_type").append(" INTEGER,");
	        sql.append("video_time").append(" INTEGER,");
	        sql.append("video_url").append(" TEXT,");
	        sql.append("circle_subjectid").append(" TEXT,");
	        sql.append("circle_subjectname").append(" TEXT,");
	        sql.append("recent_comments").append(" TEXT,");
	        sql.append("comment_input_cache").append(" TEXT,");
	        sql.append("panorama").append(" BOOLEAN,");
	        sql.append("state").append(" TEXT,");
	        sql.append("cover_oss_deal").append(" INTEGER,");
	        sql.append("cover_lt_url").append(" TEXT,");
	        sql.append("cover_ft_url").append(" TEXT,");
	        sql.append("cover_xt_url").append(" TEXT,");
	        sql.append("cover_mt_url").append(" TEXT,");
	        sql.append("at_users").append(" TEXT,");
	        sql.append("is_top").append(" INTEGER");
	        sql.append(");");
	        db.execSQL(sql.toString());
	}
	 
	 // Each migration renames the table, recreates it with the new trailing column(s)
	 // and copies the old rows over with default values for the added columns.
	 static void migrateFeedsAddSendState(SQLiteDatabase db){
		 // After the rename the name feeds is free, so the CREATE TABLE IF NOT EXISTS that follows
		 // really creates the new table rather than being skipped.
		 String sql = "alter table feeds rename to temp_feeds";
		 db.execSQL(sql);
		 // Recreates feeds with state as its last column; the renamed table must hold exactly the
		 // 35 columns before it for the positional copy to line up.
		 createFeedsTable(db);
		 // Each old row gets the ordinal of UnsendFeed.State.SEND_DONE as the text of its state
		 // column. Reordering that enum's constants changes the value written here and how stored
		 // rows read back.
		 sql = "insert into feeds select *, '"+UnsendFeed.State.SEND_DONE.ordinal()+"' from temp_feeds";
		 db.execSQL(sql);
		 // Dropping the copy comes last, so if the insert throws, the old rows still sit in
		 // temp_feeds. These statements run without their own transaction, so any rollback depends
		 // on the caller.
		 sql = "drop table temp_feeds";
		 db.execSQL(sql);
	 }
	 
	 /**
	  * Moves a 36-column table to the 41-column cover generation.
	  */
	 static void migrateFeedsAddCover(SQLiteDatabase db){
		 String sql = "alter table feeds rename to temp_feeds";
		 db.execSQL(sql);
		 createFeedsTableWithCover(db);
		 // 36 copied columns plus the five literals '0','','','','' give the 41 the new table
		 // expects; a count mismatch makes the insert fail.
		 sql = "insert into feeds select *, '0','','','','' from temp_feeds";
		 db.execSQL(sql);
		 sql = "drop table temp_feeds";
		 db.execSQL(sql);	
	 }
	 /**
	  * Moves the 41-column table to 42 columns by adding at_users.
	  */
	 static void migrateFeedsAddAtUsers(SQLiteDatabase db){
		 String sql = "alter table feeds rename to temp_feeds";
		 db.execSQL(sql);
		 createFeedsTableWithAtUsers(db);
		 // at_users starts as an empty string for every existing row.
		 sql = "insert into feeds select *,'' from temp_feeds";
		 db.execSQL(sql);
		 sql = "drop table temp_feeds";
		 db.execSQL(sql);
	 }
	 /**
	  * Moves the 42-column table to the 43-column is_top generation.
	  */
	 static void migrateFeedsAddIsTop(SQLiteDatabase db){
		 String sql = "alter table feeds rename to temp_feeds";
		 db.execSQL(sql);
		 createFeedsTableWithTop(db);
		 // Every existing feed starts with is_top '0'; the INTEGER affinity stores the quoted
		 // literal as the number 0.
		 sql = "insert into feeds select *,'0' from temp_feeds";
		 db.execSQL(sql);
		 sql = "drop table temp_feeds";
		 db.execSQL(sql);
	 }
}
