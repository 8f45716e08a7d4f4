package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema of the chat conversations that ConversationProvider serves: one row per talker, with the
 * time, unread count and snippet of the last message. Queries join it to the users table on
 * talker_id.
 */
public class ConversationTable {

    public static final String TABLE_NAME = "conversation";

    public interface Entry extends BaseColumns {
        Uri CONTENT_URI = Uri.parse("content://com.dradaria.provider.Conversation/conversations");
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + Entry._ID + " INTEGER PRIMARY KEY autoincrement,"
                + "talker_id TEXT,"
                + "date INTEGER,"
                + "unread_message_count INTEGER,"
                + "snippet TEXT,"
                + "maxMsgId TEXT,"
                + "session_id INTEGER DEFAULT 0);");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
