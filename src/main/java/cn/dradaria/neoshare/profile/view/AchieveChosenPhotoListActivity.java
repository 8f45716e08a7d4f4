/*
 * Shows a user's chosen photos as a pull-to-refresh list that loads ten feeds per page. onCreate
 * reads the user id, builds the list and starts the first load. Pull-down refresh and
 * scroll-to-end both go through requestFeeds, whose callback sends the page to the refresh or
 * load-more handler based on the cursor it was called with. A FeedManager listener is registered
 * in onCreate and removed in onDestroy, and it updates the shown feeds when they change elsewhere.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request3.ThresholdListRequest;
import cn.dradaria.neoshare.profile.model.FeedList;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Paged list of a user's chosen photos.
 */
@Instrumented
public class AchieveChosenPhotoListActivity extends NeoBaseActivity implements
        PullRefreshLayout.OnRefreshListener, NeoMoreRecyclerView.OnLoadMoreListener {

    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView recyclerView;
    private RecommendFeedAdapter adapter;

    /**
     * Read from the "extra_user_id" extra; it is -1 when the extra is absent.
     */
    private int userId;

    /**
     * The only request kept; starting a new one cancels this one first.
     */
    private ThresholdListRequest feedRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achieve_chosen_photo_list);
        setTitleText("入选美图");
        showBackView();
        initData();
        initViews();
        // The listener is registered after initViews, so the adapter it calls already exists when
        // events arrive.
        FeedManager.INSTANCE.registerFeedUpdateListener(feedListener);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedListener);
    }

    private void initData() {
        userId = getIntent().getIntExtra("extra_user_id", -1);
    }

    private void initViews() {
        refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (NeoMoreRecyclerView) findViewById(R.id.neo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new RecommendFeedAdapter(getContext(), false);
        adapter.setListArguments(FeedBundles.createUserIdBundle(21, userId));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(this);

        // The first page is requested directly, and the spinner is turned on by hand to show that
        // it is loading.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        requestFeeds(-1);
    }

    @Override
    public void onLoadMore() {
        recyclerView.setFooterLoading();
        // The adapter's last cursor becomes sinceId, so the next page continues after the items
        // already shown.
        requestFeeds(adapter.getLastCursor());
    }

    /**
     * A sinceId of -1 reloads the list; any other value loads the next page.
     */
    private void requestFeeds(final int sinceId) {
        // Only one request is kept at a time; for example, a pull-down during a pending load-more
        // cancels the load-more before the refresh is sent.
        if (feedRequest != null) {
            feedRequest.cancel();
        }
        // The page size of 10 must match the size checks in both result handlers, which treat any
        // other count as the last page.
        feedRequest = new ThresholdListRequest(
                10,
                userId, false,
                sinceId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((FeedList) result);
            }

            public void handleResult(FeedList feedList) {
                // The callback captures sinceId, so each callback knows which kind of request it
                // answers even if another request has started since.
                if (sinceId == -1) {
                    handleRefreshResult(feedList);
                } else {
                    handleLoadMoreResult(feedList);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                // On failure the spinner stops and the footer is reset, then a toast is shown.
                refreshLayout.setRefreshing(false);
                recyclerView.resetFooter();
                ToastUtil.showToast(R.string.network_error);
            }
        });
        feedRequest.execute();
    }

    private void handleRefreshResult(FeedList feedList) {
        refreshLayout.setRefreshing(false);
        recyclerView.resetFooter();
        // If the list is missing, the old data stays in the adapter and only a toast is shown.
        if (feedList == null || feedList.feeds == null) {
            ToastUtil.showToast(R.string.network_error);
        } else {
            adapter.setData(feedList.feeds);
            CommonUtils.updateToTopStatus(feedList.feeds);
            // A short page marks the end: 7 feeds sets the end footer, exactly 10 keeps loading
            // enabled, and an empty next page then ends it because 0 is not 10.
            if (feedList.feeds.size() != 10) {
                recyclerView.setFooterTheEnd();
            }
        }
    }

    private void handleLoadMoreResult(FeedList feedList) {
        refreshLayout.setRefreshing(false);
        recyclerView.resetFooter();
        // A null result only resets the footer, so load-more can be tried again; a null feed list
        // ends loading without a toast.
        if (feedList != null) {
            if (feedList.feeds != null) {
                adapter.addData(feedList.feeds);
                CommonUtils.updateToTopStatus(feedList.feeds);
                if (feedList.feeds.size() != 10) {
                    recyclerView.setFooterTheEnd();
                }
            } else {
                recyclerView.setFooterTheEnd();
            }
        }
    }

    public void updateFollowState(String id, boolean shouldFollow) {
        // The adapter is null until initViews runs, so calls that arrive earlier are ignored.
        if (adapter != null)
            adapter.updateFollowState(id, shouldFollow);
    }

    private FeedUpdateListener feedListener = new FeedUpdateListener() {
        @Override
        public void onFeedCommentUpdated(Feed feed) {
            adapter.updateFeed(feed);
        }

        @Override
        public void onFollowingFeedDeleted(Feed feed) {
            adapter.removeFeed(feed);
        }

        @Override
        public void onFollowingFeedStored(Feed feed) {

        }

        @Override
        public void onUserFollowUpdated(User user) {
            // Relation values "1" and "3" set the follow state to true; any other value, including
            // null, sets it to false.
            if ("1".equals(user.getRelation()) || "3".equals(user.getRelation())) {
                updateFollowState(user.getUserId(), true);
            } else {
                updateFollowState(user.getUserId(), false);
            }
        }

        @Override
        public void onFavoriteUpdated(Feed feed) {
            adapter.updateFeed(feed);
        }

        @Override
        public void onCommentCountUpdated(String feedId, int diff) {
            adapter.updateCommentCount(feedId, diff);
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {

        }
    };

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
        // Any playing video is released each time the activity pauses.
        VideoPlayer.INSTANCE.release();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();

        ActivityInfo.endResumeTrace(getClass().getName());
    }

    /**
     * 改写该方法监控模块调用，请勿删除
     */
    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();

    }
}
