/*
 * Lists one user's liked (type 0) or stored (type 1) posts in a row-justified grid with
 * pull-to-refresh and load-more paging. Refresh and load-more events become presenter requests in
 * pages of 18. The presenter answers through showPosts, showLoadError or loadMore, which fill the
 * GreedoAdapter and set its footer and the loading view. The first load waits until the page is
 * first visible, and the grid's span count doubles as the key under which the fragment is
 * registered with SwipeHelper while its view exists.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.helper.SwipeHelper;
import cn.dradaria.neoshare.profile.presenter.ProfilePostsContract;
import cn.dradaria.neoshare.profile.presenter.ProfilePostsPresenterImpl;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.greedolayout.GreedoLayoutManager;
import cn.dradaria.neoshare.view.greedolayout.GreedoRecyclerView;
import cn.dradaria.neoshare.view.greedolayout.adapter.GreedoAdapter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

import java.util.List;

public class ProfileLikeFavorAndStoreFragment extends BaseScrollableFragment
        implements SwipeHelper.FeedListener,
        ProfilePostsContract.ProfilePostsView,GreedoRecyclerView.OnPullLoadMoreListener,
        PullRefreshLayout.OnRefreshListener
{
    private PullRefreshLayout refreshLayout;
    private GreedoRecyclerView recyclerView;

    private GreedoAdapter<SimplePost> adapter;

    private int spanCount, fragmentType = -1;
    private String userId;

    private ProfilePostsContract.ProfilePostsPresenter presenter;

    private LoadingView loadingView;

    /**
     * type selects liked (0) or stored (1) posts; the same userId goes to the presenter and
     * becomes the adapter's source id.
     */
    public static ProfileLikeFavorAndStoreFragment newInstance(int type,String userId) {
        ProfileLikeFavorAndStoreFragment instance = new ProfileLikeFavorAndStoreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_type", type);
        bundle.putString("userId",userId);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentType = getArguments().getInt("fragment_type");
        userId = getArguments().getString("userId");
        setPresenter(new ProfilePostsPresenterImpl(this,userId));
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_profile_like_favor_store,container,false);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        loadingView = (LoadingView) v.findViewById(R.id.loading);

        refreshLayout = (PullRefreshLayout) v.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (GreedoRecyclerView) v.findViewById(R.id.waterfall_recycler_view);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setOnPullLoadMoreListener(this);

        // Liked posts use 5 spans and stored posts use 6; the different counts also give the two
        // typed pages separate SwipeHelper keys, and onDestroyView unregisters with the same
        // spanCount.
        spanCount = fragmentType == 0? 5: 6;
        adapter = new GreedoAdapter<>(getActivity(), spanCount, recyclerView);
        adapter.setSourceId(userId);
        GreedoLayoutManager layoutManager = new GreedoLayoutManager(adapter);
        layoutManager.setHasHeaderFooter(adapter instanceof HeaderFooterAdapter);
        // Rows are capped at three fifths of the screen width, for example 648 px on a 1080
        // px-wide display.
        layoutManager.setMaxRowHeight((getResources().getDisplayMetrics().widthPixels * 3) / 5);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        SwipeHelper.INSTANCE.register(spanCount, this);
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        // Fetching starts only when the page is first shown, not when the ViewPager creates it
        // offscreen.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onVisibleAgain() {
        super.onVisibleAgain();
    }

    @Override
    public void onLoadMore() {
        adapter.showFooterLoading();
        // An empty adapter asks for the first page. Otherwise the page index is derived from the
        // item count and the page size of 18, so the next page continues after the items already
        // shown.
        if(fragmentType == 0){//喜欢
            if (adapter.isEmpty()) {//表示adapter里面没有数据
                presenter.loadPosts(18);
            } else {//表示adapter里面有数据
                presenter.loadPostsInRange(CommonUtils.calcPageIndex(adapter.getDataSize(), 18),
                        18);
            }
        }else if(fragmentType == 1){//收藏
            if (adapter.isEmpty()) {//表示adapter里面没有数据
                presenter.loadPhotos(18);
            } else {//表示adapter里面有数据
                presenter.loadPhotosInRange(CommonUtils.calcPageIndex(adapter.getDataSize(), 18),
                        18);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A refresh always reloads the first page of 18 for the current type.
        loadingView.showLoading();
        if(fragmentType == 0){
            presenter.loadPosts(18);
        }else if(fragmentType == 1){
            presenter.loadPhotos(18);
        }
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(ProfilePostsContract.ProfilePostsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showPosts(List<SimplePost> posts, int addType) {
        refreshLayout.setRefreshing(false);
        loadingView.hideLoading();
        // addType 0 replaces the items and 1 appends them; in both cases the footer is set from
        // the page size first.
        if (addType == 0) {
            updateLoadMoreState(posts);
            adapter.setItems(posts, 18);
        } else if (addType == 1) {
            updateLoadMoreState(posts);
            adapter.addItems(posts, 18);
        }
        // After the update, an empty list shows a type-specific empty message in the loading view.
        if(adapter.isEmpty()){
            if(fragmentType ==0){
                loadingView.showEmpty(R.string.no_favorite_feed);
            }else{
                loadingView.showEmpty(R.string.no_store_feed);
            }
        }
    }

    @Override
    public void showLoadError() {
        refreshLayout.setRefreshing(false);
        // With nothing loaded, the loading view shows the error state; otherwise the items stay on
        // screen and only a toast reports the network error.
        if (adapter.isEmpty()) {
            loadingView.showError();
        } else {
            loadingView.hideLoading();
            ToastUtil.showToast(R.string.network_error);
        }
    }

    // 一页不满时标记没有更多数据
    private void updateLoadMoreState(List<SimplePost> posts) {
        // A page shorter than 18 marks the end: 12 posts show the end footer, while 18 posts or a
        // null list leave the footer normal so loading can continue.
        if (posts != null) {
            if (posts.size() < 18) {
                adapter.showFooterTheEnd();
            } else {
                adapter.setFooterNormal();
            }
        } else {
            adapter.setFooterNormal();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SwipeHelper.INSTANCE.unregister(spanCount);
    }

    @Override
    public void loadMore(List resultList) {
        updateLoadMoreState(resultList);
        adapter.addItems(resultList, 18);
    }

    @Override
    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }


}
