/*
 * Lets the user pick labels and share targets for a feed passed in the intent, then queues that
 * feed for upload. Labels come from a local cache or the "getShareLabels" request. They reach
 * uiHandler as messages and are drawn as ToggleButtons in two wrapping layouts. The checked-change
 * listener keeps selectedTagIds in step with those buttons, and it and the search button refuse a
 * sixth label. Share-target flags start from LoginHelper's stored bindings, and onClick toggles
 * them and writes them back. The header's right button runs TokenCheckTask, which validates the
 * token behind a full-screen overlay and then builds a ShareFeedSub, hands it to FeedManager and
 * starts UploadManager.
 */
package cn.dradaria.neoshare.share;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.UploadManager;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.stats.EditStats;
import cn.dradaria.neoshare.discovery.model.Label;
import cn.dradaria.neoshare.discovery.model.LabelGroup;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.ImageUtils;
import cn.dradaria.neoshare.utils.WeiboAuth;
import cn.dradaria.neoshare.utils.WeiboManager;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedManager;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.response.LabelResponse;
import cn.dradaria.neoshare.share.model.ShareFeedSub;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WxApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ShareFeedActivity extends AbstractActivity implements
		OnClickListener {

	/**
	 * Brackets a blocking token check with main-thread work. onPreExecute raises the overlay and
	 * sets loading, which onBackPressed reads. onPostExecute clears both, then either asks for
	 * relogin or starts the upload.
	 */
	class TokenCheckTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			AppLog.i(TAG, "doInBackground result");
			// Runs on an executor thread, so the blocking validateToken call does not stall the
			// UI; the Boolean it returns becomes the onPostExecute argument.
			return ContestService.INSTANCE.validateToken(LoginHelper
					.getAccessToken(ShareFeedActivity.this));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			AppLog.i(TAG, "onPostExecute result:" + result);
			// Loading is cleared and the overlay removed before branching, so neither the relogin
			// path nor the upload path leaves the overlay on screen.
			loading = false;
			dismissProgress();
			if (!result) {
				// A rejected token ends the share here, and nothing is queued for upload.
				AppUtils.relogin(ShareFeedActivity.this, "checkToken");
			} else {
				// Only the two WeChat targets need this local PNG. Its path goes into
				// compressedPhotoPath, which buildShareFeed reads, so the file must be written
				// before the delayed runnable below runs.
				if (weixinChecked || wxFriendChecked) {
					// Save the first photo as a PNG for the WeChat shares
					Bitmap originalBitmap = null;
					try {
						// Uses the first photo only. If the list is empty or loading fails, the
						// catch below absorbs the exception and compressedPhotoPath keeps its
						// previous value, which is empty on a first press.
						originalBitmap = ImageUtils.loadBitmap(photos
								.get(0).getPath());
						File fileDir = new File(shareDirPath);
						if (!fileDir.exists()) {
							fileDir.mkdirs();
						}
						File shareCache = new File(
								Constant.cachePath);
						if (!shareCache.exists()) {
							shareCache.mkdirs();
						}
						// The name comes from the current time in milliseconds, giving a path like
						// cachePath + "/<millis>.png", so each press writes a new file.
						compressedPhotoPath = shareCache
								.getAbsolutePath()
								+ "/"
								+ System.currentTimeMillis()
								+ ".png";
						ImageUtils.saveBitmap(
								compressedPhotoPath, originalBitmap);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Recycled in finally so the bitmap's pixel memory is freed whether or not
						// the save succeeded.
						if (originalBitmap != null) {
							originalBitmap.recycle();
							originalBitmap = null;
						}
					}
				}

				// Created inside onPostExecute, which runs on the main thread, so the runnable
				// also runs on the main thread, about 100 ms later.
				Handler mHandler = new Handler();

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Built only here, after the PNG step, so it picks up the new
						// compressedPhotoPath and the buttons' checked state as they are at this
						// moment.
						shareFeed = buildShareFeed();
						AppLog.d(TAG, "share feed sub is:"
								+ shareFeed.getSummary());

						// Only video feeds (type 2) that still need encoding use uploadVideo.
						// Every other case, including type 2 with encodeVideo false, uses
						// uploadFeed, and UploadManager is started either way.
						if (feedType == 2 && encodeVideo) {
							FeedManager.INSTANCE.uploadVideo(shareFeed);
						} else {
							FeedManager.INSTANCE.uploadFeed(shareFeed);
						}

						UploadManager.getInstance().start();
					}
				}, 100);
				
				// Runs at once, before the delayed upload runnable fires.
				updateShareStats();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppLog.i(TAG, "onPreExecute");
			// Set before the overlay goes up, so a back press during the check cancels the task
			// instead of finishing the activity.
			loading = true;
			// The overlay is added straight to the WindowManager and not to the activity layout.
			// It therefore has to be removed through dismissProgress, which is also called from
			// onDestroy and onBackPressed.
			progressView = View.inflate(ShareFeedActivity.this,
					R.layout.progress_view, null);
			// 实现动画
			ImageView img = (ImageView) progressView
					.findViewById(R.id.progressView);
			// 加载动画
			Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
					ShareFeedActivity.this, R.anim.anim_rotate);
			// 使用ImageView显示动画
			img.startAnimation(hyperspaceJumpAnimation);
			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			p.gravity = Gravity.CENTER;
			p.height = WindowManager.LayoutParams.MATCH_PARENT;
			// 覆盖整个屏幕
			p.width = WindowManager.LayoutParams.MATCH_PARENT;
			// FLAG_NOT_FOCUSABLE keeps key input, including back, going to the activity, so
			// onBackPressed can still cancel. FLAG_KEEP_SCREEN_ON holds the display on during the
			// check. The two layout flags let the overlay cover the whole screen.
			p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			p.format = -3;
			((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.addView(progressView, p);

		}
	}

	/**
	 * Only made sure to exist before the WeChat PNG is written; the PNG itself goes to
	 * Constant.cachePath.
	 */
	public static final String shareDirPath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/neoShare";

	private static final String TAG = "ShareFeedActivity";

	/**
	 * When this is empty or null, onCreate forces both coordinates to -1.
	 */
	private String location = "";
	/**
	 * Defaults to -1 when the extra is missing. It is sent as text through String.valueOf, so -1
	 * becomes "-1.0".
	 */
	private double latitude;// 纬度
	private double longitude;// 经度
	private TextView tagToast;
	private LinewrapLayout interestLabelParent;

	private String labelId;
	private String labelName;
	private String reviewFlag;

	/**
	 * Read from "feedtype" with a default of 1. The value 2 selects the video path: onCreate
	 * prepares the share directory, the upload goes through uploadVideo when encoding, and
	 * onResume skips addPhotos.
	 */
	int feedType;
	private int videoTime;
	boolean encodeVideo = true;
	private boolean trimVideo = false;
	private int startTime;
	private int endTime;
	private String feedId;

	private String subject;
	private String topicName;

	/**
	 * Labels already drawn in either layout, used to skip duplicates. A label that appears in
	 * several groups is drawn once, in the first group that shows it. The list is cleared on every
	 * successful label load.
	 */
	private ArrayList<Label> displayedTags = new ArrayList<Label>();
	private LinewrapLayout customLabelParent;
	/**
	 * Label ids kept as strings. onCreate, onResume (from the intent) and onActivityResult set or
	 * replace it. Buttons take their initial checked state from it when drawn, but buildShareFeed
	 * reads the buttons, not this list.
	 */
	ArrayList<String> selectedTagIds;
	private List<Photo> photos = new ArrayList<Photo>();

	ShareFeedSub shareFeed;
	private Feed feed;
	private TokenCheckTask tokenTask;
	private boolean loading;
	private View progressView;

	private boolean weiboChecked = false;
	private boolean weixinChecked = false;
	private boolean qzoneChecked = false;
	private boolean wxFriendChecked = false;
	private boolean qqChecked = false;
	private boolean compressPhoto = true;
	/**
	 * Stays empty until a WeChat PNG is saved, and keeps the last path on later presses.
	 */
	private String compressedPhotoPath = "";

	/**
	 * Static, so it is shared by every instance in the process. It is reloaded from AppUtils on
	 * each successful label load.
	 */
	private static ArrayList<Label> historyTags; // 保存历史的标签

	public enum ShareStatus {
		ready, already, disable, user_disable,
	}

	private FrameLayout sinaFrame;
	private FrameLayout weixinFrame;
	private FrameLayout wxFriendFrame;
	private FrameLayout qzoneFrame;
	private FrameLayout qqFrame;

	private ImageView sinaSelected;
	private ImageView sinaUnselected;
	private ImageView weixinSelected;
	private ImageView weixinUnselected;
	private ImageView wxFriendSelected;
	private ImageView wxFriendUnselected;
	private ImageView qzoneSelected;
	private ImageView qzoneUnselected;
	private ImageView qqSelected;
	private ImageView qqUnselected;

	/**
	 * Shared by every tag button, because createTagButton attaches it. It fires both for user taps
	 * and for the setChecked(true) calls made while labels are drawn.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			AppLog.d(TAG, "onCheckedChanged,mSelectedTagIds size="
					+ selectedTagIds.size());
			Label label = (Label) buttonView.getTag();
			if (isChecked) {
				// At five ids, checking a new label is undone with a toast. The setChecked(false)
				// re-enters this listener with isChecked false, and the removal there does nothing
				// because the id was never added. A label already in the list, as when it is
				// checked during drawing, passes through unchanged.
				if (selectedTagIds.size() == 5) {
					if (!containsTagId(label.getId()))
					{
						buttonView.setChecked(false);
						ToastUtil.showRes(R.string.label_max_num);
					}
				} else {
					// The check stops duplicates, since checks made while drawing arrive for ids
					// that are already in the list.
					if (!containsTagId(label.getId())) {
						selectedTagIds.add(String.valueOf(label.getId()));
					}
				}
			} else {
				// Matches by string value and removes the first matching entry.
				selectedTagIds.remove(String.valueOf(label.getId()));
			}

		}

	};

	private enum LabelType {
		LABEL, TOPIC, ACTIVITY,
	}

	/**
	 * A field initialiser on the activity, so it is bound to the main thread. Network and Weibo
	 * callbacks post here so that all view changes happen on that thread.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_LABELS_FAILED:
				// If the hint is showing, the error text goes there, and tapping it later retries
				// the load. Otherwise the last child of the interest layout is cast to
				// ToggleButton and relabelled, which needs that layout to have at least one child.
				if (tagToast.getVisibility() == View.VISIBLE) {
					tagToast.setText(getString(R.string.loading_tags_error));
				} else {
					int buttonIndex = interestLabelParent.getChildCount() - 1;
					ToggleButton lastButton = (ToggleButton) interestLabelParent
							.getChildAt(buttonIndex);
					lastButton.setText(getString(R.string.get_more_tags));
				}
				String errorCode = (String) msg.obj;
				// The object is either the server's message from onSuccess or a localised string
				// from onError. Only the exact string "1001" leads to relogin; any other text
				// shows a generic toast.
				if ("1001".equals(errorCode)) {
					AppUtils.relogin(XApplication.getContext(),
							"getShareLabels");
				} else {
					ToastUtil.show(XApplication.getContext().getString(
							R.string.get_tags_error_2));
				}

				break;
			case MSG_LOAD_LABELS_SUCCESSFUL:

				if (tagToast.getVisibility() == View.VISIBLE) {
					tagToast.setVisibility(View.GONE);
					interestLabelParent.setVisibility(View.VISIBLE);
				}

				@SuppressWarnings("unchecked")
				ArrayList<LabelGroup> labels = (ArrayList<LabelGroup>) msg.obj;
				AppLog.d(TAG, "label list count=" + labels.size());
				LabelGroup hotGroup = null;
				LabelGroup topicGroup = null;
				LabelGroup activityGroup = null;

				// An empty group list shows the server message in the hint and hides the interest
				// layout. History labels are not drawn in this branch.
				if (labels.size() == 0) {
					String tag = getString(R.string.no_tags_on_server);
					ToastUtil.show(tag);
					tagToast.setVisibility(View.VISIBLE);
					interestLabelParent.setVisibility(View.GONE);
					tagToast.setText(tag);
				} else {
					// Groups are routed by type string. If two groups share a type the later one
					// wins, and unknown types are ignored.
					for (int i = 0; i < labels.size(); i++) {
						LabelGroup list = labels.get(i);
						AppLog.d(TAG, "label list name=" + list.name);
						AppLog.d(TAG, "label list count=" + list.labels.size());
						if ("hot_tag".equals(list.type)) {
							hotGroup = list;
						} else if ("hot_topic".equals(list.type)) {
							topicGroup = list;
						} else if ("activity".equals(list.type)) {
							activityGroup = list;
						}
					}

					// The list and the layout are reset together so the duplicate filter starts
					// empty for this redraw.
					displayedTags.clear();
					interestLabelParent.removeAllViews();
					// The call order (activity, topic, hot) sets both the on-screen order and
					// which group keeps a label that appears in several groups.
					showInterestLabels(activityGroup);
					showInterestLabels(topicGroup);
					showInterestLabels(hotGroup);
					historyTags = AppUtils.loadHistoryLabels("history");
					// Add the feed's preset label to the history labels
					if (labelId != null) {
						// Throws NumberFormatException if labelId is not numeric.
						int labelIdInt = Integer
								.valueOf(labelId);
						// The preset label is added only if no group drew it, history does not yet
						// hold it, and it is still selected. For example, a selected id "12" that
						// is absent from every group is appended to history and saved.
						if (!containsTag(displayedTags, labelIdInt)
								&& !containsTag(historyTags, labelIdInt)
								&& containsTagId(labelIdInt)) {

							AppLog.d(TAG, "mLabelId=" + labelId + ";mLabelName="
									+ labelName);
							if (historyTags == null) {
								historyTags = new ArrayList<Label>();
							}
							historyTags.add(new Label((labelId), labelName));
							AppUtils.saveHistoryLabels(historyTags, "history");

						}

					}
					// History is drawn in the custom layout, minus any label an interest group
					// already drew.
					if (historyTags != null) {
						LabelGroup hisGroup = new LabelGroup();
						AppLog.d(TAG, "mLabelHistory size=" + historyTags.size());
						hisGroup.labels = historyTags;
						showCustomLabels(hisGroup);
					}
				}
				break;

			// An auth result sets the flag, the icons and the stored binding together, so the next
			// onCreate starts from the same choice.
			case MSG_WEIBO_AUTH_SUCCESS:
				weiboChecked = true;
				if (sinaSelected != null && sinaUnselected != null) {
					sinaSelected.setVisibility(View.VISIBLE);
					sinaUnselected.setVisibility(View.GONE);
				}
				LoginHelper.setSinaBound(ShareFeedActivity.this, weiboChecked);
				break;
			case MSG_WEIBO_AUTH_FAIL: {
				weiboChecked = false;
				if (sinaSelected != null && sinaUnselected != null) {
					sinaSelected.setVisibility(View.GONE);
					sinaUnselected.setVisibility(View.VISIBLE);
				}
				LoginHelper.setSinaBound(ShareFeedActivity.this, weiboChecked);
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The type string picks the background: "activity" and "hot_topic" get their own styles, while
	 * "hot_tag", null and any other value get the plain style.
	 */
	private ToggleButton createTagButton(Label label) {

		String tagName = label.getName();
		String tagType = label.getType();
		LabelType type = null;
		if ("hot_tag".equals(tagType)) {
			type = LabelType.LABEL;
		} else if ("activity".equals(tagType)) {
			type = LabelType.ACTIVITY;
		} else if ("hot_topic".equals(tagType)) {
			type = LabelType.TOPIC;
		} else {
			type = LabelType.LABEL;
		}

		Resources res = getResources();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ToggleButton bt = new ToggleButton(this);
		bt.setLayoutParams(params);
		// With textOn and textOff null, the ToggleButton keeps showing the label name in both
		// states instead of switching to on/off captions.
		bt.setTextOn(null);
		bt.setTextOff(null);
		bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		bt.setTextColor(res.getColor(R.color.light_gray));

		switch (type) {
		case LABEL: {
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16)
				bt.setBackgroundDrawable(res
						.getDrawable(R.drawable.togglebutton_bg));
			else
				bt.setBackground(res.getDrawable(R.drawable.togglebutton_bg));
		}
			break;
		case TOPIC: {
			if (Build.VERSION.SDK_INT < 16)
				bt.setBackgroundDrawable(res
						.getDrawable(R.drawable.togglebutton_topic_bg));
			else
				bt.setBackground(res
						.getDrawable(R.drawable.togglebutton_topic_bg));
		}
			break;
		case ACTIVITY: {
			if (Build.VERSION.SDK_INT < 16)
				bt.setBackgroundDrawable(res
						.getDrawable(R.drawable.togglebutton_activity_bg));
			else
				bt.setBackground(res
						.getDrawable(R.drawable.togglebutton_activity_bg));
		}
			break;

		default:
			break;
		}
		// The button width is capped at half the screen, so a 1080 px display gives 540 px. Longer
		// names stay on one line and end in an ellipsis.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int buttonMaxWidth = screenWidth / 2;
		bt.setGravity(Gravity.CENTER);
		bt.setText(tagName);
		bt.setSingleLine();
		bt.setEllipsize(TextUtils.TruncateAt.END);
		bt.setClickable(true);
		bt.setMaxWidth(buttonMaxWidth);

		// The Label travels in the tag. The listener, collectCheckedIds and collectCheckedTags all
		// cast getTag to Label, so every child of both layouts must be built here.
		bt.setTag(label);

		// Attached before callers call setChecked, so checks made while drawing also go through
		// the listener.
		bt.setOnCheckedChangeListener(checkedChangeListener);

		return bt;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(TAG, "oncreate!");
		setContentView(R.layout.share_feed_layout);

		// Created before the preset label is added below.
		selectedTagIds = new ArrayList<String>();
		Intent intent = getIntent();
		location = intent.getStringExtra("location");
		// The extra keys are read exactly as spelled here. A missing key gives -1.
		latitude = intent.getDoubleExtra("lattitude", -1d);
		longitude = intent.getDoubleExtra("longtitude", -1d);
		compressPhoto = intent.getBooleanExtra("compressPhoto", true);
		feedId = intent.getStringExtra("feed_id");

		if (TextUtils.isEmpty(location)) {
			latitude = -1;
			longitude = -1;
		}

		// The feed extra must be present, because the next lines call methods on it.
		feed = (Feed) intent.getParcelableExtra("FEED");
		feedType = intent.getIntExtra("feedtype", 1);
		videoTime = intent.getIntExtra("videotime", 0);
		encodeVideo = intent.getBooleanExtra("ENCODE", true);
		trimVideo = getIntent().getBooleanExtra("TRIM", false);
		startTime = getIntent().getIntExtra("START_TIME", 0);
		endTime = getIntent().getIntExtra("END_TIME", 0);
		labelId = feed.getLabelId();
		subject = getIntent().getStringExtra("subject");
		topicName = getIntent().getStringExtra("topic_name");
		AppLog.d(TAG, "mLabelId=" + labelId);
		labelName = feed.getLabelName();
		reviewFlag = feed.getReviewFlag();
		photos = feed.getPhotos();
		if (labelId != null) {
			AppLog.d(TAG, "*********labelid=" + labelId + "mLabelName="
					+ labelName);
			// The feed's preset label starts out selected.
			selectedTagIds.add(labelId);
		}
		initHeadView();

		findViewById(R.id.search_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker opens only below five selections. It receives the current
						// ids, and the list it returns replaces selectedTagIds in
						// onActivityResult.
						if (selectedTagIds.size() == 5) {
							ToastUtil.showRes(R.string.label_max_num);
						} else {
							Intent intent = new Intent();
							intent.setClass(ShareFeedActivity.this,
									CustomLabelActivity.class);
							intent.putStringArrayListExtra("selected_ids",
									selectedTagIds);
							startActivityForResult(intent,
									CUSTOM_LABEL_REQUEST_CODE);
						}
					}
				});

		// Both branches show the right button; only the title depends on reviewFlag being "1".
		if ("1".equals(reviewFlag)) {
			setHeadTitle(R.string.expert_review_contribute);
			showHeadRightButton();
		} else {
			setHeadTitle(R.string.add_label);
			showHeadRightButton();
		}
		tagToast = (TextView) findViewById(R.id.tag_toast);
		tagToast.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView hint = (TextView) v;
				// A tap retries only while the hint shows the load-error text, which is checked by
				// comparing against the string resource.
				if (hint.getText().toString()
						.equals(getString(R.string.loading_tags_error))) {
					hint.setText(getString(R.string.loading_tags));
					requestLabels();
				}

			}
		});

		Resources res = getResources();

		interestLabelParent = (LinewrapLayout) findViewById(R.id.tag_parent);
		interestLabelParent.setLineSpacing(res
				.getDimensionPixelSize(R.dimen.margin_30));
		interestLabelParent.setItemSpacing(res
				.getDimensionPixelSize(R.dimen.margin_30));
		customLabelParent = (LinewrapLayout) findViewById(R.id.custom_tag_parent);
		customLabelParent.setLineSpacing(res
				.getDimensionPixelSize(R.dimen.margin_30));
		customLabelParent.setItemSpacing(res
				.getDimensionPixelSize(R.dimen.margin_30));

		sinaFrame = (FrameLayout) findViewById(R.id.share_sina);
		sinaFrame.setOnClickListener(this);

		weixinFrame = (FrameLayout) findViewById(R.id.share_weixin);
		weixinFrame.setOnClickListener(this);

		wxFriendFrame = (FrameLayout) findViewById(R.id.share_wx_friend);
		wxFriendFrame.setOnClickListener(this);

		qzoneFrame = (FrameLayout) findViewById(R.id.share_qzone);
		qzoneFrame.setOnClickListener(this);
		
		qqFrame = (FrameLayout) findViewById(R.id.share_qq);
		qqFrame.setOnClickListener(this);

		qzoneSelected = (ImageView) findViewById(R.id.share_qzone_select);
		qzoneUnselected = (ImageView) findViewById(R.id.share_qzone_unselect);
		// Each target's initial state and icons come from the binding LoginHelper has stored.
		qzoneChecked = LoginHelper.isQzoneBound(this);
		if (qzoneChecked) {
			qzoneSelected.setVisibility(View.VISIBLE);
			qzoneUnselected.setVisibility(View.GONE);
		} else {
			qzoneSelected.setVisibility(View.GONE);
			qzoneUnselected.setVisibility(View.VISIBLE);
		}

		sinaSelected = (ImageView) findViewById(R.id.share_weibo_select);
		sinaUnselected = (ImageView) findViewById(R.id.share_weibo_unselect);
		weiboChecked = LoginHelper.isSinaBound(this);
		Log.d(TAG, "initshareview,shareweibo=" + weiboChecked);
		if (weiboChecked) {
			sinaSelected.setVisibility(View.VISIBLE);
			sinaUnselected.setVisibility(View.GONE);
		} else {
			sinaUnselected.setVisibility(View.VISIBLE);
			sinaSelected.setVisibility(View.GONE);
		}

		weixinSelected = (ImageView) findViewById(R.id.share_weixin_select);
		weixinUnselected = (ImageView) findViewById(R.id.share_weixin_unselect);
		weixinChecked = LoginHelper.isWeixinBound(this);
		if (weixinChecked) {
			weixinSelected.setVisibility(View.VISIBLE);
			weixinUnselected.setVisibility(View.GONE);
		} else {
			weixinUnselected.setVisibility(View.VISIBLE);
			weixinSelected.setVisibility(View.GONE);
		}

		wxFriendSelected = (ImageView) findViewById(R.id.share_wx_friend_select);
		wxFriendUnselected = (ImageView) findViewById(R.id.share_wx_friend_unselect);
		wxFriendChecked = LoginHelper.isWxFriendBound(this);
		if (wxFriendChecked) {
			wxFriendSelected.setVisibility(View.VISIBLE);
			wxFriendUnselected.setVisibility(View.GONE);
		} else {
			wxFriendUnselected.setVisibility(View.VISIBLE);
			wxFriendSelected.setVisibility(View.GONE);
		}
		
		qqSelected = (ImageView) findViewById(R.id.share_qq_select);
		qqUnselected = (ImageView) findViewById(R.id.share_qq_unselect);
		qqChecked = LoginHelper.isQqBound(this);
		if (qqChecked) {
			qqSelected.setVisibility(View.VISIBLE);
			qqUnselected.setVisibility(View.GONE);
		} else {
			qqUnselected.setVisibility(View.VISIBLE);
			qqSelected.setVisibility(View.GONE);
		}

		// For video, a plain file sitting at sharePath is deleted so that a directory can be
		// created there.
		if (feedType == 2) {
			File shareCache = new File(Constant.sharePath);
			if (shareCache.exists() && !shareCache.isDirectory()) {
				shareCache.delete();
			}
			if (!shareCache.exists()) {
				AppUtils.createDirectory(Constant.sharePath);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.d(TAG, "onresume");
		// Runs on every resume. While the launching intent carries "selected_ids", that list
		// becomes selectedTagIds each time the activity comes back to the front.
		ArrayList<String> selectedIds = getIntent().getStringArrayListExtra(
				"selected_ids");
		if (selectedIds != null) {
			AppLog.d(TAG, "initLabelData,selectedIds size=" + selectedIds.size());
			selectedTagIds = selectedIds;
		} else {
			AppLog.d(TAG, "initLabelData,selectedIds size 0");
		}

		// The cached groups are used when present. The network is asked only when nothing is
		// cached, and a successful network load writes the cache, so later resumes read from it.
		ArrayList<LabelGroup> labels = AppUtils
				.loadCachedLabels("new");
		if (labels != null) {
			AppLog.i(TAG, "label from cache");
			uiHandler
					.obtainMessage(MSG_LOAD_LABELS_SUCCESSFUL, labels)
					.sendToTarget();
		} else {
			AppLog.i(TAG, "label from net");
			requestLabels();
		}

		// When Weibo sharing is on and isWeiboLoggedIn returns true, the Weibo login runs again on
		// each resume.
		if (weiboChecked && LoginHelper.isWeiboLoggedIn()) {
			loginWeibo();
		}

		// Non-video feeds register their photos with FeedManager under feedId on every resume.
		if (feedType != 2) {
			StringBuffer sb = new StringBuffer();
			sb.append("ShareFeedActivity photo onResume ");
			for (Photo photo : photos) {
				sb.append("********photo path=" + photo.getPath() + ";photo id="
						+ photo.getPhotoId() + ";compressPhotoId="
						+ photo.getCompressPhotoId());
			}
			AppLog.v(sb.toString());
			FeedManager.INSTANCE.addPhotos(feedId, compressPhoto, photos);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps the overlay window, which belongs to the WindowManager, from outliving the
		// activity.
		dismissProgress();
	}

	/**
	 * Compares through String.valueOf, so 7 matches "7" but not "07". A null or empty list gives
	 * false.
	 */
	private boolean containsTagId(int id) {
		if (selectedTagIds == null || selectedTagIds.size() == 0) {
			return false;
		}
		for (String label : selectedTagIds) {
			if (label.equals(String.valueOf(id))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A linear scan by numeric id. A null or empty list gives false.
	 */
	private static boolean containsTag(ArrayList<Label> tags, int id) {

		if (tags == null || tags.size() == 0) {
			return false;
		}
		for (Label n : tags) {
			if (id == n.getId()) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Clears the custom layout on each call. It shows the add-label hint when there is nothing to
	 * draw, and otherwise draws each label that no interest group has already drawn.
	 */
	private void showCustomLabels(LabelGroup list) {
	    customLabelParent.removeAllViews();
		ToggleButton bt;
		Label label;
		View hint = findViewById(R.id.add_custom_label_hint);
		if (list == null || list.labels == null || list.labels.size() == 0) {
			hint.setVisibility(View.VISIBLE);
		} else {
			hint.setVisibility(View.GONE);
			for (int i = 0; i < list.labels.size(); i++) {
				label = list.labels.get(i);
				bt = createTagButton(label);
				if (containsTagId(label.getId())) {
					AppLog.d(TAG, "neoLable set checked,name=" + label.getName());
					bt.setChecked(true);
				}
				AppLog.d(TAG, "setupCustomLabelViews,label id="
						+ label.getId() + ";label name=" + label.getName());
				if (!containsTag(displayedTags, label.getId())) {
					customLabelParent.addView(bt);
					displayedTags.add(label);
				}

			}
		}
	}

	/**
	 * Appends to the interest layout without clearing it, because the caller clears it once before
	 * the three calls. A null or empty group draws nothing.
	 */
	private void showInterestLabels(LabelGroup list) {
		if (list != null && list.labels != null && list.labels.size() != 0) {
			ToggleButton bt;
			Label label;
			AppLog.d(TAG, "setupInterestLabelViews,list name=" + list.name
					+ ";list size=" + list.labels.size());
			for (int i = 0; i < list.labels.size(); i++) {
				label = list.labels.get(i);
				AppLog.d(TAG, "neoLabel id=" + label.getId() + ";name="
						+ label.getName());
				bt = createTagButton(label);
				if (containsTagId(label.getId())) {
					AppLog.d(TAG, "neoLable set checked,name=" + label.getName());
					bt.setChecked(true);
				}
				boolean isExistTag = containsTag(displayedTags,
						label.getId());
				if (!isExistTag) {
					AppLog.d(TAG, "isExistTag=" + label.getName());
					interestLabelParent.addView(bt);

					AppLog.d(TAG, "mInterestedLabelParent count="
							+ interestLabelParent.getChildCount());

					displayedTags.add(label);
				}

			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CUSTOM_LABEL_REQUEST_CODE:
			// Only RESULT_OK replaces the list, and it reads data without a null check. Buttons
			// are redrawn from the list on the next label load, which onResume starts.
			if (resultCode == RESULT_OK) {
				ArrayList<String> selectedIds = data
						.getStringArrayListExtra("selected_ids");
				this.selectedTagIds = selectedIds;
			}
			break;
		case 32973:
			// Results with this request code go to the Weibo SSO handler's authorizeCallback, but
			// only when a manager and a handler exist.
			if (WeiboManager.getInstance() != null) {
				if (WeiboManager.getInstance().getSsoHandler() != null) {
					WeiboManager
							.getInstance()
							.getSsoHandler()
							.authorizeCallback(requestCode, resultCode, data);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.share_sina:
			// Turning Weibo off updates the flag and binding at once. Turning it on shows the
			// selected icon at once, but when isWeiboLoggedIn is true the flag is set only by
			// MSG_WEIBO_AUTH_SUCCESS, and a failure reverts the icons.
			if (weiboChecked) {
				sinaUnselected.setVisibility(View.VISIBLE);
				sinaSelected.setVisibility(View.GONE);
				weiboChecked = false;
				LoginHelper.setSinaBound(this, weiboChecked);
			} else {
				sinaSelected.setVisibility(View.VISIBLE);
				sinaUnselected.setVisibility(View.GONE);
				if (LoginHelper.isWeiboLoggedIn()) {
					loginWeibo();
				} else {
					weiboChecked = true;
					LoginHelper.setSinaBound(this, weiboChecked);
				}
			}
			break;
		case R.id.share_weixin:	
			boolean share2weixin = true;
			// Without the WeChat app installed, the tap only shows a toast and the state stays as
			// it was.
			if (!WxApi.INSTANCE.isInstalled()) {
				ToastUtil.show(getResources().getString(R.string.wxapp_not_installed));
				share2weixin = false;
			} 
			if(share2weixin){
				if (weixinChecked) {
					weixinUnselected.setVisibility(View.VISIBLE);
					weixinSelected.setVisibility(View.GONE);
					weixinChecked = false;
				} else {
					weixinSelected.setVisibility(View.VISIBLE);
					weixinUnselected.setVisibility(View.GONE);
					weixinChecked = true;
				}
				LoginHelper.setWeixinBound(this, weixinChecked);
			}		
			break;
		case R.id.share_wx_friend:	
			boolean share2wxFriend = true;
			int wxSdkVersion = WxApi.INSTANCE.getSdkVersion();
			Log.e("jhf", "-------------->wxSdkVersion: " + wxSdkVersion);
			Log.e("jhf", "-------------->Installed: " + WxApi.INSTANCE.isInstalled());
			if (!WxApi.INSTANCE.isInstalled()) {
				ToastUtil.show(getResources().getString(R.string.wxapp_not_installed));
				share2wxFriend = false;
			} else if (wxSdkVersion < 553779201) {
				ToastUtil.show(getResources().getString(R.string.share_wx_friends_not_support));
				share2wxFriend = false;
			}
			if(share2wxFriend){
				if (wxFriendChecked) {
					wxFriendUnselected.setVisibility(View.VISIBLE);
					wxFriendSelected.setVisibility(View.GONE);
					wxFriendChecked = false;
				} else {
					wxFriendSelected.setVisibility(View.VISIBLE);
					wxFriendUnselected.setVisibility(View.GONE);
					wxFriendChecked = true;
				}
				LoginHelper.setWxFriendBound(this, wxFriendChecked);
			}		
			break;
		case R.id.share_qzone:
			if (qzoneChecked) {
				qzoneUnselected.setVisibility(View.VISIBLE);
				qzoneSelected.setVisibility(View.GONE);
				qzoneChecked = false;
			} else {
				qzoneUnselected.setVisibility(View.GONE);
				qzoneSelected.setVisibility(View.VISIBLE);
				qzoneChecked = true;
			}
			LoginHelper.setQzoneBound(this, qzoneChecked);
			break;
		case R.id.share_qq:	
				if (qqChecked) {
					qqUnselected.setVisibility(View.VISIBLE);
					qqSelected.setVisibility(View.GONE);
					qqChecked = false;
				} else {
					qqUnselected.setVisibility(View.GONE);
					qqSelected.setVisibility(View.VISIBLE);
					qqChecked = true;
				}
				// Stored with the application context, while the other targets use the activity.
				LoginHelper.setQqBound(XApplication.getContext(), qqChecked);
			break;

		default:
			break;
		}
	}

	/**
	 * Matched in onActivityResult for the custom label picker.
	 */
	private static final int CUSTOM_LABEL_REQUEST_CODE = 38;

	/**
	 * These four values are the message codes uiHandler switches on.
	 */
	private static final int MSG_LOAD_LABELS_FAILED = 32;

	private static final int MSG_LOAD_LABELS_SUCCESSFUL = 33;

	private static final int MSG_WEIBO_AUTH_SUCCESS = 108;

	private static final int MSG_WEIBO_AUTH_FAIL = 109;

	/**
	 * The result comes back through labelCallback, which posts to uiHandler.
	 */
	final void requestLabels() {
		ContestService.INSTANCE.requestData("getShareLabels", labelCallback);
	}

	RequestCallback labelCallback = new RequestCallback() {

		@Override
		public void onStart(String requestCode) {
		}

		@Override
		public void onSuccess(String data, String requestCode) {

			AppLog.e(TAG, "onComplete: data = " + requestCode + "  " + data);
			// Null or empty data is dropped without posting any message, so the hint keeps
			// whatever text it had.
			if (data != null && !data.equals("")) {
				if (requestCode.equals("getShareLabels")) {
					LabelResponse response = new LabelResponse();
					response.parse(data);
					// A code of 1 caches the groups before posting them. Any other code posts the
					// server message as the error string.
					if (response.getCode() == 1) {
						ArrayList<LabelGroup> listGroups = response
								.getLabelGroups();
						AppUtils.cacheLabels(listGroups, "new");
						Message msg = uiHandler.obtainMessage(
								MSG_LOAD_LABELS_SUCCESSFUL, listGroups);
						uiHandler.sendMessage(msg);

					} else {
						Message msg = uiHandler.obtainMessage(
								MSG_LOAD_LABELS_FAILED, response
										.getMessage());
						uiHandler.sendMessage(msg);
					}
				}
			}
		}

		@Override
		public void onError(ServiceError error, String requestCode) {
			AppLog.e(TAG,
					"onError: requestCode = " + requestCode + " "
							+ error.getMessage());
			// Posts a localised generic text, which the handler shows as a toast unless it equals
			// "1001".
			if (requestCode.equals("getShareLabels")) {
				String error1 = XApplication.getContext().getString(
						R.string.get_tags_error_2);
				uiHandler.sendMessage(uiHandler.obtainMessage(
						MSG_LOAD_LABELS_FAILED, error1));
			}
		}

	};

	/**
	 * Every auth callback posts to uiHandler so that UI changes run on the main thread. Error and
	 * cancel are handled the same way.
	 */
	private void loginWeibo() {
		WeiboManager.getInstance().login(this, new WeiboAuth.AuthListener() {

			@Override
			public void onAuthSuccess(com.sina.weibo.sdk.a.b_2 token) {
				uiHandler.sendEmptyMessage(MSG_WEIBO_AUTH_SUCCESS);
			}

			@Override
			public void onAuthError() {
				uiHandler.sendEmptyMessage(MSG_WEIBO_AUTH_FAIL);
			}

			@Override
			public void onAuthCancel() {
				uiHandler.sendEmptyMessage(MSG_WEIBO_AUTH_FAIL);
			}
		});
	}

	@Override
	protected final void onHeadRightClick() {
		// A new task is built on each press. THREAD_POOL_EXECUTOR runs it on the shared pool
		// instead of the default serial executor.
		tokenTask = new TokenCheckTask();
		tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void dismissProgress() {
		// Clearing the field makes repeated calls harmless; a second call finds null and does
		// nothing.
		if (progressView != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.removeView(progressView);
			progressView = null;
		}
	}

	final ShareFeedSub buildShareFeed() {

		ShareFeedSub.Builder builder = new ShareFeedSub.Builder();
		builder.setAccessToken(LoginHelper.getAccessToken(this))
				.setUserId(LoginHelper.getUserId(this))
				.setWeiboShared(weiboChecked).setQzoneShared(qzoneChecked)
				.setWeixinShared(weixinChecked)
				.setWxFriendShared(wxFriendChecked)
				.setQqShared(qqChecked)
				.setCompressedPhotoPath(compressedPhotoPath)
				.setLatitude(String.valueOf(latitude))
				.setLongitude(String.valueOf(longitude)).setLocation(location)
				.setCompressPhoto(compressPhoto).setFeedId(feedId);

		// Selected labels
		String customLabelIds = collectCheckedIds(customLabelParent);
		String interestLabelIds = collectCheckedIds(interestLabelParent);
		// Custom ids come first. With custom "5" and interest "3,9" the result is "5,3,9"; with no
		// custom ids it is just "3,9".
		if (!TextUtils.isEmpty(customLabelIds)) {
			interestLabelIds = customLabelIds
					+ (TextUtils.isEmpty(interestLabelIds) ? ""
							: ("," + interestLabelIds));
		}
		AppLog.d(TAG, "selected ids=" + interestLabelIds);
		builder.setSelectedIds(interestLabelIds)
				.setContent(feed.getContent())
				// Feed type, normal or video
				.setFeedType(Integer.toString(feedType))
				// Video time
				.setVideoTime(Integer.toString(videoTime)).enableVideo()
				.setEncodeVideo(encodeVideo).setTrimVideo(trimVideo)
				.setStartTime(startTime).setEndTime(endTime).setSubject(subject)
				.setTopicName(topicName);

		// The review flag is set only when it is "1".
		if ("1".equals(reviewFlag)) {
			builder.setReviewFlag("1");
		}

		try {

			List<Label> labels = new ArrayList<Label>();
			// Same order as the ids: custom labels first, then interest labels. A JSON failure
			// only leaves labelStr unset.
			collectCheckedTags(labels, customLabelParent);
			collectCheckedTags(labels, interestLabelParent);

			if (labels.size() > 0) {
				String labelStr = Label.toJson(labels);
				if (!TextUtils.isEmpty(labelStr)) {
					builder.setLabelStr(labelStr);
					AppLog.d(TAG, "labelStr:" + labelStr);
				}
			}

		} catch (JSONException e) {

		}

		builder.setPhotos(photos);

		ShareFeedSub feed = builder.build();
		// These tracking events fire each time a feed is built.
		if (qzoneChecked) {
			UmengEventTracker.UploadShareTargetEvents.shareQqSpace();
		}

		if (weiboChecked) {
			UmengEventTracker.UploadShareTargetEvents.shareWeibo();
		}

		if (wxFriendChecked) {
			UmengEventTracker.UploadShareTargetEvents.shareWeixin();
		}

		return feed;
	}

	/**
	 * Joins the checked ids with commas in child order, so checked ids 4 and 11 give "4,11" and
	 * nothing checked gives "". Every child is cast to ToggleButton.
	 */
	private static String collectCheckedIds(LinewrapLayout parent) {

		String labelStr = "";
		AppLog.d(TAG, "getPhotoTagId,mLabelParent count="
				+ parent.getChildCount());
		for (int i = 0; i < parent.getChildCount(); i++) {
			ToggleButton tb = (ToggleButton) parent.getChildAt(i);
			AppLog.d(TAG, "toggle button name text=" + tb.getText());
			if (tb.isChecked()) {
				Label label = (Label) tb.getTag();
				AppLog.d(TAG, "toggle button is checked,id=" + label.getName());
				if (labelStr.isEmpty()) {
					labelStr = String.valueOf(label.getId());
				} else {
					labelStr = labelStr + "," + label.getId();
				}
			}
		}
		AppLog.d(TAG, "labelStr=" + labelStr);
		return labelStr;
	}

	/**
	 * Appends the checked Labels in child order to the caller's list.
	 */
	private static void collectCheckedTags(List<Label> checkedTags,
			LinewrapLayout parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			ToggleButton tb = (ToggleButton) parent.getChildAt(i);
			if (tb.isChecked()) {
				Label label = (Label) tb.getTag();
				AppLog.d(TAG, "tag name=" + label.getName() + ";tag type="
						+ label.getType());
				checkedTags.add(label);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the check runs, cancel(false) lets doInBackground finish, but AsyncTask then calls
		// onCancelled instead of onPostExecute, so nothing is uploaded. loading is true only after
		// onPreExecute of the task created in onHeadRightClick.
		if (loading) {
			tokenTask.cancel(false);
			dismissProgress();
			loading = false;
		} else {
			// Otherwise the activity returns feed_id with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("feed_id", feedId);
			this.setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void updateShareStats() {
		if (ShareFeedActivity.this.compressPhoto) {
			EditStats.onCompressOn();
		} else {
			EditStats.onCompressOff();
		}

		// Counts every button in the interest layout, checked or not. For example, 7 children fire
		// the over-4 event.
		int children = ShareFeedActivity.this.interestLabelParent
				.getChildCount();
		if (children > 4) {
			EditStats.onLabelCountOver4();
		} else {
			switch (children) {
			case 0:
				EditStats.onLabelCount0();
				break;
			case 1:
				EditStats.onLabelCount1();
				break;
			case 2:
				EditStats.onLabelCount2();
				break;
			case 3:
				EditStats.onLabelCount3();
				break;
			case 4:
				EditStats.onLabelCount4();
				break;
			}
		}

		if (ShareFeedActivity.this.customLabelParent.getChildCount() > 0) {
			UmengEventTracker.UpLoadPhotoEvents.customLabel();
		}

		// An empty photo list fires neither event.
		if (ShareFeedActivity.this.photos.size() == 1) {
			UmengEventTracker.UploadPhotoTypeEvents.selectSinglePhotoType();
		} else if (ShareFeedActivity.this.photos.size() > 1) {
			EditStats.onMultiPhoto();
		}

		boolean hasGif = false;
		for (Photo photo : ShareFeedActivity.this.photos) {
			// Matches the extension without regard to case, so ".GIF" also counts.
			if (photo.getPath().toLowerCase().endsWith(".gif")) {
				hasGif = true;
				break;
			}
		}
		if (hasGif) {
			UmengEventTracker.UploadPhotoTypeEvents.selectGifType();
		}
	}
}
