/*
 * Shows the circles a user has joined in a pull-to-refresh list, with title and empty-state text
 * chosen by whether the "userId" extra matches the logged-in user. The first load and each
 * pull-down request from cursor 0, while load-more passes the last item's circle update time as
 * the cursor. ContestService replies through CircleRequestCallback, which parses the data, turns
 * the outcome into a Message code and sends it to the handler. The handler, created on the
 * activity's thread, is the only place circleItems changes after onCreate; the adapter reads that
 * same list, so every change is followed by notifyDataSetChanged.
 */
package cn.dradaria.neoshare.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class UserCircleListActivity extends AbstractActivity
{
	private PullToRefreshListView listView;
	private LoadingView loadingView;
	private List<CircleItem> circleItems;
	private CircleListAdapter adapter;

	private boolean isSelf = true;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null)
		{
			userId = intent.getStringExtra("userId");
			// A missing extra leaves userId null, so equals returns false and the screen treats
			// the user as someone else; isSelf stays true only when there is no intent at all.
			isSelf = LoginHelper.getUserId(this).equals(userId);
		}
		super.showBackView();
		super.setTitleText(isSelf ? getString(R.string.my_circle) : getString(R.string.ta_circle));

		setContentView(R.layout.my_join_circle_list);

		listView = (PullToRefreshListView) findViewById(R.id.join_circle_list);
		// Only pull-down is enabled at first; the handler switches to BOTH once a refresh returns
		// a full page of 10 or more items.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(refreshListener);
		listView.setOnItemClickListener(itemClickListener);

		loadingView = (LoadingView) findViewById(R.id.loading);

		circleItems = new ArrayList<CircleItem>();
		adapter = new CircleListAdapter(this, circleItems);
		listView.setAdapter(adapter);

		refreshCircleList();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{

			// The list's positions count header views, so they are subtracted to get the adapter
			// index; with one header, a click at position 1 opens item 0.
			position = position - listView.getHeaderViewsCount();
			CircleItem item = (CircleItem) adapter.getItem(position);
			if (item != null)
			{
				String circleId = item.getCircleId();
				Intent intent = new Intent(UserCircleListActivity.this, CircleDetailActivity.class);
				intent.putExtra("circle_id", circleId);
				startActivity(intent);
			}

		}
	};

	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener()
	{

		@Override
		public void onRefresh()
		{
			refreshCircleList();
		}

		// Loads the next page, starting after the last loaded item
		@Override
		public void onLoadMore()
		{
			if (LoginHelper.needLogin(XApplication.getContext()))
			{
				return;
			}
			// A cursor of 0 on an empty list makes load-more ask for the same first page as a
			// refresh.
			long tid = 0;
			if ((circleItems != null) && circleItems.size() > 0)
			{
				CircleItem lastItem = circleItems.get(circleItems.size() - 1);
				tid = lastItem.getCircle().getLastUpdateTime();
			}

			fetchCircleList(userId, tid);
		}

	};

	private void refreshCircleList()
	{
		if (LoginHelper.needLogin(XApplication.getContext()))
		{
			return;
		}

		// The full-screen spinner is shown only when nothing is listed yet, so a pull-down over
		// existing rows keeps them visible.
		if (circleItems.isEmpty())
		{
			loadingView.showLoading();
		}

		fetchCircleList(userId, 0);
	}

	private void fetchCircleList(String userId, long tid)
	{
		// Each request gets its own callback, and results reach the UI only through the handler.
		ContestService.INSTANCE.fetchJoinCircleList(userId, tid, new CircleRequestCallback());
	}

	private final class CircleRequestCallback implements RequestCallback
	{

		@Override
		public void onCancel(String path)
		{

		}

		@Override
		public void onSuccess(String data, String path)
		{
			AppLog.debug("circle", "-------->onComplete data: " + data);
			// obtainMessage sets the handler as target, so sendToTarget delivers the message
			// there; if path matches neither request constant, what stays 0 and the handler's
			// switch ignores it.
			Message msg = handler.obtainMessage();
			if (REQUEST_FETCH_REFRESH_JOIN_CIRCLE_LIST.equals(path))
			{
				CircleItemsParser response = new CircleItemsParser();
				response.onRawResponse(data);
				// Only result code 1 counts as success; any other code is reported as a failure
				// with no items.
				if (response.getResultCode() == 1)
				{
					msg.what = HANDLE_REFRESH_CIRCLE_LIST_SUCCESS;
					msg.obj = response.getItems();
				} else
				{
					msg.what = HANDLE_REFRESH_CIRCLE_LIST_FAILED;
				}

			} else if (REQUEST_FETCH_LOADMORE_JOIN_CIRCLE_LIST.equals(path))
			{
				CircleItemsParser response = new CircleItemsParser();
				response.onRawResponse(data);
				if (response.getResultCode() == 1)
				{
					msg.what = HANDLE_LOADMORE_CIRCLE_LIST_SUCCESS;
					msg.obj = response.getItems();
				} else
				{
					msg.what = HANDLE_LOADMORE_CIRCLE_LIST_FAILED;
				}
			}

			msg.sendToTarget();

		}

		@Override
		public void onError(ServiceError error, String path)
		{

			AppLog.debug("circle", "-------->onError: " + path);
			Message msg = handler.obtainMessage();
			if (REQUEST_FETCH_REFRESH_JOIN_CIRCLE_LIST.equals(path))
			{
				msg.what = HANDLE_REFRESH_CIRCLE_LIST_FAILED;
			} else if (REQUEST_FETCH_LOADMORE_JOIN_CIRCLE_LIST.equals(path))
			{
				msg.what = HANDLE_LOADMORE_CIRCLE_LIST_FAILED;
			}
			msg.sendToTarget();

		}

	}

	/**
	 * The callback compares the reply path with these two strings to tell refresh replies from
	 * load-more replies.
	 */
	private final static String REQUEST_FETCH_REFRESH_JOIN_CIRCLE_LIST = "fetch_refresh_join_circle_list";

	private final static String REQUEST_FETCH_LOADMORE_JOIN_CIRCLE_LIST = "fetch_loadmore_join_circle_list";

	// Message codes posted from the request callback to the UI handler
	private final static int HANDLE_REFRESH_CIRCLE_LIST_SUCCESS = 2;
	private final static int HANDLE_REFRESH_CIRCLE_LIST_FAILED = 1;
	private final static int HANDLE_LOADMORE_CIRCLE_LIST_SUCCESS = 4;
	private final static int HANDLE_LOADMORE_CIRCLE_LIST_FAILED = 3;

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HANDLE_REFRESH_CIRCLE_LIST_SUCCESS:
				{
					// A successful refresh replaces the whole list, and its size picks the list
					// mode: 0 items shows the empty tip, 7 items marks no more data, and 10
					// enables load-more.
					ArrayList<CircleItem> circlesList = null;
					listView.onRefreshComplete();
					loadingView.hide();
					if (msg.obj != null)
					{
						circlesList = (ArrayList<CircleItem>) msg.obj;

						if (circlesList != null)
						{
							circleItems.clear();
							circleItems.addAll(circlesList);
							int size = circleItems.size();
							if (size == 0)
							{
								listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								loadingView.showEmptyTip(isSelf ? R.string.me_join_no_circle : R.string.ta_join_no_circle);
							} else
							{
								if (size < 10)
								{
									listView.setNoMoreData();
								} else
								{
									listView.setMode(PullToRefreshBase.Mode.BOTH);
								}
							}
							// The list jumps back to the top because its content was just
							// replaced.
							listView.setSelection(0);
							adapter.notifyDataSetChanged();
						}
					}

					// Also covers a null payload, when the old list was kept and it was empty.
					if (circleItems.size() == 0)
					{
						loadingView.showEmptyTip(isSelf ? R.string.me_join_no_circle : R.string.ta_join_no_circle);
					}

				}
					break;
				case HANDLE_REFRESH_CIRCLE_LIST_FAILED:
					listView.onRefreshComplete();
					// Existing rows stay on a failed refresh; the network-error view appears only
					// when there is nothing to show.
					if (circleItems.size() == 0)
					{
						loadingView.setTipImage(R.drawable.net_error);
						loadingView.showFailedText(XApplication.getXResource().getString(R.string.detail_network_error));
					}
					break;
				case HANDLE_LOADMORE_CIRCLE_LIST_SUCCESS:
				{
					listView.onRefreshComplete();
					ArrayList<CircleItem> list = null;
					if (msg.obj != null)
					{
						list = (ArrayList<CircleItem>) msg.obj;
						// An empty page, or one under 10 items, ends paging; a null payload only
						// stops the refresh indicator.
						if (list != null && list.size() > 0)
						{
							circleItems.addAll(list);
							if (list.size() < 10)
							{
								listView.setNoMoreData();
							}
							adapter.notifyDataSetChanged();
						} else
						{
							listView.setNoMoreData();
						}
					}

					break;
				}
				case HANDLE_LOADMORE_CIRCLE_LIST_FAILED:
					listView.onRefreshComplete();
					// With fewer than 10 items, load-more is turned off and only pull-down stays;
					// otherwise the footer is just reset so the user can try again.
					if (circleItems.size() < 10)
					{
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else
					{
						listView.finishLoadMore();
					}

					break;
			}
		}

	};

	/**
	 * Holds the activity's circleItems reference rather than a copy, so it shows whatever the
	 * handler last put there.
	 */
	private final class CircleListAdapter extends BaseAdapter
	{
		private List<CircleItem> items;
		private LayoutInflater inflater;
		private int creatorIcon = R.drawable.circle_creator;
		private int masterIcon = R.drawable.circle_master;
		private Context context;

		public CircleListAdapter(Context context, List<CircleItem> items)
		{
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			// Item ids are positions, so they are not stable when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// New rows are inflated once and cache their child views in a tag holder; recycled
			// rows reuse it.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.join_circle_list_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.circle_name);
				holder.memberView = (TextView) convertView.findViewById(R.id.circle_member);
				holder.topicView = (TextView) convertView.findViewById(R.id.circle_topic);
				holder.roleView = (ImageView) convertView.findViewById(R.id.circle_role);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			CircleItem item = items.get(position);
			holder.nameView.setText(item.getCircleName());
			holder.memberView.setText(XApplication.getXResource().getString(R.string.circle_members_num,
					AppUtils.formatCount(item.getTotalUserCount())));
			holder.topicView.setText(XApplication.getXResource().getString(R.string.circle_topics_num,
					AppUtils.formatCount(item.getTotalTopicCount())));
			// Owner takes priority over admin; plain members get GONE so a recycled row does not
			// keep a badge from an earlier item.
			if (item.getUser().isOwner())
			{
				holder.roleView.setVisibility(View.VISIBLE);
				holder.roleView.setImageResource(creatorIcon);
			} else if (item.getUser().isAdmin())
			{
				holder.roleView.setVisibility(View.VISIBLE);
				holder.roleView.setImageResource(masterIcon);
			} else
			{
				holder.roleView.setVisibility(View.GONE);
			}

			return convertView;
		}

		private final class ViewHolder
		{
			public TextView nameView;
			public TextView memberView;
			public TextView topicView;
			public ImageView roleView;

		}
	}
}
