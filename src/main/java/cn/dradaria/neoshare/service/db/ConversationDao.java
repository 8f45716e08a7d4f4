package cn.dradaria.neoshare.service.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.Conversation;

import java.util.List;

/**
 * Static helpers for the chat conversations that ConversationProvider serves: one row per talker
 * with the last message's snippet and time, the unread count, the newest message id and the
 * server's session id. Rows read through the provider carry the talker's user columns.
 */
public class ConversationDao {
    private static final Uri URI = ConversationTable.Entry.CONTENT_URI;

    private static ContentResolver resolver(Context context) {
        return (context != null ? context : XApplication.getContext()).getContentResolver();
    }

    public static Conversation fromCursor(Context context, Cursor cursor) {
        Conversation conversation = new Conversation();
        User talker = UserDao.userFromCursor(cursor);
        if (talker == null) {
            talker = new User();
        }
        talker.setUserId(cursor.getString(cursor.getColumnIndex("talker_id")));
        conversation.setTalker(talker);
        conversation.setSnippet(cursor.getString(cursor.getColumnIndex("snippet")));
        conversation.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        conversation.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread_message_count")));
        String maxMsgId = cursor.getString(cursor.getColumnIndex("maxMsgId"));
        conversation.setMaxMsgId(TextUtils.isEmpty(maxMsgId) ? 0 : Integer.parseInt(maxMsgId));
        conversation.setSessionId(cursor.getInt(cursor.getColumnIndex("session_id")));
        return conversation;
    }

    private static Conversation queryOne(Context context, String selection, String[] args) {
        Cursor cursor = resolver(context).query(URI, null, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? fromCursor(context, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static Conversation getConversationByTalkerId(Context context, String talkerId) {
        return queryOne(context, "talker_id=?", new String[]{talkerId});
    }

    public static Conversation getConversationBySessionId(Context context, int sessionId) {
        if (sessionId <= 0) {
            return null;
        }
        return queryOne(context, "session_id=?", new String[]{String.valueOf(sessionId)});
    }

    public static boolean hasConversation(Context context, String talkerId) {
        return getConversationByTalkerId(context, talkerId) != null;
    }

    /** The server's session id of the conversation with talkerId; 0 when none is known. */
    public static int getSessionId(Context context, String talkerId) {
        Conversation conversation = getConversationByTalkerId(context, talkerId);
        return conversation == null ? 0 : conversation.getSessionId();
    }

    private static ContentValues toContentValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("talker_id", conversation.getTalker().getUserId());
        values.put("date", conversation.getDate());
        values.put("unread_message_count", conversation.getUnreadCount());
        values.put("snippet", conversation.getSnippet());
        values.put("maxMsgId", String.valueOf(conversation.getMaxMsgId()));
        values.put("session_id", conversation.getSessionId());
        return values;
    }

    /** Inserts the conversation, or updates the talker's row; gives the number of rows written. */
    public static int saveConversation(Context context, Conversation conversation) {
        UserDao.insertUserSummary(context, conversation.getTalker());
        ContentValues values = toContentValues(conversation);
        String talkerId = conversation.getTalker().getUserId();
        int count = resolver(context).update(URI, values, "talker_id=?", new String[]{talkerId});
        if (count > 0) {
            return count;
        }
        return resolver(context).insert(URI, values) != null ? 1 : 0;
    }

    /** Saves each conversation of a session list; true when all were written. */
    public static boolean bulkInsert(Context context, List<Conversation> conversations) {
        boolean saved = true;
        for (Conversation conversation : conversations) {
            if (conversation.getTalker() == null || saveConversation(context, conversation) <= 0) {
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Updates the given fields of the talker's conversation: snippet when not empty, date when
     * above 0, unread count when not negative, newest message id when above 0. Gives -1 when
     * there was nothing to update, else the number of rows updated.
     */
    public static int updateConversationFields(String talkerId, Context context, String snippet,
            long date, int unreadCount, int maxMsgId) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(snippet)) {
            values.put("snippet", snippet);
        }
        if (date > 0) {
            values.put("date", date);
        }
        if (unreadCount >= 0) {
            values.put("unread_message_count", unreadCount);
        }
        if (maxMsgId > 0) {
            values.put("maxMsgId", String.valueOf(maxMsgId));
        }
        if (values.size() == 0) {
            return -1;
        }
        return resolver(context).update(URI, values, "talker_id=?", new String[]{talkerId});
    }

    public static int updateSessionId(Context context, String talkerId, int sessionId) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        return resolver(context).update(URI, values, "talker_id=?", new String[]{talkerId});
    }

    public static int clearUnreadByTalkerId(Context context, String talkerId) {
        ContentValues values = new ContentValues();
        values.put("unread_message_count", 0);
        return resolver(context).update(URI, values, "talker_id=?", new String[]{talkerId});
    }

    public static int clearUnreadBySessionId(Context context, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("unread_message_count", 0);
        return resolver(context).update(URI, values, "session_id=?", new String[]{sessionId});
    }

    public static int deleteByTalkerId(String talkerId) {
        return resolver(null).delete(URI, "talker_id=?", new String[]{talkerId});
    }

    public static int deleteBySessionId(String sessionId) {
        return resolver(null).delete(URI, "session_id=?", new String[]{sessionId});
    }

    /** The unread letters of all conversations. */
    public static long getTotalUnreadCount() {
        long total = 0;
        Cursor cursor = resolver(null).query(URI, null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            int column = cursor.getColumnIndex("unread_message_count");
            while (cursor.moveToNext()) {
                total += cursor.getInt(column);
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /** Starts the query of all conversations, newest first, on the handler. */
    public static void restartQuery(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, URI, null, null, null, "date DESC");
    }
}
