/*
 * Runs draft storage work for FeedSenderInfo objects on the shared TaskDispatcher. Each method
 * wraps one DraftStore call in a DatabaseTask, submits it, and returns the task, and any result is
 * posted to the given callback.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.service.db.DraftStore;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

import java.util.List;

public class FeedSenderRepository {
    private final Context context;
    private final TaskDispatcher feedDb;
    public FeedSenderRepository(Context context) {
        this.context = context.getApplicationContext();
        feedDb = TaskDispatcher.getInstance();
    }

    public DatabaseTask saveFeedSender(final FeedSenderInfo feedSender) {
        // Built with a null callback and never calls postResult, so the caller only gets the task
        // handle back.
        DatabaseTask<Feed> saveTask = new DatabaseTask<Feed>(null) {
            @Override
            protected void doInBackground() {
                DraftStore.insertDraft(context,feedSender);
            }
        };
        feedDb.submit(saveTask);
        return saveTask;
    }

    public DatabaseTask getFeedSenderCount(final String feedId, DataCallback<Integer> callback) {
        DatabaseTask<Integer> saveTask = new DatabaseTask<Integer>(callback) {
            @Override
            protected void doInBackground() {
                // Deletes the draft stored for feedId and posts the int returned by deleteDraft to
                // the callback.
                int delete=DraftStore.deleteDraft(context,feedId);
                postResult(delete);
            }
        };
        feedDb.submit(saveTask);
        return saveTask;
    }

    public DatabaseTask getFeedSenders(DataCallback<List<FeedSenderInfo>> callback) {
        DatabaseTask<List<FeedSenderInfo>> getTask = new DatabaseTask<List<FeedSenderInfo>>(callback) {
            @Override
            protected void doInBackground() {
                // Reads all drafts and posts the list exactly as queryDrafts returns it.
                List<FeedSenderInfo> feedSenderInfo=DraftStore.queryDrafts(context);
                postResult(feedSenderInfo);
            }
        };
        feedDb.submit(getTask);
        return getTask;
    }
}
