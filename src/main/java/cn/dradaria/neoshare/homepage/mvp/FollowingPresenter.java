/*
 * Drives the following-feed screen. It builds feed-list requests from the current follow filter
 * and recommend mode, hands the results to the view, then stores the visible subset and syncs it
 * through the repository. Every request is registered in taskManager so that onUpdate can cancel
 * them together. Upload and feed-change events from FeedSenderManager arrive on the listener
 * methods, which pack them into Bundles and post them to handler, so handleMessage applies them to
 * the view on the handler's thread. onReset registers the recommend receiver and the sender
 * listener, and onUpdate removes both, so the two calls must be paired.
 */
package cn.dradaria.neoshare.homepage.mvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.delete.DeleteCallback;
import cn.dradaria.neoshare.feed.delete.FeedDeleter;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.share.FeedSenderListener;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

public class FollowingPresenter implements Handler.Callback, HomeFeedContract.HomeFeedPresenter, FeedSenderListener {
    /**
     * Receives setFeedFavorite calls; built as a FeedDeleter over the context.
     */
    private DeleteCallback localStore;
    private HomeFeedContract.HomeFeedView view;
    private Context context;
    private Handler handler;
    private DataRepository feedRepository;
    private CancelableRegistry taskManager;
    private int filterType; // sent as follow_type
    /**
     * Filter whose page state was last pushed to the view; deleteFeed calls setPageState only when
     * filterType differs from it.
     */
    private int lastFilterType;
    /**
     * 1 when the app uid is the default or the attention-page recommend setting is on, else 0. It
     * is sent as recommend_photo while filterType is 0 and is recomputed by recommendReceiver.
     */
    private int recommendMode;

    /**
     * Gates the syncing saveFeeds overload; initDefaults sets it to true.
     */
    private boolean enabled;
    private String remarkType;
    /**
     * Passed to feedRepository.saveFeeds on every save; initDefaults sets it to false.
     */
    private boolean shouldSync;
    private static final String TAG = "FollowingPresenter";

    public FollowingPresenter(HomeFeedContract.HomeFeedView view,Context context) {
        filterType = 0;
        lastFilterType = filterType;
        this.context = context;
        this.view = view;
        // Runs after context is assigned, because recommendMode reads account prefs through it.
        initDefaults();
        // Handler(Callback) binds to the looper of the constructing thread, so handleMessage runs
        // there whatever thread the listener callbacks arrive on.
        handler = new Handler(this);
        localStore=new FeedDeleter(context);
        feedRepository= DataRepository.getInstance();
        taskManager=new CancelableRegistry();
    }

    private void initDefaults() {
        enabled = true;
        remarkType = Feed.Remark.NEWS.name();
        shouldSync = false;
        recommendMode = AccountPrefs.isAppUidDefault(context)||Settings.INSTANCE.getShowAttentionPageRecommendFeed() ? 1 : 0;
    }

