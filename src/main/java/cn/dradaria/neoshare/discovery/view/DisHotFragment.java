/*
 * Shows the "hot" discovery tab: a two-column staggered feed below a DiscoveryHeadView header,
 * with a search bar and a nearby entry above it. Loading is delegated to a HotPresenterImpl,
 * created in createContentView. refreshData asks it for album types and page -1, and loadMore
 * passes the adapter's last feed id. Results come back through the HotView callbacks, which fill
 * the adapter and the header and set the footer state. Card exposure is reported when scrolling
 * stops and when feeds arrive, once per feed id, and browse time is measured from onCreate to
 * onDestroy.
 */
package cn.dradaria.neoshare.discovery.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.discovery.adapter.DisHotMixRecommendAdapter;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.discovery.model.RecommendUser;
import cn.dradaria.neoshare.discovery.presenter.HotContract;
import cn.dradaria.neoshare.discovery.presenter.HotPresenterImpl;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.framework.NeoObserverFragment;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.RecommendFeedItemDecoration;
import cn.dradaria.neoshare.view.recyclerview.footer.FooterStateManager;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.HashSet;
import java.util.List;

/**
 * Acts both as the adapter's item-action listener (like and follow clicks) and as the presenter's
 * view, so most public methods here are callbacks driven by the presenter.
 */
public class DisHotFragment extends NeoObserverFragment implements DisHotMixRecommendAdapter.ItemActionListener, HotContract.HotView {
    private static final String TAG = DisHotFragment.class.getSimpleName();

    private HotContract.HotPresenter presenter;

    private NeoRecyclerView recyclerView;
    private DiscoveryHeadView headerView;
    private PullRefreshLayout refreshLayout;

    private DisHotMixRecommendAdapter adapter;
    /**
     * Read only in onDestroy, where it becomes the start of the reported browse duration.
     */
    private long startTime;//计时起始

    private View searchLayout;//搜索框背景
    private View searchBarRoot;
    private ImageView nearbyIcon;
    private View occupyView;

