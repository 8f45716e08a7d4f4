/*
 * Maps User objects to and from rows of the users table behind
 * UserDatabase.UserColumns.CONTENT_URI. Several save helpers build ContentValues with different
 * column subsets and pass them to insertValues. Updates go through updateUserById, which matches
 * on user_id. updateRelation and updateStoreCount adjust counters on the current account's own
 * row, found through AccountPrefs.getAppUid, with a read followed by a write. userFromCursor
 * reverses the mapping for any cursor that has every users column.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;

public class UserDao {

    /**
     * Returns null for the user id "-1", so callers must check before inserting. Otherwise it
     * returns the full column set.
     */
    public static ContentValues toContentValues(User user) {
        if ("-1".equals(user.getUserId())) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(UserDatabase.UserColumns.USER_ID, user.getUserId());
        values.put(UserDatabase.UserColumns.NAME, user.getName());
        values.put(UserDatabase.UserColumns.NICKNAME, user.getNickname());
        values.put(UserDatabase.UserColumns.SIGN, user.getSign());
        values.put(UserDatabase.UserColumns.SEX, user.getSex());
        values.put(UserDatabase.UserColumns.AVATAR, user.getAvatar());
        // relation is written only when non-null, so an update built from a user without one keeps
        // the stored relation.
        if (user.getRelation() != null) {
            values.put(UserDatabase.UserColumns.RELATION, user.getRelation());
        }
        values.put(UserDatabase.UserColumns.FOLLOWERS, user.getFollowers());
        values.put(UserDatabase.UserColumns.FANS, user.getFans());
        values.put(UserDatabase.UserColumns.LIKES, user.getLikes());
        values.put(UserDatabase.UserColumns.PICTURES, user.getPictures());
        values.put(UserDatabase.UserColumns.LEVEL, user.getLevel());
        values.put(UserDatabase.UserColumns.RANK, user.getRank());
        values.put(UserDatabase.UserColumns.STORE, user.getStores());
        values.put(UserDatabase.UserColumns.COVER, user.getCover());
        values.put(UserDatabase.UserColumns.CIRCLES, user.getCircleNums());
        // Flags are stored as 1 or 0, matching the 1 == true test in userFromCursor.
        values.put(UserDatabase.UserColumns.SPECIAL_FOLLOW,
                user.isSpecialFollow() ? 1 : 0);
        values.put(UserDatabase.UserColumns.IN_BLACK_LIST,
                user.isInBlackList() ? 1 : 0);
        return values;
    }

    /**
     * A plain insert with no user_id check. The table declares no unique key on user_id, so
     * whether repeated saves add rows depends on the provider.
     */
    public static void insertValues(Context context, ContentValues values) {
        context.getContentResolver().insert(UserDatabase.UserColumns.CONTENT_URI, values);
    }

    /**
     * The user id travels twice: as a userId query parameter on the URI and as the user_id=?
     * selection argument. The update changes only the columns present in values.
     */
    public static void updateUserById(Context context, String userId, ContentValues values) {
        String where = UserDatabase.UserColumns.USER_ID + "=?";
        context.getContentResolver().update(appendUserIdParam(UserDatabase.UserColumns.CONTENT_URI, userId),
                values, where, new String[]{String.valueOf(userId)});
    }

    private static Uri appendUserIdParam(Uri uri, String userId) {
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("userId", userId);
        return builder.build();
    }

    /**
     * Returns the first row with this user_id, or null when none matches or the query throws.
     */
    public static User queryUserById(Context context, String userId) {
        Cursor cursor = null;
        User user = null;
        try {
            String where = UserDatabase.UserColumns.USER_ID + "=?";
            cursor = context.getContentResolver().query(UserDatabase.UserColumns.CONTENT_URI, null, where,
                    new String[]{String.valueOf(userId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                user = userFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Writes the target user's relation, then adjusts the followers count on the current account's
     * row.
     */
    public static void updateRelation(Context context, String userId, String relation) {
        ContentValues values = null;
        values = new ContentValues();
        values.put(UserDatabase.UserColumns.RELATION, relation);
        updateUserById(context, userId, values);

        // The current account's followers count follows the relation change
        String appUid = AccountPrefs.getAppUid(context);
        User user = queryUserById(context, appUid);
        // If the current account has no row, only the relation is written and the count is left
        // alone.
        if (user != null) {
            int followers = user.getFollowers();
            // "0" decrements with a floor of zero; any other value, null included, increments. For
            // example, followers 5 becomes 4 for "0" and 6 for "1".
            if ("0".equals(relation)) {
                if (followers > 0) {
                    followers--;
                }
            } else {
                followers++;
            }
            ContentValues values2 = new ContentValues();
            values2.put(UserDatabase.UserColumns.FOLLOWERS, followers);
            updateUserById(context, appUid, values2);
        }
    }

    /**
     * Read-modify-write on the current account's user_store: add increments, remove decrements but
     * never below zero, and nothing happens without a stored row.
     */
    public static void updateStoreCount(Context context, boolean isAdd) {
        String appUid = AccountPrefs.getAppUid(context);
        User user = queryUserById(context, appUid);
        if (user != null) {
            int storeCount = user.getStores();
            if (isAdd) {
                storeCount++;
            } else if (storeCount > 0) {
                storeCount--;
            }
            ContentValues values = new ContentValues();
            values.put(UserDatabase.UserColumns.STORE, storeCount);
            updateUserById(context, appUid, values);
        }
    }

    /**
     * Expects the cursor to expose every users column; getColumnIndex returns -1 for a missing
     * one, and the read then fails.
     */
    public static User userFromCursor(Cursor cursor) {
        User user = new User();
        user.setUserId(cursor.getString(cursor
                .getColumnIndex(UserDatabase.UserColumns.USER_ID)));
        user.setName(cursor.getString(cursor
                .getColumnIndex(UserDatabase.UserColumns.NAME)));
        user.setNickname(cursor.getString(cursor
                .getColumnIndex(UserDatabase.UserColumns.NICKNAME)));
        user.setSign(cursor.getString(cursor
                .getColumnIndex(UserDatabase.UserColumns.SIGN)));
        user.setAvatar(cursor.getString(cursor
                .getColumnIndex(UserDatabase.UserColumns.AVATAR)));
        user.setSex(cursor.getString(cursor
                .getColumnIndex(UserDatabase.UserColumns.SEX)));
        user.setRelation(cursor.getString(cursor
                .getColumnIndex(UserDatabase.UserColumns.RELATION)));
        user.setFollowers(cursor.getInt(cursor
                .getColumnIndex(UserDatabase.UserColumns.FOLLOWERS)));
        user.setFans(cursor.getInt(cursor
                .getColumnIndex(UserDatabase.UserColumns.FANS)));
        user.setLikes(cursor.getInt(cursor
                .getColumnIndex(UserDatabase.UserColumns.LIKES)));
        user.setPictures(cursor.getInt(cursor.getColumnIndex(UserDatabase.UserColumns.PICTURES)));
        user.setStores(cursor.getInt(cursor.getColumnIndex(UserDatabase.UserColumns.STORE)));
        user.setRank(cursor.getInt(cursor.getColumnIndex(UserDatabase.UserColumns.RANK)));
        user.setLevel(cursor.getInt(cursor.getColumnIndex(UserDatabase.UserColumns.LEVEL)));
        user.setCover(cursor.getString(cursor.getColumnIndex(UserDatabase.UserColumns.COVER)));
        user.setCircleNums(cursor.getInt(cursor.getColumnIndex(UserDatabase.UserColumns.CIRCLES)));
        // Only a stored 1 reads as true; 0, null and any other value read as false.
        user.setSpecialFollowFlag(cursor.getInt(cursor.getColumnIndex(UserDatabase.UserColumns.SPECIAL_FOLLOW)) == 1 ? true : false);
        user.setInBlackListFlag(cursor.getInt(cursor.getColumnIndex(UserDatabase.UserColumns.IN_BLACK_LIST)) == 1 ? true : false);
        return user;
    }

    /**
     * Null users and the id "-1" are ignored. Unlike toContentValues, this insert omits store,
     * rank and cover.
     */
    public static void insertUser(Context context, User user) {
        ContentValues values = null;
        if (user != null) {
            // insert User
            String userId = user.getUserId();
            if (!"-1".equals(userId)) {
                values = new ContentValues();
                values.put(UserDatabase.UserColumns.USER_ID, userId);
                values.put(UserDatabase.UserColumns.NAME, user.getName());
                values.put(UserDatabase.UserColumns.NICKNAME, user.getNickname());
                values.put(UserDatabase.UserColumns.SIGN, user.getSign());
                values.put(UserDatabase.UserColumns.SEX, user.getSex());
                values.put(UserDatabase.UserColumns.AVATAR, user.getAvatar());
                if (user.getRelation() != null) {
                    values.put(UserDatabase.UserColumns.RELATION, user.getRelation());
                }
                values.put(UserDatabase.UserColumns.FOLLOWERS, user.getFollowers());
                values.put(UserDatabase.UserColumns.FANS, user.getFans());
                values.put(UserDatabase.UserColumns.LIKES, user.getLikes());
                values.put(UserDatabase.UserColumns.PICTURES, user.getPictures());
                values.put(UserDatabase.UserColumns.CIRCLES, user.getCircleNums());
                values.put(UserDatabase.UserColumns.LEVEL, user.getLevel());
                values.put(UserDatabase.UserColumns.SPECIAL_FOLLOW,
                        user.isSpecialFollow() ? 1 : 0);
                values.put(UserDatabase.UserColumns.IN_BLACK_LIST,
                        user.isInBlackList() ? 1 : 0);
                insertValues(context, values);
            }
        }
    }


    /**
     * 插入用户摘要信息
     */
    public static void insertUserSummary(Context context, User user) {
        // Accepts no null user and does no "-1" check; only the seven summary columns are written,
        // so the rest fall to their column defaults.
        ContentValues values = new ContentValues();
        values.put(UserDatabase.UserColumns.USER_ID, user.getUserId());
        values.put(UserDatabase.UserColumns.NAME, user.getName());
        values.put(UserDatabase.UserColumns.NICKNAME, user.getNickname());
        values.put(UserDatabase.UserColumns.SIGN, user.getSign());
        values.put(UserDatabase.UserColumns.SEX, user.getSex());
        values.put(UserDatabase.UserColumns.AVATAR, user.getAvatar());
        values.put(UserDatabase.UserColumns.LEVEL, user.getLevel());
        insertValues(context, values);
    }

    /**
     * Writes the same columns as toContentValues but skips the "-1" check, and inserts through the
     * application context rather than the one passed in.
     */
    public static void saveUserInfo(Context context, User user) {
        if (user == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(UserDatabase.UserColumns.USER_ID, user.getUserId());
        values.put(UserDatabase.UserColumns.NICKNAME, user.getNickname());
        values.put(UserDatabase.UserColumns.NAME, user.getName());
        values.put(UserDatabase.UserColumns.SEX, user.getSex());
        values.put(UserDatabase.UserColumns.SIGN, user.getSign());
        if (user.getRelation() != null) {
            values.put(UserDatabase.UserColumns.RELATION, user.getRelation());
        }
        values.put(UserDatabase.UserColumns.AVATAR, user.getAvatar());
        values.put(UserDatabase.UserColumns.FOLLOWERS, user.getFollowers());
        values.put(UserDatabase.UserColumns.FANS, user.getFans());
        values.put(UserDatabase.UserColumns.LIKES, user.getLikes());
        values.put(UserDatabase.UserColumns.PICTURES, user.getPictures());
        values.put(UserDatabase.UserColumns.STORE, user.getStores());
        values.put(UserDatabase.UserColumns.CIRCLES, user.getCircleNums());
        values.put(UserDatabase.UserColumns.RANK, user.getRank());
        values.put(UserDatabase.UserColumns.LEVEL, user.getLevel());
        values.put(UserDatabase.UserColumns.COVER, user.getCover());
        values.put(UserDatabase.UserColumns.SPECIAL_FOLLOW,
                user.isSpecialFollow() ? 1 : 0);
        values.put(UserDatabase.UserColumns.IN_BLACK_LIST,
                user.isInBlackList() ? 1 : 0);
        insertValues(XApplication.getContext(), values);
    }

    public static void registerUserObserver(Context context,
                                            ContentObserver observer) {
        // Passing true for notifyForDescendants makes the observer fire for changes under the
        // users URI as well as on it.
        context.getContentResolver().registerContentObserver(
                UserDatabase.UserColumns.CONTENT_URI, true, observer);
    }

    /**
     * Only the avatar column changes; the update runs through the application context.
     */
    public static void updateAvatar(Context context, String userId,
                                    String normalAvatarURL) {
        ContentValues values = new ContentValues();
        values.put(UserDatabase.UserColumns.AVATAR, normalAvatarURL);
        updateUserById(XApplication.getContext(), userId,
                values);
    }

    /**
     * Only the nickname column changes; the update runs through the application context.
     */
    public static void updateNickname(Context context, String userId,
                                      String nickname) {
        ContentValues values = new ContentValues();
        values.put(UserDatabase.UserColumns.NICKNAME, nickname);
        updateUserById(XApplication.getContext(), userId,
                values);
    }
}
