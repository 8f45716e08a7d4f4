/*
 * Shows the feed list for one camera skill category as a two-column staggered grid with
 * pull-to-refresh and load-more paging. newInstance stores the category id in the arguments, and
 * onCreate reads it back. onCreateView wires the refresh and end-of-list listeners and starts the
 * first load. loadFeeds replaces the list with page 1, and loadMoreFeeds appends later pages of 10
 * items each. Both report failures through showLoadError, which sets the footer, the refresh
 * spinner and the loading view according to whether any items are already shown.
 */
package cn.dradaria.neoshare.discovery.cameraskill;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.CameraSkillActivity;
import cn.dradaria.neoshare.network.request.camera.CameraSkillFeedRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.RecommendFeedItemDecoration;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableHelper;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class CameraSkillTypeFragment extends Fragment implements View.OnClickListener,
        ScrollableHelper.ScrollChild, ScrollableHelper.ScrollableChild {
    private static final String TAG = CameraSkillTypeFragment.class.getSimpleName();
    private View rootView;
    private PullRefreshLayout refreshLayout;
    private NeoRecyclerView recyclerView;
    private CameraSkillFeedAdapter adapter;
    private int page = 0;
    private LoadingView loadingView;
    private int categoryId;

    /**
     * Build the fragment through this factory, because onCreate reads the "id" argument without a
     * null check.
     */
    public static CameraSkillTypeFragment newInstance(int id) {
        CameraSkillTypeFragment fragment = new CameraSkillTypeFragment();
        Bundle data = new Bundle();
        data.putInt("id", id);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle from newInstance; the cast below also requires that the host
        // activity is a CameraSkillActivity.
        categoryId = getArguments().getInt("id");
        ((CameraSkillActivity) getActivity()).hideLoading();
        ReYunTracker.trackCameraSkillListView(getContext());
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        // The inflated root view is kept across view recreation. It has to be detached from its
        // previous parent before being returned, or adding it to the new container fails because
        // it already has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflateView(inflater, container);
        }
        // Listeners and the adapter are rebuilt every time onCreateView runs, including when
        // rootView is reused, so the list is filled again by the loadFeeds call below.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeeds();
            }
        });
        adapter = new CameraSkillFeedAdapter(getActivity(), 2);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                loadMoreFeeds();
            }
        });
        recyclerView.hideFooter();
        // The full-screen loading view is shown only while there is nothing in the list. A later
        // successful load hides it, and a failure turns it into the failed state.
        if (adapter.getItemCount() == 0) {
            loadingView.showLoading();
        }

        loadFeeds();
        ActivityInfo.endTraceFragment(getClass().getName());
        return rootView;
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.camera_skill_feed_fragment, container, false);
        NeoLog.info(TAG, "onCreateViewInner");
        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (NeoRecyclerView) view
                .findViewById(R.id.camera_skill_category_recyclerview);
        // The decoration is added once, when the root view is inflated.
        recyclerView.addItemDecoration(
                new RecommendFeedItemDecoration(XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36)));
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        return view;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
    }

    /**
     * With no network, the method stops the refresh spinner and returns before any request is
     * sent. It marks the page as failed only if no items are shown, so content that is already
     * loaded stays visible.
     */
    private void loadFeeds() {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
            refreshLayout.setRefreshing(false);
            if (adapter.getItemCount() == 0) {
                loadingView.showFailed();
            }
            return;
        }
        // A fresh load starts from page 1, so any end or error footer from earlier paging is
        // cleared first.
        recyclerView.hideFooter();
        CameraSkillFeedRequest request = new CameraSkillFeedRequest("APP_KEY_PLACEHOLDER",
                categoryId, 1, 10, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((ApiResponse) result);
            }

            public void handleResponse(ApiResponse<List<CameraSkillFeed>> response) {
                if (response.isSuccess()) {
                    loadingView.hideLoading();
                    refreshLayout.setRefreshing(false);
                    // setFeeds replaces the whole list, which is what makes pull-to-refresh
                    // discard the pages appended earlier.
                    adapter.setFeeds(response.getData());
                } else {
                    showLoadError();
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                showLoadError();
            }
        });

        request.execute();
    }

    /**
     * The footer ends hidden when the list is empty, because the loading view shows the failure
     * instead. When items are present, it ends in the "end" state, so the error footer set first
     * does not stay visible.
     */
    private void showLoadError() {
        recyclerView.setFooterNetWorkError();
        refreshLayout.setRefreshing(false);
        ToastUtil.showToast(R.string.network_error);
        if (adapter.getItemCount() == 0) {
            loadingView.showFailed();
        }
        if (adapter.getItemCount() == 0) {
            recyclerView.hideFooter();
        } else {
            recyclerView.setFooterTheEnd();
        }
    }

    /**
     * The footer shows loading right away, but a request is sent only when the list already has
     * items; page 1 always comes from loadFeeds.
     */
    private void loadMoreFeeds() {
        recyclerView.setFooterLoading();
        if (adapter.getItemCount() > 0) {
            // next page index derived from the number of items already loaded
            int page = (int) Math.ceil(adapter.getItemCount() / 10.0) + 1;
            // Example: with 20 items loaded, ceil(20 / 10.0) + 1 = 3, so page 3 is requested with
            // a page size of 10.
            CameraSkillFeedRequest request = new CameraSkillFeedRequest("APP_KEY_PLACEHOLDER",
                    categoryId, page, 10,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            handleResponse((ApiResponse) result);
                        }

                        public void handleResponse(ApiResponse<List<CameraSkillFeed>> response) {
                            if (response.isSuccess()) {
                                List<CameraSkillFeed> list = response.getData();
                                if (list != null) {
                                    adapter.appendFeeds(list);
                                }
                                // A short or missing page means the server has no more items, so
                                // the footer becomes "the end". A full page of 10 hides the footer
                                // so that reaching the end again triggers another load. For
                                // example, 7 items are appended and the footer becomes "the end".
                                if (list == null || list.size() < 10) {
                                    recyclerView.setFooterTheEnd();
                                } else {
                                    recyclerView.hideFooter();
                                }
                            } else {
                                // A response that arrives but is not marked successful ends paging
                                // without a toast. A transport failure (onFail) goes through
                                // showLoadError instead.
                                recyclerView.setFooterTheEnd();
                            }
                        }

                        @Override
                        public void onFail(NetworkException exception) {
                            showLoadError();
                        }
                    });

            request.execute();
        }
    }

    @Override
    public View getScrollView() {
        return recyclerView;
    }

    @Override
    public void onPause() {
        // Each lifecycle override only brackets the super call with the instrumentation agent's
        // trace calls; the fragment keeps no state of its own here.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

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
