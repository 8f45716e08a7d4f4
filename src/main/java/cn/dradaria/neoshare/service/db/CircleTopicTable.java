package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema of the circle topics that CircleTopicProvider serves, one row per topic.
 */
public class CircleTopicTable {

    public interface CircleTopicColumns extends BaseColumns {
        Uri CONTENT_URI = Uri.parse("content://com.dradaria.provider.CircleTopic/circle_topics");
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS circle_topics("
                + CircleTopicColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
                + "subject_id TEXT,"
                + "circle_id TEXT,"
                + "name TEXT);");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS circle_topics");
    }
}
