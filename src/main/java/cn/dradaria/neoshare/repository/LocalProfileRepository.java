/*
 * Loads the profile category groups off the caller's thread. loadProfiles wraps
 * AddressDao.getProvinces in a DatabaseTask, submits it to the TaskDispatcher, and returns the
 * task so the caller can keep or cancel it.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.database.DatabaseCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.profile.model.CategoryGroup;
import cn.dradaria.neoshare.service.db.AddressDao;

import java.util.List;

public class LocalProfileRepository {

    private final Context context;
    private final TaskDispatcher database;

    public LocalProfileRepository(Context context) {
        // Keeps the application context rather than the one passed in, so a long-lived repository
        // holds no Activity.
        this.context = context.getApplicationContext();
        this.database = TaskDispatcher.getInstance();
    }


    public DatabaseTask loadProfiles(DatabaseCallback<List<CategoryGroup>> callback) {
        DatabaseTask task = new DatabaseTask<List<CategoryGroup>>(callback) {
            @Override
            protected void doInBackground() {
                // Posts the list that getProvinces returns as the List<CategoryGroup> result.
                postResult(AddressDao.getProvinces(context));
            }
        };
        database.submit(task);

        return task;
    }

}
