/*
 * Defines the users table's columns and content URI, plus the SQL helpers that create, drop and
 * migrate that table. Each helper builds one statement string and runs it through the
 * instrumentation wrapper. The instanceof test holds for any non-null database, so the direct
 * execSQL branch is not taken for one. migrateUsersTable chains these steps in a fixed order to
 * copy old rows into the current layout.
 */
package cn.dradaria.neoshare.service.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class UserDatabase{

    /**
     * Column names shared by UserDao and the table SQL below; _ID comes from BaseColumns.
     */
    interface UserColumns extends BaseColumns {
        static final String USERS = "users";

        /**
         * The URI is the provider authority followed by the table name, giving the path "/users".
         */
        static final Uri CONTENT_URI = Uri.parse("content://"
                + "com.dradaria.provider.User" + "/" + USERS);

        static final String USER_ID = "user_id";

        static final String NAME = "name";

        static final String NICKNAME = "nickname";

        static final String SIGN = "sign";

        static final String SEX = "sex";

        static final String RELATION = "relation";

        static final String AVATAR = "avatar";

        static final String COVER = "cover";

        static final String FOLLOWERS = "followers";

        static final String FANS = "fans";

        static final String LIKES = "likes";

        static final String PICTURES = "pictures";

        static final String RANK = "rank";

        /**
         * The constant is named STORE, but the column itself is "user_store".
         */
        static final String STORE = "user_store";

        static final String CIRCLES = "circles";

        static final String LEVEL = "level";

        static final String SPECIAL_FOLLOW = "special_follow"; // 0 is false ,and 1 is true

        static final String IN_BLACK_LIST = "in_black_list";// 0 is false ,and 1 is true
    }

    /**
     * IF NOT EXISTS keeps an existing table and its rows untouched. _id is the only key, and
     * user_id is NOT NULL but not unique.
     */
    static void createUsersTable(SQLiteDatabase database) {
    	String sql="CREATE TABLE IF NOT EXISTS " + UserColumns.USERS + "("
    			+ UserColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
    			+ UserColumns.USER_ID + " TEXT NOT NULL,"
    			+ UserColumns.NAME + " TEXT," 
    			+ UserColumns.NICKNAME
    			+ " TEXT," 
    			+ UserColumns.SIGN
    			+ " TEXT," 
    			+ UserColumns.SEX
    			+ " TEXT," 
    			+ UserColumns.RELATION
    			+ " TEXT," 
    			+ UserColumns.AVATAR
    			+ " TEXT," 
    			+ UserColumns.FOLLOWERS + " INTEGER," 
    			+ UserColumns.FANS + " INTEGER,"
    			+ UserColumns.LIKES + " INTEGER,"
    			+ UserColumns.PICTURES + " INTEGER," 
    			+ UserColumns.STORE + " INTEGER,"
    			+ UserColumns.RANK + " TEXT,"
    			+ UserColumns.LEVEL + " INTEGER,"
    			+ UserColumns.COVER + " TEXT,"
    			+ UserColumns.CIRCLES + " INTEGER,"
    			+ UserColumns.SPECIAL_FOLLOW
    			+ " INTEGER default(0),"
    			+ UserColumns.IN_BLACK_LIST
    			+ " INTEGER default(0)"
    			+ ");";
    	if (!(database instanceof SQLiteDatabase)){
    		database.execSQL(sql);
    		} 
    	else{
    		SQLiteInstrumentation.execSQL(database,sql);
        }
    }
    
    /**
     * Runs the same CREATE TABLE IF NOT EXISTS statement as createUsersTable.
     */
    static void createUsersTableIfAbsent(SQLiteDatabase database) {
    	String sql="CREATE TABLE IF NOT EXISTS "+UserColumns.USERS+"("
    			+ UserColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
				+ UserColumns.USER_ID + " TEXT NOT NULL,"
				+ UserColumns.NAME + " TEXT," 
				+ UserColumns.NICKNAME
				+ " TEXT," 
				+ UserColumns.SIGN
				+ " TEXT," 
				+ UserColumns.SEX
				+ " TEXT," 
				+ UserColumns.RELATION
				+ " TEXT," 
				+ UserColumns.AVATAR
				+ " TEXT," 
				+ UserColumns.FOLLOWERS + " INTEGER," 
				+ UserColumns.FANS + " INTEGER,"
				+ UserColumns.LIKES + " INTEGER,"
				+ UserColumns.PICTURES + " INTEGER," 
				+ UserColumns.STORE + " INTEGER,"
				+ UserColumns.RANK + " TEXT,"
				+ UserColumns.LEVEL + " INTEGER,"
				+ UserColumns.COVER + " TEXT,"
				+ UserColumns.CIRCLES + " INTEGER,"
				+ UserColumns.SPECIAL_FOLLOW
				+ " INTEGER default(0),"
				+ UserColumns.IN_BLACK_LIST
				+ " INTEGER default(0)"
				+ ");";
    	if (!(database instanceof SQLiteDatabase)){
    		database.execSQL(sql);
    		} 
    	else{
    		SQLiteInstrumentation.execSQL(database,sql);
        }
    }
    
    static void dropUsersTable(SQLiteDatabase database) {
    	String sql="DROP TABLE IF EXISTS " + UserColumns.USERS;
    	if (!(database instanceof SQLiteDatabase)){
    		database.execSQL(sql);
    		} 
    	else{
    		SQLiteInstrumentation.execSQL(database,sql);
        }
    }

    /**
     * Renames users to temp_users, recreates users in the current layout, copies the rows across
     * and drops the temporary table.
     */
    static void migrateUsersTable(SQLiteDatabase database){
    	String beginTransfer =  "alter table " + UserColumns.USERS
                + " rename to " + "temp_" + UserColumns.USERS ;
    	if (!(database instanceof SQLiteDatabase)){
    		database.execSQL(beginTransfer);
    		} 
    	else{
    		SQLiteInstrumentation.execSQL(database,beginTransfer);
        }
    	createUsersTable(database);
    	// select * plus two zeros requires temp_users to hold exactly the 17 columns _id through
    	// circles, in table order. The zeros fill special_follow and in_black_list; any other old
    	// layout makes the insert fail or misplace values.
    	String endTransfer="insert into " + UserColumns.USERS
                + " " + "select *,  0, 0 from "
                + "temp_" +UserColumns.USERS
                ;
    	if (!(database instanceof SQLiteDatabase)){
    		database.execSQL(endTransfer);
    		} 
    	else{
    		SQLiteInstrumentation.execSQL(database,endTransfer);
        }
    	// The temporary table is dropped only after the copy; if the copy throws first, temp_users
    	// stays behind.
    	String drop=  "drop table " + "temp_" + UserColumns.USERS;
    	if (!(database instanceof SQLiteDatabase)){
    		database.execSQL(drop);
    		} 
    	else{
    		SQLiteInstrumentation.execSQL(database,drop);
        }
    }
}
