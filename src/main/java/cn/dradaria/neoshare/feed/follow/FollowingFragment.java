package cn.dradaria.neoshare.feed.follow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.feed.FirstPageFragment;
import cn.dradaria.neoshare.feed.FirstpageBaseFragment;
import cn.dradaria.neoshare.feed.data.UnsendViewHelper;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.widget.FeedShareDialog;
import cn.dradaria.neoshare.homepage.adapter.FollowingBaseAdapter;
import cn.dradaria.neoshare.homepage.adapter.FollowingGridAdapter;
import cn.dradaria.neoshare.homepage.adapter.FollowingListAdapter;
import cn.dradaria.neoshare.homepage.mvp.FollowingPresenter;
import cn.dradaria.neoshare.homepage.mvp.HomeFeedContract;
import cn.dradaria.neoshare.homepage.widget.DraftItemView;
import cn.dradaria.neoshare.homepage.widget.FollowingStickyView;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

/**
 * The home tab's following feed (page 0 of the first page): the feeds of the users that the
 * signed-in user follows, newest first, as cards (or in two columns when the feed list display
 * mode is 2), which {@link FollowingPresenter} loads from the
 * API server. Above them stand the user's own posts still being sent, with their progress, and
 * the user's drafts. Pulling reloads the first page, the end of the list loads the page after the
 * last feed, and scrolling slides the header (and the first page's tabs) out of sight and back.
 */
