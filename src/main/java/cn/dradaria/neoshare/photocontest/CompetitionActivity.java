/*
 * Shows one photo contest: a header with the cover image and links to the rules and prizes, above
 * a pull-to-refresh list of contest photos loaded page by page. Each network request goes through
 * NetworkService with the single requestCallback. That callback parses the response, tags it with
 * a MSG_ code chosen from the request type string, and posts it to MessageHandler. The handler
 * then updates feeds, the list's pull mode and the loading views on the thread it was created on.
 * A separate request fetches a second contest id, kept in oldActionId and passed to the prize
 * screen and to the bottom join bar.
 */
package cn.dradaria.neoshare.photocontest;

import cn.dradaria.neoshare.service.callback.ServiceError;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.PhotoListAdapter;
import cn.dradaria.neoshare.discovery.PrizeActivity;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.parser.OldActionIdParser;
import cn.dradaria.neoshare.service.parser.PhotoListParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.JoinTopicBottomView.OnJoinListener;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView.RefreshListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class CompetitionActivity extends AbstractActivity implements
		View.OnClickListener {
	private static final String TAG = "CompetitionActivity";

	/**
	 * Request type strings passed with each request; requestCallback compares its type argument
	 * against them to route each response.
	 */
	private static final String ACTION_REFRESH = "refresh";
	private static final String ACTION_LOAD_MORE = "load_more";
	private static final String ACTION_GET_OLD_ID = "get_old_id";

	/**
	 * Values of Message.what that MessageHandler switches on.
	 */
	private static final int MSG_REFRESH = 3;
	private static final int MSG_LOAD_MORE = 4;
	private static final int MSG_GET_OLD_ID = 5;
	private static final int MSG_PULL_TO_REFRESH_UPDATE = 7;

	private String actionId;

	String actionName;

	private String actionStatus;

	private String ruleUrl;

	private String coverUrl;

	private List<Feed> feeds;

	private PullToRefreshListView listView;
	private PhotoListAdapter adapter;
	private MessageHandler handler;
	private LoadingView activeLoading;
	LoadingView processLoading;

	/**
	 * 1-based page number sent with each photo request; refreshData resets it to 1 and onLoadMore
	 * recomputes it from the number of photos already held.
	 */
	private int pageIndex = 1;
	/**
	 * Page length; a page that comes back shorter than this is treated as the last one (see
	 * showRobotTopicPhoto).
	 */
	private int pageSize = 18;

	private View headView;
	private TextView ruleText;
	private TextView prizeText;
	private ImageView topicPicture;

	private JoinTopicBottomView joinBottomView;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private String requestType = ACTION_REFRESH;

	/**
	 * Set only by the MSG_GET_OLD_ID message, so it stays null until that response has been
	 * handled.
	 */
	String oldActionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.neo_label_detail_activity);
		handler = new MessageHandler();

		Intent intent = getIntent();
		actionId = intent.getStringExtra("action_id");
		ruleUrl = intent.getStringExtra("rule_url");
		coverUrl = intent.getStringExtra("coverurl");
		actionName = intent.getStringExtra("action_name");
		actionStatus = intent.getStringExtra("action_status");
		DebugLog.info(TAG, "action id=" + actionId + ";rule url=" + ruleUrl
				+ ";cover url" + coverUrl + ";name=" + actionName + ";status="
				+ actionStatus);
		// Backing list handed to the adapter; it is changed in place and never replaced, so
		// notifyDataSetChanged sees every update.
		feeds = new ArrayList<Feed>();
		Resources resource = this.getResources();
		DisplayMetrics dm = resource.getDisplayMetrics();
		headView = LayoutInflater.from(XApplication.getContext()).inflate(
				R.layout.robot_topic_layout_head, null);

		Context context=getApplicationContext();
        topicPicture = (ImageView) headView.findViewById(R.id.topic_picture);
        // The cover keeps a 1080:600 shape on the width left after margin_6 on each side. For
        // example, a 1080 px screen with a 24 px margin gives 1032 px of width and 1032*600/1080 =
        // 573 px of height, since the division is integer.
        int leftMargin = (int) (context.getResources().getDimensionPixelSize(R.dimen.margin_6));
        int headImageWidth = dm.widthPixels - 2 * leftMargin;
        ViewGroup.LayoutParams layoutParams = topicPicture.getLayoutParams();
        layoutParams.height = (int) (headImageWidth*600/1080);
        topicPicture.setLayoutParams(layoutParams);
		
		ruleText = (TextView) headView.findViewById(R.id.activity_rule);
		ruleText.setOnClickListener(this);
		prizeText = (TextView) headView.findViewById(R.id.prize_photo);
		prizeText.setOnClickListener(this);
		processLoading = (LoadingView) headView
				.findViewById(R.id.process_loading);
		processLoading.initStyle();
		processLoading.initState();

		int width = dm.widthPixels;
		topicPicture.setMinimumWidth(width - 10);
		topicPicture.setScaleType(ScaleType.CENTER_CROP);
		// The loader's callbacks drive the header's small loading view: it shows on start, shows
		// error text on failure and hides once the bitmap arrives.
		imageLoader.displayImage(coverUrl, topicPicture, AnalyticsHelper.getDisplayImageOptions(),
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted() {
						processLoading.showLoading();
					}

					@Override
					public void onLoadingFailed(View view) {
						processLoading
								.showError(getString(R.string.load_image_failed));
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						processLoading.hideLoading();
					}

					@Override
					public void onLoadingCancelled(View view) {
					}
				});
		setTitleText(actionName);

		listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// Pulling stays off until the first page arrives; showRobotTopicPhoto then switches the
		// list to BOTH or PULL_FROM_START depending on the page size.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		listView.addHeaderView(headView);

		adapter = new PhotoListAdapter(this, feeds);
		listView.setAdapter(adapter);

		initTitleBar();

		listView.setOnRefreshListener(onRefreshListener);

		activeLoading = (LoadingView) findViewById(R.id.active_loading);

		// Without an action_id extra no full-screen loading is shown.
		if (actionId != null) {
			activeLoading.showLoading();
			listView.startRefreshing();
		}
		joinBottomView = (JoinTopicBottomView) findViewById(R.id.join_activity_bottom);
		// Only these two status values change visibility; any other value keeps the layout's own
		// setting.
		if ("expire".equals(actionStatus)) {
			joinBottomView.setVisibility(View.GONE);
		} else if ("enable".equals(actionStatus)) {
			joinBottomView.setVisibility(View.VISIBLE);
		}
		listView.setBottomView(joinBottomView);
		joinBottomView
				.setOnJoinListener(new OnJoinListener() {

					@Override
					public void onJoin() {
						// The bottom bar sends oldActionId as action_id, whereas joinActivity
						// sends actionId.
						if (LoginHelper.isNotLoggedIn(CompetitionActivity.this)) {
							AnalyticsHelper
									.startLogin(CompetitionActivity.this);
						} else {
							reportActionStat();
							Intent intent = new Intent(
									CompetitionActivity.this,
									ImageGridActivity.class);
							intent.putExtra("action_name", actionName);
							intent.putExtra("action_id", oldActionId);
							startActivity(intent);
						}
					}
				});
		listView.setVisibility(View.VISIBLE);
		// init headview

		Resources resources = this.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		int width1 =displayMetrics.widthPixels;
		topicPicture.setMinimumWidth(width1 - 10);
		topicPicture.setScaleType(ScaleType.CENTER_CROP);
		imageLoader.displayImage(coverUrl, topicPicture, AnalyticsHelper.getDisplayImageOptions(),
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted() {
						processLoading.showLoading();
					}

					@Override
					public void onLoadingFailed(View view) {
						processLoading
								.showError(getString(R.string.load_image_failed));
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						processLoading.hideLoading();
					}

					@Override
					public void onLoadingCancelled(View view) {
					}
				});
		setTitleText(actionName);

		// Starts page 1 and the old-id lookup; both responses come back through requestCallback.
		refreshData();
		
	}

	private RefreshListener onRefreshListener = new RefreshListener() {
		@Override
		public void onRefresh() {
			refreshData();
		}

		@Override
		public void onLoadMore() {
			// The next page is derived from the photos already held. With 36 photos, ceil(36/18)+1
			// = 3; with none, the result is 1.
			pageIndex = (int) Math.ceil(feeds.size() / (double) pageSize) + 1;
			String actionId = getRealActionId();
			loadPhotos(pageIndex, pageSize, ACTION_LOAD_MORE);
		}
	};

	/**
	 * Returns actionId as it stands, so the result is null when the intent carried no action_id.
	 */
	private String getRealActionId() {
		String returnString = "";
		String mActionId = CompetitionActivity.this.actionId;
		returnString = mActionId;
		return returnString;
	}

	/**
	 * Sends two independent requests whose responses may arrive in either order; the photo list
	 * does not wait for the old id.
	 */
	private void refreshData() {
		pageIndex = 1;
		String actionId = getRealActionId();
		loadPhotos(pageIndex, pageSize, ACTION_REFRESH);
		DebugLog.debug(TAG, "getActionOldId mActionId:" + actionId);
		String userId = LoginHelper.getUserId(CompetitionActivity.this);
		NetworkService.getInstance().getActionOldId(userId,
				actionId, ACTION_GET_OLD_ID, requestCallback);
	}

	/**
	 * The third parameter is the request type string, not the contest status. It returns as the
	 * callback's type and picks the MSG_ code.
	 */
	private void loadPhotos(int pageIndex, int pageSize, String actionStatus) {
		String actionId = getRealActionId();
		DebugLog.debug(TAG, "getActionPhoto mActionId:" + actionId);
		String userId = LoginHelper.getUserId(CompetitionActivity.this);
		NetworkService.getInstance().getActionPhotos(userId,
				actionId, pageIndex, pageSize, actionStatus, requestCallback);
	}

	/**
	 * Merges one parsed page into feeds and sets the pull mode. A non-empty page is appended,
	 * after clearing feeds on refresh. If it holds fewer than pageSize items (say 5 of 18) the
	 * list is marked as having no more data; a full 18 enables pulling both ways. An empty page,
	 * with fewer than pageSize items held, allows only pull-from-start. A null list leaves feeds
	 * untouched and either limits pulling or reports a failed load-more.
	 */
	private void showRobotTopicPhoto(List<Feed> photoList, String requestType) {
		if (photoList != null) {
			DebugLog.debug(TAG, "showRobotTopicPhoto,requestType"
					+ requestType + ";photoList size="
					+ photoList.size());
			if (photoList.size() > 0) {
				// Old items are dropped only when the new page is non-empty, so an empty refresh
				// keeps what is already shown.
				if (requestType.equals(ACTION_REFRESH)) {
					feeds.clear();
				}
				feeds.addAll(photoList);
				if (photoList.size() < pageSize) {
					listView.setNoMoreData();
				} else {
					listView.setMode(Mode.BOTH);
				}
			} else if (feeds.size() < pageSize) {
				listView.setMode(Mode.PULL_FROM_START);
			}
			adapter.notifyDataSetChanged();
			// The check runs after merging, so an empty load-more on a non-empty list hides the
			// loading view instead of showing no-data.
			if (feeds.size() == 0) {
				activeLoading.showNoData();
			} else {
				activeLoading.hideLoading();
			}
		} else if (feeds.size() < pageSize) {
			listView.setMode(Mode.PULL_FROM_START);
		} else {
			listView.onLoadMoreFailed();
		}
	}

	/**
	 * Created in onCreate, so handleMessage runs on that thread; every response-driven change to
	 * feeds, the list and the loading views happens here.
	 */
	final class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				// A null list means no data was delivered, as onError attaches none.
				// onRefreshComplete runs first so the pull indicator stops in every case.
				List<Feed> photoList = (List<Feed>) msg.obj;
				listView.onRefreshComplete();
				if (photoList == null) {
					if (feeds.size() < pageSize) {
						listView.setMode(Mode.PULL_FROM_START);
					}
					if (feeds.size() == 0) {
						activeLoading.showNoData();
					}
				} else {
					showRobotTopicPhoto(photoList, ACTION_REFRESH);
				}
				break;
			case MSG_LOAD_MORE:
				List<Feed> photoList1 = (List<Feed>) msg.obj;
				listView.onRefreshComplete();
				// Handled like a failed refresh, except that a list already holding a full page or
				// more reports load-more failure instead of limiting pulling.
				if (msg.obj == null) {
					if (feeds.size() == 0) {
						activeLoading.showNoData();
					}
					if (feeds.size() < pageSize) {
						listView.setMode(Mode.PULL_FROM_START);
					} else {
						listView.onLoadMoreFailed();
					}
				} else {
					showRobotTopicPhoto(photoList1, ACTION_LOAD_MORE);
				}
				break;
			case MSG_GET_OLD_ID:
				// Replaces any earlier value with what OldActionIdParser produced.
				oldActionId = (String) msg.obj;
				break;
			case MSG_PULL_TO_REFRESH_UPDATE:
				// Stops the pull indicator, restricts pulling to the top and reports a request
				// failure under the "request_active" key.
				listView.setMode(Mode.PULL_FROM_START);
				listView.onRefreshComplete();
				AnalyticsHelper.handleRequestFailure(CompetitionActivity.this,
						"request_active");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Receives results for every request this screen makes. It touches no views; it only parses
	 * and hands the results to handler.
	 */
	private RequestCallback requestCallback = new RequestCallback() {

		@Override
		public void onProgress(float progress, String type) {

		}

		@Override
		public void onError(ServiceError error, String type) {
			// Error messages carry no obj, which MessageHandler reads as a page that failed to
			// load.
			Message msg = handler.obtainMessage();
			if (type.equals(ACTION_REFRESH)) {
				msg.what = MSG_REFRESH;
			} else if (type.equals(ACTION_LOAD_MORE)) {
				msg.what = MSG_LOAD_MORE;
			}
			handler.sendMessage(msg);

		}

		@Override
		public void onStart(String result) {

		}

		@Override
		public void onSuccess(String result, String type) {
			Message msg = handler.obtainMessage();
			DebugLog.debug(TAG, "onComplete data: " + result);
			// Each response is parsed before posting, so the handler receives a ready List<Feed>
			// or id object.
			if (type.equals(ACTION_REFRESH)) {
				PhotoListParser parser=new PhotoListParser();
				parser.parse(result);
				List<Feed> data = parser.getFeeds();
				msg.obj = data;
				msg.what = MSG_REFRESH;
			} else if (type.equals(ACTION_LOAD_MORE)) {
				
				PhotoListParser parser=new PhotoListParser();
				parser.parse(result);
				List<Feed> data = parser.getFeeds();
				msg.obj = data;
				msg.what = MSG_LOAD_MORE;
			}
			else if (type.equals(ACTION_GET_OLD_ID)) {
				
				OldActionIdParser idParser=new OldActionIdParser();
				idParser.parse(result);
				Object data = idParser.getOldActionId();
				msg.obj = data;
				msg.what = MSG_GET_OLD_ID;
			}
			handler.sendMessage(msg);
		}
	};

	@Override
	protected final void joinActivity() {
		if (LoginHelper.isNotLoggedIn(CompetitionActivity.this)) {
			AnalyticsHelper.startLogin(CompetitionActivity.this);
		} else {
			reportActionStat();
			Intent intent = new Intent(CompetitionActivity.this,
					ImageGridActivity.class);
			intent.putExtra("action_name", actionName);
			intent.putExtra("action_id", actionId);
			startActivity(intent);
		}
	}

	final void reportActionStat() {
		// Shared by both join paths, so each join is counted just before the picker opens.
		Analytics.logEvent(12, actionName);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		Intent intent;
		switch (id) {
		case R.id.activity_rule:
			// With no rule_url the tap does nothing, not even logging.
			if (!TextUtils.isEmpty(ruleUrl)) {
				intent = new Intent();
				intent.putExtra("url", ruleUrl);
				intent.setClass(this, WebviewActivity.class);
				Analytics.logEvent(11, Analytics.RULE_LABELS[0]);
				startActivity(intent);
			}
			break;
		case R.id.prize_photo:
			intent = new Intent();
			// Passes oldActionId, which is still null if the old-id response has not been handled
			// yet.
			intent.putExtra("action_id", oldActionId);
			intent.setClass(this, PrizeActivity.class);
			Analytics.logEvent(13, Analytics.AWARD_LABELS[0]);
			startActivity(intent);
			break;
		}
	}
}
