/*
 * Writes users to the local store through UserDao, each write wrapped in a DatabaseTask that is
 * submitted to the TaskDispatcher and returned.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.database.DatabaseCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.db.UserDao;

public class UserRepository {
    private final Context context;
    private final TaskDispatcher database;

    public UserRepository(Context context) {
        // Keeps the application context, so a queued write holds no Activity.
        this.context = context.getApplicationContext();
        this.database = TaskDispatcher.getInstance();
    }

    public DatabaseTask deleteUser(final User user) {
        // Built with no callback, so the caller gets no completion signal; the task body calls
        // UserDao.saveUserInfo.
        DatabaseTask task = new DatabaseTask<Void>() {
            @Override
            protected void doInBackground() {
                UserDao.saveUserInfo(context, user);
            }
        };
        database.submit(task);
        return task;
    }

    public DatabaseTask saveUser(final User user, DatabaseCallback<Void> callback) {
        // doInBackground posts no result for this Void task; the callback is only handed to the
        // DatabaseTask constructor.
        DatabaseTask task = new DatabaseTask<Void>(callback) {
            @Override
            protected void doInBackground() {
                UserDao.insertUser(context, user);
            }
        };
        database.submit(task);
        return task;
    }
}
