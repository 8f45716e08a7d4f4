/*
 * Queues feed reads and writes against local storage. Each method wraps one or more FeedDao calls
 * in an anonymous DatabaseTask, submits it to the TaskDispatcher and returns the task. Tasks built
 * with a callback report their outcome through postResult, while tasks built without one only
 * write. Every task uses the application context captured in the constructor, except saveFeedUsers
 * and saveFeed, which use XApplication.getContext().
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.db.FeedDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedDbRepository {
    /**
     * Obtained from TaskDispatcher.getInstance(); every method submits its task here right after
     * building it.
     */
    private final TaskDispatcher dbExecutor;
    /**
     * Keeping the application context rather than the one passed in stops this long-lived
     * repository from holding a shorter-lived context such as an Activity.
     */
    private final Context appContext;

    /**
     * Page length used by getNewsFeeds; with offset 0 it produces the limit string "0,10".
     */
    private final int pageSize = 10;


    public FeedDbRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbExecutor = TaskDispatcher.getInstance();
    }

    public DatabaseTask getFeed(final String feedId, DataCallback<Feed> callback) {
        DatabaseTask<Feed> task = new DatabaseTask<Feed>(callback) {
            @Override
            protected void doInBackground() {
                // The result of findFeed is posted as is, with no null check here.
                Feed feed = FeedDao.findFeed(appContext, feedId);
                postResult(feed);
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask saveFeeds(final List<Feed> feeds, final boolean isNews, DataCallback<Void> callback) {
        DatabaseTask<Void> task = new DatabaseTask<Void>(callback) {
            @Override
            protected void doInBackground() {
                // With a null or empty list nothing is written, but the callback still gets a
                // result.
                if (feeds == null || feeds.isEmpty()) {
                    postResult(null);
                    return;
                }
                FeedDao.saveFeeds(appContext, feeds, isNews);
                postResult(null);
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    /**
     * Deletes stored feeds for tabTitle that fall within the span of a fresh page but are missing
     * from it. The task has no callback and posts no result.
     */
    public DatabaseTask<?> syncFeeds(final List<Feed> feeds, final boolean hasNewerPage, final String tabTitle) {
        DatabaseTask task = new DatabaseTask() {
            @Override
            protected void doInBackground() {
                // Null or empty input returns before any query, so nothing is deleted.
                if(null == feeds || feeds.isEmpty())
                    return;

                // The copy is what gets sorted, so the caller's list keeps its original order.
                List<Feed> list = new ArrayList<Feed>();
                list.addAll(feeds);
                // list holds the fresh feeds here
                if(list.size() != 0){

                    // Both ends of the span come from this order, so which feed counts as first
                    // depends on FeedTimeComparator.
                    Collections.sort(list, new Feed.FeedTimeComparator());
                    String endId = null;
                    // Example: fresh feeds sort to [A, B, C]. startId is C, and when hasNewerPage
                    // is false endId is A. When hasNewerPage is true, endId stays null.
                    String startId = list.get(list.size() -1).getFeedId();
                    if(!hasNewerPage){
                        endId = list.get(0).getFeedId();
                    }

                    // Fetches the stored ids for tabTitle between startId and endId, which are
                    // then compared with the fresh ids.
                    List<String> result = FeedDao.queryFeedIdsByRemarkName(appContext, startId, endId, tabTitle);
                    List<String> newIds = new ArrayList<String>();
                    List<String> deletingIds = new ArrayList<String>();
                    for (int i = 0; i < list.size(); i++) {
                        String newid = list.get(i).getFeedId();
                        newIds.add(newid);
                    }

                    // Continuing the example: if the query returns [A, X, C], only X is absent
                    // from [A, B, C], so only X is marked. contains scans newIds, so the work
                    // grows with the product of the two list sizes.
                    for (int j = 0; j < result.size(); j++) {
                        String oldid = result.get(j);
                        if(!newIds.contains(oldid)){
                            deletingIds.add(oldid);
                        }
                    }

                    // Runs even when deletingIds is empty.
                    FeedDao.deleteFeeds(appContext, deletingIds);
                }
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask deleteFeed(final String feedId, DataCallback<Void> callback) {
        DatabaseTask<Void> task = new DatabaseTask<Void>(callback) {
            @Override
            protected void doInBackground() {
                // Calls FeedDao.toggleFavorite for feedId and then posts a null result.
                FeedDao.toggleFavorite(appContext, feedId);
                postResult(null);
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask getNewsFeeds(DataCallback<List<Feed>> callback) {
        DatabaseTask<List<Feed>> task = new DatabaseTask<List<Feed>>(callback) {
            @Override
            protected void doInBackground() {
                // Builds "0,10" from offset 0 and pageSize; the query receives this together with
                // the remark name "NEWS" from Feed.Remark.NEWS.name().
                StringBuilder limitBuilder = new StringBuilder();
                limitBuilder.append(0).append(",").append(pageSize);
                List<Feed> feeds = FeedDao.queryFeeds(appContext, Feed.Remark.NEWS.name(), limitBuilder.toString());
                postResult(feeds);
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask<Void> updateFeedState(final String feedId, final int commentCnt, DataCallback<Void> callback) {
        // Built without the callback argument, so it posts nothing; it only writes commentCnt for
        // feedId.
        DatabaseTask<Void> task = new DatabaseTask<Void>() {
            @Override
            protected void doInBackground() {
                FeedDao.setCommentCount(appContext, feedId, commentCnt);
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask<Void> saveFeedUsers(final String feedId, final List<User> users,
                                            final int likeCnt, DataCallback<Void> callback) {

        // Also built without the callback; likeCnt is passed to setFavoriteUsers as the count.
        DatabaseTask<Void> task = new DatabaseTask<Void>() {

            @Override
            protected void doInBackground() {
                FeedDao.setFavoriteUsers(XApplication.getContext(), feedId, users, likeCnt);
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask<Void> saveFeed(final Feed feed, final boolean isNews, DataCallback<Void> callback) {
        // isNews goes to FeedDao.saveFeed unchanged. No result is posted.
        DatabaseTask<Void> task = new DatabaseTask<Void>() {

            @Override
            protected void doInBackground() {
                FeedDao.saveFeed(XApplication.getContext(), feed, isNews);
            }
        };
        dbExecutor.submit(task);
        return task;
    }
}
