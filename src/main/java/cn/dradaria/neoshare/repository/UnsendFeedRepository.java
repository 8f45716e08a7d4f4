/*
 * Reads and deletes queued unsent feeds through UnsendFeedDao on the TaskDispatcher. Each method
 * submits a DatabaseTask and returns it as the caller's handle.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;
import android.database.Cursor;

import cn.dradaria.neoshare.database.DatabaseCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.service.db.UnsendFeedDao;

import java.util.List;

public class UnsendFeedRepository {
    private final Context context;
    private final TaskDispatcher database;

    public UnsendFeedRepository(Context context) {
        // Keeps the application context so that queued tasks hold no Activity.
        this.context = context.getApplicationContext();
        this.database = TaskDispatcher.getInstance();
    }

    public DatabaseTask loadUnsendFeeds(DatabaseCallback<List<UnsendFeed>> callback) {
        DatabaseTask task = new DatabaseTask<List<UnsendFeed>>(callback) {
            @Override
            protected void doInBackground() {
                Cursor cursor = UnsendFeedDao.queryAllFeeds(context);
                // When queryAllFeeds returns null, postResult is never called by this task.
                if (cursor != null) {
                    List<UnsendFeed> feeds = UnsendFeedDao.readFeeds(context, cursor);
                    postResult(feeds);
                    // The cursor is closed only after readFeeds has built the list from it and the
                    // list has been posted.
                    cursor.close();
                }
            }
        };
        database.submit(task);

        return task;
    }

    public DatabaseTask countUnsendFeeds(final String feedId, DatabaseCallback<Integer> callback) {
        DatabaseTask task = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Posts the Integer that UnsendFeedDao.deleteFeed returns for feedId.
                postResult(UnsendFeedDao.deleteFeed(context, feedId));
            }
        };
        database.submit(task);
        return task;
    }

}
