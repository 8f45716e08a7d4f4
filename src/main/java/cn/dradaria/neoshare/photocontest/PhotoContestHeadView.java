package cn.dradaria.neoshare.photocontest;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity;
import cn.dradaria.neoshare.contest.ContestListActivity;
import cn.dradaria.neoshare.discovery.view.ShareDialog;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.pulltorefresh.VPListViewHeader;

import java.util.ArrayList;

@Deprecated
public class PhotoContestHeadView extends VPListViewHeader implements VPListViewHeader.OnHeaderClickListener {

	private int fullHeight;
	private int headerHeight;
	private int scrollLimit;
	private int screenWidth;

	private FrameLayout firstLayout;
	private ImageView backButton;
	private ImageView shareButton;
	private TextView detailView;
	private ImageView ruleButton;
	private ImageView prizeButton;
	private ImageView coverView;
	private TextView selectingTip;
	private PhotoContestFloatBar floatBar;
	private TextView worksCountView;
	private LinearLayout secondInfoLayout;
	private TextView descriptionView;
	private TextView awardsDescriptionView;
	private View statusBarOccupier;

	private Activity activity;
	private PhotoContestFloatBar.OnGroupSelectedListener floatBarListener;
	private ContestDetail contest;
	private int actionId;
	private int offset;

	private final int msgSubscribe = 9;
	private final int msgSubscribeAlt = 16;
	private final int msgHideTip = 18;

	private boolean immersive = false;
	private boolean compactMode = false;

