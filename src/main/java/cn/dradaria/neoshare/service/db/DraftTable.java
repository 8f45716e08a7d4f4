/*
 * Holds the column names of the draft_feeds table and the SQL that creates, migrates and drops it.
 * Both create methods issue the same CREATE TABLE IF NOT EXISTS statement, which leaves an
 * existing table untouched. The two grant columns sit last in the column list, and
 * migrateDraftTable relies on that when it copies rows from the older layout. For any non-null
 * database the instanceof test holds, so each statement runs through
 * SQLiteInstrumentation.execSQL.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DraftTable {
    public static final String TABLE_DRAFT_FEEDS = "draft_feeds";

    /**
     * Row id column; queryDrafts sorts on it in descending order to list the newest drafts first.
     */
    public static final String _ID = BaseColumns._ID;
    public static final String FEED_ID = "feed_id";
    public static final String TYPE = "type";
    public static final String IS_PANORAMA = "is_panorama";
    public static final String TITLE = "title";
    public static final String TAG_GROUP_ID = "tag_group_id";
    public static final String TAGS = "tags";
    public static final String TOPIC_ID = "topic_id";
    public static final String TOPIC_NAME = "topic_name";
    public static final String MAX_COUNT = "max_count";
    public static final String IS_COMPRESS = "is_compress";
    public static final String IS_ENCODE = "is_encode";
    public static final String IS_TRIM = "is_trim";
    public static final String VIDEO_URI = "video_uri";
    public static final String VIDEO_TIME = "video_time";
    public static final String TRIM_START = "trim_start";
    public static final String TRIM_END = "trim_end";
    public static final String LOCATION = "location";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";

    public static final String SHARE_TO = "share_to";
    public static final String AT_USER_JOINT = "at_user_joint";

    /**
     * Kept as the final two columns so that the migration can append their values after select *.
     */
    public static final String GRANT_CURRENT = "grant_current";
    public static final String GRANT_ALL = "grant_all";

    public static void createDraftTable(SQLiteDatabase db) {
        // IF NOT EXISTS turns a repeat call into a no-op, so an existing table with an older
        // column set is left as it is.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DRAFT_FEEDS + "("
                + _ID + " INTEGER PRIMARY KEY autoincrement" + ","
                + FEED_ID + " INTEGER" + ","
                + TYPE + " INTEGER" + ","
                + IS_PANORAMA + " INTEGER" + ","
                + TITLE + " TEXT" + ","
                + TAG_GROUP_ID + " TEXT" + ","
                + TAGS + " TEXT" + ","
                + TOPIC_ID + " TEXT" + ","
                + TOPIC_NAME + " TEXT" + ","
                + MAX_COUNT + " INTEGER" + ","
                + IS_COMPRESS + " INTEGER" + ","
                + IS_ENCODE + " INTEGER" + ","
                + IS_TRIM + " INTEGER" + ","
                + VIDEO_URI + " TEXT" + ","
                + VIDEO_TIME + " INTEGER" + ","
                + TRIM_START + " INTEGER" + ","
                + TRIM_END + " INTEGER" + ","
                + LOCATION + " INTEGER" + ","
                + LONGITUDE + " INTEGER" + ","
                + LATITUDE + " INTEGER" + ","
                + SHARE_TO + " INTEGER" + ","
                + AT_USER_JOINT + " TEXT" + ","
                + GRANT_CURRENT + " INTEGER" + ","
                + GRANT_ALL + " INTEGER"
                + ");";

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    /**
     * Issues the same statement as createDraftTable; migrateDraftTable calls this one after moving
     * the old table aside.
     */
    public static void createDraftTableIfAbsent(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DRAFT_FEEDS + "("
                + _ID + " INTEGER PRIMARY KEY autoincrement" + ","
                + FEED_ID + " INTEGER" + ","
                + TYPE + " INTEGER" + ","
                + IS_PANORAMA + " INTEGER" + ","
                + TITLE + " TEXT" + ","
                + TAG_GROUP_ID + " TEXT" + ","
                + TAGS + " TEXT" + ","
                + TOPIC_ID + " TEXT" + ","
                + TOPIC_NAME + " TEXT" + ","
                + MAX_COUNT + " INTEGER" + ","
                + IS_COMPRESS + " INTEGER" + ","
                + IS_ENCODE + " INTEGER" + ","
                + IS_TRIM + " INTEGER" + ","
                + VIDEO_URI + " TEXT" + ","
                + VIDEO_TIME + " INTEGER" + ","
                + TRIM_START + " INTEGER" + ","
                + TRIM_END + " INTEGER" + ","
                + LOCATION + " INTEGER" + ","
                + LONGITUDE + " INTEGER" + ","
                + LATITUDE + " INTEGER" + ","
                + SHARE_TO + " INTEGER" + ","
                + AT_USER_JOINT + " TEXT" + ","
                + GRANT_CURRENT + " INTEGER" + ","
                + GRANT_ALL + " INTEGER"
                + ");";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    /**
     * Moves draft_feeds to the layout with the grant columns by renaming the old table aside,
     * creating the new one, copying every row, and dropping the old copy; DatabaseManager calls it
     * for the step from version 53 to 54.
     */
    static void migrateDraftTable(SQLiteDatabase db) {
        final String tempDraftFeeds = "temp_draft_feeds";
        // Renaming first frees the name, so the create that follows builds a fresh table instead
        // of being skipped by IF NOT EXISTS.
        String script = "alter table " + TABLE_DRAFT_FEEDS + " rename to "
                + tempDraftFeeds;
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(script);
        } else {
            SQLiteInstrumentation.execSQL(db, script);
        }

        createDraftTableIfAbsent(db);

        // copy old rows, filling the two grant columns with '0'
        script = "insert into " + TABLE_DRAFT_FEEDS + " select *,'0','0'"
                + " from " + tempDraftFeeds;
        // The copy matches columns by position, so the old table must list the 22 columns before
        // the grant pair in this same order; the two '0' text values get INTEGER affinity and read
        // back as 0 through getInt.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(script);
        } else {
            SQLiteInstrumentation.execSQL(db, script);
        }

        script = new StringBuilder().append("drop table ")
                .append(tempDraftFeeds).toString();

        // The renamed table is dropped only after the copy, so the old rows remain until they
        // exist in the new table.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(script);
        } else {
            SQLiteInstrumentation.execSQL(db, script);
        }
    }

    /**
     * IF EXISTS makes this a no-op when the table is absent, which lets dropAllTables and the
     * version 48 step run against any database.
     */
    public static void dropDraftTable(SQLiteDatabase db) {
        String sSql = "DROP TABLE IF EXISTS " + TABLE_DRAFT_FEEDS;
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sSql);
        } else {
            SQLiteInstrumentation.execSQL(db, sSql);
        }
    }
}
