/*
 * Declares the content URIs of a working-message provider and the SQLite schema for its
 * workingmessage table, with static helpers that create or drop that table on a database the
 * caller passes in.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class WorkingMessageTable {

    /**
     * Extending BaseColumns supplies the _ID name "_id", which matches the table's primary key
     * column.
     */
    public interface WorkingMessageColumns extends BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.dradaria.provider.WorkingMessage/workingmessage");


        public static final Uri CONTENT_DIR_URI = Uri.parse("content://com.dradaria.provider.WorkingMessage/workingmessage/");

        public static final Uri CONTENT_ITEM_URI = Uri.parse("content://com.dradaria.provider.WorkingMessage/workingmessage/" + "/#");

        public static final Uri PULL_NOTIFY_URI = Uri.parse("content://com.dradaria.provider.WorkingMessage/workingmessage/pull_notify");

        public static final Uri PULL_NORMAL_URI = Uri.parse("content://com.dradaria.provider.WorkingMessage/workingmessage/pull_normal");

    }


    /**
     * IF NOT EXISTS lets this run repeatedly without error, and AUTOINCREMENT keeps SQLite from
     * reusing ids of deleted rows. msg_id and session_id read 0 when an insert omits them.
     */
    static void  createTable(SQLiteDatabase db) {
        SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS workingmessage("
                + "_id INTEGER PRIMARY KEY autoincrement,"
                + "date INTEGER,"
                + "snippet TEXT,"
                + "type INTEGER,"
                + "status INTEGER,"
                + "attach_url TEXT,"
                + "is_come INTEGER,"
                + "talker_id TEXT,"
                + "msg_id INTEGER default(0),"
                + "session_id INTEGER default(0),"
                + "photo_id TEXT,"
                + "origin INTEGER," // 标识是否为原图
                + "auth_id TEXT" //标识拍摄者邻域id
                + ");");
    }

    /**
     * Removes every stored message along with the schema; IF EXISTS makes it a no-op when the
     * table is absent.
     */
    static void dropTable(SQLiteDatabase db) {
        SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS workingmessage");
    }

}
