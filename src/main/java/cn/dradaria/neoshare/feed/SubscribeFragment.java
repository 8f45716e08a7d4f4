/*
 * Shows a paged list of labels fetched from CircleService in a pull-to-refresh list, with a
 * loading view and an empty view. onCreateView builds the view once, registers a broadcast
 * receiver and calls requestFeed, which picks the page from loadType. requestListener parses a
 * success, or passes null on error, and posts message 1 to handler. The handler replaces or
 * appends to feedItems, sets the pull mode, drops contest types 3 to 7 when tag is "hot_tag", and
 * updates the adapter. A subscription-change broadcast only sets a flag, and onResume turns that
 * flag into a refresh.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.feed.model.Feed;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.label.LabelListAdapter;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.LabelListParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MessageSender;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;

public class SubscribeFragment extends FirstpageBaseFragment {

	/**
	 * Decides two things: whether a response replaces or extends feedItems, and whether
	 * requestFeed asks for page 1 or the next page.
	 */
	private enum LoadType {
		reload, loadMore
	}

	private LabelListAdapter adapter;
	private String tag;
	private PullToRefreshListView refreshListView;
	private LoadingView loadingView;
	/**
	 * The list the adapter shows. It is created in onCreate, so it must exist before onCreateView
	 * hands it to the adapter.
	 */
	private ArrayList<ILabel> feedItems;
	/**
	 * Counts items as received, before the type filter, so paging follows the server's count.
	 * Example: two full pages with three contests dropped leave 17 items but a count of 20.
	 */
	private int fetchedCount = 0;
	private View rootView;
	private LoadType loadType = LoadType.reload;
	/**
	 * Each callback sets loadType before calling requestFeed, because requestFeed reads it for the
	 * page and the handler reads it again when the response arrives.
	 */
	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
		@Override
		public final void onRefresh() {
			loadType = LoadType.reload;
			if (emptyView.isShown()) {
				emptyView.setVisibility(View.GONE);
			}
			requestFeed();
		}

		@Override
		public final void onLoadMore() {
			loadType = LoadType.loadMore;
			requestFeed();
		}
	};
	/**
	 * Both outcomes post message 1 to handler, with null on error, so all list and view updates
	 * happen in handleMessage. Responses whose tag differs from the request tag are ignored.
	 */
	ServiceCallback requestListener = new ServiceCallback() {
		@Override
		public final void onError(ServiceError error,
				String tag) {
			if ("request_neolabel_list".equals(tag)) {
				MessageSender.send(SubscribeFragment.this.handler, 1, null);
			}
		}

		@Override
		public final void onSuccess(String response,
				String tag) {
			if ("request_neolabel_list".equals(tag)) {
				// The parser gets the fragment's tag, which onCreate sets to "hot_tag".
				JsonBaseParser parser = new LabelListParser(
						SubscribeFragment.this.tag);
				parser.onRawResponse(response);
				MessageSender.send(SubscribeFragment.this.handler, 1,
						parser.getParsedResult());
			}
		}
	};

	private View emptyView;
	private Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				ArrayList<ILabel> labels = (ArrayList<ILabel>) msg.obj;
				// The pull indicator is stopped first, whatever the outcome.
				refreshListView.onRefreshComplete();
				// A null list is a failed request. The user sees a toast if items are already on
				// screen, or the failed state of the loading view otherwise.
				if (labels == null) {
					if (SubscribeFragment.this.feedItems != null
							&& SubscribeFragment.this.feedItems.size() != 0) {
						ToastUtil.show(R.string.detail_network_error);
					} else {
						SubscribeFragment.this.loadingView.showLoadFailed();
					}
					// With fewer than 10 items, only pull-from-start stays enabled. With more, a
					// failed load-more is reported to the list footer.
					if (SubscribeFragment.this.feedItems.size() < 10) {
						SubscribeFragment.this.refreshListView
								.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else if (SubscribeFragment.this.loadType == LoadType.loadMore) {
						SubscribeFragment.this.refreshListView.onLoadMoreFailed();
					}
				} else {
					if (labels != null) {
						// A reload clears both the list and the count, so page 1 replaces the old
						// content instead of adding to it.
						if (SubscribeFragment.this.loadType == LoadType.reload) {
							SubscribeFragment.this.feedItems.clear();
							SubscribeFragment.this.fetchedCount = 0;
						}
						Iterator<ILabel> iterator = labels
								.iterator();
						while (iterator.hasNext())
							SubscribeFragment.this.feedItems.add(iterator
									.next());
						SubscribeFragment.this.fetchedCount += labels.size();
						// A page shorter than 10 is taken as the last one: load-more is turned off
						// and "no more data" is shown. Example: a page of 7 gives PULL_FROM_START,
						// while a page of 10 gives BOTH.
						if (labels.size() < 10) {
							SubscribeFragment.this.refreshListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							SubscribeFragment.this.refreshListView.onNoMoreData();
						} else {
							SubscribeFragment.this.refreshListView
									.setMode(PullToRefreshBase.Mode.BOTH);
						}
					} else {
						if (SubscribeFragment.this.feedItems.size() < 10) {
							SubscribeFragment.this.refreshListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else if (SubscribeFragment.this.loadType == LoadType.loadMore) {
							SubscribeFragment.this.refreshListView.onLoadMoreFailed();
						}

					}
					// drop items of types 3 to 7
					if ("hot_tag".equals(SubscribeFragment.this.tag)
							&& SubscribeFragment.this.feedItems != null) {
						int size = SubscribeFragment.this.feedItems.size();
						// Going back one step after each removal keeps the element that shifted
						// into slot i from being skipped. For example, removing at i=2 makes the
						// old item 3 the new item 2, which is checked next. Only contests carry
						// these types; the labels that the hot_tag parser gives are kept.
						for (int i = 0; i < size; i++) {
							if (!(SubscribeFragment.this.feedItems.get(i) instanceof Contest)) {
								continue;
							}
							Contest k = (Contest) SubscribeFragment.this.feedItems
									.get(i);
							if (k.getType() == 3 || k.getType() == 4 || k.getType() == 5
									|| k.getType() == 6 || k.getType() == 7) {
								SubscribeFragment.this.feedItems.remove(i);
								size--;
								i--;
							}
						}
					}
					// The adapter is updated after filtering, so removed contests are never shown.
					adapter.updateLabels(feedItems);
					// If nothing is left after filtering, the empty view appears and only
					// pull-to-refresh stays available.
					if (feedItems.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					loadingView.loadingComplete();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The receiver only sets a flag; the refresh itself waits until onResume.
	 */
	private BroadcastReceiver subscribeReceiver = new BroadcastReceiver() {
		public final void onReceive(Context context,
				Intent intent) {
			if (("cn.dradaria.neoshare.label.subscribe_changed"
					.equals(intent.getAction()))
					&& (!subscribeChanged))
				subscribeChanged = true;
		}
	};

	private boolean subscribeChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedItems = new ArrayList<ILabel>();
		// tag is assigned only here, so the hot_tag filter and the adapter's tag use this value.
		tag = "hot_tag";
	}

	public static SubscribeFragment newInstance() {
		SubscribeFragment fragment = new SubscribeFragment();
		final Bundle arguments = new Bundle();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setRefreshIndex(1);
		// The view is inflated once and reused on later calls. A reused root is detached from its
		// old parent first, because Android rejects adding a view that still has a parent.
		if (rootView == null) {
			View view = inflater.inflate(R.layout.subscribe_for_first_page,
					container, false);
			refreshListView = (PullToRefreshListView) view
					.findViewById(R.id.hot_label_list_view);
			int dimen = XApplication.getContext().getResources()
					.getDimensionPixelSize(R.dimen.dimen_144);
			refreshListView.setTopOffset(dimen);
			loadingView = (LoadingView) view.findViewById(R.id.hot_label_load);
			adapter = new LabelListAdapter(getActivity(), tag, feedItems, "subscribe");
			rootView = view;
		}
		if (rootView.getParent() != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		// Pulling stays disabled until the first response sets a mode. loadType is reset so the
		// first request asks for page 1.
		refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		refreshListView.setAdapter(adapter);
		refreshListView.setOnRefreshListener(refreshListener);
		refreshListView.setOnScrollListener(scrollListener);
		loadType = LoadType.reload;
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startLoading();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.dradaria.neoshare.label.subscribe_changed");
		// Registered on each onCreateView and unregistered in onDestroyView, which keeps the two
		// calls paired.
		getActivity().registerReceiver(subscribeReceiver, intentFilter);

		emptyView = rootView.findViewById(R.id.feedlist_empty);
		((TextView) rootView.findViewById(R.id.tv_no_content_tip))
				.setText(R.string.no_subscribe_tips);
		// The empty view's button opens the label list activity with type "hot_tag".
		emptyView.findViewById(R.id.add_recommend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(XApplication.getContext(),
								NeoLabelListActivity.class);
						intent.putExtra("neo_label_type", "hot_tag");
						startActivity(intent);

					}
				});
		requestFeed();
		return rootView;
	}

	private void requestFeed() {
		// A reload always asks for page 1. A load-more derives the page from the count of items
		// fetched before filtering, at 10 per page.
		int page = loadType == LoadType.reload ? 1 : CommonUtils.getPageIndex(
				fetchedCount, 10);
		// The response comes back through requestListener under this tag, which both of its
		// callbacks check.
		CircleService.INSTANCE.requestLabelList(getActivity(), "request_neolabel_list",
				requestListener, page);

	}

	@Override
	public final void refresh() {
		AppLog.debug("SubscribeFragment", "SubscribeFragment--->setRefresh");
		refreshListView.setRefreshing();
	}

	@Override
	public void onResume() {
		// The flag is cleared before refreshing, so one broadcast leads to one refresh.
		if (subscribeChanged) {
			subscribeChanged = false;
			refresh();
		}
		super.onResume();
	}

	public void onDestroyView() {
		AppLog.debug("SubscribeFragment", "onDestroyView");
		// Matches the registerReceiver call in onCreateView.
		getActivity().unregisterReceiver(subscribeReceiver);
		super.onDestroyView();
	}
}
