/*
 * Shows a pull-to-refresh, load-more list of feeds fetched ten per page from a visitor-or-follow
 * post endpoint. createContentView wires the views and calls loadInitialFeed, which either
 * re-binds feeds already held or starts a fresh request. requestFeeds records the offset that
 * FeedListRequest turns into a page index. Its callback clears the held list on a fresh load,
 * appends the page, and lets showFeeds set the footer and empty state. Pull-to-refresh and
 * onLoadMore both go through requestFeeds and differ only in whether sinceId is -1.
 */
package cn.dradaria.neoshare.feed.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedAdapter;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedListParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LookAroundFragment extends NeoBaseFragment implements
        NeoMoreRecyclerView.OnLoadMoreListener {

    private PullRefreshLayout refreshLayout;

    private NeoMoreRecyclerView recyclerView;

    private LoadingView loadingView;

    private LinearLayout contentLayout;

    private RecommendFeedAdapter adapter;

    /**
     * Kept on the fragment rather than on the view, so it outlives a destroyed view, and
     * loadInitialFeed re-binds it instead of requesting again when it is not empty. Only the
     * request callback adds to it or clears it.
     */
    private List<Feed> feeds = new ArrayList<Feed>();

    /**
     * Written by requestFeeds just before a FeedListRequest is built and read in that request's
     * constructor, so the two must stay in that order. It is 0 for a fresh load, otherwise the
     * number of feeds already held, for example 20 after two full pages.
     */
    private int requestOffset = 0;

    public static LookAroundFragment newInstance() {

        Bundle args = new Bundle();
        LookAroundFragment fragment = new LookAroundFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
            ViewGroup container) {
        View top = inflater.inflate(R.layout.fragment_look_around_feed_list,
                container, false);
        contentLayout = (LinearLayout) top.findViewById(R.id.ll);
        loadingView = (LoadingView) top.findViewById(R.id.loading);
        recyclerView = (NeoMoreRecyclerView) top.findViewById(R.id.neo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout = (PullRefreshLayout) top
                .findViewById(R.id.pull_refresh_layout);
        refreshLayout
                .setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The header is snapped back with a zero-length animation and the list
                        // scrolled to the top before the fresh load replaces everything.
                        hideHeader(0);
                        scrollToTop();
                        requestFeeds(-1);
                    }
                });
        adapter = new RecommendFeedAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(this);
        loadInitialFeed();
        return top;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void loadInitialFeed() {
        NeoLog.debug("NewLookAroundFragment", "initFeed");
        // If a previous load left the loading view up, hide it and end the refresh spinner before
        // deciding what to show.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.hideLoading();
            refreshLayout.setRefreshing(false);
        }
        // Type 0 list arguments are set on every call, before any data is bound.
        adapter.setListArguments(FeedBundles.createTypeBundle(0));
        if (feeds.size() == 0) {
            requestFeeds(-1);
        } else {
            adapter.setData(feeds);
        }
    }

    // sinceId == -1 means a fresh load that replaces the current list
    private void requestFeeds(final int sinceId) {
        NeoLog.debug("NewLookAroundFragment", "makeFeedRequest sinceId = " + sinceId);
        // Only whether sinceId equals -1 matters here: any other value switches to appending at
        // feeds.size(), and the id itself is not put into the request parameters.
        requestOffset = sinceId == -1 ? 0 : feeds.size();
        FeedListRequest request = new FeedListRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                List<Feed> list = (List<Feed>) response;
                handleFeeds(list);
            }

            public void handleFeeds(List<Feed> list) {
                // The response can arrive after the screen is gone, and then no view is touched.
                if (!isActivityAlive()) {
                    return;
                }

                // A null page means no list was produced, so the footer is marked as the end and
                // the held feeds are kept.
                if (list == null) {
                    recyclerView.setFooterTheEnd();
                    refreshLayout.setRefreshing(false);
                } else {
                    if (sinceId == -1) {
                        // Cleared only once the fresh page has arrived, so a failed refresh leaves
                        // the old list on screen.
                        feeds.clear();
                    }
                    refreshLayout.setRefreshing(false);
                    feeds.addAll(list);
                    adapter.setData(feeds);
                    showFeeds(list);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                ToastUtil.showToast(R.string.network_error);
                // The failure view is shown only when nothing is displayed; otherwise the toast
                // alone reports it and the list stays.
                if (adapter.getDataCount() == 0) {
                    loadingView.showFailed();
                }
                refreshLayout.setRefreshing(false);
                // Resetting the footer lets the user trigger load-more again after a failed page.
                recyclerView.resetFooter();
            }
        });
        request.setTag("visit_feed");
        request.execute();
    }

    public class FeedListRequest extends ApiRequest {

        public FeedListRequest(ResultCallback<List<Feed>> callback) {
            super(ApiUrls.postByVisitorOrFollowUrl(101), callback);
            RequestParams params = new RequestParams();
            params.put("page_size", 10);
            params.put("token_id",
                    AccountPrefs.getAppTokenId(XApplication.getContext()));
            // The page index is derived from how many feeds are already held with a page size of
            // 10 (none for a fresh load), so appends and clears must keep feeds in step with what
            // the server has sent.
            params.put("page_index",
                    CommonUtils.calcPageCount(requestOffset, 10));
            params.put("is_need_exif", "false");
            setParams(params);
        }

        @Override
        protected Object parseResponse(String response) {
            return fetchFeeds(response);
        }

        /**
         * Each parsed feed is tagged with the JUSTLOOK remark name passed to the parser.
         */
        protected List<Feed> fetchFeeds(String response) {
            FeedListParser parser = new FeedListParser(
                    Feed.Remark.JUSTLOOK.name());
            parser.onRawResponse(response);
            return parser.getFeeds();
        }
    }

    private void showFeeds(List<Feed> list) {
        NeoLog.debug("NewLookAroundFragment", "showFeed");
        // A page shorter than the requested size of 10 is taken as the last one: 7 items ends
        // paging, while exactly 10 keeps load-more enabled.
        if (list.size() < 10) {
            recyclerView.setFooterTheEnd();
        } else {
            recyclerView.resetFooter();
        }

        // Checks the adapter's total, not this page, so an empty appended page after earlier data
        // still hides the loading view.
        if (adapter.getDataCount() == 0) {
            loadingView.showFailedTextRes(R.string.search_no_data);
        } else {
            loadingView.hideLoading();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        NeoLog.debug("NewLookAroundFragment", "onLoadMore");
        // The last item in the adapter gives the sinceId, and because it is not -1, requestFeeds
        // appends rather than replaces.
        List<Feed> items = adapter.getDataList();
        if (items != null) {
            recyclerView.setFooterLoading();
            requestFeeds(Integer.parseInt(items.get(items.size() - 1).getFeedId()));
        }
    }

    private void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Moves the content layout back to a vertical offset of 0 over the given number of
     * milliseconds; the listener methods only defer to the adapter's defaults.
     */
    private void hideHeader(final int duration) {
        contentLayout
                .animate()
                .translationY(0)
                .setDuration(duration)
                .setInterpolator(new LinearInterpolator())
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                }).start();
    }
}
