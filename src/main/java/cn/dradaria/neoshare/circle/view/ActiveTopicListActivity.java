/*
 * Shows a pull-to-refresh, paged list of active topics driven by ActiveTopicsPresenterImpl, which
 * answers through showTopics, appendTopics, onError and showCircles. Pull-to-refresh calls
 * presenter.refresh. Reaching the list end calls loadTopics with the adapter's last topic id and
 * title as the cursor for the next page. A page of exactly 10 topics means more may follow, and
 * any other size marks the end. Once circles arrive, a next button appears, and tapping it passes
 * the circle list on to FetchedActiveTopicListActivity.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.adpater.ActiveTopicListAdapter;
import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.presenter.ActiveTopicsContract;
import cn.dradaria.neoshare.circle.presenter.ActiveTopicsPresenterImpl;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.ScrollTitleBinder;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ActiveTopicListActivity extends AbstractActivity
        implements ActiveTopicsContract.ActiveTopicsView, PullRefreshLayout.OnRefreshListener, NeoRecyclerView.OnEndReachedListener {
    private static final String TAG = ActiveTopicListActivity.class.getSimpleName();

    private PullRefreshLayout refreshLayout;
    private NeoRecyclerView recyclerView;

    /**
     * Null until showCircles runs; onNextClick does nothing until then.
     */
    private ArrayList<CircleItem> circleItems;
    private ActiveTopicListAdapter adapter;

    private ActiveTopicsContract.ActiveTopicsPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());

        super.onCreate(savedInstanceState);
        initViews();

        // Shows the refresh indicator, then creates the presenter and asks it for the circle list.
        refreshLayout.refresh();
        setPresenter(new ActiveTopicsPresenterImpl(this));
        if (presenter != null) {
            presenter.loadCircles();
        }

        ReYunTracker.trackActiveTopicListView(getContext());
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        setContentView(R.layout.activity_active_topic);
        showBackView();

        refreshLayout = (PullRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (NeoRecyclerView) findViewById(R.id.recycler_view);

        adapter = new ActiveTopicListAdapter(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(this);

        ScrollTitleBinder.setupScrollTitle(this, R.string.active_topic, recyclerView);
    }

    /**
     * Passes the circle list as a parcelable array list under "circle_items".
     */
    @Override
    protected void onNextClick() {
        if (circleItems != null) {
            Intent intent = new Intent(this, FetchedActiveTopicListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("circle_items", circleItems);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(ActiveTopicsContract.ActiveTopicsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onRefresh() {
        presenter.refresh();
    }

    /**
     * Always stops the refresh indicator. A null or empty result leaves the current list and
     * footer untouched. Otherwise it replaces the data: 7 topics set the end footer, while exactly
     * 10 hide the footer so reaching the end can fetch more.
     */
    @Override
    public void showTopics(List<ActiveTopic> topics) {
        refreshLayout.setRefreshing(false);

        if (topics == null || topics.size() == 0) {
            return;
        }

        adapter.setData(topics);

        if (topics.size() != 10) {
            recyclerView.setFooterTheEnd();
        } else {
            recyclerView.hideFooter();
        }
    }

    /**
     * Same page-size rule as showTopics, except that an empty or null page is treated as the end
     * of the list.
     */
    @Override
    public void appendTopics(List<ActiveTopic> topics) {
        refreshLayout.setRefreshing(false);

        if (topics == null || topics.size() == 0) {
            recyclerView.setFooterTheEnd();
            return;
        }

        adapter.addData(topics);

        if (topics.size() != 10) {
            recyclerView.setFooterTheEnd();
        } else {
            recyclerView.hideFooter();
        }
    }

    /**
     * Used for both refresh and load-more failures: the footer shows the network error and a toast
     * is shown.
     */
    @Override
    public void onError() {
        refreshLayout.setRefreshing(false);

        recyclerView.setFooterNetWorkError();
        ToastUtil.showToast(R.string.network_error);
    }

    /**
     * Shows the next button. The cast requires the presenter to pass an ArrayList, or it throws
     * ClassCastException.
     */
    @Override
    public void showCircles(List<CircleItem> circleItems) {
        showNext3View(R.string.fetch);
        this.circleItems = (ArrayList<CircleItem>) circleItems;
    }

    /**
     * The footer switches to loading before the request. The adapter's last topic id and title
     * tell the presenter where the next page starts.
     */
    @Override
    public void onLoadMore() {
        NeoLog.debug(TAG, "Volley --- onLoadMore");
        recyclerView.setFooterLoading();
        presenter.loadTopics(adapter.getLastTopicId(), adapter.getLastTopicTitle());
    }

    /**
     * The lifecycle overrides below only add ActivityInfo trace calls around the superclass calls.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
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
