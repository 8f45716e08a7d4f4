/*
 * Shows one contest tag's posts as a two-column staggered grid that loads 18 posts per page.
 * onCreate reads the arguments, picks a feed type, builds a WaterfallPresenterImpl and the
 * adapter, and registers with FeedManager and SwipeHelper; onDestroy undoes each of these.
 * createContentView starts a "grid_refresh" load, and reaching the end of the list asks for
 * "grid_load_more". The presenter answers through onPostsLoaded or onRequestError, and
 * showPostList replaces or appends the adapter's posts according to the request code. The
 * fragment's posts list and the loading view together decide whether the activity's empty-post tip
 * is shown.
 */
package cn.dradaria.neoshare.contest;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.adapter.ContestWalterFallAdapter;
import cn.dradaria.neoshare.contest.presenter.WaterfallContract;
import cn.dradaria.neoshare.contest.presenter.WaterfallPresenterImpl;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.helper.SwipeHelper;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.FeedConfig;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ContestWaterfallFragment extends ContestBaseFragment implements
        WaterfallContract.WaterfallView, ContestWalterFallAdapter.OnLikeClickListener,
        FeedUpdateListener, SwipeHelper.FeedListener {
    private static final String TAG = ContestWaterfallFragment.class.getSimpleName();

    /**
     * Arguments are stored under the keys that onCreate and WaterfallPresenterImpl read back, so
     * both see the same tagId, innerGroupId and isSelectedWorks values.
     */
    public static ContestWaterfallFragment newInstance(int tagId, int innerGroupId, int position, boolean isSelectedWorks) {
        NeoLog.debug(TAG, "fuck innerGroupId: " + innerGroupId +
                " isSelectedWorks: " + isSelectedWorks);
        ContestWaterfallFragment contestWaterfallFragment = new ContestWaterfallFragment();
        Bundle args = new Bundle();
        args.putInt("tagId", tagId);
        args.putInt("innerGroupId", innerGroupId);
        args.putInt("position", position);
        args.putBoolean("isSelectedWorks", isSelectedWorks);
        contestWaterfallFragment.setArguments(args);
        return contestWaterfallFragment;
    }

    /**
     * Handed to the adapter at construction; updateTabVisibility and onPostDeleted read and change
     * this list directly.
     */
    private List<SimplePost> posts = new ArrayList<>();
    private LoadingView loadingView;

    private int tagId = -1;
    private int innerGroupId = -1;

    private int feedType; // feed type of this list

    // position in adapter
    private int position = -1;

    private ContestWalterFallAdapter adapter;

    private WaterfallContract.WaterfallPresenter presenter;
    // whether this list shows the selected works
    private boolean selectedWorks;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NeoLog.debug(TAG, "life-circle onCreate");

        Bundle args = getArguments();
        // Without arguments the fields keep their -1 defaults and feedType stays 0.
        if (args != null) {
            tagId = args.getInt("tagId", -1);
            innerGroupId = args.getInt("innerGroupId", -1);
            position = args.getInt("position", -1);
            selectedWorks = args.getBoolean("isSelectedWorks", false);
            // The selected-works flag is checked first, so it takes priority over innerGroupId:
            // innerGroupId -2 with isSelectedWorks true gives feed type 10, and -2 alone gives 9.
            if(selectedWorks) {
                feedType = 10;
            } else if (innerGroupId == -2) {
                feedType = 9;
            } else {
                feedType = FeedConfig.getDefaultFeedType();
            }
        }

        // The presenter reads the same Bundle. Its onReset registers a broadcast receiver, which
        // onDestroy releases again through onUpdate.
        presenter = new WaterfallPresenterImpl(XApplication.getContext(), this, args);
        presenter.onReset();

        FragmentActivity fragmentActivity = getActivity();
        // Contest name and id are null when the host is not a ContestActivity, and the adapter is
        // built with them either way.
        String contestName = (fragmentActivity != null && fragmentActivity instanceof ContestActivity)
                ? ((ContestActivity) fragmentActivity).getContestName() : null;
        String contestId = (fragmentActivity != null && fragmentActivity instanceof ContestActivity)
                ? ((ContestActivity) fragmentActivity).getContestId() : null;
        adapter = new ContestWalterFallAdapter(contestName, contestId, 2, posts, getActivity(), feedType, this);

        // The tag id is passed as a string, and innerGroupId is added only for feed types that
        // FeedConfig says need it.
        Bundle extras = FeedBundles.createTagBundle(feedType, String.valueOf(tagId));
        if (FeedConfig.needsInnerGroupId(feedType)) {
            extras.putInt("innerGroupId", innerGroupId);
        }
        adapter.setExtras(extras);

        // These registrations stay active until onDestroy. SwipeHelper is keyed by feedType, so
        // unregistering must use the same value.
        FeedManager.INSTANCE.registerFeedUpdateListener(this);
        SwipeHelper.INSTANCE.register(feedType, this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        NeoLog.info(TAG, "setupView");
        View view = inflater.inflate(R.layout.contest_waterfall_layout, container, false);
        recyclerView = (NeoRecyclerView) view.findViewById(R.id.recyclerview);
        loadingView = (LoadingView) view.findViewById(R.id.active_loading);
        // Two vertical columns. The item animator is removed, so data changes are applied without
        // animation.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(null);
        // Each item gets half of dimen_36 on every side, so two neighbouring items end up a full
        // dimen_36 apart and the outer edges get half of it.
        int spacing = getResources().getDimensionPixelSize(R.dimen.dimen_36);
        recyclerView.addItemDecoration(new WaterfallItemDecoration(spacing / 2));
        recyclerView.setAdapter(adapter);
        // The footer shows loading before the request is made; onPostsLoaded or onRequestError
        // later hides it or replaces it.
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                NeoLog.info(TAG, "onLoadMore");
                recyclerView.setFooterLoading();
                presenter.loadPosts("grid_load_more");
            }
        });
        super.attachScrollListener();

        // The first page is requested as soon as the view is built, and the loading view covers
        // the grid until a result or an error arrives.
        loadingView.showLoading();
        presenter.loadPosts("grid_refresh");

        return view;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NeoLog.debug(TAG, "life-circle onViewCreated");
    }

    @Override
    public void scrollToTop() {
        // recyclerView is null until createContentView has run.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void updateTabVisibility() {
        if (getActivity() != null)
            NeoLog.debug(TAG, "simple posted: " + posts.toString());
        // The empty tip belongs to the activity and is shared by its pages, so only the page whose
        // position matches the activity's current page changes it. The tip appears when no posts
        // are held and the loading view is not shown.
        if (getActivity() instanceof  ContestActivity) {
            ContestActivity contestActivity = (ContestActivity) getActivity();
            if (contestActivity.getCurrentPage() == position) {
                if (posts.size() == 0 && !loadingView.isShown()) {
                    contestActivity.emptyPostTip.setVisibility(View.VISIBLE);
                } else {
                    contestActivity.emptyPostTip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * An empty or null page only decides the end footer, which is shown when some posts are held
     * and their count is below 18 or a multiple of 18; for example, 36 held posts show it and 20
     * do not. A non-empty page replaces the posts for "grid_refresh" and is appended for
     * "grid_load_more"; any other code leaves the adapter unchanged. A page shorter than 18 marks
     * the end.
     */
    private void showPostList(List<SimplePost> simplePosts, String requestCode) {
        recyclerView.hideFooter();
        if (simplePosts == null || simplePosts.size() == 0) {
            if (posts.size() > 0 &&
                    (posts.size() < 18 ||
                            posts.size() % 18 == 0)) {
                recyclerView.setFooterTheEnd();
            }
            updateTabVisibility();
            return;
        }
        NeoLog.debug(TAG, "showFallPostsPhotos:requestCode" + requestCode);
        if (requestCode.equals("grid_refresh")) {
            adapter.setPosts(simplePosts);
        } else if (requestCode.equals("grid_load_more")) {
            adapter.appendPosts(simplePosts);
        }
        if (simplePosts.size() < 18) {
            recyclerView.setFooterTheEnd();
        }
        adapter.notifyDataSetChanged();
        updateTabVisibility();
    }

    @Override
    public void onDestroy() {
        // Releases in reverse of onCreate: the presenter unregisters its receiver first, then both
        // listener registrations are removed.
        presenter.onUpdate();
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(this);
        SwipeHelper.INSTANCE.unregister(feedType);
        super.onDestroy();
    }

    @Override
    public void onPostsLoaded(List<SimplePost> simplePosts, String requestCode) {
        // Results can arrive after the host activity is gone, so in that case they are dropped
        // instead of touching the views.
        if (!isAttached()) {
            return;
        }

        loadingView.hideLoading();
        recyclerView.hideFooter();
        showPostList(simplePosts, requestCode);
    }

    @Override
    public void onRequestError(String code, String requestCode) {
        if (!isAttached()) {
            return;
        }

        loadingView.hideLoading();
        // Only load-more failures show an error footer; a failed refresh just hides the loading
        // view. Code "1001" also sends a token-error broadcast.
        if ("grid_load_more".equals(requestCode)) {
            recyclerView.setFooterNetWorkError();
        }
        if ("1001".equals(code)) {
            CommonUtils.sendTokenErrorBroadcast(getContext(), "request_active");
        }
    }

    @Override
    public void onPostDeleted(String feedId) {
        // feedId comes from a broadcast extra, and a value that is not an integer is logged and
        // ignored. Removal builds a SimplePost holding only the id and relies on SimplePost.equals
        // to find the matching entry in both the field and the adapter. The tab visibility is
        // refreshed even when nothing was removed.
        if (posts != null) {
            Integer id;
            try {
                id = Integer.valueOf(feedId);
            } catch (NumberFormatException e) {
                NeoLog.debug(TAG, "ignore invalid feed id: " + feedId);
                id = null;
            }
            if (id != null) {
                SimplePost post = new SimplePost(id);
                posts.remove(post);
                adapter.removePost(post);
                adapter.notifyDataSetChanged();
            }
        }
        updateTabVisibility();
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(WaterfallContract.WaterfallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLikeClick(SimplePost post, int position) {
        // When the login check returns true, the like is not toggled.
        if (AccountPrefs.checkLoginAndNotify(getActivity())) {
            return;
        }
        // The post's private flag is flipped and then sent as the liked state, so the local post
        // holds the new value before the request is made.
        post.setPrivate(post.isPrivate() ? false : true);
        Feed feed = new Feed();
        feed.setLiked(post.isPrivate());
        feed.setPostId("" + post.getPostId());
        FavoriteToggler toggler = new FavoriteToggler(getActivity(), feed);
        toggler.toggleFavorite();
    }

    @Override
    public void onFavoriteUpdated(Feed feed) {
        // Every favorite update reaches the adapter. Tracking is sent only when the host is a
        // ContestActivity, with the tag id as text and the feed time.
        adapter.updateLikeStatus(feed);
        if (activity instanceof ContestActivity ) {
            String contestName = ((ContestActivity) activity).getContestName();
            ReYunTracker.trackContestFeedFavorite(XApplication.getContext(), contestName,
                    String.valueOf(tagId), feed.getTime());
        }
    }

    @Override
    public void loadMore(List list) {
        NeoLog.debug(TAG, "notifyMoreLoaded");
        onPostsLoaded(list, "grid_load_more");
        presenter.updateCursor(list);
    }

    @Override
    public void scrollToPosition(int index) {
        recyclerView.scrollToPosition(index);
    }

    /**
     * The remaining FeedUpdateListener callbacks have no effect on this grid.
     */
    @Override
    public void onFollowingFeedStored(Feed feed) {}

    @Override
    public void onFollowingFeedDeleted(Feed feedId) {}

    @Override
    public void onUserFollowUpdated(User user) {}

    @Override
    public void onFeedCommentUpdated(Feed feed) {}

    @Override
    public void onCommentCountUpdated(String feedId, int commentCount) {}

    @Override
    public void onFeedToppedUpdated(Feed feed) {}
}
