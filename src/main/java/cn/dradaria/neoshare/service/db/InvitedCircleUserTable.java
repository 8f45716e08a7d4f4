/*
 * Defines the content URI that CircleInviteHelper reads and writes through, and the SQL that
 * creates and drops the invited_circleuser table holding one invite time per user and circle row.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class InvitedCircleUserTable {

	public interface InvitedCircleUserColumns extends BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ "com.dradaria.provider.InvitedCircleuser" + "/" + "invited");
	}

	static void createInvitedTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();

		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append("invited_circleuser").append("(");
		sql.append(InvitedCircleUserColumns._ID).append(" INTEGER PRIMARY KEY autoincrement,");
		sql.append("user_id").append(" TEXT,");
		sql.append("circle_id").append(" TEXT,");
		// LONG is not a SQLite type name; the declared type gives the column NUMERIC affinity,
		// which stores millisecond values as integers.
		sql.append("invited_time").append(" LONG");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	static void dropInvitedTable(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS " + "invited_circleuser");
	}
}
