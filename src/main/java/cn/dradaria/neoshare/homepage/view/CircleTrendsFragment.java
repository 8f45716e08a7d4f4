/*
 * Lists one user's circles for one circle type, loading them through a HomePageCirclePresenter
 * that reports back via the HomePageContract view methods. The arguments from newInstance are read
 * in onCreate. createContentView connects load-more and pull-to-refresh to the presenter and
 * starts the first load. showCirclesPage reacts only for type 0 and appendCircles only for type 1,
 * while showCircles fills recommendations. setLoadingMore is forwarded to the host activity
 * through RecommandListener. The time from onCreate to onDestroy is reported as a page-browse
 * event.
 */
package cn.dradaria.neoshare.homepage.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.homepage.adapter.CircleTrendsAdapter;
import cn.dradaria.neoshare.homepage.mvp.HomePageCirclePresenter;
import cn.dradaria.neoshare.homepage.mvp.HomePageContract;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import java.util.List;

public class CircleTrendsFragment extends NeoBaseFragment implements HomePageContract.HomePageView {

    private String userId;
    private int circleType;
    private TextView hintView;
    private PullRefreshLayout refreshLayout;
    private NeoRecyclerView recyclerView;
    private CircleTrendsAdapter adapter;
    private HomePageContract.HomePagePresenter presenter;
    private LoadingView loadingView;
    /**
     * Creation time in milliseconds, set in onCreate and reported with the destroy time.
     */
    private long createTime = 0;

    /**
     * The circle type is the pager position (0 or 1) or 2 for the recommendation page added by the
     * host activity.
     */
    public static CircleTrendsFragment newInstance(String userId, int circleType) {
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        args.putInt("key_circle_type", circleType);
        CircleTrendsFragment fragment = new CircleTrendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createTime = System.currentTimeMillis();
        readArguments();
        // The presenter must be set here, before createContentView uses it for the first load.
        setPresenter(new HomePageCirclePresenter(this));
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.circle_trends_fragment, container, false);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        hintView = (TextView) rootView.findViewById(R.id.no_circle_hint);
        recyclerView = (NeoRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the same circle type, so it can lay out rows for that list.
        adapter = new CircleTrendsAdapter(getActivity(), circleType);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {

            @Override
            public void onLoadMore() {
                recyclerView.setFooterLoading();
                presenter.loadMoreCircles(userId, circleType);
            }
        });
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                presenter.loadCircles(userId, circleType);
            }
        });
        if (!loadingView.isLoading()) {
            loadingView.showLoading();
        }
        ReYunTracker.trackFirstPageCircleTabView(XApplication.getContext());
        // Starts the first load as soon as the view is built, with the loading view already
        // showing.
        presenter.loadCircles(userId, circleType);
        return rootView;
    }

    /**
     * Does nothing before the view is created, while refreshLayout is still null, or when no user
     * id is known.
     */
    public void refresh8() {
        if (!TextUtils.isEmpty(userId) && refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        userId = bundle.getString("user_id");
        circleType = bundle.getInt("key_circle_type");
        // A missing or empty id falls back to the logged-in user's id, so the page then shows that
        // user's own circles.
        if (TextUtils.isEmpty(userId)) {
            userId = AccountPrefs.getAppUid(XApplication.getContext());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        EventTracker.FollowingPageEvents.trackBrowseCircleTrendsPage(getActivity(), createTime,
                System.currentTimeMillis());
        super.onDestroy();

    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(HomePageContract.HomePagePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showCirclesPage(List<CircleItem> circles, boolean isInCache, boolean hasMore) {
        // Only the type 0 list reacts; other types ignore this callback.
        if (circleType != 0) {
            return;
        }
        hintView.setVisibility(View.GONE);
        if (circles == null || circles.isEmpty()) {
            recyclerView.setFooterHide();
        } else {
            NeoLog.debug("qzt", "circlefragment size=" + circles.size());
            // When isInCache is false the list is replaced, and when it is true the circles are
            // appended.
            if (!isInCache) {
                adapter.setCircles(circles, hasMore);
            } else {
                adapter.addCircles(circles, hasMore);
            }
            // A page of 10 or more hides the footer, and a shorter page marks the end; e.g. 7
            // circles shows the end footer.
            if (circles.size() >= 10) {
                recyclerView.hideFooter();
            } else {
                recyclerView.setFooterTheEnd();
            }

        }
    }

    @Override
    public void appendCircles(List<CircleItem> circles, boolean isInCache, boolean hasMore) {
        if (circleType != 1) {
            return;
        }
        hintView.setVisibility(View.GONE);
        if (circles == null || circles.isEmpty()) {
            // A null or empty page only hides the footer and keeps the current rows.
            recyclerView.setFooterHide();
        } else {
            NeoLog.debug("qzt", "circlefragment size1=" + circles.size());
            if (!isInCache) {
                adapter.setHotCircles(circles, hasMore);
            } else {
                adapter.addHotCircles(circles, hasMore);
            }
            if (circles.size() >= 10) {
                recyclerView.hideFooter();
            } else {
                recyclerView.setFooterTheEnd();
            }
        }
    }

    @Override
    public void showNetworkError() {
        hintView.setVisibility(View.VISIBLE);
        String currentUserId = AccountPrefs.getAppUid(XApplication.getContext());
        if (currentUserId.equals(userId)) {
            if (circleType == 0) {
                hintView.setText(R.string.no_manager_circle_hint);
            } else if (circleType == 1) {
                hintView.setText(R.string.no_participate_circle_hint);
            }
        } else {
            if (circleType == 0) {
                hintView.setText(R.string.other_no_manager_circle_hint);
            } else if (circleType == 1) {
                hintView.setText(R.string.no_circle_hint);
            }
        }

    }

    @Override
    public void showCircles(List<CircleItem> circles) {
        // Recommended circles replace the adapter's recommendation list, and the footer is hidden
        // since they have no paging.
        adapter.setRecommendCircles(circles);
        recyclerView.setFooterHide();

    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        refreshLayout.setRefreshing(isRefreshing);

    }

    @Override
    public void showLoadError() {
        loadingView.showFailed();
    }

    @Override
    public void onLoadFinished() {
        loadingView.hideLoading();
    }

    public interface RecommandListener {
        void showRecommand(boolean show);
    }

    private RecommandListener listener;

    @Override
    public void setLoadingMore(boolean hasMore) {
        NeoLog.debug("qzt", "showRecommandCircles");
        listener.showRecommand(hasMore);
    }

    @Override
    public void onAttach(Context activity) {
        NeoLog.debug("qzt", "onAttach");
        super.onAttach(activity);
        // If the host isn't a RecommandListener, the cast failure is caught and logged, and
        // listener stays null.
        try {
            listener = (RecommandListener) this.getActivity();
        } catch (Exception e) {
            NeoLog.debug("CircleTrendsFragment", "must be implement OnLoadRecommandListener");
        }
    }
}
