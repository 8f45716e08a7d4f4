package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.database.Cursor;

import cn.dradaria.neoshare.feed.model.User;

/**
 * The user pages' cache of a user's information, one row a user (table user_info, keyed by
 * user_id): the names, sign, sex, relation, avatar, the counts, title and level that the page
 * last showed. The page reads it back when its request fails and for the private letter's talker.
 */
public class UserDbHelper {
    static final String TABLE = "user_info";

    private static void createIfAbsent(DatabaseManager db) {
        db.getOpenHelper().getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + "_id INTEGER PRIMARY KEY autoincrement, user_id TEXT NOT NULL UNIQUE, nickname TEXT,"
                + " name TEXT, sex TEXT, sign TEXT, relation TEXT, avatar TEXT, followers INTEGER,"
                + " fans INTEGER, likes INTEGER, pictures INTEGER, store INTEGER, title TEXT,"
                + " level INTEGER)");
    }

    public static boolean exists(DatabaseManager db, String userId) {
        return queryUser(db, userId) != null;
    }

    public static void insert(DatabaseManager db, ContentValues values) {
        createIfAbsent(db);
        db.insert(TABLE, values);
    }

    public static void update(DatabaseManager db, String userId, ContentValues values) {
        createIfAbsent(db);
        db.update(TABLE, values, "user_id=?", new String[]{String.valueOf(userId)});
    }

    /** The user's row, or null when none is kept. */
    public static User queryUser(DatabaseManager db, String userId) {
        createIfAbsent(db);
        Cursor cursor = db.query(TABLE, null, "user_id=?", new String[]{String.valueOf(userId)}, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            user.setName(cursor.getString(cursor.getColumnIndex("name")));
            user.setSex(cursor.getString(cursor.getColumnIndex("sex")));
            user.setSign(cursor.getString(cursor.getColumnIndex("sign")));
            user.setRelation(cursor.getString(cursor.getColumnIndex("relation")));
            user.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar")));
            user.setFollowers(cursor.getInt(cursor.getColumnIndex("followers")));
            user.setFans(cursor.getInt(cursor.getColumnIndex("fans")));
            user.setLikes(cursor.getInt(cursor.getColumnIndex("likes")));
            user.setPictures(cursor.getInt(cursor.getColumnIndex("pictures")));
            user.setStores(cursor.getInt(cursor.getColumnIndex("store")));
            user.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            user.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
            return user;
        } finally {
            cursor.close();
        }
    }
}
