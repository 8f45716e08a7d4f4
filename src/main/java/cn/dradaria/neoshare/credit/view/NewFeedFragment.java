/*
 * Shows a pull-to-refresh, load-more list of feeds for type bundle 13, driven by a
 * FeedListPresenter and drawn by a RecommendFeedAdapter. onCreateView builds the presenter and
 * registers feedListener with FeedManager, and createContentView wires the views and starts the
 * first refresh. Refreshes go through presenter.refreshFeeds and page loads through
 * presenter.loadFeeds; the view callbacks showFeeds and showMoreFeeds replace or append adapter
 * rows and set the footer state. feedListener and updateUserFollow patch single rows when feeds,
 * comments or follow states change elsewhere, until onDestroyView unregisters the listener.
 */
package cn.dradaria.neoshare.credit.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;
import cn.dradaria.neoshare.credit.presenter.FeedListContract;
import cn.dradaria.neoshare.credit.presenter.FeedListPresenterImpl;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

public class NewFeedFragment extends NeoBaseFragment implements
        FeedListContract.FeedListView, PullRefreshLayout.OnRefreshListener,
        NeoMoreRecyclerView.OnLoadMoreListener {

    private static final String TAG = NewFeedFragment.class.getSimpleName();
    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView recyclerView;
    /**
     * Created in createContentView, so it is null before the view exists; updateUserFollow checks
     * for that, the feedListener callbacks do not.
     */
    private RecommendFeedAdapter adapter;
    /**
     * Assigned in onCreateView through setPresenter; onRefresh and onLoadMore use it without a
     * null check.
     */
    private FeedListContract.FeedListPresenter presenter;

    /**
     * Returns quietly when no view has been built yet, so a follow change that arrives early is
     * dropped rather than failing.
     */
    public void updateUserFollow(String userId, boolean isUserFollowed){
        if(adapter == null){
            return;
        }
        LogUtil2.logDebugTag(TAG,"updateUserFollow");
        adapter.updateFollowState(userId, isUserFollowed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The presenter is set and reset before delegating to super, so it is ready for the
        // onRefresh call made while the content view is built.
        setPresenter(new FeedListPresenterImpl(this));
        presenter.onReset();
        // Registered here and unregistered in onDestroyView, so FeedManager pushes changes to this
        // adapter only while the view exists.
        FeedManager.INSTANCE.registerFeedUpdateListener(feedListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Notifies the presenter before the listener is removed and the view is torn down.
        presenter.onUpdate();
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedListener);
        super.onDestroyView();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        View contentView = inflater.inflate(R.layout.fragment_new_feed, parent, false);
        refreshLayout = (PullRefreshLayout) contentView.findViewById(R.id.pull_refresh_layout);
        recyclerView = (NeoMoreRecyclerView) contentView.findViewById(R.id.neo_recycler_view);
        refreshLayout.setOnRefreshListener(this);
        adapter = new RecommendFeedAdapter(getContext(),this);
        Bundle hotBundle = FeedBundles.createTypeBundle(13);
        // The type bundle is handed to the adapter so its rows carry the list type they came from.
        adapter.setListArguments(hotBundle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(this);
        // The spinner is shown by hand because onRefresh is called directly below, not through a
        // pull gesture.
        refreshLayout.setRefreshing(true);
        onRefresh();
        return contentView;
    }

    @Override
    public void onRefresh() {
        presenter.refreshFeeds();
    }

    @Override
    public void onLoadMore() {
        // The footer shows loading until showMoreFeeds resets it.
        recyclerView.setFooterLoading();
        // The last feed id in the adapter is the cursor for the next page.
        presenter.loadFeeds(adapter.getLastFeedId());
    }

    @Override
    public void showFeeds(boolean succ, List<Feed> hots) {
        // A result can arrive after the activity is gone or finishing; then all view updates are
        // skipped.
        if (isAttached()) {
            // The spinner and footer are reset on both success and failure, so a failed load never
            // leaves them spinning.
            refreshLayout.setRefreshing(false);
            recyclerView.resetFooter();
            if (succ && hots != null) {
                // setData replaces the list, which fits a refresh; showMoreFeeds appends instead.
                adapter.setData(hots);
                CommonUtils.updateToTopStatus(hots);
                // a short page means there is nothing more to load
                if (hots.size() != 10) {
                    // For example, 10 rows keep load-more active, while 7 rows, or 0, mark the
                    // list as ended.
                    recyclerView.setFooterTheEnd();
                }
            } else {
                // A failed call and a null list both show the same network error toast.
                ToastUtil.showToast(R.string.network_error);
            }
        }
    }

    @Override
    public void showMoreFeeds(boolean succ, List<Feed> hots) {
        if (isAttached()) {
            refreshLayout.setRefreshing(false);
            recyclerView.resetFooter();
            if (succ && hots != null) {
                // Appends after the rows already shown; the same 10-row rule then decides whether
                // more pages remain.
                adapter.addData(hots);
                CommonUtils.updateToTopStatus(hots);
                if (hots.size() != 10) {
                    recyclerView.setFooterTheEnd();
                }
            } else {
                ToastUtil.showToast(R.string.network_error);
            }
        }
    }

    @Override
    public boolean isAttached() {
        // A finishing activity counts as detached, so late presenter results are ignored during
        // shutdown.
        return getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void setPresenter(FeedListContract.FeedListPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Built when the fragment is constructed, so the same instance is registered and later
     * unregistered.
     */
    private FeedUpdateListener feedListener = new FeedUpdateListener() {
        @Override
        public void onFavoriteUpdated(Feed feed) {
            adapter.updateFeed(feed);
        }

        @Override
        public void onFollowingFeedDeleted(Feed feed) {
            adapter.removeFeed(feed);
        }

        @Override
        public void onFeedCommentUpdated(Feed feed) {

        }

        @Override
        public void onUserFollowUpdated(User user) {
            // follow status "1" or "3" counts as followed
            if ("1".equals(user.getFollowStatus()) || "3".equals(user.getFollowStatus())) {
                updateUserFollow(user.getUserId(), true);
            } else {
                updateUserFollow(user.getUserId(), false);
            }
        }

        @Override
        public void onFollowingFeedStored(Feed feed) {
            adapter.updateStoreCount(feed);
        }

        @Override
        public void onCommentCountUpdated(String topicId, int id) {
            // The topic id picks the row and the int is passed through as its new comment value.
            adapter.updateCommentCount(topicId, id);
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {
            NeoLog.debug(TAG, "onFeedToTopUpdate");
        }
    };
}