	@SuppressWarnings("unused")
	public PhotoContestHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateLayout(context);
	}

	public PhotoContestHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	public PhotoContestHeadView(Context context) {
		super(context);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		final int layoutId = R.layout.photocontest_header_new1;
		LayoutInflater.from(context).inflate(layoutId, this, true);
		immersive = CommonUtils.isImmersiveStatusBar();
	}

	@SuppressWarnings("deprecation")
	public final void setup(Activity activity, float fullHeight, float headerHeight, PhotoContestFloatBar.OnGroupSelectedListener listener) {
		this.activity = activity;
		this.fullHeight = (int) fullHeight;
		this.headerHeight = (int) headerHeight;
		floatBarListener = listener;
		// The header may scroll by its full height. With an immersive status bar it scrolls less
		// by the status bar height, so the bar area stays covered. For example, a full height of
		// 600 and a status bar of 48 give a scroll limit of 552.
		scrollLimit = this.fullHeight;

		if (immersive) {
			scrollLimit -= XApplication.getStatusBarHeight();
		}

		// 定义变量
		firstLayout = (FrameLayout) findViewById(R.id.first_layout);
		secondInfoLayout = (LinearLayout) findViewById(R.id.second_info);
		descriptionView = (TextView) findViewById(R.id.description);
		awardsDescriptionView = (TextView) findViewById(R.id.awards_description);
		worksCountView = (TextView) findViewById(R.id.works_count);
		detailView = (TextView) findViewById(R.id.contest_detail);
		// 添加监听器
		setHeaderClickListener(detailView, this);

		ruleButton = (ImageView) findViewById(R.id.contest_rule);
		// 添加监听器
		setHeaderClickListener(ruleButton, this);

		prizeButton = (ImageView) findViewById(R.id.prize_photo);
		// 添加监听器
		setHeaderClickListener(prizeButton, this);

		backButton = (ImageView) findViewById(R.id.iv_back);
		setHeaderClickListener(backButton, this);

		shareButton = (ImageView) findViewById(R.id.share_to);
		
		if(CommonUtils.isImmersiveStatusBar()){
			((RelativeLayout.LayoutParams) shareButton.getLayoutParams()).setMargins(0, XApplication.getStatusBarHeight(), 0, 0);
			((RelativeLayout.LayoutParams) backButton.getLayoutParams()).setMargins(0, XApplication.getStatusBarHeight(), 0, 0);
		}
		
		setHeaderClickListener(shareButton, this);

		coverView = (ImageView) findViewById(R.id.contest_cover);
		selectingTip = (TextView) findViewById(R.id.selecting_tip);
		floatBar = (PhotoContestFloatBar) findViewById(R.id.photo_contest_float_bar);
		statusBarOccupier = findViewById(R.id.occupy_status_bar);

		if (immersive) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOccupier.getLayoutParams();
			params.height = XApplication.getStatusBarHeight();
			statusBarOccupier.setLayoutParams(params);
		}

		// compactMode is read only here, so setCompact() has effect only when it is called before
		// setup(). In compact mode the second info block's children are dropped and a 96dp gap is
		// kept below the first layout.
		if (compactMode) {
			FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) firstLayout.getLayoutParams();
			params1.setMargins(0, 0, 0, CommonUtils.dipToPx(activity, 96.0F));
			firstLayout.setLayoutParams(params1);
			secondInfoLayout.removeAllViews(); // if in compact mode, just remove
			// it.
			ViewGroup.LayoutParams params2 = secondInfoLayout.getLayoutParams();
			params2.height = CommonUtils.dipToPx(activity, 96.0F);
			secondInfoLayout.setLayoutParams(params2);
		}

		// getLayoutParams() must already be non-null here, meaning the view has been added to a
		// parent. Otherwise this throws.
		final ViewGroup.LayoutParams params = getLayoutParams();
		params.height = this.headerHeight;
		setLayoutParams(params);
	}

	public final void setCompact() {
		this.compactMode = true;
	}

	// 设置参赛数据
	public final void bindContest(ContestDetail contest) {
		this.contest = contest;
		actionId = contest.getActionId();
		// 设置封面
		XApplication.getContext();
		ImageLoaderHolder.getInstance().a(contest.getCoverUrl(), coverView, CommonUtils.getDefaultImageOptions(), null);

		// 设置参赛作品数目
		final int count = this.contest.getWorksCount();
		final CharSequence text = activity.getString(R.string.contest_works_count_formatter, count);
		worksCountView.setText(Html.fromHtml(text.toString()));

		// 设置Groups
		ArrayList<InnerGroup> groups = this.contest.getInnerGroups();
		floatBar.setGroups(groups, offset, floatBarListener);

		// 设置描述
		descriptionView.setText(this.contest.getDescription());
		awardsDescriptionView.setText(this.contest.getAwardsDescription());
	}

	// 按钮点击事件监听
	@SuppressWarnings("static-access")
	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			if (!isLoginInterrupted()) {
				activity.onBackPressed();
			}
			break;
		case R.id.contest_rule: // 赛事简介
			UmengEventTracker.PhotographyEvents.seeRule();
			if (!isLoginInterrupted()) {
				Intent intent = new Intent(activity, ContestListActivity.class);
				// The rule click is counted before the login check, so it is recorded even when
				// login interrupts.
				activity.startActivity(intent);
			}
			break;
		case R.id.prize_photo: // 领取奖品
			if (!isLoginInterrupted()) {
				Statistics.contestEvents.onPrizeClick();
				AppLog.debug("PhotoContestHeadView", "startGetPrizePhoto,awardslink:" + contest.getAwardsLink());
				Intent intent = new Intent();
				// Before awards are announced, a tip shows for 3 s and then fades out. The GONE
				// check stops repeated taps from queueing extra hide messages while the tip is
				// showing.
				if (!contest.isAwardsAnnounced()) {
					if (selectingTip.getVisibility() == View.GONE) {
						selectingTip.clearAnimation();
						selectingTip.setVisibility(View.VISIBLE);
						handler.sendEmptyMessageDelayed(msgHideTip, 3000);
					}
					break;
				}

				// An awards link takes priority and opens in the web view. Otherwise the awards
				// photo list opens, but only when inner groups exist. With no groups, nothing is
				// started.
				if (!TextUtils.isEmpty(contest.getAwardsLink())) {
					intent.putExtra("url", contest.getAwardsLink());
					intent.setClass(activity, WebviewActivity.class);
				} else {

					ArrayList<InnerGroup> groups = contest.getInnerGroups();
					if (groups == null || groups.size() == 0) {
						break;
					}

					intent.putExtra("action_id", actionId);
					intent.putExtra("type", "external_activity");
					intent.putParcelableArrayListExtra("contest_innergroup", groups);
					intent.putExtra("action_name", contest.getName());
					intent.setClass(activity, NeoAwardsPhotosActivity.class);
				}
				activity.startActivity(intent);
			}
			break;
		case R.id.share_to:// 请求分享入口
			Statistics.shareEvents.onShareClick();
			if (!isLoginInterrupted()) {
				ForwardInfo info = new ForwardInfo();
				info.setText(getResources().getString(R.string.contest_share_title, contest.getName()));
				info.setImageUrl(contest.getCoverUrl());
				info.setName(contest.getShareName());
				ShareDialog shareDialog = new ShareDialog(activity, info);
				shareDialog.show(view);
			}

			break;

		case R.id.contest_detail: // 查看赛事详情
			if (!isLoginInterrupted()) {
				String url = contest.getDetailUrl();
				if (!TextUtils.isEmpty(url)) {
					// A positive feed id parsed from the detail URL opens the native feed page.
					// Any other result falls back to loading the URL in the web view.
					int id = CommonUtils.parseFeedId(url);
					Intent intent = new Intent();
					if (id > 0) {
						intent.putExtra("feed_id", "" + id);
						intent.setClass(activity, FeedDetailActivity.class);
					} else {
						intent.putExtra("url", url);
						intent.setClass(activity, WebviewActivity.class);
					}
					activity.startActivity(intent);
				}
			}

			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// Both subscribe message codes lead to the same broadcast.
			case msgSubscribe:
			case msgSubscribeAlt:
				activity.sendBroadcast(new Intent("cn.dradaria.neoshare.label.subscribe_changed"));
				break;
			case msgHideTip:
				// An 800 ms fade from opaque to transparent. The tip becomes GONE only when the
				// fade ends, so the check in onClick sees it as visible until then.
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public final void onAnimationStart(Animation animation) {
					}

					@Override
					public final void onAnimationEnd(Animation animation) {
						selectingTip.setVisibility(View.GONE);
					}

					@Override
					public final void onAnimationRepeat(Animation animation) {
					}

				});
				animation.setDuration(800);

				selectingTip.startAnimation(animation);
				break;
			}
		}
	};

	// 设置浮动bar
	public final void setFloatBarOffset(int offset) {
		floatBar.setGroupSelected(offset);
	}

	// 设置参赛设置的高度
	public final void setHeadScale(int y) {
		AppLog.log("onScroll HEAD setHeadScale    addY : " + y);
		int addY = y;
		if (addY < 0) {
			addY = 0;
		}

		int width;
		int height;
		width = screenWidth;
		height = headerHeight + addY;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		if (lp == null) {
			lp = new FrameLayout.LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		setLayoutParams(lp);
	}

	/**
	 * Reveals the status-bar placeholder when scrolling from below the limit to exactly the limit,
	 * and hides it when leaving the limit for a smaller offset. Other moves, such as jumping past
	 * the limit, leave its visibility unchanged. The check reads getScrollY() before setScrollY,
	 * so it compares the old and new positions.
	 */
	public final void setScrollPosition(int dist) {
		if (immersive && statusBarOccupier != null) {
			if (getScrollY() < scrollLimit) {
				if (dist == scrollLimit) {
					statusBarOccupier.setVisibility(View.VISIBLE);
				}
			} else if (getScrollY() == scrollLimit) {
				if (dist < scrollLimit) {
					statusBarOccupier.setVisibility(View.GONE);
				}
			}
		}
		setScrollY(dist);
	}

	/**
	 * Returns the float bar's top edge in screen coordinates.
	 */
	public final int getFloatBarScreenY() {
		int[] location = new int[2];
		floatBar.getLocationOnScreen(location);
		return location[1];
	}

	public final int getHeaderHeight() {
		return headerHeight;
	}

	public final int getScrollLimit() {
		return scrollLimit;
	}

	/**
	 * Returns true and opens login when the user must log in first. Callers then skip their
	 * action.
	 */
	private boolean isLoginInterrupted() {
		boolean show = LoginHelper.needsLogin(XApplication.getContext());
		if (show) {
			CommonUtils.startLogin(activity);
		}

		return show;
	}
}
