/*
 * Defines the photos table: the content URI that PhotoDao addresses, CREATE statements for a
 * 28-column current layout and a 23-column legacy layout, and the migrations between them. Each
 * migration renames photos to temp_photos, recreates photos in the target layout, copies every old
 * row with positional defaults for the new trailing columns, then drops temp_photos. For any
 * non-null database, every statement runs through SQLiteInstrumentation.execSQL.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class PhotoTable {
	public interface Columns extends BaseColumns {

		/**
		 * Every insert, query, update and delete in PhotoDao targets this URI.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.dradaria.provider.Photo/photos");

	}

	static void dropPhotosTable(SQLiteDatabase db) {
		String drop = "DROP TABLE IF EXISTS " + "photos";
		// db is declared as SQLiteDatabase, so this test is false only for null, and any real
		// database takes the SQLiteInstrumentation.execSQL branch.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(drop);
		} else {
			SQLiteInstrumentation.execSQL(db, drop);
		}
	}

	/**
	 * Column order matters: the migrations copy rows with select *, so new columns must be
	 * appended at the end in this order.
	 */
	static void createPhotosTable(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE IF NOT EXISTS ")
				.append("photos").append("(")
				.append("_id INTEGER").append(" PRIMARY KEY autoincrement,")
				.append("local_path" + " TEXT,")
				.append("thumb_url" + " TEXT,")
				.append("detail_url" + " TEXT,")
				.append("origin_url" + " TEXT,")
				.append("feed_id" + " INTEGER,")
				.append("photo_id" + " TEXT,")
				.append("state" + " TEXT,")
				.append("model" + " TEXT,")
				.append("aperture" + " TEXT,")
				.append("shutter" + " TEXT,")
				.append("iso" + " TEXT,")
				.append("maker" + " TEXT,")
				.append("width" + " INTEGER,")
				.append("height" + " INTEGER,")
				.append("time" + " TEXT,")
				.append("orientation" + " TEXT,")
				.append("flash" + " TEXT,")
				.append("whiteBalance" + " TEXT,")
				.append("focal" + " TEXT,")
				.append("sended_size" + " INTEGER,")
				.append("real_url" + " TEXT,")
				.append("description" + " TEXT,")
				.append("oss_deal" + " INTEGER,")
				.append("lt_url" + " TEXT,")
				.append("ft_url" + " TEXT,")
				.append("xt_url" + " TEXT,")
				.append("mt_url" + " TEXT")
				.append(");");

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(create.toString());
		} else {
			SQLiteInstrumentation.execSQL(db, create.toString());
		}
	}
	
	/**
	 * Builds the same 28-column statement as createPhotosTable.
	 */
	static void createPhotosTableLatest(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE IF NOT EXISTS ")
				.append("photos").append("(")
				.append("_id INTEGER").append(" PRIMARY KEY autoincrement,")
				.append("local_path" + " TEXT,")
				.append("thumb_url" + " TEXT,")
				.append("detail_url" + " TEXT,")
				.append("origin_url" + " TEXT,")
				.append("feed_id" + " INTEGER,")
				.append("photo_id" + " TEXT,")
				.append("state" + " TEXT,")
				.append("model" + " TEXT,")
				.append("aperture" + " TEXT,")
				.append("shutter" + " TEXT,")
				.append("iso" + " TEXT,")
				.append("maker" + " TEXT,")
				.append("width" + " INTEGER,")
				.append("height" + " INTEGER,")
				.append("time" + " TEXT,")
				.append("orientation" + " TEXT,")
				.append("flash" + " TEXT,")
				.append("whiteBalance" + " TEXT,")
				.append("focal" + " TEXT,")
				.append("sended_size" + " INTEGER,")
				.append("real_url" + " TEXT,")
				.append("description" + " TEXT,")
				.append("oss_deal" + " INTEGER,")
				.append("lt_url" + " TEXT,")
				.append("ft_url" + " TEXT,")
				.append("xt_url" + " TEXT,")
				.append("mt_url" + " TEXT")
				.append(");");

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(create.toString());
		} else {
			SQLiteInstrumentation.execSQL(db, create.toString());
		}
	}


	/**
	 * The legacy layout ends at description, giving 23 columns including _id; upgradeFromV49ToV50
	 * expects temp_photos to have exactly this shape.
	 */
	static void createPhotosTableLegacy(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE IF NOT EXISTS ")
				.append("photos").append("(")
				.append("_id INTEGER").append(" PRIMARY KEY autoincrement,")
				.append("local_path" + " TEXT,")
				.append("thumb_url" + " TEXT,")
				.append("detail_url" + " TEXT,")
				.append("origin_url" + " TEXT,")
				.append("feed_id" + " INTEGER,")
				.append("photo_id" + " TEXT,")
				.append("state" + " TEXT,")
				.append("model" + " TEXT,")
				.append("aperture" + " TEXT,")
				.append("shutter" + " TEXT,")
				.append("iso" + " TEXT,")
				.append("maker" + " TEXT,")
				.append("width" + " INTEGER,")
				.append("height" + " INTEGER,")
				.append("time" + " TEXT,")
				.append("orientation" + " TEXT,")
				.append("flash" + " TEXT,")
				.append("whiteBalance" + " TEXT,")
				.append("focal" + " TEXT,")
				.append("sended_size" + " INTEGER,")
				.append("real_url" + " TEXT,")
				.append("description" + " TEXT")
				.append(");");

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(create.toString());
		} else {
			SQLiteInstrumentation.execSQL(db, create.toString());
		}
	}

	static void upgradeLegacySchema(SQLiteDatabase db) {
		String alterPhoto = "alter table " + "photos"
				+ " rename to " + "temp_photos";

		// The rename must come first: while photos still exists, CREATE TABLE IF NOT EXISTS does
		// nothing and the copy would read and write the same table.
		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(alterPhoto);
		} else {
			SQLiteInstrumentation.execSQL(db, alterPhoto);
		}

		createPhotosTableLegacy(db);

		// select * plus one empty string fills the 23 legacy columns, so the renamed table must
		// hold 22 columns, and description, the only new one, receives ''.
		String copyPhoto = "insert into " + "photos"
				+ " select *, ''" + " from "
				+ "temp_photos";

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(copyPhoto);
		} else {
			SQLiteInstrumentation.execSQL(db, copyPhoto);
		}

		String dropTable = "drop table "
				+ "temp_photos";

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(dropTable);
		} else {
			SQLiteInstrumentation.execSQL(db, dropTable);
		}
	}

	static void upgradeFromV49ToV50(SQLiteDatabase db) {
		Log.i("zpy", "updateFromV49ToV50");
		String alterPhoto = "alter table " + "photos"
				+ " rename to " + "temp_photos";

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(alterPhoto);
		} else {
			SQLiteInstrumentation.execSQL(db, alterPhoto);
		}

		// Creates the 28-column layout after the rename has freed the name.
		createPhotosTable(db);

		// The 23 legacy columns plus five literals make 28: '0' lands in oss_deal, and the four
		// empty strings go to lt_url, ft_url, xt_url and mt_url.
		String copyPhoto = "insert into " + "photos"
				+ " select *, " + "'0'" + ",'','','',''" + " from "
				+ "temp_photos";

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(copyPhoto);
		} else {
			SQLiteInstrumentation.execSQL(db, copyPhoto);
		}

		// temp_photos is dropped only after the copy has finished, so the name is free again for
		// the next rename.
		String dropTable = "drop table "
				+ "temp_photos";

		if (!(db instanceof SQLiteDatabase)) {
			db.execSQL(dropTable);
		} else {
			SQLiteInstrumentation.execSQL(db, dropTable);
		}
	}

}
