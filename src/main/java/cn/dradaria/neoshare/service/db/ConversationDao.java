package cn.dradaria.neoshare.service.db;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.Conversation;

import java.util.List;

/**
 * Static helpers for the chat conversation rows that ConversationProvider serves, one row per
 * talker. Rows read through the provider carry the talker's users row as well.
 */
public class ConversationDao {

    private static final String TALKER_ID = "talker_id";
    private static final String DATE = "date";
    private static final String UNREAD = "unread_message_count";
    private static final String SNIPPET = "snippet";
    private static final String SESSION_ID = "session_id";
    private static final String MAX_MSG_ID = "maxMsgId";

    /**
     * Builds a conversation from a provider row; the talker comes from the joined users columns,
     * or holds only the talker id when the user is not stored.
     */
    public static Conversation fromCursor(Context context, Cursor cursor) {
        Conversation conversation = new Conversation();
        String talkerId = cursor.getString(cursor.getColumnIndex(TALKER_ID));
        User talker;
        if (cursor.getColumnIndex("user_id") >= 0 && !cursor.isNull(cursor.getColumnIndex("user_id"))) {
            talker = UserDao.userFromCursor(cursor);
        } else {
            talker = new User();
        }
        talker.setUserId(talkerId);
        conversation.setTalker(talker);
        conversation.setDate(cursor.getLong(cursor.getColumnIndex(DATE)));
        conversation.setUnreadCount(cursor.getInt(cursor.getColumnIndex(UNREAD)));
        conversation.setSnippet(cursor.getString(cursor.getColumnIndex(SNIPPET)));
        conversation.setSessionId(cursor.getInt(cursor.getColumnIndex(SESSION_ID)));
        conversation.setMaxMsgId(cursor.getInt(cursor.getColumnIndex(MAX_MSG_ID)));
        return conversation;
    }

    private static Conversation queryOne(Context context, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(ConversationTable.Entry.CONTENT_URI,
                null, selection, args, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(context, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static Conversation getConversationByTalkerId(Context context, String talkerId) {
        return queryOne(context, TALKER_ID + " = ?", new String[]{String.valueOf(talkerId)});
    }

    public static Conversation getConversationBySessionId(Context context, int sessionId) {
        return queryOne(context, SESSION_ID + " = ?", new String[]{String.valueOf(sessionId)});
    }

    public static boolean hasConversation(Context context, String talkerId) {
        return getConversationByTalkerId(context, talkerId) != null;
    }

    /**
     * The talker's session id, or 0 when there is no conversation with the talker.
     */
    public static int getSessionId(Context context, String talkerId) {
        Conversation conversation = getConversationByTalkerId(context, talkerId);
        return conversation == null ? 0 : conversation.getSessionId();
    }

    private static ContentValues toContentValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put(TALKER_ID, conversation.getTalker().getUserId());
        values.put(DATE, conversation.getDate());
        values.put(UNREAD, conversation.getUnreadCount());
        values.put(SNIPPET, conversation.getSnippet());
        values.put(SESSION_ID, conversation.getSessionId());
        values.put(MAX_MSG_ID, conversation.getMaxMsgId());
        return values;
    }

    /**
     * Inserts the conversation and returns 1, or 0 when the insert failed.
     */
    public static int saveConversation(Context context, Conversation conversation) {
        try {
            return context.getContentResolver().insert(ConversationTable.Entry.CONTENT_URI,
                    toContentValues(conversation)) != null ? 1 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Inserts every conversation; true when all of them were stored.
     */
    public static boolean bulkInsert(Context context, List<Conversation> conversations) {
        ContentValues[] values = new ContentValues[conversations.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = toContentValues(conversations.get(i));
        }
        return context.getContentResolver().bulkInsert(ConversationTable.Entry.CONTENT_URI, values)
                == values.length;
    }

    /**
     * Updates the talker's conversation: the snippet when not empty, the date when not -1, the
     * unread count when not negative, and the newest message id. Returns the rows updated.
     */
    public static int updateConversationFields(String talkerId, Context context, String snippet,
                                               long date, int unreadCount, int maxMsgId) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(snippet)) {
            values.put(SNIPPET, snippet);
        }
        if (date != -1) {
            values.put(DATE, date);
        }
        if (unreadCount >= 0) {
            values.put(UNREAD, unreadCount);
        }
        values.put(MAX_MSG_ID, maxMsgId);
        return context.getContentResolver().update(ConversationTable.Entry.CONTENT_URI, values,
                TALKER_ID + " = ?", new String[]{String.valueOf(talkerId)});
    }

    public static int updateSessionId(Context context, String talkerId, int sessionId) {
        ContentValues values = new ContentValues();
        values.put(SESSION_ID, sessionId);
        return context.getContentResolver().update(ConversationTable.Entry.CONTENT_URI, values,
                TALKER_ID + " = ?", new String[]{String.valueOf(talkerId)});
    }

    public static int clearUnreadByTalkerId(Context context, String talkerId) {
        ContentValues values = new ContentValues();
        values.put(UNREAD, 0);
        return context.getContentResolver().update(ConversationTable.Entry.CONTENT_URI, values,
                TALKER_ID + " = ?", new String[]{String.valueOf(talkerId)});
    }

    public static int clearUnreadBySessionId(Context context, String sessionId) {
        ContentValues values = new ContentValues();
        values.put(UNREAD, 0);
        return context.getContentResolver().update(ConversationTable.Entry.CONTENT_URI, values,
                SESSION_ID + " = ?", new String[]{String.valueOf(sessionId)});
    }

    public static int deleteByTalkerId(String talkerId) {
        return XApplication.getXContentResolver().delete(ConversationTable.Entry.CONTENT_URI,
                TALKER_ID + " = ?", new String[]{String.valueOf(talkerId)});
    }

    public static int deleteBySessionId(String sessionId) {
        return XApplication.getXContentResolver().delete(ConversationTable.Entry.CONTENT_URI,
                SESSION_ID + " = ?", new String[]{String.valueOf(sessionId)});
    }

    /**
     * The sum of the unread counts of all conversations.
     */
    public static long getTotalUnreadCount() {
        Cursor cursor = XApplication.getXContentResolver().query(ConversationTable.Entry.CONTENT_URI,
                null, null, null, null);
        long total = 0;
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(UNREAD);
                while (cursor.moveToNext()) {
                    total += cursor.getInt(column);
                }
            } finally {
                cursor.close();
            }
        }
        return total;
    }

    /**
     * Cancels a pending query with this token and starts the conversation list query again,
     * newest first.
     */
    public static void restartQuery(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, ConversationTable.Entry.CONTENT_URI, null, null, null,
                DATE + " DESC");
    }
}
