/*
 * Runs message-table queries as DatabaseTasks on the TaskDispatcher, each posting one MessageDao
 * result to the caller's DatabaseCallback. Every method builds its task, submits it and then
 * returns it, so the work is queued before the caller gets the handle. The context and the
 * parameters are captured by the anonymous task.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;
import android.database.Cursor;

import cn.dradaria.neoshare.database.DatabaseCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.service.db.MessageDao;

public class LocalQueryRepository {
    private final Context context;
    private final TaskDispatcher database;

    public LocalQueryRepository(Context context) {
        // Keeps the application context, so the tasks queued here do not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.database = TaskDispatcher.getInstance();
    }

    public DatabaseTask countByName(final String talker, DatabaseCallback<Integer> callback) {
        DatabaseTask task = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Posts the session id that MessageDao finds for talker, as an Integer.
                postResult(MessageDao.getSessionIdByTalker(context, talker));
            }
        };
        database.submit(task);

        return task;
    }

    public DatabaseTask countById(final int sessionId, DatabaseCallback<Integer> callback) {
        DatabaseTask task = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Posts the latest message id in the given session.
                postResult(MessageDao.getLatestMsgIdBySession(context, sessionId));
            }
        };
        database.submit(task);

        return task;
    }

    public DatabaseTask countByIdAndName(final int sessionId, final String where,
                                         DatabaseCallback<Integer> callback) {
        DatabaseTask task = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Arguments go to getLatestMsgIdByTalker in the order sessionId, context, where.
                postResult(MessageDao.getLatestMsgIdByTalker(sessionId, context, where));
            }
        };
        database.submit(task);
        return task;
    }

    public DatabaseTask countByKey(final String talker, DatabaseCallback<Integer> callback) {
        DatabaseTask task = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Posts the Integer that MessageDao.deleteByTalker returns; this call takes no
                // context.
                postResult(MessageDao.deleteByTalker(talker));
            }
        };
        database.submit(task);

        return task;
    }


    public DatabaseTask queryCursor(final String talker, int limit, DatabaseCallback<Cursor> callback) {
        DatabaseTask task = new DatabaseTask<Cursor>(callback) {
            @Override
            protected void doInBackground() {
                // The Cursor is posted as is, and this task never closes it. limit is captured by
                // the anonymous class, so it must stay effectively final.
                postResult(MessageDao.queryRecentMessages(context, talker, limit));
            }
        };
        database.submit(task);

        return task;
    }

}
