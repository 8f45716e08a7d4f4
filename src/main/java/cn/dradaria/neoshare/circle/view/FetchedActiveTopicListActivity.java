/*
 * Shows a list of fetched active topics with pull-to-refresh, and opens a rule screen from the
 * title bar's next button. onCreate first takes circle items from the intent, or starts a network
 * request for them when the intent has none. It then builds the views and a TopicListPresenter,
 * which fetches topics, and finally starts the refresh layout's automatic refresh. The presenter
 * reports back through showTopics, showEmpty or showError, and each of these stops the refresh
 * spinner. The lifecycle overrides wrap each framework call in ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.adpater.FetchedActiveTopicListAdapter;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.circle.presenter.TopicListContract;
import cn.dradaria.neoshare.circle.presenter.TopicListPresenter;
import cn.dradaria.neoshare.network.circle.CircleListRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.ScrollTitleBinder;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class FetchedActiveTopicListActivity extends AbstractActivity implements
  TopicListContract.View2, PullRefreshLayout.OnRefreshListener, NeoRecyclerView.OnEndReachedListener {
	private PullRefreshLayout refreshLayout;
	private NeoRecyclerView recyclerView;
	private LinearLayout emptyView;
	private FetchedActiveTopicListAdapter adapter;
	private TopicListContract.Presenter presenter;
	/**
	 * Set from the intent in onCreate or later by the network callback; in both cases the items
	 * are given to the adapter once it exists.
	 */
	private ArrayList<CircleItem> circleItems;

	@Override
	public boolean isAttached() {
		return isCommittable();
	}

	@Override
	public void setPresenter(TopicListContract.Presenter presenter) {
		this.presenter = presenter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		loadCircleItems();
		initViews();
		refreshLayout.autoRefresh();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	private void loadCircleItems() {
		// The intent must carry an extras bundle, otherwise getExtras() returns null and this
		// throws; only the "circle_items" entry may be absent.
		circleItems = getIntent().getExtras().getParcelableArrayList("circle_items");
		
		if (circleItems == null) {
			// The request starts before initViews creates the adapter, so both orders are covered:
			// initViews uses items already loaded, and the callback sets items on an adapter that
			// already exists.
			CircleListRequest request = new CircleListRequest(
				new ResultCallback() {

					@Override
					public void onSuccess(Object result) {
						onCircleItemsLoaded((List) result);
					}

					public void onCircleItemsLoaded(List<CircleItem> circles) {
						// A null or empty result leaves circleItems null, so the adapter gets no
						// circle items from this request.
						if (circles != null && !circles.isEmpty()) {
							// The cast requires the request to deliver an ArrayList; any other
							// List type throws ClassCastException here.
							circleItems = (ArrayList<CircleItem>) circles;
							if (adapter != null) {
								adapter.setCircleItems(circleItems);
							}
						}
					}

					@Override
					public void onFail(NetworkException e) {
						;
					}
				});
			
			request.execute();
		}
	}
	
	private void initViews() {
		setContentView(R.layout.activity_active_topic);
		// Adds the title bar's next button with the rule label; onNextClick handles taps on it.
		showNext3View(R.string.rule);
		showBackView();
		
		refreshLayout = (PullRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		
		emptyView = (LinearLayout) findViewById(R.id.empty_active_topic);
		recyclerView = (NeoRecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setOnLoadMoreListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new FetchedActiveTopicListAdapter(this);
		if (circleItems != null) {
			adapter.setCircleItems(circleItems);
		}
		
		recyclerView.setAdapter(adapter);
		// The presenter must be set before autoRefresh in onCreate, because onRefresh calls
		// presenter.fetchTopics().
		setPresenter(new TopicListPresenter(this));
		presenter.fetchTopics();
		ScrollTitleBinder.setupScrollTitle(this, R.string.fetch_topic, recyclerView);
	}
	
	@Override
	protected void onNextClick() {
		startActivity(new Intent(this, ActiveTopicFetchedRuleActivity.class));
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void showError() {
		refreshLayout.setRefreshing(false);
		// The empty view is hidden on error; the footer error appears only when the adapter
		// already holds data, so a failed first load shows just the toast.
		emptyView.setVisibility(View.GONE);
		ToastUtil.showToast(R.string.network_error);
		if (adapter.getDataCount() > 0) {
			recyclerView.setFooterNetWorkError();
		}
	}

	@Override
	public void showTopics(List<FetchedActiveTopic> list) {
		refreshLayout.setRefreshing(false);
		emptyView.setVisibility(View.GONE);
		adapter.setData(list);
		// Each result replaces the adapter data and marks the footer as the end, so every
		// delivered list is treated as complete.
		recyclerView.setFooterTheEnd();
	}

	@Override
	public void showEmpty() {
		refreshLayout.setRefreshing(false);
		// The adapter data is not cleared here; the empty view is only made visible.
		emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unlike the lifecycle hooks below, the presenter is notified after the superclass has
		// run.
		presenter.onUpdate();
	}

	@Override
	public void onRefresh() {
		presenter.fetchTopics();
	}
	
	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}
	
	@Override
	public void onPause() {
		// Each trace hook pairs a call before the superclass method with, where present, a closing
		// call after it.
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}
	
	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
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