    /**
     * Nothing ever clears this set, so a feed id is reported at most once per fragment instance,
     * even across pull-to-refresh reloads.
     */
    private HashSet<String> exposedFeedIds = new HashSet<>();//用来缓存已经上报的feedId，以防重复上报

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        UmengEventTracker.DiscoveryEvents.hotFragmentClick();
        ReYunTracker.trackDiscoveryHotTabView(XApplication.getContext());// 进入"热门"页面
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.discovery_hot_fragment, container, false);
        adjustStatusBar(view);
        initSearchViews(view);
        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        recyclerView = (NeoRecyclerView) view.findViewById(R.id.dis_hot_recyclerview);
        // The adapter is wired before the layout manager and header, and `this` receives its like
        // and follow clicks.
        adapter = new DisHotMixRecommendAdapter(getActivity(), 2, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new RecommendFeedItemDecoration(getResources().getDimensionPixelSize(R.dimen.dimen_36)));
        headerView = new DiscoveryHeadView(getActivity());
        headerView.setTabClickListener(tabClickListener);
        // The header is attached through FooterStateManager rather than added as an adapter item,
        // so the adapter's own item count excludes it.
        FooterStateManager.setHeaderView(recyclerView, headerView);
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        // The footer stays hidden until a page load needs it; loadMore and the load callbacks
        // switch it between loading, error and end states.
        recyclerView.hideFooter();
        // The presenter must exist before onReset and before any refresh or load-more listener can
        // fire, because those paths call presenter methods without a null check.
        setPresenter(new HotPresenterImpl(getContext(), this));
        presenter.onReset();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滚动停止的时候上报数据
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportCardsExposure();
                }
            }
        });

        // Paired with unregisterBus in onDestroyView, so each created view registers once and
        // unregisters once.
        registerBus();
        // Applies skin colours now that searchLayout, searchBarRoot and occupyView have been
        // looked up; an earlier call would find them null and do nothing.
        onRefreshData();

        return view;
    }

    private void reportCardsExposure() {
        NeoLog.debug(TAG, "sendCardsExposureEvent reyun");
        // Only children currently laid out by the RecyclerView are checked, so off-screen cards
        // are never reported here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            // Children without a non-empty String tag, such as the header, are skipped; a card's
            // tag is expected to hold its feed id.
            if (view == null || TextUtils.isEmpty((String) view.getTag())) {
                NeoLog.debug(TAG, "index ==" + i + " view is null or tag is no same");
                continue;
            }
            // A card counts as exposed only when CommonUtils.isViewObscured, with a 0.5 threshold,
            // says it is not obscured.
            if (!CommonUtils.isViewObscured(view, 0.5f)) {
                String feedId = (String) view.getTag();
                NeoLog.debug(TAG, "index ==" + i + " is need exposure--- feedId ==" + feedId);
                // For example, scrolling back to a card whose id "A" is already in the set sends
                // nothing; a new id is tracked and then added.
                if (!exposedFeedIds.contains(feedId)) {
                    ReYunTracker.trackFeedExposure(getActivity(), feedId);
                    exposedFeedIds.add(feedId);
                }
            }
        }
    }

    //搜索框 And 附近
    private void initSearchViews(View rootView) {
        searchLayout = rootView.findViewById(R.id.search_layout);
        nearbyIcon = (ImageView) rootView.findViewById(R.id.iv_discovery_nearby);
        searchBarRoot = searchLayout.findViewById(R.id.search_bar_root);
        searchBarRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotFragment.class);

                // Search opens only when AccountPrefs.needLogin is false; otherwise the click does
                // nothing more here.
                if (!AccountPrefs.needLogin(getActivity())) {
                    UmengEventTracker.DiscoveryEvents.searchClick();
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        nearbyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotFragment.class);

                // Uses the inherited `activity` field and needs no login check, unlike search.
                Intent intent = new Intent(activity, NearbyActivity.class);
                activity.startActivity(intent);
                UmengEventTracker.DiscoveryHotEvents.nearTheBeautifulClick();
            }
        });
    }
    /*
    * 适配沉浸式
    */

    private void adjustStatusBar(View view) {
        // Runs only above KitKat, when immersive status bar is on; the spacer view is sized to the
        // status bar height so the content starts below it. Otherwise occupyView stays null, which
        // onRefreshData tolerates.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (!AccountPrefs.isImmersiveStatusBar()) {
                return;
            }
            occupyView = view.findViewById(R.id.occupy);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) occupyView.getLayoutParams();
            layoutParams.height = XApplication.getStatusBarHeight();
            occupyView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        // The first time the tab becomes visible, it triggers a full refresh.
        refreshData();
    }

    @Override
    public void onDestroyView() {
        // The presenter is notified before the bus is unregistered and before the base class tears
        // down the view.
        presenter.onUpdate();
        unregisterBus();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The duration covers the whole fragment life from onCreate, not only the time it was
        // visible.
        EventTracker.FeedListEvents.trackBrowseHotPage(getActivity(), startTime, System.currentTimeMillis()); //热门资源页面浏览时长
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // headerView is null until createContentView runs, hence the check here and in onStop.
        if (headerView != null) {
            headerView.resumeBanner();
        }
    }

    @Override
    public void onStop() {
        if (headerView != null) {
            headerView.pauseBanner();
        }
        super.onStop();
    }

    private void refreshData() {
        // Without a network, no request is sent; the toast is shown and the pull spinner stopped
        // so it does not spin forever.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
            refreshLayout.setRefreshing(false);
        } else {
            NeoLog.info("DisHot", "refresh");
            // Header data, album types and the first feed page are requested together, and the
            // footer is hidden so no stale end or error state remains.
            headerView.loadData();
            presenter.loadAlbumTypes();
            recyclerView.hideFooter();
            // Passes -1 in place of a last feed id, which is how a refresh differs from loadMore.
            presenter.loadPage(-1);
        }
    }

    private void loadMore() {
        recyclerView.setFooterLoading();
        // When the adapter is empty, no request is made and the footer is left in its loading
        // state.
        if (adapter.getItemCount() > 0) {
            presenter.loadPage(adapter.getLastFeedId());
        }
    }

    @Override
    public void showAlbumTypes(List<AlbumType> types) {
        headerView.setAlbumRecommendData(types);
    }

    @Override
    public void onFragmentVisible() {
        // Hides the footer and jumps back to the top before asking the pull layout to refresh.
        recyclerView.hideFooter();
        ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        refreshLayout.autoRefresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to child fragments; getFragments may return null, and null
        // entries in the list are skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (null != fragments) {
            for (Fragment fragment : fragments) {
                if (null != fragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    public void showLoadError(boolean isNetworkError) {
        // The footer is first set to network error; the non-network branch then replaces it,
        // hiding it when the list is empty or showing the end marker when items exist.
        recyclerView.setFooterNetWorkError();
        refreshLayout.setRefreshing(false);
        if (isNetworkError) {
            ToastUtil.showToast(R.string.network_error);
        } else {
            if (adapter.getItemCount() == 0) {
                recyclerView.hideFooter();
            } else {
                recyclerView.setFooterTheEnd();
            }
        }
    }

    @Override
    public void showHotFeeds(List<RecommendItem> feeds) {
        // The header's recommend title is shown only for a non-empty list; exposure is reported
        // for the cards laid out before the new data is bound.
        if (null != feeds && feeds.size() > 0) {
            reportCardsExposure();
            headerView.setRecommendFeedTitleVisible(true);
        } else {
            headerView.setRecommendFeedTitleVisible(false);
        }
        refreshLayout.setRefreshing(false);
        adapter.setData(feeds);
    }

    @Override
    public void appendHotFeeds(List<RecommendItem> feeds) {
        if (feeds != null) {
            reportCardsExposure();
            adapter.addData(feeds);

            // A page with fewer than 10 items is treated as the last one: 7 items show the end
            // footer, while 10 hide it so reaching the end loads again.
            if (feeds.size() < 10) {
                recyclerView.setFooterTheEnd();
            } else {
                recyclerView.hideFooter();
            }
        } else {
            // A null page is also treated as the end of the list.
            recyclerView.setFooterTheEnd();
        }
    }

    @Override
    public void showFeedUpdate(Feed feed) {
        adapter.updateFeedLiked(feed);
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public void setPresenter(HotContract.HotPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLikeClick(PhotoItem photoItem, int pos) {
        // Likes need a logged-in user; the event is tracked with the item id before the presenter
        // toggles the favourite.
        if (!AccountPrefs.needLogin(activity)) {
            UmengEventTracker.UserFavoriteEvents.prettyPic();
            EventTracker.FavorEvents.trackToggleFavor(activity, EventTracker.FavorEvents.discoverHotRecommendFeed, String.valueOf(photoItem.getItemId()));
            presenter.toggleFavorite(photoItem, pos);
        }
    }

    @Override
    public void onFollowClick(RecommendUser recommendUser, int pos) {
        if (!AccountPrefs.needLogin(activity)) {
            // Only the user id is sent to the presenter; the HotView callback showUser hands a
            // loaded user to the adapter to update its follow state.
            presenter.loadUser(recommendUser.getId());
        }
    }

    @Override
    public void showUser(User user) {
        adapter.updateUserFollowed(user);
    }

    @Override
    protected void onRefreshData() {
        // Each view is checked for null because this can run before the views exist, and
        // occupyView is set only in immersive mode.
        if (searchLayout != null) {
            searchLayout.setBackground(SkinManager.getInstance().getTitleBarBackground());
        }
        if (searchBarRoot != null) {
            searchBarRoot.setBackground(SkinManager.getInstance().getSearchBarBackground());
        }
        if (occupyView != null) {
            occupyView.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        }
    }

    /**
     * Despite its name, this only asks the header to refresh its category and has no effect before
     * the header is created.
     */
    public void stopScroll() {
        if (headerView != null) {
            headerView.refreshCategory();
        }
    }

    /**
     * Each tab first reports its view, with the app uid, or null when login is needed, and then
     * asks the presenter to reload that tab's content.
     */
    private DiscoveryHeadView.OnTabClickListener tabClickListener = new DiscoveryHeadView.OnTabClickListener() {

        @Override
        public void onRecommendSelected() {
            ReYunTracker.trackPersonalityRecommendTabView(XApplication.getContext(), AccountPrefs.needLogin(XApplication.getContext()) ? null : AccountPrefs.getAppUid(XApplication.getContext()));
            presenter.refreshHot();
        }

        @Override
        public void onFineSelected() {
            ReYunTracker.trackHighQualityTabView(XApplication.getContext(), AccountPrefs.needLogin(XApplication.getContext()) ? null : AccountPrefs.getAppUid(XApplication.getContext()));
            presenter.refreshFollow();
        }
    };
}
