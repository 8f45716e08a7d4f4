package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema of the circles that CircleProvider serves, one row per circle, with its unread count
 * and last update time.
 */
public class CircleTable {

    public interface CircleColumns extends BaseColumns {
        Uri CONTENT_URI = Uri.parse("content://com.dradaria.provider.Circle/circles");
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS circles("
                + CircleColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
                + "circle_id TEXT,"
                + "name TEXT,"
                + "unread_count INTEGER,"
                + "last_update_time INTEGER);");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS circles");
    }
}
