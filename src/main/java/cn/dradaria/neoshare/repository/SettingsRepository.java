/*
 * Queues a single database write: saveSetting wraps CircleInviteHelper.recordInvite for sender and
 * from in a DatabaseTask that has no callback. It submits the task to TaskDispatcher.getInstance()
 * and returns it, using the application context taken in the constructor.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.service.db.CircleInviteHelper;

public class SettingsRepository {
    private final TaskDispatcher dbExecutor;
    private final Context appContext;


    public SettingsRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbExecutor = TaskDispatcher.getInstance();
    }



    public DatabaseTask saveSetting(final String sender, final String from) {
        DatabaseTask<Void> task = new DatabaseTask<Void>() {
            @Override
            protected void doInBackground() {
                CircleInviteHelper.recordInvite(appContext, sender, from);
            }
        };
        dbExecutor.submit(task);
        return task;
    }
}
