/*
 * Runs conversation storage work on the shared TaskDispatcher. Each of the five methods wraps one
 * ConversationDao call in a DatabaseTask, submits it, and returns the task, while the DAO's return
 * value is posted to the callback. Two of them change stored data as well as return a number: one
 * deletes by talker id and one clears unread state.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.service.db.ConversationDao;

import java.util.List;

public class ImRepository {

    private final TaskDispatcher imDb;
    private final Context context;

    public ImRepository(Context context) {
        this.context = context.getApplicationContext();
        imDb = TaskDispatcher.getInstance();
    }

    public DatabaseTask getUnreadCount(final String tagerId, DataCallback<Integer> callback) {
        DatabaseTask<Integer> getTask = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Removes the conversations for tagerId through deleteByTalkerId, which takes no
                // context, and posts the int it returns.
                int queryCount = ConversationDao.deleteByTalkerId(tagerId);
                postResult(queryCount);
            }
        };
        imDb.submit(getTask);
        return getTask;
    }

    public DatabaseTask getMessage(final String talkerId, DataCallback<Conversation> callback) {
        DatabaseTask<Conversation> saveTask = new DatabaseTask<Conversation>(callback) {
            @Override
            protected void doInBackground() {
                // Posts whatever getConversationByTalkerId returns for talkerId to the callback.
                Conversation conversation = ConversationDao.getConversationByTalkerId(context, talkerId);
                postResult(conversation);
            }
        };
        imDb.submit(saveTask);
        return saveTask;
    }

    public DatabaseTask saveMessages(final List<Conversation> messages, DataCallback<Boolean> callback) {
        DatabaseTask<Boolean> saveTask = new DatabaseTask<Boolean>(callback) {
            @Override
            protected void doInBackground() {
                // Inserts the whole list in one bulkInsert call and posts its boolean outcome.
                boolean result = ConversationDao.bulkInsert(context, messages);
                postResult(result);
            }
        };
        imDb.submit(saveTask);
        return saveTask;
    }

    public DatabaseTask getTotalCount(DataCallback<Long> callback) {
        DatabaseTask<Long> getTask = new DatabaseTask<Long>(callback) {
            @Override
            protected void doInBackground() {
                // Posts the unread total from getTotalUnreadCount as a long.
                long total = ConversationDao.getTotalUnreadCount();
                postResult(total);
            }
        };
        imDb.submit(getTask);
        return getTask;
    }

    public DatabaseTask getPendingCount(final String talkerId, DataCallback<Integer> callback) {
        DatabaseTask<Integer> getTask = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Clears the unread state for talkerId and posts the int returned by
                // clearUnreadByTalkerId.
                int count = ConversationDao.clearUnreadByTalkerId(context, talkerId);
                postResult(count);
            }
        };
        imDb.submit(getTask);
        return getTask;
    }
}
