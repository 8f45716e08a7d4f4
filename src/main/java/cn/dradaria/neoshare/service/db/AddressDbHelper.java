/*
 * Creates the tbl_districts table and fills it from the districts.sql asset, and can also drop it.
 * createDistrictsTable issues CREATE TABLE IF NOT EXISTS and then always runs importDistricts.
 * importDistricts reads the asset line by line, gathers text until a line ends in a semicolon and
 * executes that statement on the same database. dropDistrictsTable removes the table if it is
 * present.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@Instrumented
public class AddressDbHelper {
	public static void createDistrictsTable(SQLiteDatabase db) {
        if(!(db instanceof SQLiteDatabase)) {
            // adcode is the primary key, so a second row with the same code is rejected; SQLite
            // gives the char and varchar columns text affinity and does not enforce their declared
            // lengths.
            db.execSQL("CREATE TABLE IF NOT EXISTS tbl_districts(" +
                    "adcode char(6)  NOT NULL," +
                    "name varchar(20)  NOT NULL," +
                    "lng decimal(12,8) NOT NULL," +
                    "lat decimal(12,8) NOT NULL," +
                    "level varchar(10)  NOT NULL," +
                    "parent_adcode char(6)  NOT NULL," +
                    "created_at timestamp NULL DEFAULT NULL," +
                    "updated_at timestamp NULL DEFAULT NULL, " +
                    "PRIMARY KEY (adcode))");
        }else {
            SQLiteInstrumentation.execSQL(db,"CREATE TABLE IF NOT EXISTS tbl_districts(" +
                    "adcode char(6)  NOT NULL," +
                    "name varchar(20)  NOT NULL," +
                    "lng decimal(12,8) NOT NULL," +
                    "lat decimal(12,8) NOT NULL," +
                    "level varchar(10)  NOT NULL," +
                    "parent_adcode char(6)  NOT NULL," +
                    "created_at timestamp NULL DEFAULT NULL," +
                    "updated_at timestamp NULL DEFAULT NULL, " +
                    "PRIMARY KEY (adcode))");
        }
		// The import runs on every call, including when the table already existed.
		importDistricts(db);
	}

	private static void importDistricts(SQLiteDatabase db) {
		BufferedReader br = null;
		try {
			// The asset is decoded with the platform default charset.
			br = new BufferedReader(new InputStreamReader(XApplication.getContext().getAssets().open("districts.sql")));

			String line = null;
			String sql = "";
			while ((line = br.readLine()) != null) {
				// Lines are joined with no separator, so a statement split across lines keeps only
				// the spacing written inside the lines themselves.
				sql = sql + line;

				if (line.trim().endsWith(";")) {
					// Every semicolon in the gathered text is removed, not just the final one,
					// before the text is executed as one statement; text after the last line that
					// ends in a semicolon is never executed.
					sql = sql.replace(";", "");

                    if(!(db instanceof SQLiteDatabase)) {
                        db.execSQL(sql);
                    }else {
                        SQLiteInstrumentation.execSQL(db,sql);
                    }
					sql = "";
				}
            }
		} catch (Exception ex) {
			// Any failure, including a failed statement, stops the import at that point;
			// statements already executed are not undone here, and the error is only logged.
			NeoLog.info("AddressDbHelper", ex.getMessage());
		} finally {
		    if (br != null) {
		        try {
		            br.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
	}

	public static void dropDistrictsTable(SQLiteDatabase db) {
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS tbl_districts");
        }else {
            SQLiteInstrumentation.execSQL(db,"DROP TABLE IF EXISTS tbl_districts");
        }
	}
}
