/*
 * Holds the application context and the shared TaskDispatcher but submits no work of its own.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.database.TaskDispatcher;

public class LocalRepository {
    private final Context context;
    private final TaskDispatcher circleDb;
    public LocalRepository(Context context) {
        this.context = context.getApplicationContext();
        this.circleDb = TaskDispatcher.getInstance();
    }
}
