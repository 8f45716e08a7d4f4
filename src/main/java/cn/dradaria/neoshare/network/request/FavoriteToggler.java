/*
 * Changes a feed's favorite and stored state on the server for one feed snapshot. The constructor
 * copies the fields it needs into a private Feed, and every later step reads and updates that
 * copy, not the caller's object. toggleFavorite sends the request and reports the outcome through
 * a Handler, so FeedManager is notified on the thread that built the toggler. updateStoreState
 * updates the FeedManager store cache at once and writes the old value back when the server
 * refuses or the call fails.
 */
package cn.dradaria.neoshare.network.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.VolleyRequestManager;
import cn.dradaria.neoshare.network.photo.PhotoOperationRequest;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.repository.FeedDbRepository;
import cn.dradaria.neoshare.repository.RepositoryCallback;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.UserPointsManager;
import cn.dradaria.neoshare.view.ToastUtil;

public class FavoriteToggler implements Handler.Callback {

    private static final String LOG_TAG = FavoriteToggler.class
            .getSimpleName();

    /**
     * Private copy of the caller's feed; results are written here and passed to FeedManager
     * notifications.
     */
    private Feed feed;
    /**
     * Bound to the looper of the thread that runs the constructor, which must have one; messages 0
     * and 1 carry results back to that thread.
     */
    private Handler handler;

    private Context context;

    private FeedDbRepository favoriteRepository;

    public FavoriteToggler(Context context, Feed feed) {
        // Only the application context is kept, so the toggler holds no reference to an activity.
        this.context = context.getApplicationContext();
        // A fresh Feed with copied fields: later flag changes stay in this copy, while the user
        // object is shared with the original.
        this.feed = new Feed();
        this.feed.setFeedId(feed.getFeedId());
        this.feed.setUser(feed.getUser());
        this.feed.setFavorite(feed.isFavorite());
        this.feed.setFavoriteCount(feed.getFavoriteCount());
        // The stored flag is taken from isStored, and later store checks read it back through
        // isStored.
        this.feed.setStored(feed.isStored());
        handler = new Handler(this);
        favoriteRepository = new FeedDbRepository(this.context);
    }

    /**
     * Runs only when AccountPrefs.isAppUidDefault is false. It sends the favorite operation with
     * the copy's current flag and reports through handleFavoriteSuccess or handleFavoriteFailure;
     * a "1101" reply only shows the not-found toast and sends no notification.
     */
    public void toggleFavorite() {
        NeoLog.info(LOG_TAG, "toggleFavorite");
        if (!AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            // The tag includes the feed id, so cancelling by it drops only earlier toggles of this
            // same feed still in flight, leaving the newest one to report.
            String tag = "request_toggle_favorite"
                    + ";" + feed.getFeedId();
            VolleyRequestManager.INSTANCE.cancelAllEqualsTag(tag);

            ResultCallback<String> resultCallback = new ResultCallback<String>() {

                @Override
                public void onSuccess(String response) {
                    handleResult(response);
                }

                public void handleResult(String response) {
                    NeoLog.info(LOG_TAG, "onSuccess :" + response);
                    if ("1101".equals(response)) {
                        ToastUtil.showToast(R.string.no_exist);
                    } else if ("1".equals(response)) {
                        handleFavoriteSuccess();
                    } else {
                        handleFavoriteFailure();
                    }
                }

                @Override
                public void onFail(NetworkException cause) {
                    NeoLog.info(LOG_TAG, "onFail");
                    handleFavoriteFailure();
                }
            };

            // The local entry for the feed is deleted before the request; its outcome is only
            // logged and does not hold up the request.
            favoriteRepository.deleteFeed(feed.getFeedId(), new DataCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    NeoLog.info(LOG_TAG, "onAccessSuccess");
                }

                @Override
                public void onError(AccessError error) {
                    NeoLog.info(LOG_TAG, "onAccessFail");
                }
            });

