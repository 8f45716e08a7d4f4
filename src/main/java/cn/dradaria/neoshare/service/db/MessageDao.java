/*
 * Reads and writes chat message rows through the content provider at WorkingMessageTable's
 * CONTENT_URI. It converts WorkingMessage objects to ContentValues on the way in and back from
 * cursors on the way out. Inserts go through toContentValues and chooseInsertUri, which picks one
 * of three URIs from the message's source type and a per-session id kept in SecurePrefs. Later
 * updates target one row by appending its _id to CONTENT_URI. Lookup helpers close their cursors
 * before returning, except queryRecentMessages, whose cursor the caller owns and must close.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.WorkingMessage;

import junit.framework.Assert;

public class MessageDao {

    public static Cursor queryRecentMessages(Context context, String talker,
                                             int limit) {
        // The limit travels as a query parameter on the URI rather than in the SQL, so the
        // provider serving CONTENT_URI has to read it.
        Uri.Builder uriBuilder = WorkingMessageTable.WorkingMessageColumns.CONTENT_URI
                .buildUpon();
        // The value is an offset,count pair starting at row 0; for example, limit 20 becomes
        // "0,20".
        uriBuilder.appendQueryParameter("key.limit",
                "0," + limit);

        String selection = "talker_id=?";
        // Newest first by msg_id, with _id breaking ties between rows that share a msg_id.
        // String.valueOf turns a null talker into the text "null", which then matches only rows
        // stored with that text.
        return context.getContentResolver().query(
                uriBuilder.build(),
                null,
                "" + selection,
                new String[]{String.valueOf(talker)},
                "msg_id DESC, _id DESC");
    }

    /**
     * Builds the row for insertMessage; getTalker() must be non-null, and for type 1 getPhoto()
     * must be non-null too.
     */
    private static ContentValues toContentValues(WorkingMessage message) {
        ContentValues values = new ContentValues();
        values.put("type",
                message.getType());
        values.put("date",
                message.getDate());
        values.put("snippet",
                message.getSnippet());
        values.put("status",
                message.getStatus());
        values.put("attach_url",
                message.getAttachUrl());
        values.put("talker_id", message
                .getTalker().getUserId());
        // Incoming messages are stored as 1 and outgoing as 2; messageFromCursor treats any value
        // other than 1 as outgoing.
        values.put("is_come",
                message.isComeMsg() ? 1 : 2);
        values.put("msg_id",
                message.getMsgId());
        values.put("session_id",
                message.getSessionId());
        // Only type 1 (photo) messages get photo columns; other types leave photo_id, auth_id and
        // origin unset.
        if (message.getType() == 1) {
            // Incoming photos and outgoing photos without a local origin path both store the plain
            // photo id and no auth_id or origin flag.
            if (message.isComeMsg()) {
                values.put("photo_id", message
                        .getPhoto().getPhotoId());
            } else if (TextUtils.isEmpty(message.getPhoto().getOriginPath())) {

                values.put("photo_id", message
                        .getPhoto().getPhotoId());
            } else {
                // An outgoing photo with an origin path stores either the original's id or the
                // compressed copy's id, depending on isOriginPhoto. The origin flag records which
                // one it was, so messageFromCursor can restore the choice.
                values.put("photo_id", message
                                .isOriginPhoto() ? message.getPhoto().getPhotoId() : message
                                .getPhoto().getCompressPhotoId());
                values.put("auth_id",
                        message.getAuthId());
                values.put("origin",
                        message.isOriginPhoto() ? 1 : 0);
            }
        }

        return values;
    }

    /**
     * Returns true when at least one row in the session with this msg_id has status 1. Both ids
     * are ints concatenated straight into the selection, so no selection arguments are needed.
     */
    public static boolean hasPendingMessage(int sessionId, int msgId) {
        Cursor c = null;
        String selection = "session_id"
                + " = "
                + sessionId
                + " AND "
                + "msg_id"
                + " = "
                + msgId
                + " AND "
                + "status"
                + " = "
                + 1;
        try {
            c = XApplication
                    .getXContentResolver()
                    .query(WorkingMessageTable.WorkingMessageColumns.CONTENT_URI,
                            null, selection, null, null);
            if (c != null && c.getCount() != 0)
                return true;
        } finally {
            if (c != null)
                c.close();
        }
        return false;
    }

    /**
     * Same check as hasPendingMessage without the status filter. Note the argument order here is
     * (msgId, sessionId), the reverse of hasPendingMessage.
     */
    public static boolean hasMessage(int msgId, int sessionId) {
        Cursor c = null;
        String selction = "session_id"
                + " = " + sessionId + " AND "
                + "msg_id" + " = "
                + msgId;
        try {
            c = XApplication
                    .getXContentResolver()
                    .query(WorkingMessageTable.WorkingMessageColumns.CONTENT_URI,
                            null, selction, null, null);
            if (c != null && c.getCount() != 0)
                return true;
        } finally {
            if (c != null)
                c.close();
        }
        return false;
    }

    /**
     * Rebuilds a message from the cursor's current row; the talker comes from the caller, not from
     * the row.
     */
    public static WorkingMessage messageFromCursor(Context context,
                                                   Cursor cursor, User talker) {
        WorkingMessage message = new WorkingMessage();

        message.setAttachUrl(cursor.getString(cursor
                .getColumnIndex("attach_url")));
        if (cursor.getInt(cursor
                .getColumnIndex("is_come")) == 1)
            message.setComeMsg(true);
        else
            message.setComeMsg(false);
        message.setType(cursor.getInt(cursor
                .getColumnIndex("type")));
        message.setDate(cursor.getLong(cursor
                .getColumnIndex("date")));
        message.setId(cursor.getInt(cursor
                .getColumnIndex("_id")));
        message.setSnippet(cursor.getString(cursor
                .getColumnIndex("snippet")));
        message.setStatus(cursor.getInt(cursor
                .getColumnIndex("status")));
        message.setMsgId(cursor.getInt(cursor
                .getColumnIndex("msg_id")));
        // For photo messages, photo_id is looked up through PhotoDao, and a null result fails the
        // assertion with an AssertionFailedError.
        if (message.getType() == 1) {
            Photo photo = PhotoDao
                    .queryPhoto(cursor
                            .getString(cursor
                                    .getColumnIndex("photo_id")));

            // A missing or non-1 origin value reads as "not original", so the photo is marked
            // compressed and its URL points at the compressed local path.
            boolean isOriginal = cursor.getInt(cursor
                    .getColumnIndex("origin")) == 1 ? true
                    : false;
            Assert.assertNotNull(photo);
            message.setOriginPhoto(isOriginal);
            photo.setCompress(isOriginal ? false : true);
            if (photo.getCompress())
                photo.setUrl(photo.getCompressLocalPath());
            message.setPhoto(photo);
        }
        // auth_id is read for every type and is null when the row never stored one.
        message.setAuthId(cursor
                .getString(cursor
                        .getColumnIndex("auth_id")));
        message.setTalker(talker);

        return message;
    }

    /**
     * Returns the number of rows deleted; zero means the talker had no stored messages.
     */
    public static int deleteByTalker(String talkerId) {
        String where = "talker_id = ?";

        return XApplication.getXContentResolver().delete(
                WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, where,
                new String[]{String.valueOf(talkerId)});
    }

   public static int deleteBySession(String sessionId){
       String where= "session_id = ?";

       return XApplication.getXContentResolver().delete(
               WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, where,
               new String[]{String.valueOf(sessionId)});
   }


    public static Uri getContentUri() {
        return WorkingMessageTable.WorkingMessageColumns.CONTENT_URI;
    }

    /**
     * Sets the status of the message row with the given id.
     *
     * @return the number of rows updated
     */
    public static int updateStatus(Context context, int id, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);

        // Appending the id makes the URI address a single row, so no selection is passed.
        Uri uri = ContentUris.withAppendedId(
                WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, id);
        return context.getContentResolver().update(uri, v, null, null);
    }

    /**
     * Returns the integer parsed from the second path segment of the URI the provider returns; for
     * example, segments ["messages", "42"] yield 42.
     */
    public static int insertMessage(Context context, WorkingMessage message) {
        ContentValues v = toContentValues(message);
        Uri futureMsgId = context.getContentResolver().insert(
                chooseInsertUri(message), v);

        int msgId = 0;
        // A null URI, fewer than two segments or a non-numeric segment all throw, and each case
        // leaves the result at 0.
        try {
            msgId = Integer.parseInt(futureMsgId.getPathSegments().get(1));
        } catch (Exception e) {
            // no row id in the returned uri, keep 0
        }
        return msgId;
    }

    /**
     * Source type 2 always goes to CONTENT_URI. Type 1 and every other value compare the message's
     * msg_id with a per-session id in SecurePrefs, using different keys.
     */
    private static Uri chooseInsertUri(WorkingMessage msg) {
        int status = msg.getMsgSourceType();
        if (status == 2) {
            return WorkingMessageTable.WorkingMessageColumns.CONTENT_URI;
        }
        if (status == 1) {
            // The preference default is the message's own msg_id, so a missing key always matches
            // and selects PULL_NOTIFY_URI. For example, session 7 with msgId 105 and a stored 100
            // under "key_lost_min_msg_id7" selects PULL_NORMAL_URI.
            int lostID = SecurePrefs.getPrivateInt(XApplication.getContext(), "key_lost_min_msg_id" + msg.getSessionId(),
                    msg.getMsgId());
            if(lostID == msg.getMsgId()){
                return WorkingMessageTable.WorkingMessageColumns.PULL_NOTIFY_URI;
            }else{
                return WorkingMessageTable.WorkingMessageColumns.PULL_NORMAL_URI;
            }
        } else {
            // Same comparison as the type 1 branch, but keyed "key_new_min_msg_id" plus the
            // session id.
            int newID = SecurePrefs.getPrivateInt(XApplication.getContext(),
                    "key_new_min_msg_id" + msg.getSessionId(), msg.getMsgId());

            if(newID == msg.getMsgId()){
                return WorkingMessageTable.WorkingMessageColumns.PULL_NOTIFY_URI;
            }else{
                return WorkingMessageTable.WorkingMessageColumns.PULL_NORMAL_URI;
            }
        }
    }

    /**
     * Every row with status 2 other than _id id gets msg_id set to sessionId + 1 (sessionId 9
     * writes 10) and should_notify set to false. The selection has no session filter, and nothing
     * is returned.
     */
    public static void bumpMsgIdOfPending(Context context, int sessionId, int id) {
        ContentValues values = new ContentValues();
        values.put("msg_id", sessionId + 1);
        values.put(
                "should_notify",
                false);
        context.getContentResolver().update(
                WorkingMessageTable.WorkingMessageColumns.CONTENT_URI,
                values,
                "status== 2 and _id<>" + id,
                null);


    }

    /**
     * Sets status 1 on row id and overwrites its date, msg_id and session_id with the caller's
     * values in a single update.
     */
    public static int markSent(Context context, int id, long date, int msgId, int sessionId) {
        ContentValues v = new ContentValues();
        v.put("status", 1);
        v.put("date", date);
        v.put("msg_id", msgId);
        v.put("session_id", sessionId);

        Uri uri = ContentUris.withAppendedId(
                WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, id);
        return context.getContentResolver().update(uri, v, null, null);
    }

    public static int updateAuthId(Context context, String authId, int id) {
        ContentValues v = new ContentValues();
        v.put("auth_id", authId);
        // should_notify false goes with the new auth_id on every call.
        v.put("should_notify", false);

        Uri uri = ContentUris.withAppendedId(
                WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, id);
        return context.getContentResolver().update(uri, v, null, null);
    }

    public static void notifyMessagesChanged(Context context) {
        // A null observer means every registered observer of CONTENT_URI is told of the change.
        context.getContentResolver().notifyChange(
                WorkingMessageTable.WorkingMessageColumns.CONTENT_URI, null);
    }

    /**
     * Highest msg_id stored for the session, or 0 when there are no rows or the query throws.
     */
    public static int getLatestMsgIdBySession(Context context, int sessionId) {
        Cursor c = null;
        try {
            String selection = "session_id = " + sessionId ;
            c = context.getContentResolver().query(
                    WorkingMessageTable.WorkingMessageColumns.CONTENT_URI,
                    null, selection, null, "msg_id DESC");
            if (c != null && c.moveToFirst()) {
                return c.getInt(c
                        .getColumnIndex("msg_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * session_id of the talker's row with the highest msg_id, or 0 when there are no rows or the
     * query throws.
     */
    public static int getSessionIdByTalker(Context context, String talkerId) {
        Cursor c = null;
        try {
            String selection = "talker_id = ?";
            c = context.getContentResolver().query(
                    WorkingMessageTable.WorkingMessageColumns.CONTENT_URI,
                    null, selection, new String[]{String.valueOf(talkerId)}, "msg_id DESC");
            if (c != null && c.moveToFirst()) {
                return c.getInt(c
                        .getColumnIndex("session_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Like getLatestMsgIdBySession but keyed by talker; the msgId argument is returned unchanged
     * when there are no rows or the query throws.
     */
    public static int getLatestMsgIdByTalker(int msgId, Context context, String talkerId) {
        Cursor c = null;
        try {
            String selection = "talker_id = ?";
            c = context.getContentResolver().query(
                    WorkingMessageTable.WorkingMessageColumns.CONTENT_URI,
                    null, selection, new String[]{String.valueOf(talkerId)}, "msg_id DESC");
            if (c != null && c.moveToFirst()) {
                msgId = c.getInt(c
                        .getColumnIndex("msg_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return msgId;
    }
}
