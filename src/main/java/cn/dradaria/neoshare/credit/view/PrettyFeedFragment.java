/*
 * Shows a pull-to-refresh, load-more list of feeds for type bundle 14, driven by a
 * FeedTabPresenter and drawn by a RecommendFeedAdapter. onCreateView registers feedListener with
 * FeedManager and builds the presenter, and createContentView wires the views and starts the first
 * refresh. Refreshes call presenter.refreshFeeds and page loads call presenter.loadFeeds with the
 * adapter's last cursor; showFeeds and showMoreFeeds replace or append rows and set the footer.
 * feedListener and updateUserFollow patch single rows after changes made elsewhere, until
 * onDestroyView unregisters the listener.
 */
package cn.dradaria.neoshare.credit.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;
import cn.dradaria.neoshare.credit.presenter.FeedTabContract;
import cn.dradaria.neoshare.credit.presenter.FeedTabPresenterImpl;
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

public class PrettyFeedFragment extends NeoBaseFragment implements
        FeedTabContract.FeedTabView, PullRefreshLayout.OnRefreshListener,
        NeoMoreRecyclerView.OnLoadMoreListener {

    private static final String TAG = PrettyFeedFragment.class.getSimpleName();

    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView recyclerView;
    /**
     * Null until createContentView runs, which is why updateUserFollow checks it first.
     */
    private RecommendFeedAdapter adapter;
    private FeedTabContract.FeedTabPresenter presenter;

    /**
     * Does nothing before the view is built, so an early follow broadcast is dropped.
     */
    public void updateUserFollow(String userId, boolean isUserFollowed){
        if(adapter == null){
            return;
        }
        adapter.updateFollowState(userId, isUserFollowed);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        View contentView = inflater.inflate(R.layout.fragment_new_feed, parent, false);
        refreshLayout = (PullRefreshLayout) contentView.findViewById(R.id.pull_refresh_layout);
        recyclerView = (NeoMoreRecyclerView) contentView.findViewById(R.id.neo_recycler_view);
        refreshLayout.setOnRefreshListener(this);
        // The adapter gets this fragment as its second argument, and bundle 14 sets its list type.
        adapter = new RecommendFeedAdapter(getContext(),this);
        Bundle hotBundle = FeedBundles.createTypeBundle(14);
        adapter.setListArguments(hotBundle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(this);
        // Shows the spinner by hand because the first load comes from the direct onRefresh call
        // below.
        refreshLayout.setRefreshing(true);
        onRefresh();
        return contentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The listener is registered before the presenter exists and stays registered until
        // onDestroyView.
        FeedManager.INSTANCE.registerFeedUpdateListener(feedListener);
        setPresenter(new FeedTabPresenterImpl(this));
        // Presenter setup must come before super, because onRefresh dereferences it without a null
        // check.
        presenter.onReset();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops FeedManager from calling into an adapter whose views are gone.
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedListener);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        presenter.refreshFeeds();
    }

    @Override
    public void onLoadMore() {
        recyclerView.setFooterLoading();
        // Pages by the adapter's last cursor instead of a feed id.
        presenter.loadFeeds(adapter.getLastCursor());
    }

    @Override
    public void showFeeds(boolean succ, List<Feed> feeds) {
        // Skips all view work when the activity is gone or finishing, since results can arrive
        // late.
        if (isAttached()) {
            refreshLayout.setRefreshing(false);
            // Spinner and footer are reset before checking success, so failure paths leave them
            // idle too.
            recyclerView.resetFooter();
            if (succ && feeds != null) {
                adapter.setData(feeds);
                CommonUtils.updateToTopStatus(feeds);
                // a short page means there is nothing more to load
                if (feeds.size() != 10) {
                    // For example, a page of 10 leaves load-more active, while a page of 4 shows
                    // the end footer.
                    recyclerView.setFooterTheEnd();
                }
            } else {
                // Failure and a null list both fall back to the same network error toast.
                ToastUtil.showToast(R.string.network_error);
            }
        }
    }

    @Override
    public void showMoreFeeds(boolean succ, List<Feed> feeds) {
        if (isAttached()) {
            refreshLayout.setRefreshing(false);
            recyclerView.resetFooter();
            if (succ && feeds != null) {
                // Appends to the existing rows; a page of exactly 10 keeps further loads possible.
                adapter.addData(feeds);
                CommonUtils.updateToTopStatus(feeds);
                if (feeds.size() != 10) {
                    recyclerView.setFooterTheEnd();
                }
            } else {
                ToastUtil.showToast(R.string.network_error);
            }
        }
    }

    @Override
    public boolean isAttached() {
        // A finishing activity counts as detached, so callbacks during shutdown change nothing.
        return getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void setPresenter(FeedTabContract.FeedTabPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Built once per fragment, so the instance unregistered in onDestroyView is the one registered
     * earlier.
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
            adapter.updateCommentCount(topicId, id);
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {
            NeoLog.debug(TAG, "onFeedToTopUpdate");
        }
    };
}
