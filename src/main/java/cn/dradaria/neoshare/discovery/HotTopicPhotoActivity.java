/*
 * Shows the photo feed of one hot topic, taken from the "topic_id" and "topic_name" extras, in a
 * pull-to-refresh list and lets a logged-in user open the image grid to join it. A refresh resets
 * to page 1, while a load-more derives the next page from how many feeds are already held. Both go
 * through requestPhotos to the network service. The callback parses each response on whatever
 * thread calls it and posts a coded Message to PhotoHandler, which alone mutates the shared feeds
 * list and the list modes on the thread that built the handler.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.service.callback.ServiceError;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.InsertPhotoListener;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.request.RequestResult;
import cn.dradaria.neoshare.service.parser.ResponseParser;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.JoinTopicBottomView.OnJoinListener;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class HotTopicPhotoActivity  extends AbstractActivity implements
		OnClickListener {

	private PullToRefreshListView photoList;

	private LoadingView loadingView;

	private PhotoHandler handler ;

	private PhotoListAdapter adapter;

	/**
	 * Shared with the adapter as its backing list, so it must exist before the adapter is built
	 * and may only change in PhotoHandler, followed by notifyDataSetChanged.
	 */
	private List<Feed> feeds;

	private JoinTopicBottomView joinBottomView ;

	private NetworkService feedService;

	private final String requestNewType = "requestNew";

	private final String loadMoreType = "loadMore";

	/**
	 * Records which kind of request is in flight; the callback receives the type back, and case 6
	 * reads this field to choose its error message.
	 */
	private String requestType = requestNewType;

    String topicId;

	private int pageIndex  = 1;

	/**
	 * Page length, also the threshold for deciding there is no more data: any page shorter than 18
	 * ends paging.
	 */
	private int pageSize = 18;
	String topicName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_topic_photo);
		Intent intent = getIntent();
		if (null != intent) {
			topicId = intent.getStringExtra("topic_id");
            topicName = intent.getStringExtra("topic_name");
		}
		feedService = NetworkService.getInstance();
        // Created here so its no-argument constructor binds it to the looper of the thread running
        // onCreate; the UI changes it makes then run on that thread even when the service callback
        // fires elsewhere.
        handler = new PhotoHandler();
		TextView title = (TextView) findViewById(R.id.topic_name);
		title.setText(topicName);
		setTitleText(topicName);
		initViews();
		findViewById(R.id.hot_topic_back).setOnClickListener(this);
		findViewById(R.id.participate_hot_topic).setOnClickListener(this);
		photoList = (PullToRefreshListView) findViewById(R.id.hot_topic_photo);
		photoList.setOnRefreshListener(refreshListener);
		feeds = new ArrayList<Feed>();
		adapter = new PhotoListAdapter(HotTopicPhotoActivity.this, feeds);
		photoList.setAdapter(adapter);
		loadingView = (LoadingView) findViewById(R.id.hot_topic_loading);
		loadingView.startLoading();
		joinBottomView = (JoinTopicBottomView) findViewById(R.id.join_activity_bottom);
		photoList.addFooterView(joinBottomView);
		joinBottomView.setOnJoinListener(new OnJoinListener() {

			@Override
			public void onJoin() {
				if (LoginHelper.needLogin(HotTopicPhotoActivity.this)) {
					AnalyticsHelper.startLogin(HotTopicPhotoActivity.this);
				} else {
					 Analytics.onEvent("HotTopic", Analytics.EVENTS[53]);
					 Intent intent = new Intent();
	                 intent.putExtra("topic_id", topicId);
	                 intent.putExtra("topic_name", topicName);
					 intent.setClass(HotTopicPhotoActivity.this,
							ImageGridActivity.class);
					 startActivity(intent);
				}

			}
		});
		// Pulling stays off until the first response picks the modes: BOTH after a full page,
		// PULL_FROM_START after a failure with fewer than a page of feeds.
		photoList.setMode(Mode.DISABLED);
		photoList.refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hot_topic_back:
			finish();
			break;
		case R.id.participate_hot_topic:
			if (LoginHelper.needLogin(HotTopicPhotoActivity.this)) {
				AnalyticsHelper.startLogin(HotTopicPhotoActivity.this);
			} else {
				 Intent intent = new Intent();
                 intent.putExtra("topic_id",topicId);
                 intent.putExtra("topic_name", topicName);
				 intent.setClass(HotTopicPhotoActivity.this,
						ImageGridActivity.class);
				 startActivity(intent);
			}
			break;

		
		}
	}

	

	/**
	 * The user id is read at call time, so a login made after the screen opened is picked up by
	 * the next request.
	 */
	private void requestPhotos() {
		String uid = LoginHelper.getUserId(XApplication.getContext());
		DebugLog.debug("jhf","--------------------->mTopicId: "+topicId);
		feedService.queryTopicFeeds(uid, topicId, pageIndex,
				pageSize, requestType, feedCallback);

	}

	private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

		@Override
		public void onRefresh() {
			requestType = requestNewType;
			pageIndex = 1;
			requestPhotos();
		}

		@Override
		public void onLoadMore() {
			requestType = loadMoreType;
			// The next page number is derived from what is loaded; e.g. 36 feeds gives
			// ceil(36/18)+1 = 3, and 20 feeds gives ceil(1.11)+1 = 3.
			pageIndex = (int) Math.ceil((double) feeds.size() / pageSize) + 1;
			requestPhotos();
		}

	};

	private final class PhotoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// refresh failed
			case 2:
				photoList.onRefreshComplete();
				loadingView.showError();
				if (feeds.size() < pageSize) {
					photoList.setMode(Mode.PULL_FROM_START);
				}
				break;
			// load more failed
			case 3:
				photoList.onRefreshComplete();
				loadingView.showError();				
				// When a page or more is loaded, the footer's load-more state is closed instead,
				// so another load-more can start.
				if (feeds.size() < pageSize) {
					photoList.setMode(Mode.PULL_FROM_START);
				} else {
					photoList.onLoadMoreComplete();
				}
				break;
			// refresh succeeded
			case 4:
				DebugLog.info("HotTopic HOT_TOPIC_PHOTO_REFRESH");
				photoList.onRefreshComplete();
				loadingView.stopLoading();
				RequestResult result = (RequestResult) msg.obj;
				if (null != result) {
					 // The type is fixed to requestNewType, so a non-empty page always replaces
					 // the current feeds rather than appending.
					 String type = requestNewType;
					@SuppressWarnings("unchecked")
					List<Feed> list = (List<Feed>) result.getData();
					if (null != list && list.size() > 0) {
						if (type.equals(requestNewType)) {
							feeds.clear();
						}
						feeds.addAll(list);
					}
					// An empty, missing or short page marks the end of data; a full page of 18
					// enables both pull directions so load-more becomes possible.
					if (null == list || list.size()<pageSize) {
						photoList.setNoMoreData();
					} else {
						photoList.setMode(Mode.BOTH);
					}
					adapter.notifyDataSetChanged();
				} else {
					// A parsed result is always attached by onComplete for codes 4 and 5, so this
					// branch only runs for a null message object.
					if (feeds.size() < pageSize) {
						photoList.setMode(Mode.PULL_FROM_START);
					} else {
						 String type = requestNewType;
						if (type.equals(loadMoreType)) {
							photoList.onLoadMoreComplete();
						}
					}
				}
				break;
			// load more succeeded
			case 5:
				photoList.onRefreshComplete();
				loadingView.stopLoading();
				RequestResult loadMoreResult = (RequestResult) msg.obj;
				if (null != loadMoreResult) {
					// The type is fixed to loadMoreType, so the clear never runs and new feeds are
					// always appended after the existing ones.
					String type = loadMoreType;
					@SuppressWarnings("unchecked")
					List<Feed> list = (List<Feed>) loadMoreResult.getData();
					if (null != list && list.size() > 0) {
						if (type.equals(requestNewType)) {
							feeds.clear();
						}
						feeds.addAll(list);
					}
					if (null == list || list.size()<pageSize) {
						photoList.setNoMoreData();
					} else {
						photoList.setMode(Mode.BOTH);
					}
					adapter.notifyDataSetChanged();
				} else {
					if (feeds.size() < pageSize) {
						photoList.setMode(Mode.PULL_FROM_START);
					} else {
						
						String type = loadMoreType;
						if (type.equals(loadMoreType)) {
							photoList.onLoadMoreComplete();
						}
					}
				}
				break;
			// server reported a data error
			case 6:
				 // Code 10004 arrives with no result object, so nothing in the list changes; only
				 // the mode and refresh state are reset before the error is shown.
				 if (feeds.size() < pageSize) {
						photoList.setMode(Mode.PULL_FROM_START);
					}
				 photoList.onRefreshComplete();
				 AnalyticsHelper.showError((Context) HotTopicPhotoActivity.this, requestType);
				 break;
			}
		}
	}

	private RequestCallback feedCallback = new InsertPhotoListener() {

		@Override
		public void onError(ServiceError error, String type) {
			// Request types map to codes 2 and 3; the message object is left empty because failure
			// handling needs only the code.
			Message msg = handler.obtainMessage();
			if (type.equals(requestNewType)) {
				msg.what = 2;
			}else if (type.equals(loadMoreType)) {
				msg.what = 3;
			}
			DebugLog.debug("jhf", "--------------->onError");
			msg.sendToTarget();	

		}

		@Override
		public void onComplete(String result, String type) {
			DebugLog.debug("jhf", "--------------->onComplete");

			Message msg = handler.obtainMessage();
			ResponseParser parser = new ResponseParser();
			parser.setSource(result);
			RequestResult backResult = parser.parse();
            // The parsed code is checked before the type, so a 10004 answer becomes message 6 for
            // both refresh and load-more.
            if ("10004".equals(backResult.getCode())) {
                msg.what = 6;
			}
			else {
				if (type.equals(requestNewType)) {
					msg.what = 4;
				} else if (type.equals(loadMoreType)) {
					msg.what = 5;
				}
				// The parsed result rides in obj so the handler can read its data list on the
				// handler's thread.
				msg.obj = backResult;
			}
			handler.sendMessage(msg);
			
		}

		@Override
		public void onStart(String type) {
			handler.sendEmptyMessage(1);

		}
	};
}