public class FollowingFragment extends FirstpageBaseFragment implements HomeFeedContract.HomeFeedView,
        FollowingStickyView.FeedActionListener {

    /** How far the header slides up, its height. */
    static int scrollRange;

    boolean animationEnded = true;
    EmptyState emptyState = new EmptyState();
    ScrollDetector scrollDetector = new ScrollDetector();
    View headerContainer;
    FollowingBaseAdapter adapter;

    private HomeFeedContract.HomeFeedPresenter presenter;
    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView recyclerView;
    private LoadingView loadingView;
    private View rootView;
    private LinearLayout sendingLayout;
    private LinearLayout draftsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new FollowingPresenter(this, getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRefreshIndex(0);
        rootView = inflater.inflate(R.layout.fragment_following, container, false);
        headerContainer = rootView.findViewById(R.id.header);
        scrollRange = getResources().getDimensionPixelSize(R.dimen.dimen_144);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        recyclerView = (NeoMoreRecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(0, scrollRange, 0, 0);
        sendingLayout = new LinearLayout(getActivity());
        sendingLayout.setOrientation(LinearLayout.VERTICAL);
        header.addView(sendingLayout);
        draftsLayout = new LinearLayout(getActivity());
        draftsLayout.setOrientation(LinearLayout.VERTICAL);
        header.addView(draftsLayout);
        View footer = new View(getActivity());
        if (Settings.INSTANCE.getFeedListDisplayMode() == 2) {
            adapter = new FollowingGridAdapter(getActivity(), header, footer, null, null);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            adapter = new FollowingListAdapter(getActivity(), header, footer, null, null, this);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        adapter.setHeaderCount(1);
        adapter.registerAdapterDataObserver(new EmptyStateObserver(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new LoadMoreListener(this));
        recyclerView.addOnScrollListener(new HeaderScrollListener(this));
        presenter.onReset();
        loadingView.showLoading();
        loadFeeds();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        presenter.onUpdate();
        super.onDestroyView();
    }

    @Override
    public void setPresenter(HomeFeedContract.HomeFeedPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isAttached() {
        return isAdded() && rootView != null;
    }

    /** Loads the first page of the feeds from the server. */
    void loadFeeds() {
        scrollDetector.locked = true;
        presenter.deleteFeed(null);
        presenter.loadMoreFeeds();
        presenter.hideFeedLoading();
    }

    @Override
    public void refresh() {
        recyclerView.scrollToPosition(0);
        refreshLayout.autoRefresh();
        notifyShowHead();
        loadFeeds();
    }

    /** Before a pull reloads the first page: the end of the list may load more again. */
    static void resetLoadMoreFooter(FollowingFragment fragment) {
        fragment.recyclerView.resetFooter();
    }

    /** The list reached its end: the page after the last feed. */
    static void loadNextPage(FollowingFragment fragment) {
        fragment.recyclerView.setFooterLoading();
        fragment.presenter.loadFeedsPage(fragment.adapter.getLastFeedId(), fragment.adapter.getFeedCount());
    }

    /** 2 while the list moves up (the header goes), 1 while it moves down (the header comes back). */
    static int scrollDirection(FollowingFragment fragment, int dy) {
        return dy > 0 ? 2 : 1;
    }

    /** Slides the header up out of sight, with the first page's tabs. */
    static void hideHeader(FollowingFragment fragment) {
        fragment.slideHeader(-scrollRange);
        FirstPageFragment.HeadVisibilityListener listener = fragment.getHeadListener();
        if (listener != null) {
            listener.onHideHead();
        }
    }

    /** Slides the header back. */
    static void showHeader(FollowingFragment fragment) {
        fragment.slideHeader(0);
        fragment.notifyShowHead();
    }

    private void slideHeader(float translationY) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(headerContainer, "translationY", translationY);
        animator.addListener(new HeaderAnimationListener(this));
        animator.start();
    }

    @Override
    public void showLoading() {
        loadingView.showLoading();
    }

    @Override
    public void hideLoading() {
        loadingView.hideLoading();
    }

    @Override
    public void showFeeds(List<Feed> list) {
        recyclerView.resetFooterNormal();
        if (list == null || list.isEmpty()) {
            recyclerView.setFooterTheEnd();
            return;
        }
        adapter.addData(list);
    }

    /** The user's posts still on their way to the server, each with its state and progress. */
    @Override
    public void showUnsendFeeds(List<UnsendFeed> list) {
        sendingLayout.removeAllViews();
        if (list == null) {
            return;
        }
        for (UnsendFeed feed : list) {
            View item = LayoutInflater.from(getActivity()).inflate(R.layout.sending_feed_item, sendingLayout, false);
            UnsendViewHelper.bindViewHolder(feed, item);
            UnsendViewHelper.refreshStateText(feed.getAddress(), item, feed.getState());
            sendingLayout.addView(item);
        }
    }

    @Override
    public void updateFeedLike(Feed feed, boolean isSuccess) {
        adapter.updateFeedFavorite(feed);
    }

    @Override
    public void updateUnsendProgress(String id, UnsendFeed.State state, float progress) {
        for (int i = 0; i < sendingLayout.getChildCount(); i++) {
            View item = sendingLayout.getChildAt(i);
            if (state != null) {
                UnsendViewHelper.refreshStateText(id, item, state);
            }
            UnsendViewHelper.updateProgressById(id, progress, item);
        }
    }

    /** The first page: it replaces the feeds shown. */
    @Override
    public void showFeedPage(List<Feed> list, int size, int page, boolean isMine) {
        scrollDetector.locked = false;
        refreshLayout.finishRefresh();
        loadingView.hideLoading();
        adapter.setData(list);
    }

    @Override
    public void setPageState(int state) {
    }

    @Override
    public void appendFeeds(List<Feed> list) {
        adapter.addData(list);
    }

    /** The user's drafts: each can be edited again or dropped. */
    @Override
    public void showSenders(List<FeedSenderInfo> list) {
        draftsLayout.removeAllViews();
        if (list == null) {
            return;
        }
        for (FeedSenderInfo sender : list) {
            DraftItemView draft = new DraftItemView(getActivity());
            draft.setFeedSenderInfo(sender);
            draftsLayout.addView(draft);
        }
    }

    @Override
    public void showEmptyView() {
        emptyState.update();
    }

    @Override
    public void showErrorView() {
        scrollDetector.locked = false;
        refreshLayout.finishRefresh();
        if (adapter.getFeedCount() == 0) {
            loadingView.showFailed();
        } else {
            recyclerView.setFooterNetWorkError();
        }
    }

    @Override
    public void onProfileClick(Feed feed, int index) {
        Intent intent = new Intent(getActivity(), ProfileInfoFragmentActivity.class);
        intent.putExtra("profile_identity_type", 0);
        intent.putExtra("profile_identity_value", feed.getUser().getUserId());
        startActivity(intent);
    }

    @Override
    public void onOccupyClick(Feed feed, int index) {
        ((FollowingListAdapter) adapter).openFeedDetail(feed, false, index);
    }

    /** Follows the author of a recommended feed; the card shows the new relation. */
    @Override
    public void onFollowClick(Feed feed, int index) {
        new UserFollowManager(feed.getUser().getUserId(), getActivity()).followUser(new ResultCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (isAttached()) {
                    adapter.updateUserInfo(user);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
            }
        });
    }

    /** The card's share action. */
    @Override
    public void onItemClick(Feed feed, int index) {
        FeedShareDialog.showDialog(getFragmentManager(), feed, 0, null, 0);
    }

    @Override
    public void onMoreClick(Feed feed, int index) {
        FeedShareDialog.showDialog(getFragmentManager(), feed, 0, null, 1);
    }

    /** Shows the empty view when no feed is left to show. */
    final class EmptyState {
        void update() {
            if (adapter.getFeedCount() == 0 && !scrollDetector.locked) {
                loadingView.showEmpty();
            } else if (adapter.getFeedCount() > 0) {
                loadingView.hideLoading();
            }
        }
    }

    /** Locked while the first page loads, so the header stays put. */
    static final class ScrollDetector {
        boolean locked;

        boolean isLocked() {
            return locked;
        }
    }

    static final class RefreshListener implements PullRefreshLayout.OnRefreshListener {
        final FollowingFragment fragment;

        RefreshListener(FollowingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onRefresh() {
            // Runs before the feeds are reloaded on a pull to refresh.
            FollowingFragment.resetLoadMoreFooter(fragment);
            fragment.loadFeeds();
        }
    }

    static final class LoadMoreListener implements NeoMoreRecyclerView.OnLoadMoreListener {
        final FollowingFragment fragment;

        LoadMoreListener(FollowingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onLoadMore() {
            // Paging beyond the loaded feeds is handed to the fragment.
            FollowingFragment.loadNextPage(fragment);
        }
    }

    static final class HeaderScrollListener extends RecyclerView.OnScrollListener {
        final FollowingFragment fragment;

        HeaderScrollListener(FollowingFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Small scrolls of under 20 pixels are ignored so jitter does not toggle the header.
            if (dy == 0) {
                return;
            }
            int delta = Math.abs(dy);
            if (delta < 20) {
                return;
            }
            // Skipped while the detector is locked or a header animation is still running, so
            // animations never overlap.
            if (fragment.scrollDetector.isLocked()) {
                return;
            }
            if (!fragment.animationEnded) {
                return;
            }
            // only react while the header is fully shown or fully hidden
            float currentHeaderTop = fragment.headerContainer.getTranslationY();
            // Compares floats exactly, so the header must sit at precisely 0 or -scrollRange; a header
            // stopped part way never toggles.
            if (currentHeaderTop == 0.0F || currentHeaderTop == -FollowingFragment.scrollRange) {
                int scroll = FollowingFragment.scrollDirection(fragment, dy);
                // The helper returns 2 or 1 for the two directions; any other value does nothing.
                if (scroll == 2) {
                    FollowingFragment.hideHeader(fragment);
                } else if (scroll == 1) {
                    FollowingFragment.showHeader(fragment);
                }
            }
        }
    }

    static final class HeaderAnimationListener extends AnimatorListenerAdapter {
        final FollowingFragment fragment;

        HeaderAnimationListener(FollowingFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // Clears the flag while the header animation runs so scroll handling waits until it
            // finishes.
            fragment.animationEnded = false;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            fragment.animationEnded = true;
        }
    }

    static final class EmptyStateObserver extends RecyclerView.AdapterDataObserver {
        final FollowingFragment fragment;

        EmptyStateObserver(FollowingFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onChanged() {
            super.onChanged();
            // Any full data change refreshes the empty state, so every adapter update passes through
            // here.
            fragment.emptyState.update();
        }
    }

    static final class FullWidthSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        final FollowingFragment fragment;
        final GridLayoutManager gridLayoutManager;

        FullWidthSpanSizeLookup(FollowingFragment fragment, GridLayoutManager gridLayoutManager) {
            super();
            this.fragment = fragment;
            this.gridLayoutManager = gridLayoutManager;
        }

        @Override
        public final int getSpanSize(int target) {
            // Header and footer span the full grid width; every other item takes one span.
            if (fragment.adapter.isHeaderPosition(target)) {
                return gridLayoutManager.getSpanCount();
            } else if (fragment.adapter.isFooterPosition(target)) {
                return gridLayoutManager.getSpanCount();
            }
            return 1;
        }
    }
}
