/*
 * Shows a two-column staggered grid of recommended feed items with pull-to-refresh, paging at the
 * end of the list, and a like toggle on each item. Requests go through the shared CircleService
 * with a cursor: -1 for a fresh load under "get_recommend_feed", and the adapter's last cursor for
 * more items under "get_recommend_feed_more". FeedPresenter reports each outcome to dataCallback.
 * The root view is kept when the view is recreated. Every onCreateView reloads the feed and
 * registers a FeedDispatcher listener, which onDestroyView removes again.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.action.FeedLikeRequest;
import cn.dradaria.neoshare.feed.action.FeedUpdateListener;
import cn.dradaria.neoshare.like.FeedLikeService;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.RecommendFeedItemDecoration;
import cn.dradaria.neoshare.discovery.view.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerview.loadmore.LoadMoreHelper;

import java.util.ArrayList;

public class DisHotFragment extends DiscoveryItemBaseFragment {
    /**
     * TAG
     */
    private static final String TAG = DisHotFragment.class.getSimpleName();

    RecommendFeedAdapter feedAdapter;
    private View rootView;
    private PullRefreshLayout refreshLayout;
    NeoRecyclerView recyclerView;
    private LoadingFooter loadingFooter;

    FeedPresenter feedPresenter;

    private FeedLikeService feedHelper;

    /**
     * Keeps each item's favorite mark in step with like changes that FeedDispatcher broadcasts. It
     * is registered only while the view exists.
     */
    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {
        @Override
        public void onDataUpdate(int type, Feed feed) {
            AppLog.d(TAG, "FeedUpdateListener.onDataUpdate type:" + type + " feed.id:"
                    + feed.getId());
            if (feedAdapter != null) {
                feedAdapter.updateFavoriteState(feed);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedHelper = new FeedLikeService(getActivity());
        // dataCallback is a field initializer, so it already exists when it is passed in here.
        feedPresenter = new FeedPresenter(dataCallback);
        fragmentIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d("zpy", "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // A retained root view is detached from its old parent before being returned, because a
        // view can have only one parent. The wiring below runs only on first inflation.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.discovery_hot_fragment, container, false);
            refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadRecommendFeed();
                }
            });
            recyclerView = (NeoRecyclerView) rootView.findViewById(R.id.dis_hot_recyclerview);
            feedAdapter = new RecommendFeedAdapter(getActivity(),
                    new RecommendFeedAdapter.OnFavoriteClickListener() {
                @Override
                public void onFavoriteClick(RecommendItem item, int position) {
                    UmengEventTracker.UserFavoriteEvents.prettyPic();
                    toggleLike(item, position);
                }
            });
            recyclerView.setAdapter(feedAdapter);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                    StaggeredGridLayoutManager.VERTICAL));
            recyclerView.addItemDecoration(new RecommendFeedItemDecoration(getResources()
                    .getDimensionPixelSize(R.dimen.dimen_36)));
            loadingFooter = new LoadingFooter(getActivity());
            LoadMoreHelper.attach(recyclerView, loadingFooter);
            recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
                @Override
                public void onLoadMore() {
                    recyclerView.startLoading();
                    // With an empty list there is no last cursor to continue from, so no request
                    // is sent.
                    if (feedAdapter.getItemCount() > 0) {
                        CircleService.INSTANCE.requestRecommendFeed(feedAdapter.getLastCursor(),
                                "get_recommend_feed_more", feedPresenter.serviceCallback);
                    }
                }
            });
            recyclerView.reset();
        }
        // Runs on every view creation, including when the retained view is reused, so returning to
        // the fragment reloads from the first page.
        loadRecommendFeed();
        FeedDispatcher.INSTANCE.addListener(feedUpdateListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        FeedDispatcher.INSTANCE.removeListener(feedUpdateListener);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadingFooter stays null until the first onCreateView, so both animation calls are
        // guarded.
        if (loadingFooter != null) {
            loadingFooter.startAnimation();
        }
    }

    @Override
    public void onStop() {
        if (loadingFooter != null) {
            loadingFooter.stopAnimation();
        }
        super.onStop();
    }

    /**
     * Flips the favorite flag first and redraws that one item, then asks FeedLikeService for the
     * feed. The flag as it stands when the reply arrives becomes the pinned state that
     * FeedLikeRequest sends. Example: an unliked item shows as liked at once, and the request then
     * carries pinned = true. Without a network connection nothing changes and only a toast is
     * shown.
     */
    public final synchronized void toggleLike(final RecommendItem item, final int position) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.show(R.string.network_error);
            return;
        }

        item.setFavorite(!item.isFavorite());//先改变状态
        feedAdapter.notifyItemChanged(position, position);

        feedHelper.requestLike(Integer.toString(item.getId()), new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                Feed feed = (Feed) data;
                if (feed != null) {
                    feed.setPinned(item.isFavorite());
                    FeedLikeRequest feedLikeRequest = new FeedLikeRequest(XApplication.getContext(), feed);
                    feedLikeRequest.execute();
                } else {
                    //无法获取Feed，直接调用点赞接口
                    Feed tmpFeed = new Feed();
                    tmpFeed.setId(Integer.toString(item.getId()));
                    tmpFeed.setPinned(item.isFavorite());

                    User user = new User();
                    user.setUserId(Integer.toString(item.getUser().getId()));
                    tmpFeed.setUser(user);
                    FeedLikeRequest feedLikeRequest = new FeedLikeRequest(
                            XApplication.getContext(), tmpFeed, new FeedUpdateListener() {
                        @Override
                        public void onDataUpdate(int type, Feed f) {
                            if (type == 0) {
                                feedAdapter.updateFavoriteState(f);
                            }
                        }
                    });
                    feedLikeRequest.execute();
                }
            }

            @Override
            public void onFail(NetworkException error) {

            }
        });
    }

    FeedPresenter.Listener dataCallback = new FeedPresenter.Listener() {
        @Override
        public void onRefresh(ArrayList<RecommendItem> data) {
            // The paging footer is shown only when the fresh load returned items. A null or empty
            // result hides it.
            if (data != null && data.size() > 0) {
                loadingFooter.setVisible(true);
            } else {
                loadingFooter.setVisible(false);
            }
            refreshLayout.setRefreshing(false);
            feedAdapter.setItems(data);
        }

        @Override
        public void onLoadMore(ArrayList<RecommendItem> data) {
            if (data != null) {
                feedAdapter.appendItems(data);
                // A page of 10 or more items is taken to mean more may follow, so the footer is
                // reset for another load. A smaller page, for example 7 items, or a null page
                // marks the end.
                if (data.size() >= 10) {
                    recyclerView.reset();
                    return;
                }
            }
            recyclerView.setNoMore();
        }

        @Override
        public void onError(boolean isNetWordError, String error) {
            recyclerView.setFooterNormal();
            refreshLayout.setRefreshing(false);
            // A network error only shows a toast. For other errors, the footer is reset when the
            // list is empty, so a later load can still start, and is otherwise marked as ended.
            // Error code "10004" is passed to CommonUtils.handleRequestError with the request
            // name, and any other non-empty text is shown as a toast.
            if (isNetWordError) {
                ToastUtil.show(R.string.network_error);

            } else {
                if (feedAdapter.getItemCount() == 0) {
                    recyclerView.reset();
                } else {
                    recyclerView.setNoMore();
                }
                if ("10004".equals(error)) {
                    CommonUtils.handleRequestError(XApplication.getContext(),
                            "request_recommend_feed");
                } else if (!TextUtils.isEmpty(error)) {
                    ToastUtil.show(error);
                }
            }
        }
    };

    /**
     * Performs a full reload by resetting the paging footer and requesting the first page with
     * cursor -1. Without a network connection it only stops the refresh spinner and shows a toast.
     */
    final void loadRecommendFeed() {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.show(R.string.network_error);
            refreshLayout.setRefreshing(false);
            return;
        }

        loadingFooter.show();
        recyclerView.reset();
        CircleService.INSTANCE.requestRecommendFeed(-1, "get_recommend_feed",
                feedPresenter.serviceCallback);
    }

    /**
     * Message 0 stops the refresh spinner. Pending messages are dropped in onDestroyView.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.d("--ct--", " ct--> discover page on activity result");
        if (Activity.RESULT_OK == resultCode && requestCode == 15) {
            String userId = data.getStringExtra("userId");
            if (TextUtils.isEmpty(userId)) {
                return;
            }
        }
    }

    @Override
    protected final void onPageRefresh(boolean fromMsgNotification) {
        // Brings the page back to the top and refreshes it. It resets the footer and scrolls the
        // grid to position 0 with offset 0, falling back to a plain scrollToPosition for other
        // layout managers. It then starts the pull-to-refresh animation.
        super.onPageRefresh(fromMsgNotification);
        recyclerView.reset();
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(0, 0);
        } else {
            recyclerView.scrollToPosition(0);
        }
        refreshLayout.startRefreshing();
    }
}
