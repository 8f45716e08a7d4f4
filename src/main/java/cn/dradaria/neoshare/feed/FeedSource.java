/*
 * Fetches feed pages from the server for four news types, stores them through FeedDao, prunes
 * local feeds the server no longer returns, and informs weakly held callbacks and observers.
 * loadNewFeeds and loadMoreFeeds check and set a per-type state, then send a request whose message
 * id carries the action and the type. requestCallback decodes that id, routes the result to a
 * success or failure handler, and resets the state to IDLE. Pruning and all notifications run on
 * one HandlerThread, and database changes reported by FeedDao reach the data observers through
 * dbListener.
 */
package cn.dradaria.neoshare.feed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.data.FeedDataObserver;
import cn.dradaria.neoshare.feed.data.FeedHttpCallback;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.FeedListParser;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FeedSource {

    /**
     * Plain Handler; the Looper constructor is the one used here, so posted work runs on the feed
     * thread rather than on the caller's thread.
     */
    static class FeedHandler extends Handler {

        public FeedHandler() {
            super();
        }

        public FeedHandler(Looper looper) {
            super(looper);
        }

    }

    private static String TAG = "FeedSource";

    /**
     * Entries are WeakReferences, so registering does not keep a listener alive. Cleared entries
     * are skipped when notifying but stay in the set.
     */
    private Set<WeakReference<FeedDataObserver>> dataObservers = new HashSet<WeakReference<FeedDataObserver>>();
    private Set<WeakReference<FeedCallback>> callbacks = new HashSet<WeakReference<FeedCallback>>();
    //新闻类型分新鲜事和只看他们
    private volatile State newsRefreshState = State.IDLE;
    private volatile State justLookRefreshState = State.IDLE;
    private volatile State newsLoadMoreState = State.IDLE;
    private volatile State justLookLoadMoreState = State.IDLE;


    private XApplication app;
    private HandlerThread handlerThread;
    private FeedHandler handler;
    private RequestManager requestManager;

    /**
     * Starts the worker thread before creating its handler, since getLooper needs a started
     * thread. It also registers dbListener with FeedDao so that database changes reach the data
     * observers.
     */
    public FeedSource(Context context) {

        app = (XApplication) context.getApplicationContext();
        handlerThread = new HandlerThread("FeedSource");
        handlerThread.start();
        handler = new FeedHandler(handlerThread.getLooper());
        FeedDao.registerObserver(dbListener);
        requestManager = RequestManager.INSTANCE;
    }

    /**
     * Shared by both load methods; the message id says which method sent the request.
     */
    private RequestCallback requestCallback = new FeedHttpCallback() {
        @Override
        public void onError(RequestException e, String messageId) {
            // A message id such as "loadMore;105" splits into action "loadMore" and newsType 105.
            String[] messages = messageId.split(";");
            String action = messages[0];
            int newsType = Integer.parseInt(messages[1]);
            LogUtil2.logInfoTag(TAG, "onError-->" + e.getMessage());
            if (action.equals("requestNew")) {
                onRefreshNewFailed(null, newsType);
            } else if (action.equals("loadMore")) {
                onLoadMoreFailed(null, newsType);
            }
            // Reset after reporting so that isBusy accepts the next load for this type; without it
            // the type would stay busy for good.
            setLoadState(State.IDLE, newsType);
        }

        @Override
        public void onSuccess(String response, String messageId) {
            LogUtil2.logInfoTag(TAG, "onComplete 0-->" + System.currentTimeMillis());
            String[] messages = messageId.split(";");
            String action = messages[0];
            int newsType = Integer.parseInt(messages[1]);
            // getRemarkForType is non-null here because isBusy rejects unknown types before any
            // request is sent.
            FeedListParser parser = new FeedListParser(getRemarkForType(newsType).name());
            parser.onRawResponse(response);
            LogUtil2.logInfoTag(TAG, "onComplete 1-->" + System.currentTimeMillis());
            // An error code of 1 means success; any other code sends the parser's message to the
            // failure path.
            if (parser.getErrorCode() == 1) {
                if (action.equals("requestNew")) {
                    onRefreshNewSuccess(parser.getFeeds(), newsType);
                } else if (action.equals("loadMore")) {
                    onLoadMoreSuccess(parser.getFeeds(), newsType);
                }
            } else {


                if (action.equals("requestNew")) {
                    onRefreshNewFailed(parser.getMessage(), newsType);
                } else if (action.equals("loadMore")) {
                    onLoadMoreFailed(parser.getMessage(), newsType);
                }
            }

            // As in onError, the type is freed whatever the parse outcome.
            setLoadState(State.IDLE, newsType);
        }
    };

    /**
     * Queues the change on the feed thread. notifyDataChanged then posts again from there, so the
     * observer call runs after any tasks queued in between.
     */
    private FeedDao.FeedObserver dbListener = new FeedDao.FeedObserver() {
        @Override
        public void onFeedChanged(String oper, String feedId, boolean local) {
            postToWorker(new Runnable() {
                @Override
                public void run() {
                    notifyDataChanged(oper, feedId);
                }
            });
        }
    };


    /**
     * Synchronized with loadMoreFeeds so that checking and setting a type's state cannot
     * interleave between two callers. Returns false without a request when the type is busy or
     * unknown; otherwise it asks for page 1 with 5 items and a null feed id.
     */
    public synchronized boolean loadNewFeeds(int newsType) {
        if (isBusy(newsType)) {
            return false;
        }
        setLoadState(State.LOADING_NEW, newsType);

        LogUtil2.logInfoTag(TAG, "loadNew-->" + newsType);
        requestManager.requestFeedList(app, "requestNew;" + newsType, requestCallback,
                AccountPrefs.getAppTokenId(app), 1, 5, null);

        return true;
    }

    public synchronized boolean loadMoreFeeds(int count, String feedId, int newsType) {
        if (isBusy(newsType)) {
            LogUtil2.logInfoTag(TAG, "loadMore isBusying()");
            return false;
        }
        // The page stays 0 only for types that isBusy has already rejected. Types 100 and 105
        // always request page 1, while 101 and 106 derive the page from count with
        // CommonUtils.calcPageCount and a page size of 5, the same size the request asks for.
        int page = 0;
        if (newsType == 101) {
            page = CommonUtils.calcPageCount(count, 5);
        } else if (newsType == 100) {
            page = 1;
        }

        if (newsType == 106) {
            page = CommonUtils.calcPageCount(count, 5);
        } else if (newsType == 105) {
            page = 1;
        }
        setLoadState(State.LOADING_MORE, newsType);

        requestManager.requestFeedList(app, "loadMore;" + newsType, requestCallback,
                AccountPrefs.getAppTokenId(app), page, 5, feedId);

        return true;
    }

    private boolean isBusy(int newsType) {
        // unknown types are always reported busy
        boolean busy = true;
        switch (newsType) {
        case 100:
            busy = newsRefreshState != State.IDLE;
            break;
        case 101:
            busy = justLookRefreshState != State.IDLE;
            break;
        case 105:
            busy = newsLoadMoreState != State.IDLE;
            break;
        case 106:
            busy = justLookLoadMoreState != State.IDLE;
            break;
        }
        return busy;
    }

    /**
     * All notifications and pruning go through this single looper, so they run one at a time in
     * posting order.
     */
    private void postToWorker(Runnable r) {
        handler.post(r);
    }

    /**
     * Unknown types change nothing here.
     */
    private void setLoadState(State state, int newsType) {
        switch (newsType) {
        case 100:
            newsRefreshState = state;
            break;
        case 101:
            justLookRefreshState = state;
            break;
        case 105:
            newsLoadMoreState = state;
            break;
        case 106:
            justLookLoadMoreState = state;
            break;
        }
    }

    /**
     * Saves on the calling thread, then prunes on the feed thread. Null or empty lists are logged
     * and neither saved nor pruned. Types 101 and 106 are never pruned.
     */
    private void saveFeeds2(final List<Feed> feeds, final boolean addOnNewestPage, final int newsType) {
        LogUtil2.logDebugTag(TAG,"saveFeeds-->"+System.currentTimeMillis());
        if (feeds == null || feeds.size() == 0) {
            LogUtil2.logErrorTag(TAG, "saveFeeds(feeds == null || feeds.size() == 0)");
            return;
        }
        FeedDao.saveFeeds(app, feeds);
        LogUtil2.logErrorTag(TAG, "saveFeeds success-->" + System.currentTimeMillis());
        postToWorker(new Runnable() {
            @Override
            public void run() {
                if (newsType != 101 && newsType != 106)
                    removeDeletedFeeds(feeds, addOnNewestPage, newsType);
            }
        });
    }

    /**
     * Deletes local feeds of the same remark whose ids fall in the time window this response
     * covers but which the response no longer contains. One bound is the time of the last feed
     * after sorting with Feed.FeedTimeComparator; for a newest-page refresh the other bound is
     * null, otherwise it is the first sorted feed's time. Example: a load-more response with ids
     * A, B and C, against local ids A, B and D in that window, deletes only D.
     */
    private void removeDeletedFeeds(List<Feed> feeds, boolean addOnNewestPage, int newsType) {

        //feedTime为空处理
        if (feeds == null || feeds.size() == 0) {
            return;
        }
        List<Feed> sortedFeeds = new ArrayList<Feed>();
        sortedFeeds.addAll(feeds);
        // Sorts a copy, so the caller's list keeps its order.
        Collections.sort(sortedFeeds, new Feed.FeedTimeComparator());
        String startTime = sortedFeeds.get(sortedFeeds.size() - 1).getTime();
        String endTime = null;
        if (!addOnNewestPage) {
            endTime = sortedFeeds.get(0).getTime();
        }
        List<String> localIds = FeedDao.queryFeedIdsByRemark(XApplication.getContext(),
                startTime, endTime, getRemarkForType(newsType));
        List<String> remoteIds = new ArrayList<String>();
        List<String> deleteIds = new ArrayList<String>();

        for (int i = 0; i < sortedFeeds.size(); i++) {
            remoteIds.add(sortedFeeds.get(i).getFeedId());
        }
        for (int i = 0; i < localIds.size(); i++) {
            String feedId = localIds.get(i);
            if (!remoteIds.contains(feedId)) {
                deleteIds.add(feedId);
                LogUtil2.logErrorTag("zhangsan", "clearDeletedFeeds deleted feedid 1:" + feedId);
            }
        }

        FeedDao.deleteFeeds(XApplication.getContext(), deleteIds);
    }



    /**
     * Maps the refresh code and the load-more code of each kind to one remark, so both actions
     * read and prune the same stored feeds. Any other type gives null.
     */
    private Feed.Remark getRemarkForType(int newsType) {
        Feed.Remark remark = null;
        switch (newsType) {
        case 100:
            remark = Feed.Remark.NEWS;
            break;
        case 105:
            remark = Feed.Remark.NEWS;
            break;
        case 101:
            remark = Feed.Remark.JUSTLOOK;
            break;
        case 106:
            remark = Feed.Remark.JUSTLOOK;
            break;
        }
        return remark;
    }

    /**
     * valid is computed before saveFeeds2 stores the feeds, so it reflects the database as it was
     * before this response. A null list reports a count of zero and zero valid.
     */
    private void onRefreshNewSuccess(final List<Feed> feeds, final int newsType) {

        final int valid = FeedDao.countMissingFeeds(feeds);
        saveFeeds2(feeds, true, newsType);
        if (feeds != null) {

            LogUtil2.logDebug("ct-->subscribe feeds.size : " + feeds.size());
            notifyCallbackSuccess("requestNew", feeds.size(), valid, newsType);
        } else {
            notifyCallbackSuccess("requestNew", 0, 0, newsType);
        }
    }

    private void onRefreshNewFailed(final String message, final int newsType) {
        LogUtil2.logInfoTag(TAG, "onRefreshNewFailed-->" + message);
        notifyCallbackFailed("requestNew", message, newsType);
    }

    /**
     * Same order as onRefreshNewSuccess, but it saves with addOnNewestPage false, so pruning is
     * bounded on both ends.
     */
    private void onLoadMoreSuccess(final List<Feed> feeds, final int newsType) {
        final int valid = FeedDao.countMissingFeeds(feeds);
        LogUtil2.logErrorTag(TAG, "onLoadMoreSuccess effectiveCount-->" + valid);
        saveFeeds2(feeds, false, newsType);
        if (feeds != null) {

            notifyCallbackSuccess("loadMore", feeds.size(), valid, newsType);
        } else {
            notifyCallbackSuccess("loadMore", 0, 0, newsType);
        }
    }

    private void onLoadMoreFailed(final String message, final int newsType) {

        notifyCallbackFailed("loadMore", message, newsType);
    }

    /**
     * Observers are called while the dataObservers lock is held, so add and remove calls from
     * other threads wait until every observer has returned.
     */
    private void notifyDataChanged(final String oper, final String feedId) {

        postToWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (dataObservers) {
                    LogUtil2.logErrorTag("zhangsan",
                            "notifyDataChanged mObservers.size:" + dataObservers.size());
                    Iterator<WeakReference<FeedDataObserver>> iterator = dataObservers.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<FeedDataObserver> reference = iterator.next();
                        FeedDataObserver listener = reference.get();
                        if (listener != null) {
                            listener.onDataUpdated(oper, feedId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posting keeps the callbacks on the feed thread, after the prune that saveFeeds2 posted
     * earlier for the same response.
     */
    private void notifyCallbackSuccess(final String action, final int count, final int valid, final int newsType) {
        LogUtil2.logInfoTag(TAG, "notifyCallbackSuccess 0-->" + System.currentTimeMillis());
        postToWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (callbacks) {
                    Iterator<WeakReference<FeedCallback>> iterator = callbacks.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<FeedCallback> reference = iterator.next();
                        FeedCallback listener = reference.get();
                        if (listener != null) {
                            LogUtil2.logInfoTag(TAG, "notifyCallbackSuccess 1-->" + System.currentTimeMillis());
                            listener.onSuccess(action, count, valid, newsType);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same dispatch as notifyCallbackSuccess; message is null when the request itself failed.
     */
    private void notifyCallbackFailed(final String action, final String message, final int newsType) {
        postToWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (callbacks) {
                    Iterator<WeakReference<FeedCallback>> iterator = callbacks.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<FeedCallback> reference = iterator.next();
                        FeedCallback listener = reference.get();
                        if (listener != null) {
                            listener.onFailure(action, message, newsType);
                        }
                    }
                }
            }
        });
    }

    /**
     * WeakReference does not override equals, so adding the same observer twice stores two entries
     * and the observer is notified twice.
     */
    public void addDataObserver(FeedDataObserver o) {
        synchronized (dataObservers) {
            dataObservers.add(new WeakReference<FeedDataObserver>(o));
        }
    }

    public void removeDataObserver(FeedDataObserver o) {
        synchronized (dataObservers) {
            LogUtil2.logErrorTag("zhangsan", "removeSenderListener mObservers.size1:" + dataObservers.size());
            Iterator<WeakReference<FeedDataObserver>> iterator = dataObservers.iterator();
            while (iterator.hasNext()) {
                WeakReference<FeedDataObserver> reference = iterator.next();
                FeedDataObserver listener = reference.get();
                // Only the first matching entry is removed. The break is needed because removing
                // through the set rather than the iterator would make the next iterator step
                // throw.
                if (listener != null && listener.equals(o)) {
                    dataObservers.remove(reference);
                    break;
                }
            }

            LogUtil2.logErrorTag("zhangsan", "removeSenderListener mObservers.size2:" + dataObservers.size());

        }
    }

    /**
     * As with data observers, adding the same callback twice keeps two separate entries.
     */
    public void addCallback(FeedCallback cb) {
        synchronized (callbacks) {
            callbacks.add(new WeakReference<FeedCallback>(cb));
        }
    }

    public void removeCallback(FeedCallback cb) {
        synchronized (callbacks) {
            Iterator<WeakReference<FeedCallback>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                WeakReference<FeedCallback> reference = iterator.next();
                FeedCallback listener = reference.get();
                if (listener != null && listener.equals(cb)) {
                    callbacks.remove(reference);
                    break;
                }
            }

        }
    }

    /**
     * isBusy only tests for IDLE, so any other value blocks new loads of that type.
     */
    enum State {
        IDLE, LOADING_MORE, LOADING_NEW, DELETING
    }

}
