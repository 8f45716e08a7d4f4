/*
 * Header for a label or contest detail list, offering subscribe/unsubscribe, prize-photo, share
 * and back actions, each of which first requires a login. A subscribe tap shows a spinning loading
 * icon and sends the request through CircleService, tagged with its direction. The shared callback
 * then updates labelInfo, reports the result to the hosting Activity and broadcasts the change.
 * All later redraws go through the Handler: one message rebuilds the subscribe icon from
 * labelInfo, and the other fades out the no-prize tip.
 */
package cn.dradaria.neoshare.discovery.view;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.discovery.model.FeedItem.ActivityType;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.pulltorefresh.VPListViewHeader;
import cn.dradaria.neoshare.view.pulltorefresh.VPListViewHeader.OnHeaderClickListener;

public class NeoLabelDetailHeadView extends VPListViewHeader implements
		OnHeaderClickListener {

	/**
	 * These are the Handler message codes; the two values only need to differ from each other.
	 */
	private static final int SUBSCRIBE_OR_UNSUBCRIBE = 1;
	private static final int HIDE_PRIZE_PHOTOS = 0x0457;

	private RelativeLayout subscribeContainer;
	private ImageView subscribeIcon;
	private ImageView loadingIcon;

	private ContestDetail labelInfo;
	private Context context;

	private boolean hasFeature = false;
	private TextView tipView;
	private Activity activity;
	private ActivityType activityType;
	private int screenWidth;

	/**
	 * Both constructors inflate the header and look up its subscribe views and tip, but labelInfo
	 * and activity are never assigned here, so click handling needs them set elsewhere first.
	 */
	public NeoLabelDetailHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NeoLabelDetailHeadView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		LayoutInflater.from(context).inflate(R.layout.neo_label_tag_headview,
				this, true);
		subscribeContainer = (RelativeLayout) findViewById(R.id.rl_subscribe_layout);
		subscribeIcon = (ImageView) findViewById(R.id.tv_subscribe_or_cancel);
		loadingIcon = (ImageView) findViewById(R.id.iv_subscribe_status);
		tipView = (TextView) findViewById(R.id.tv_no_selection_tip);
		hasFeature = CommonUtils.hasFeature();
	}

	/**
	 * Draws the subscribe control from three flags. If canSubscribe is false, the whole container
	 * is hidden. Otherwise isLoading swaps the icon for the spinning loading image, and a finished
	 * state picks either the subscribed or the subscribe drawable.
	 */
	private void updateSubscribeState(boolean canSubscribe,
			boolean isSubscribed, boolean isLoading) {
		if (canSubscribe) {
			subscribeContainer.setVisibility(View.VISIBLE);
			if (isLoading) {
				subscribeIcon.setVisibility(View.INVISIBLE);
				loadingIcon.setVisibility(View.VISIBLE);
				Animation loadingAnim = AnimationUtils.loadAnimation(context,
						R.anim.comment_sending);
				loadingIcon.startAnimation(loadingAnim);
			} else {
				// Clearing first stops the spin started by an earlier loading call before the
				// loading image is hidden.
				loadingIcon.clearAnimation();
				subscribeIcon.setVisibility(View.VISIBLE);
				loadingIcon.setVisibility(View.GONE);
				if (isSubscribed)
					subscribeIcon.setImageResource(R.drawable.icon_bg_subscribed);
				else
					subscribeIcon.setImageResource(R.drawable.icon_bg_subscribe);
			}
		} else {
			subscribeContainer.setVisibility(View.GONE);
		}
	}

	// Returns true (and prompts for login) when the user is not logged in
	private boolean checkLogin() {
		boolean isNotLogin = LoginHelper.isNotLoggedIn(XApplication.getContext());
		if (isNotLogin) {
			CommonUtils.showLoginDialog(activity);
		}
		return isNotLogin;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_subscribe_or_cancel:
			if (checkLogin()) {
				return;
			}
			// Both flags are read from labelInfo as it stands now. labelInfo itself changes only
			// when the server confirms, so a failure can redraw the old state from it.
			boolean canSubscribe = labelInfo.canSubscribe();
			boolean isSubscribed = labelInfo.isSubscribed();
			AppLog.d("ct", "ct-->click tv_subscribe_or_cancel canSubscribe()="
					+ canSubscribe);
			// When the label cannot be subscribed, the tap does nothing, not even showing the
			// loading icon.
			if (canSubscribe) {
				updateSubscribeState(canSubscribe, isSubscribed, true);
				// The request asks for the opposite of the current state: an unsubscribed label
				// sends 1 and a subscribed one sends 0. The tag carries the same direction, so the
				// shared callback knows which branch to run.
				boolean isSubscribe = !isSubscribed;
				String tag;
				if (isSubscribe) {
					tag = "subscribe";
					UmengEventTracker.LabelEvents.subscribeLabel();
				} else {
					tag = "subscribe_cancel";
					UmengEventTracker.LabelEvents.cancelSubscribeLabel();
				}
				CircleService.INSTANCE.subscribeLabel(labelInfo.getId(),
						isSubscribe ? 1 : 0, tag, subscribeListener);
			}
			break;
		case R.id.iv_prize_photo:
			if (checkLogin()) {
				return;
			}
			Statistics.contest.clickPrizePhotos();
			// With prize photos, this opens NeoAwardsPhotosActivity keyed by the label's id and
			// name. Without them, it shows the tip and schedules its fade for 3 seconds later.
			if (labelInfo.hasPrizePhotos()) {
				Intent intent = new Intent();
				intent.putExtra("action_id", labelInfo.getId());
				intent.putExtra("action_name", labelInfo.getName());
				intent.putExtra("type", "activity");
				intent.setClass(context, NeoAwardsPhotosActivity.class);
				activity.startActivity(intent);
			} else {
				// Returning while the tip is shown or still fading keeps repeated taps from
				// queueing extra fade messages. The tip only becomes GONE at the end of its 800 ms
				// fade.
				if (tipView.getVisibility() != View.GONE)
					return;
				// Clears any leftover fade so the tip appears at full opacity.
				tipView.clearAnimation();
				tipView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(HIDE_PRIZE_PHOTOS, 3000);
			}
			break;
		case R.id.iv_share_to:
			if (checkLogin()) {
				return;
			}
			// Sharing only runs for contest-type labels whose data is present.
			if (labelInfo == null || activityType != ActivityType.CONTEST) {
				return;
			}
			ForwardInfo forwardInfo = new ForwardInfo();
			forwardInfo.setTitle(getResources().getString(R.string.contest_share_title,
			        labelInfo.getName()));
			forwardInfo.setImageUrl(labelInfo.getCoverUrl());
			forwardInfo.setUrl(labelInfo.getShareUrl());
			new ShareDialog(activity, forwardInfo).show(v);
			break;
		case R.id.iv_back:
			if (checkLogin()) {
				return;
			}
			activity.onBackPressed();
			break;
		}
	}

	ServiceCallback subscribeListener = new ServiceCallback() {

		@Override
		public final void onError(ServiceError error, String tag) {
			AppLog.d("ct", "ct--> onError code:" + error.getStateCode());
			if ("subscribe".equals(tag) || "subscribe_cancel".equals(tag)) {
				AppLog.d("ct", "ct-->subscribe onError code:" + error.getStateCode());
				handler.sendEmptyMessage(SUBSCRIBE_OR_UNSUBCRIBE);
			}

		}

		@Override
		public final void onSuccess(String response, String tag) {
			if ("subscribe".equals(tag)) {
				AppLog.d("ct", "ct-->subscribe :" + response);
				JsonBaseParser answer = new JsonBaseParser();
				answer.onRawResponse(response);
				// A refusal from the server redraws from the unchanged labelInfo, as onError does.
				if (answer.getErrorCode() != 1) {
					handler.sendEmptyMessage(SUBSCRIBE_OR_UNSUBCRIBE);
					return;
				}
				// labelInfo is updated before the redraw is posted, so the handler draws the new
				// state.
				labelInfo.setSubscribed(true);
				labelInfo.setSubscribeCount(labelInfo.getSubscribeCount() + 1);
				handler.sendEmptyMessage(SUBSCRIBE_OR_UNSUBCRIBE);
				Intent intent = new Intent();
				intent.putExtra("label_id", labelInfo.getId());
				// The result tells the caller which label changed and its new total. Action 65
				// marks a subscribe here, and 66 marks a cancel below.
				intent.putExtra("action", 65);
				intent.putExtra("totalSubscribe", labelInfo.getSubscribeCount());
				activity.setResult(Activity.RESULT_OK, intent);
				// Besides the result for the caller, a broadcast announces the change to any
				// registered receiver.
				activity.sendBroadcast(new Intent(
						"cn.dradaria.neoshare.label.subscribe_changed"));
			} else if ("subscribe_cancel".equals(tag)) {
				AppLog.d("ct", "ct-->subscribe cancel :" + response);
				JsonBaseParser answer = new JsonBaseParser();
				answer.onRawResponse(response);
				if (answer.getErrorCode() != 1) {
					handler.sendEmptyMessage(SUBSCRIBE_OR_UNSUBCRIBE);
					return;
				}
				labelInfo.setSubscribed(false);
				// The count is clamped at zero: 5 becomes 4, and 0 stays 0 instead of becoming -1.
				labelInfo
						.setSubscribeCount(labelInfo.getSubscribeCount() - 1 >= 0 ? labelInfo.getSubscribeCount() - 1 : 0);
				handler.sendEmptyMessage(SUBSCRIBE_OR_UNSUBCRIBE);
				Intent intent = new Intent();
				intent.putExtra("label_id", labelInfo.getId());
				intent.putExtra("action", 66);
				intent.putExtra("totalSubscribe", labelInfo.getSubscribeCount());
				activity.setResult(Activity.RESULT_OK, intent);
				activity.sendBroadcast(new Intent(
						"cn.dradaria.neoshare.label.subscribe_changed"));
			}
		}

	};

	/**
	 * The Handler is bound to the Looper of the thread that built the view, so service callbacks
	 * hand every view update to that thread through these messages.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUBSCRIBE_OR_UNSUBCRIBE: {
				boolean canSubscribe = labelInfo.canSubscribe();
				boolean isSubscribed = labelInfo.isSubscribed();
				updateSubscribeState(canSubscribe, isSubscribed, false);
				return;
			}
			case HIDE_PRIZE_PHOTOS: {
				// Fades the tip from full to zero opacity over 800 ms and only then sets it GONE,
				// which lets the next prize-photo tap show it again.
				AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
				alphaAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						tipView.setVisibility(View.GONE);
					}
				});
				alphaAnimation.setDuration(800);
				tipView.startAnimation(alphaAnimation);
				return;
			}

			}
		}
	};

}
