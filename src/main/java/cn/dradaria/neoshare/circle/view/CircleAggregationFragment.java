/*
 * Shows a pull-to-refresh list of CircleItem entries for the aggregation id passed in the
 * arguments. createContentView builds the list and an adapter over the shared items list, then
 * loadData fetches the first page of 10. Pulling from the start calls loadData again, and pulling
 * from the end calls loadMore, which asks for the next 10 using the last item's update time.
 * applyRefreshResult replaces the items and appendItems adds to them. The list mode switches
 * between PULL_FROM_START and BOTH, so load-more is offered only after a full page.
 * getScrollableView exposes the list to ScrollableLayoutHelper.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.circle.adpater.CircleAdapter;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.network.circle.FeedPageRequest;
import cn.dradaria.neoshare.network.circle.FeedPageRequest2;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayoutHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CircleAggregationFragment extends NeoBaseFragment implements
		ScrollableLayoutHelper.ScrollableChild {

	private PullToRefreshListView listView;
	private CircleAdapter adapter;
	/**
	 * The adapter is built over this same list, so the screen updates by changing the list and
	 * then calling notifyDataSetChanged. It stays null until createContentView runs, and every
	 * load method relies on it.
	 */
	private List<CircleItem> items;

	// 无限下拉
	private long lastId = 0;

	private LoadingView loadingView;
	private String aggregationId;

	/**
	 * The id is stored under the key that onCreate reads back. The fragment must therefore be
	 * built here and not with the bare constructor, which would leave getArguments() null.
	 */
	public static CircleAggregationFragment newInstance(String aggregationId) {
		CircleAggregationFragment fragment = new CircleAggregationFragment();
		Bundle bundle = new Bundle();
		bundle.putString("circle_aggregation_id", aggregationId);
		fragment.setArguments(bundle);
		LogUtil2.logErrorTag("circle", "newInstance");
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aggregationId = getArguments().getString("circle_aggregation_id");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.circle_aggregation_fragment, null);
		listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
		// Only pull-down refresh is on at first; applyRefreshResult turns on pulling from the end
		// once at least 10 items are shown.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(refreshListener);
		loadingView = (LoadingView) view.findViewById(R.id.loading_view);
		items = new ArrayList<CircleItem>();
		adapter = new CircleAdapter(getContext(), items);
		listView.setAdapter(adapter);

		loadData();
		return view;
	}

	private void loadData() {
		// The full-screen spinner shows only when the list is empty, so a pull-to-refresh over
		// existing items keeps them visible.
		if (items.isEmpty()) {
			loadingView.showLoading();
		}
		// An id of "-1" uses FeedPageRequest2, which is not given the aggregation id; any other id
		// goes to FeedPageRequest with it. Both ask for 10 items from 0.
		if ("-1".equals(aggregationId)) {
			ApiRequest<Map<String, Object>> request = new FeedPageRequest2(10,
					0, new ResultCallback() {

						@Override
						public void onSuccess(Object response) {
							Map<String, Object> map = (Map<String, Object>) response;
							handleResponse(map);
						}

						@SuppressWarnings("unchecked")
						public void handleResponse(Map<String, Object> map) {
							String code = (String) map.get("code");
							// Only a code string equal to "1" counts as success; a missing or
							// different code takes the same path as a network failure.
							if (String.valueOf(1).equals(code)) {
								applyRefreshResult((List<CircleItem>) map
										.get("data"));
							} else {
								onRefreshFailed();
							}
						}

						@Override
						public void onFail(NetworkException t) {
							onRefreshFailed();
						}

					});

			request.setTag("request_refresh");
			request.execute();
		} else {
			ApiRequest<Map<String, Object>> request = new FeedPageRequest(10, 0,
					aggregationId, new ResultCallback() {

						@Override
						public void onSuccess(Object response) {
							Map<String, Object> map = (Map<String, Object>) response;
							handleResponse(map);
						}

						@SuppressWarnings("unchecked")
						public void handleResponse(Map<String, Object> map) {
							String code = (String) map.get("code");
							if (String.valueOf(1).equals(code)) {
								applyRefreshResult((List<CircleItem>) map
										.get("data"));
							} else {
								onRefreshFailed();
							}
						}

						@Override
						public void onFail(NetworkException t) {
							onRefreshFailed();
						}

					});

			request.setTag("request_refresh");
			request.execute();
		}
	}

	private void loadMore() {
		// The next page is keyed on the last shown item's circle update time. For example, if that
		// item's time is 1500, the request is sent with 1500. With an empty list, the previous
		// lastId (initially 0) is reused.
		if (items != null && items.size() > 0) {
			lastId = items.get(items.size() - 1).getCircle().getLastUpdateTime();
		}
		if ("-1".equals(aggregationId)) {
			ApiRequest<Map<String, Object>> request = new FeedPageRequest2(10,
					lastId, new ResultCallback() {

						@Override
						public void onSuccess(Object response) {
							Map<String, Object> map = (Map<String, Object>) response;
							handleResponse(map);
						}

						@SuppressWarnings("unchecked")
						public void handleResponse(Map<String, Object> map) {

							String code = (String) map.get("code");
							if (String.valueOf(1).equals(code)) {

								appendItems((List<CircleItem>) map.get("data"));
							} else {
								onLoadMoreFailed();
							}
						}

						@Override
						public void onFail(NetworkException t) {
							onLoadMoreFailed();
						}

					});

			request.setTag("request_load_more");
			request.execute();
		} else {
			ApiRequest<Map<String, Object>> request = new FeedPageRequest(10, lastId,
					aggregationId, new ResultCallback() {

						@Override
						public void onSuccess(Object response) {
							Map<String, Object> map = (Map<String, Object>) response;
							handleResponse(map);
						}

						@SuppressWarnings("unchecked")
						public void handleResponse(Map<String, Object> map) {

							String code = (String) map.get("code");
							if (String.valueOf(1).equals(code)) {

								appendItems((List<CircleItem>) map.get("data"));
							} else {
								onLoadMoreFailed();
							}
						}

						@Override
						public void onFail(NetworkException t) {
							onLoadMoreFailed();
						}

					});

			request.setTag("request_load_more");
			request.execute();
		}
	}

	/**
	 * Pulling from the start reloads the first page; pulling from the end, possible only in BOTH
	 * mode, fetches the next page.
	 */
	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

		@Override
		public void onRefresh() {
			loadData();
		}

		@Override
		public void onLoadMore() {
			loadMore();
		}
	};

	private void applyRefreshResult(List<CircleItem> result) {
		loadingView.hideLoading();
		listView.postRefreshComplete();
		// A null or empty result leaves the earlier items in place, so a refresh that returns
		// nothing does not blank a filled list.
		if (result != null && !result.isEmpty()) {
			items.clear();
			items.addAll(result);
		}

		if (items.isEmpty()) {
			loadingView.showFailedTextRes(R.string.no_circle);
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else if(items.size()<10){
			listView.postNoMoreData();
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * On failure the items are kept. The failed view replaces the list only when nothing was
	 * loaded; otherwise only a toast appears.
	 */
	private void onRefreshFailed() {
		listView.postRefreshComplete();

		if (items.isEmpty()) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			loadingView.showFailed();
		} else {
			ToastUtil.showToast(R.string.detail_network_error);
		}
	}

	/**
	 * A null, empty or short page (e.g. 4 items) marks the end, so the footer shows no more data.
	 */
	private void appendItems(List<CircleItem> result) {
		listView.postRefreshComplete();
		if (result != null) {
			if (!result.isEmpty()) {
				items.addAll(result);
				if (result.size() < 10) {
					listView.postNoMoreData();
				}
			} else {
				listView.postNoMoreData();
			}
		} else {
			listView.postNoMoreData();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The items are kept, and the footer is put into its no-more state through
	 * postFooterNoMoreState.
	 */
	private void onLoadMoreFailed() {
		listView.postRefreshComplete();
		ToastUtil.showToast(R.string.detail_network_error);
		listView.postFooterNoMoreState();
	}

	/**
	 * Returns the list as the scrollable child; it is null until createContentView has run.
	 */
	@Override
	public View getScrollableView() {
		return listView;
	}

}
