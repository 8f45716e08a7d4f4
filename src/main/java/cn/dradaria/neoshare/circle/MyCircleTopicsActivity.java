/*
 * Lists circle topics from CircleTopicsLoader in a recycler view, with pull-to-refresh and
 * end-of-list loading. The adapter wraps the list returned by getTopics(), and the loader reports
 * back through onTopicsLoaded or onTopicsLoadFailed. Those callbacks reset the footer and refresh
 * spinner, choose the empty, end or failure state, and redraw. Both refresh and loadMore call
 * load(boolean); when it returns false, the footer is reset at once instead of waiting for a
 * callback.
 */
package cn.dradaria.neoshare.circle;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

public class MyCircleTopicsActivity extends AbstractActivity implements CircleTopicsLoader.CircleTopicsListener {
    static final String TAG = MyCircleTopicsActivity.class.getSimpleName();
    private CircleTopicsLoader topicLoader;
    private PullRefreshLayout refreshLayout;
    private NeoRecyclerView recyclerView;
    private MyCircleTopicsAdapter adapter;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.circle_my_topics_activity);
        setTitleText(R.string.my_joined_topic);
        showBackView();
        refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
        recyclerView = (NeoRecyclerView) findViewById(R.id.neo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                AppLog.v(TAG, "onLoadMore");
                loadMore();
            }
        });

        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        topicLoader = new CircleTopicsLoader(this);
        // The adapter keeps the list object returned by getTopics and is never handed another, so
        // notifyDataSetChanged in the callbacks redraws from that same list.
        adapter = new MyCircleTopicsAdapter(this, topicLoader.getTopics());
        recyclerView.setAdapter(adapter);
        recyclerView.setFooterNormal();
        loadingView = (LoadingView) findViewById(R.id.active_loading);
        refresh();

    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
    }

    public void refresh() {
        if (adapter != null) {
            AppLog.v(TAG, "refresh,data count=" + adapter.getItemCount());
            if (adapter.getItemCount() == 0)
                loadingView.showLoading();
            // true asks the loader for a refresh; loadMore passes false.
            if (!topicLoader.load(true)) {
                recyclerView.setFooterNormal();
            }
        }
    }

    public void loadMore() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0)
                loadingView.showLoading();
            recyclerView.setFooterLoading();
            if (!topicLoader.load(false)) {
                recyclerView.setFooterNormal();
            }
        }
    }

    /**
     * size is the number of topics in the page just loaded, and fewer than 10 is treated as the
     * last page. With 4 new topics and rows already present, the footer shows the end. With 0
     * topics and no rows, the empty tip appears instead.
     */
    @Override
    public void onTopicsLoaded(int size) {
        AppLog.d("ct", "ct-->TOPIC LIST SUCCESS");
        recyclerView.setFooterNormal();
        refreshLayout.setRefreshing(false);
        if (loadingView.isShown())
            loadingView.dismiss();
        if (size < 10) {
            if (adapter.getItemCount() != 0) {
                recyclerView.setFooterTheEnd();
            } else {
                if (size == 0 && adapter != null && adapter.getItemCount() == 0)
                    loadingView.showEmpty(R.string.circle_no_topic_tip);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTopicsLoadFailed(String action, String errorCode) {
        AppLog.d("ct", "ct-->TOPIC LIST FAILED action:" + action);
        AppLog.d("ct", "ct-->TOPIC LIST FAILED mAdapter.getCount():" + adapter.getItemCount());
        // The full-screen failure view appears only when a refresh fails with nothing listed;
        // failed load-mores keep the current rows.
        if (CircleTopicsLoader.LoadAction.REFRESHING.name().equals(action)) {
            if (adapter.getItemCount() == 0) {
                loadingView.showFailed(XApplication.getContext().getString(R.string.detail_network_error));
            }
        }
        recyclerView.setFooterNormal();
        refreshLayout.setRefreshing(false);
        // Error code "1001" is handed to the session-error handler instead of showing a network
        // toast.
        if ("1001".equals(errorCode)) {
            CommonUtils.handleSessionError(XApplication.getContext(), "getTopicList");
        } else {
            ToastUtil.show(R.string.network_error);
        }

    }
}