    @Override
    public void refreshFeeds() {
        NeoLog.debug(TAG,"loadFollowingFeedsFromLocal");
        // With the default app uid, this loads through deleteFeed using the current filter instead
        // of the news feeds.
        if (AccountPrefs.isAppUidDefault(context)) {
            deleteFeed(null);
        } else {
            CancelableRequest request = feedRepository.loadNewsFeeds(new DataCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    if (view.isAttached()) {
                        view.appendFeeds(feeds);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
            taskManager.register(request);
        }
    }

    @Override
    public void loadMoreFeeds() {
        // Unsent feeds are requested only for a logged-in account; otherwise nothing is requested.
        if (AccountPrefs.isLoggedIn(context)) {
            CancelableRequest request = feedRepository.loadUnsendFeeds(new DataCallback<List<UnsendFeed>>() {
                @Override
                public void onSuccess(List<UnsendFeed> unsendFeeds) {
                    view.showUnsendFeeds(unsendFeeds);
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
            taskManager.register(request);
        }
    }

    @Override
    public void showEmptyFeeds() {
        filterType = 0;
        // After this, lastFilterType equals the new filter, so the load that follows will not call
        // setPageState.
        if (lastFilterType != filterType) {
            lastFilterType = filterType;
        }
        deleteFeed(null);
        view.showLoading();
    }

    @Override
    public void showFeedError() {
        // lastFilterType is left as it is, so a non-empty result makes deleteFeed switch the page
        // state to 1.
        filterType = 1;
        deleteFeed(null);
        view.showEmptyView();
    }

    /**
     * Loads the first page for filterType. lastPhotoId only decides isEmpty and the low_threshold
     * fallback and is never sent as threshold_id. Example: when logged in with filterType 0,
     * low_threshold comes from FeedDao whatever lastPhotoId is; with filterType 1 and lastPhotoId
     * "p9", low_threshold is "p9".
     */
    @Override
    public void deleteFeed(final String lastPhotoId) {
        NeoLog.info(TAG, "loadFollowingFeeds mCurrentFilter:" + filterType);
        // Taken before lowThreshold is replaced, so it reflects only the caller's argument.
        final boolean isEmpty = TextUtils.isEmpty(lastPhotoId);
        String lowThreshold=lastPhotoId;
        if (AccountPrefs.isLoggedIn(context)&&filterType==0) {
            lowThreshold = FeedDao.getLowThresholdFeedId(context);
        }
        NeoLog.info(TAG,"loadFollowingFeeds lowThreshold:"+lowThreshold);
        // No threshold_id, a page size of 10, and -1 keeps passed_count out of the request.
        CancelableRequest request = feedRepository.loadFeedList(buildFeedRequest(null, recommendMode, lowThreshold, null, 10, filterType,-1), new DataCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> feeds) {
                // The page state changes only on a non-empty result under a new filter.
                if (feeds!=null&& feeds.size() !=0 &&lastFilterType!=filterType){
                    lastFilterType = filterType;
                    view.setPageState(filterType);
                }

                view.showFeedPage(feeds, filterType, FeedDao.countMissingFeeds(feeds),isEmpty);

                // Null when the result is null or empty, which makes saveFeeds skip both the save
                // and the sync.
                final List<Feed> feeds1 = filterVisibleFeeds(feeds);
                DataCallback<Void> callback = new DataCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // filterType is read when the save finishes, so a loadFeeds call made in
                        // between decides the branch.
                        if(filterType==0){
                            saveFeeds(feeds1,true,null);
                        }else {
                            saveFeeds(feeds1,false,null);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                };

                // Saves first and syncs in the callback; a null or empty list skips both steps.
                saveFeeds(feeds1, callback);
            }

            @Override
            public void onFailure(Exception e) {
                if (view.isAttached()) {
                    view.showErrorView();
                }
            }
        });
        taskManager.register(request);
    }

    /**
     * Returns before registering anything on null or empty input, so the callback is never invoked
     * in that case.
     */
    private void saveFeeds(List<Feed> feeds, DataCallback<Void> callback) {
        if (feeds == null || feeds.isEmpty()) return;
        CancelableRequest request=feedRepository.saveFeeds(feeds, shouldSync, callback);
        taskManager.register(request);
    }

    /**
     * Syncs using remarkType. reply is true only for filter-0 loads started by deleteFeed.
     */
    private void saveFeeds(List<Feed> feeds, boolean reply, DataCallback<Void> callback) {
        if (feeds == null || feeds.isEmpty() || !enabled) return;
        CancelableRequest request=feedRepository.syncFeeds(feeds, reply, remarkType, callback);
        taskManager.register(request);
    }

    /**
     * Keeps feeds with source type 0 and a feed type other than 5, in their original order.
     * Returns null, not an empty list, for null or empty input.
     */
    private List<Feed> filterVisibleFeeds(List<Feed> feeds) {
        if (feeds == null || feeds.isEmpty()) return null;
        List<Feed> newFeeds = new ArrayList<>();
        for (Feed feed : feeds) {
            if (feed.getSourceType() == 0 && feed.getFeedType() != 5) {
                newFeeds.add(feed);
            }
        }
        return newFeeds;
    }

    /**
     * Shows feeds handed in by the caller, then stores and syncs their visible subset with reply
     * set to false.
     */
    @Override
    public void showFeeds(List<Feed> feeds) {
        view.showFeeds(feeds);
        final List<Feed> feeds1 = filterVisibleFeeds(feeds);
        DataCallback<Void> callback = new DataCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                saveFeeds(feeds1,false,null);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        };

        saveFeeds(feeds1, callback);
    }

    /**
     * Loads the page after lastPhotoId, which is sent as threshold_id. filter is sent as
     * passed_count unless it is -1.
     */
    @Override
    public void loadFeedsPage(final String lastPhotoId, int filter) {
        NeoLog.debug(TAG, "loadFollowingFeedsMore: " + lastPhotoId);
        view.hideLoading();
        // The default app uid always pages the filter-0 list, and this change to filterType
        // persists for later loads.
        if (AccountPrefs.isAppUidDefault(context)) {
            filterType = 0;
        }
        RequestParams   params;
        // recommend_photo follows recommendMode only for filter 0; other filters send 0.
        if(filterType==0){
              params = buildFeedRequest(lastPhotoId, recommendMode, null, null, 10, filterType,filter);
        }else {
             params = buildFeedRequest(lastPhotoId, 0, null, null, 10, filterType,filter);
        }
        CancelableRequest request = feedRepository.loadFeedList(params, new DataCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> feeds) {
                view.showFeeds(feeds);
                final List<Feed> localFeeds = filterVisibleFeeds(feeds);
                DataCallback<Void> callback = new DataCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        saveFeeds(localFeeds,false,null);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                };
                saveFeeds(localFeeds, callback);
            }

            @Override
            public void onFailure(Exception e) {
                if (view.isAttached()) {
                    view.showErrorView();
                }
            }
        });
        taskManager.register(request);
    }

    /**
     * Builds the query, leaving out optional keys that are empty, negative or -1. Example: ("p1",
     * 1, null, null, 10, 0, -1) gives token_id, threshold_id=p1, page_size=10, is_need_exif=false,
     * recommend_photo=1, follow_type=0 and selected=1.
     */
    private RequestParams buildFeedRequest(String lastPhotoId, int recommendPhoto, String lowThreshold, String myPhotoIds, int pageSize,int type,int passedCount) {
        RequestParams params = new RequestParams();
        // The token is read through the application context, not through the presenter's context.
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        if (!TextUtils.isEmpty(lastPhotoId)) {
            params.put("threshold_id", lastPhotoId);
        }
        if (pageSize > 0) {
            params.put("page_size", pageSize);
        }
        params.put("is_need_exif", "false");
        if (recommendPhoto >= 0) {
            params.put("recommend_photo", recommendPhoto);
        }
        params.put("follow_type", type);
        if (!TextUtils.isEmpty(lowThreshold)) {
            params.put("low_threshold", lowThreshold);
        }
        if (!TextUtils.isEmpty(myPhotoIds)) {
            params.put("my_photoids", myPhotoIds);
        }
        params.put("selected",1);
        if(passedCount!=-1){
            params.put("passed_count", passedCount);
        }
        return params;
    }

    /**
     * Only sets the filter for later loads; no request is made here.
     */
    @Override
    public void loadFeeds(int type) {
         this.filterType=type;
    }

    /**
     * Forwards the uuid and flag to localStore.delete.
     */
    @Override
    public void setFeedFavorite(String uuid, boolean isLike) {
        localStore.delete(uuid,isLike);
    }

    /**
     * For a logged-in account, loads the feed senders and passes them to view.showSenders;
     * otherwise nothing is requested.
     */
    @Override
    public void hideFeedLoading() {
        if (AccountPrefs.isLoggedIn(context)) {
            CancelableRequest request = feedRepository.loadFeedSenders(new DataCallback<List<FeedSenderInfo>>() {
                @Override
                public void onSuccess(List<FeedSenderInfo> feedSenderInfos) {
                    view.showSenders(feedSenderInfos);
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
            taskManager.register(request);
        }
    }

    /**
     * Must be balanced by onUpdate, because the receiver and the listener stay registered until
     * then.
     */
    @Override
    public void onReset() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("attention_page_show_recommend_feed");
        context.registerReceiver(recommendReceiver, filter);
        FeedSenderManager.getInstance().addListener(this);
    }

    @Override
    public void onUpdate() {
        // unregisterReceiver throws IllegalArgumentException if onReset has not registered the
        // receiver first.
        context.unregisterReceiver(recommendReceiver);
        // Drops queued like and progress messages so none reach the view afterwards.
        handler.removeCallbacksAndMessages(null);
        FeedSenderManager.getInstance().removeListener(this);
        // Cancels every request registered by the load and save methods.
        taskManager.cancelAll();
    }

    private BroadcastReceiver recommendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("attention_page_show_recommend_feed".equals(intent.getAction())) {
                // Uses the same rule as initDefaults; the new value takes effect on the next load.
                recommendMode = (AccountPrefs.isAppUidDefault(FollowingPresenter.this.context)
                        ||Settings.INSTANCE.getShowAttentionPageRecommendFeed()) ? 1 : 0;
            }
        }
    };

    /**
     * what 9 carries a feed change, 4 carries upload progress and 8 a token error. Returning true
     * marks the message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 9:
                Feed feed = data.getParcelable("feed");
                boolean isDelete = data.getBoolean("is_modify_feed");
                if (view.isAttached() && feed != null) {
                    view.updateFeedLike(feed, isDelete);
                }
                break;
            case 4:
                NeoLog.debug(TAG, "HANDLE_UPDATE_PROGRESS");
                if (view.isAttached()) {
                    String uuid = data.getString("feed_id");
                    float progress = data.getFloat("progress");
                    int encodeState = data.getInt("encode");
                    // A missing encode key reads as 0 and gives a null state, as with
                    // onProgressUpdated and onUploadStarted; otherwise the int is used as a State
                    // ordinal.
                    UnsendFeed.State state = encodeState != 0 ? UnsendFeed.State.values()[encodeState] : null;
                    view.updateUnsendProgress(uuid, state, progress);
                }
                break;
            case 8:
                NeoLog.debug(TAG, "HANDLE_TOKEN_ERROR");
                // Sent through the application context with an empty string argument.
                CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(),"");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Posting and state changes are not passed on to the view.
     */
    @Override
    public void onPosted(String feedId, String photoId) { }

    @Override
    public void onStateChanged(String feedId, String photoId) { }

    /**
     * Repackages the change so that handleMessage applies it on the handler's thread.
     */
    @Override
    public void onFeedChanged(Feed feed, boolean isDelete) {
        Bundle data = new Bundle();
        data.putParcelable("feed", feed);
        data.putBoolean("is_modify_feed", isDelete);
        postMessage(9, data);
    }

    @Override
    public void onUploadProgressed(String feedId, float progress) {
        Bundle data = new Bundle();
        data.putString("feed_id", feedId);
        data.putFloat("progress", progress);
        // Tagged with State.ENCODING.
        data.putInt("encode", UnsendFeed.State.ENCODING.ordinal());
        postMessage(4, data);
    }

    @Override
    public void onEncodingProgress(float progress, String feedId, String photoId) {
        NeoLog.debug(TAG, "onSendProgress,progress:" + progress);
        Bundle data = new Bundle();
        data.putString("feed_id", feedId);
        data.putString("photo_id", photoId);
        data.putFloat("progress", progress);
        // Tagged with State.SENDING.
        data.putInt("encode", UnsendFeed.State.SENDING.ordinal());
        postMessage(4, data);
    }

    @Override
    public void onProgressUpdated(float progress, String feedId, String photoId) {
        NeoLog.debug(TAG, "onEncodeProgress,progress:" + progress);
        // No encode key is put, so the view receives a null state.
        Bundle data = new Bundle();
        data.putString("feed_id", feedId);
        data.putString("photo_id", photoId);
        data.putFloat("progress", progress);
        postMessage(4, data);
    }

    @Override
    public void onUploadStarted(String feedId,String photoId) {
        NeoLog.debug(TAG, "onEncodeEnd,progress:100");
        Bundle data = new Bundle();
        data.putString("feed_id", feedId);
        data.putString("photo_id", photoId);
        // Reports 100 with a null state.
        data.putFloat("progress", 100f);
        postMessage(4, data);
    }

    @Override
    public void onPreparing(String feedId) {
        Bundle data = new Bundle();
        data.putString("feed_id", feedId);
        // Starts the progress at 5 with State.CUTING.
        data.putFloat("progress", 5f);
        data.putInt("encode", UnsendFeed.State.CUTING.ordinal());
        postMessage(4, data);
    }

    private void postMessage(int what, Bundle data) {
        // obtainMessage takes a pooled Message, and sendToTarget queues it on handler.
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        msg.sendToTarget();
    }
}