            // The operation is chosen by the copy's favorite flag as it stands at this point.
            ParamsRequest<String> request = new PhotoOperationRequest(
                    feed.isFavorite(), AccountPrefs.getAppTokenId(context),
                    feed.getFeedId(),
                    resultCallback);
            request.setTag(tag);
            request.execute();
        }
    }

    /**
     * When the copy's flag is true, a points request is made with the token followed by the feed
     * id and with the feed owner's id; message 1 then notifies listeners.
     */
    private void handleFavoriteSuccess() {
        NeoLog.debug(LOG_TAG, "handleFavRequestSuccess");
        if (feed.isFavorite()) {
            UserPointsManager.getInstance().requestUserPointsFull(
                    "80012", AccountPrefs.getAppTokenId(XApplication.getContext()) + feed.getFeedId(),
                    feed.getUser().getUserId());
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * Deletes the local entry again and, only if that works, flips the copy's favorite flag and
     * posts message 0; if the delete fails nothing is flipped and no notification goes out.
     */
    private void handleFavoriteFailure() {
        NeoLog.debug(LOG_TAG, "handleFavRequestFail");
        favoriteRepository.deleteFeed(feed.getFeedId(), new DataCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                feed.setFavorite(!feed.isFavorite());
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError(AccessError error) {

            }
        });
    }

    /**
     * from picks an extra tracking event: 1 adds feedDetail, 0 records followingPageFeed a second
     * time, and other values add none. Nothing happens when isAppUidDefault is true. The copy's
     * flag changes only after the server answers "1"; any other answer or a failure writes the old
     * flag back to the cache.
     */
    public void updateStoreState(int from) {

        NeoLog.info((LOG_TAG),
                "Target feed id:" + feed.getFeedId()
                        + " - isStored:" + feed.isStored());

        if (!AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            UmengEventTracker.DetailMoreEvents.collect();

            EventTracker.StoreEvents.trackStore(context,
                    EventTracker.StoreEvents.followingPageFeed, feed.getFeedId());
                if (from == 1) {
                    EventTracker.StoreEvents.trackStore(context,
                        EventTracker.StoreEvents.feedDetail, feed.getFeedId());
                } else if (from == 0) {
                    EventTracker.StoreEvents.trackStore(context,
                            EventTracker.StoreEvents.followingPageFeed, feed.getFeedId());
                }
            // Set ahead of the server: a feed that is not stored is cached as stored here, before
            // the request is sent.
            FeedManager.INSTANCE.cacheStore(feed.getFeedId(), !feed.isStored());
            if (!feed.isStored()) {
                // Not yet stored, so this branch stores it through checkUpdate; the callback
                // expects the response as a String.
                DataRepository.getInstance().checkUpdate(
                        AccountPrefs.getAppTokenId(context),
                        feed.getFeedId(), new RepositoryCallback() {

                    @Override
                    public void onSuccess3(Object response) {
                        handleStoreResult((String) response);
                    }

                    public void handleStoreResult(String response) {
                        if (String.valueOf(1).equals(response)) {
                            feed.setStored(true);
                            FeedManager.INSTANCE.notifyFollowingFeedStoreUpdate(feed);
                            ToastUtil
                                    .showToast(R.string.collect_succ);
                        } else {
                            if ("1101".equals(response)) {
                                ToastUtil.showToast(R.string.no_exist);
                            } else {
                                ToastUtil
                                        .showToast(R.string.network_error);
                            }
                            // The copy's flag still holds the old value here, so this undoes the
                            // cache write made before the request.
                            FeedManager.INSTANCE.cacheStore(feed.getFeedId(), feed.isStored());
                        }

                    }

                    @Override
                    public void onFailure(Exception e) {
                        ToastUtil.showToast(R.string.network_error);
                        FeedManager.INSTANCE.cacheStore(feed.getFeedId(), feed.isStored());
                    }
                });
            } else {

                // Already stored, so searchFeeds is used to remove it, with callbacks that mirror
                // the branch above.
                DataRepository.getInstance().searchFeeds(
                        AccountPrefs.getAppTokenId(context),
                        feed.getFeedId(), new RepositoryCallback() {

                    @Override
                    public void onSuccess3(Object response) {
                        handleStoreResult((String) response);
                    }

                    public void handleStoreResult(String response) {
                        if (String.valueOf(1).equals(response)) {
                            feed.setStored(false);
                            FeedManager.INSTANCE.notifyFollowingFeedStoreUpdate(feed);
                            ToastUtil
                                    .showToast(R.string.cancel_collect_succ);
                        } else {
                            if ("1101".equals(response)) {
                                ToastUtil.showToast(R.string.no_exist);
                            } else {
                                ToastUtil
                                        .showToast(R.string.network_error);
                            }
                            FeedManager.INSTANCE.cacheStore(feed.getFeedId(), feed.isStored());
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ToastUtil.showToast(R.string.network_error);
                        FeedManager.INSTANCE.cacheStore(feed.getFeedId(), feed.isStored());
                    }
                });
            }
        }
    }

    /**
     * Both result messages notify FeedManager with the copy; in the failure case the flag was
     * flipped beforehand. Any other what returns false so the Handler can deal with it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
        case 0:
            NeoLog.debug(LOG_TAG, "handle fail msg");
            FeedManager.INSTANCE.notifyFeedFavoriteUpdate(feed);
            break;
        case 1:
            NeoLog.debug(LOG_TAG, "handle success msg");
            FeedManager.INSTANCE.notifyFeedFavoriteUpdate(feed);
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
}
