package cn.dradaria.neoshare.service.db;

import android.database.Cursor;

import cn.dradaria.neoshare.XApplication;

/**
 * Tells whether a chat message of a session is stored already, so that a pulled copy of it is not
 * inserted a second time.
 */
class MessageSessionChecker {

    static boolean hasPendingMessage(int sessionId, int msgId) {
        Cursor cursor = ((XApplication) XApplication.getContext()).getDatabaseHelper().query(
                "workingmessage", new String[] {"_id"}, "session_id = ? AND msg_id = ?",
                new String[] {String.valueOf(sessionId), String.valueOf(msgId)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
