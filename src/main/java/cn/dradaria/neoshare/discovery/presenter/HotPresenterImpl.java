/*
 * Drives the hot discovery tab by issuing network requests and routing their results to HotView.
 * Hot and follow feeds share one request slot, feedRequest, so starting either cancels whichever
 * feed request is still in flight. currentType records which list loadPage should continue. Page
 * -1 means a refresh that replaces the list, and any other page appends. While registered through
 * onReset, feedListener forwards favorite and follow changes from FeedManager to the view until
 * onUpdate removes it.
 */
package cn.dradaria.neoshare.discovery.presenter;

import android.content.Context;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.TagTopicsRequest;
import cn.dradaria.neoshare.network.TopicRecommendRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.album.AlbumTypeListRequest;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.List;

public class HotPresenterImpl implements HotContract.HotPresenter {
    /**
     * Tags stored in currentType; they also serve as the case labels in loadPage.
     */
    private final int hotType = 1;
    private final int followType = 2;
    /**
     * Set only by refreshHot and refreshFollow, so loadPage keeps paging whichever list was last
     * refreshed, starting with the hot list.
     */
    private int currentType = hotType;

    private HotContract.HotView view;
    private ParamsRequest feedRequest;
    private AlbumTypeListRequest albumRequest;
    private Context context;
    /**
     * Only favorite and user-follow updates reach the view; the other notifications are ignored
     * here.
     */
    private FeedUpdateListener feedListener = new FeedUpdateListener() {
        @Override
        public void onFavoriteUpdated(Feed feed) {
            view.showFeedUpdate(feed);
        }

        @Override
        public void onFollowingFeedStored(Feed feeds) {

        }

        @Override
        public void onFollowingFeedDeleted(Feed feeds) {

        }

        @Override
        public void onUserFollowUpdated(User user) {
            view.showUser(user);
        }

        @Override
        public void onFeedCommentUpdated(Feed feed) {

        }

        @Override
        public void onCommentCountUpdated(String feedId, int count) {

        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {

        }
    };


    public HotPresenterImpl(Context context, HotContract.HotView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void refreshHot() {
        currentType = hotType;
        // -1 makes the callback replace the list rather than append to it.
        loadHotFeeds(-1);
    }

    @Override
    public void refreshFollow() {
        currentType = followType;
        loadFollowFeeds(-1);
    }

    @Override
    public void loadAlbumTypes() {
        // Cancelling the earlier request leaves only the latest one expected to deliver album
        // types.
        if (albumRequest != null) {
            albumRequest.cancel();
        }
        albumRequest = new AlbumTypeListRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object model) {
                onAlbumTypes((List<AlbumType>) model);
            }

            public void onAlbumTypes(List<AlbumType> types) {
                view.showAlbumTypes(types);
            }

            @Override
            public void onFail(NetworkException exception) {

            }
        });
        albumRequest.execute();
    }

    @Override
    public void loadPage(int page) {
        switch (currentType) {
            case hotType:
                loadHotFeeds(page);
                break;
            case followType:
                loadFollowFeeds(page);
                break;
            default:
                break;
        }
    }


    /**
     * Shared by refresh and paging. With page -1 the result replaces the view's list and a failure
     * reports false; otherwise the result is appended and a failure reports true. For example,
     * loadPage(2) after refreshHot appends the second page of recommendations.
     */
    private void loadHotFeeds(final int page) {
        // Cancels any hot or follow request still running, so a tab switch leaves only the newest
        // feed request active.
        if (feedRequest != null) {
            feedRequest.cancel();
        }
        feedRequest = new TopicRecommendRequest(true, page, new ResultCallback() {
            @Override
            public void onSuccess(Object model) {
                onFeedList((List<RecommendItem>) model);
            }

            public void onFeedList(List<RecommendItem> hotFeeds) {
                if (page == -1) {
                    view.showHotFeeds(hotFeeds);
                } else {
                    view.appendHotFeeds(hotFeeds);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                if (page == -1) {
                    view.showLoadError(false);
                } else {
                    view.showLoadError(true);
                }
            }
        });
        feedRequest.execute();
    }

    /**
     * Mirrors loadHotFeeds but issues TagTopicsRequest; its results go through the same
     * showHotFeeds and appendHotFeeds calls.
     */
    private void loadFollowFeeds(final int page) {
        if (feedRequest != null) {
            feedRequest.cancel();
        }
        feedRequest = new TagTopicsRequest(true, page, new ResultCallback() {
            @Override
            public void onSuccess(Object model) {
                onFeedList((List<RecommendItem>) model);
            }

            public void onFeedList(List<RecommendItem> hotFeeds) {
                if (page == -1) {
                    view.showHotFeeds(hotFeeds);
                } else {
                    view.appendHotFeeds(hotFeeds);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                if (page == -1) {
                    view.showLoadError(false);
                } else {
                    view.showLoadError(true);
                }
            }
        });
        feedRequest.execute();
    }

    @Override
    public void toggleFavorite(final PhotoItem item, int position) {
        // When offline, the item is left unchanged and only a toast is shown.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
        } else {
            NeoLog.debug("DisHotPresenter", "Recommend Post isFavorite:" + item.isFavorite());

            // The item is flipped before the request, so the view can show the new state at once.
            // The Feed built below carries only the item id, the new liked state and the author id
            // for FavoriteToggler.
            item.setFavorite(!item.isFavorite());
            Feed feed = new Feed();
            feed.setFeedId(Integer.toString(item.getItemId()));
            feed.setLiked(item.isFavorite());
            User user = new User();
            user.setUserId(Integer.toString(item.getUser().getId()));
            feed.setUser(user);
            new FavoriteToggler(XApplication.getContext(), feed).toggleFavorite();
        }
    }

    @Override
    public void loadUser(String userId) {
        // Runs UserFollowManager.followUser for the id. A non-null user is shown, and its relation
        // is written through UserDao so the stored data matches.
        UserFollowManager manager = new UserFollowManager(userId, context);
        manager.followUser(new ResultCallback() {
            @Override
            public void onSuccess(Object model) {
                onUserLoaded((User) model);
            }

            public void onUserLoaded(User user) {
                if (user != null) {
                    view.showUser(user);
                    UserDao.updateRelation(XApplication.getContext(), user.getUserId(), user.getRelation());
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                ToastUtil.showToast(R.string.network_error);
            }
        });
    }

    @Override
    public void onReset() {
        // Starts forwarding FeedManager updates. It must be paired with onUpdate, or the listener
        // stays registered and keeps calling this view.
        FeedManager.INSTANCE.registerFeedUpdateListener(feedListener);
    }

    @Override
    public void onUpdate() {
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedListener);
    }

}
