/*
 * Shows one photo contest: it loads the contest detail for the action_id extra, fills a collapsing
 * header, and builds one waterfall page per inner group in a tabbed ViewPager. Loading runs
 * through checkLoginAndLoad, which renews an expired token before requestTagInfo; a successful
 * response sets label and calls showLabelInfo, then showEmptyView. Most click paths and both start
 * helpers read label, so they wait for that first load. The join bar asks the server whether the
 * user qualifies, then routes to the photo picker, an info form or a group choice dialog. A scroll
 * listener drives the header's parallax, fades and icon swaps from the scroll offset.
 */
package cn.dradaria.neoshare.discovery.contest;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.label.NeoAwardsPhotosActivity;
import cn.dradaria.neoshare.discovery.label.OfficialContestListActivity;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.discovery.model.TagInfoResponse;
import cn.dradaria.neoshare.discovery.view.ShareDialog;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.LoginActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.photocontest.InnerGroup;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ContestServiceListener;
import cn.dradaria.neoshare.service.response.QualificationResponse;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.LogUtil;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.view.ActionSheetDialog;
import cn.dradaria.neoshare.view.JoinTopicBottomView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.pulltorefresh.JoinBottomController;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class ThirdContestActivity extends AbstractActivity implements
		View.OnClickListener, AutoScrollListBaseFragment.OnScrollDirectionListener,
		JoinTopicBottomView.OnJoinListener, PullRefreshLayout.OnRefreshListener {

	static final String TAG = ThirdContestActivity.class.getSimpleName();

	/**
	 * Upper bound on photos per post; the server's per-contest limit is used only when it lies
	 * from 1 up to this value.
	 */
	private static final int DEFAULT_MAX_SELECTED_PHOTO_NUM = 9;

	LoadingView loadingView;
	ScrollableLayout scrollableLayout;
	private PullRefreshLayout refreshLayout;
	private View statusBarOccupy;
	ImageView headerCover;
	private View actionBar;
	View topLayout;
	ImageView backButton;
	ImageView shareButton;
	TextView titleView;
	private ImageView allContestButton;
	private ImageView prizePhotoButton;
	public View emptyPostTip;
	ImageView coverView;

	ImageView processingIcon;
	private AnimationDrawable processingAnimation;
	TextView noSelectionTip;

	View historyMedalLayout;
	private TextView allPicCountView;
	private TextView descContent;
	private TextView awardsContent;
	private TextView activityRuleView;
	private PagerSlidingTabStrip tabStrip;
	ViewPager viewPager;
	JoinTopicBottomView joinBottomView;
	TextView joinText;
	private View joinDisableLayout;
	private JoinBottomController joinBottomController;

	/**
	 * Set by pull-to-refresh and cleared by the next successful showLabelInfo, which then reloads
	 * every page and restores currentPage. A failed load leaves it set, so the next success still
	 * reloads all pages.
	 */
	private boolean pendingRefresh = false;

	ThirdContestPagerAdapter pagerAdapter;

	int actionId;
	/**
	 * Contest detail from the last successful tag info response; null until the first load
	 * succeeds, which is why several click paths check it first.
	 */
	ContestDetail label;

	ActionSheetDialog dialog;
	/**
	 * Last page index seen by onPageSelected; used to return to the same tab after a refresh
	 * rebuilds the adapter.
	 */
	int currentPage;

	/**
	 * Height reserved above the action bar: the system status bar height when the status bar is
	 * translucent, otherwise 0. It feeds the header collapse distances in onCreate.
	 */
	private int statusBarHeight;

	private boolean fromSplash = false;
	private boolean fromSysNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		setContentView(R.layout.activity_third_contest);

		// If the activity is already finishing at this point, all view wiring and loading is
		// skipped.
		if (isFinishing()) {
			return;
		}

		loadingView = (LoadingView) findViewById(R.id.full_loading_view);

		statusBarOccupy = findViewById(R.id.occupy_status_bar);
		topLayout = findViewById(R.id.top_layout);
		actionBar = findViewById(R.id.actionbar);
		backButton = (ImageView) findViewById(R.id.iv_action_back);
		shareButton = (ImageView) findViewById(R.id.iv_action_share);
		titleView = (TextView) findViewById(R.id.tv_actionbar_name);
		refreshLayout = (PullRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		scrollableLayout = (ScrollableLayout) findViewById(R.id.scrolllayout);
		coverView = (ImageView) findViewById(R.id.cover_view);
		headerCover = (ImageView) findViewById(R.id.header_anim_cover);
		allContestButton = (ImageView) findViewById(R.id.iv_all_contest);
		prizePhotoButton = (ImageView) findViewById(R.id.iv_prize_photo);
		noSelectionTip = (TextView) findViewById(R.id.tv_no_selection_tip);

		historyMedalLayout = findViewById(R.id.history_medal_layout);
		allPicCountView = (TextView) findViewById(R.id.tv_all_pic_count);
		descContent = (TextView) findViewById(R.id.tv_desc_content);
		awardsContent = (TextView) findViewById(R.id.tv_awards_content);
		activityRuleView = (TextView) findViewById(R.id.tv_activity_rule);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		joinBottomView = (JoinTopicBottomView) findViewById(R.id.join_activity_bottom);
		joinDisableLayout = findViewById(R.id.layout_join_disable);
		joinText = (TextView) findViewById(R.id.join_text);
		processingIcon = (ImageView) findViewById(R.id.processing);
		emptyPostTip = findViewById(R.id.empty_post_tip);

		// Kept hidden until showLabelInfo decides from the contest status whether the join bar may
		// appear.
		joinBottomView.setVisibility(View.GONE);

		loadingView.setOnRetryClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingView.showLoading();
				checkLoginAndLoad();
			}
		});

		refreshLayout.setOnRefreshListener(this);
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		allContestButton.setOnClickListener(this);
		prizePhotoButton.setOnClickListener(this);
		noSelectionTip.setOnClickListener(this);
		activityRuleView.setOnClickListener(this);
		joinBottomView.setOnJoinListener(this);

		joinBottomController = new JoinBottomController(joinBottomView);
		pagerAdapter = new ThirdContestPagerAdapter(
				getSupportFragmentManager());
		// On every tab change the scrollable layout is pointed at the new page's scroll container,
		// the scroll-direction listener moves to that page and the empty tip is recomputed for its
		// group.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				scrollableLayout.getHelper().setCurrentScrollableContainer(
						pagerAdapter.getScrollable(position));
				refreshPagerPage();
				showEmptyView();
				currentPage = position;
			}
		});

		// Keeps every group page alive, so each page's scrollable container and state remain
		// available when tabs switch.
		viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.applyTextColorStyle();
		tabStrip.applyIndicatorStyle();
		tabStrip.applyTextSizeStyle();
		tabStrip.applyUnderlineStyle();
		tabStrip.setViewPager(viewPager);
		// The title starts fully transparent; the scroll listener raises its alpha as the header
		// collapses.
		titleView.setTextColor(Color.argb(0, 26, 9, 9));

		addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setStatusBarColor(Color.TRANSPARENT);
		// With a translucent status bar, a spacer of status bar height keeps the action bar out
		// from under it.
		if (CommonUtils.hasTranslucentStatusBar()) {
			statusBarOccupy.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOccupy
					.getLayoutParams();
			params.height = XApplication.getStatusBarHeight();
			statusBarOccupy.setLayoutParams(params);
			statusBarHeight = XApplication.getStatusBarHeight();
		} else {
			statusBarHeight = 0;
		}

		// Example at density 3 with a 75 px status bar: action bar 132, header 690, changeHeight
		// 690 - 75 - 132 = 483, animChangeHeight 241. The header may collapse until only the
		// status bar and action bar remain, which is the top offset set below.
		int actionBarHeight = CommonUtils.dip2px(getContext(), 44.0F);
		int baseHeight = statusBarHeight + actionBarHeight;
		final int headerHeight = CommonUtils.dip2px(getContext(), 230.0F);
		final int changeHeight = headerHeight - statusBarHeight - actionBarHeight;
		final int animChangeHeight = changeHeight / 2;
		scrollableLayout.setTopOffset(baseHeight);
		scrollableLayout
				.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

					@Override
					public void onScroll(int currentY, int maxY) {
						/* 上移效果 */
						if (currentY <= 0) {
							coverView.setTranslationY(0);
						} else if (currentY > 0) {
							// Moving the cover down by half the scroll distance makes it scroll at
							// half speed, a parallax effect.
							coverView.setTranslationY(currentY / 2.0f);
						}

						/* 头部背景图过度效果 */
						float percent = 0.f;
						// Percent stays 0 until currentY passes changeHeight - animChangeHeight,
						// then rises linearly to 1 at changeHeight. With 483 and 241: at currentY
						// 362, flag is 120, 120000 / 241 = 497 in integer math, so percent is
						// 0.497 and the alpha is 126.
						int flag = currentY - (changeHeight - animChangeHeight);
						if(flag > 0){
							if((changeHeight - currentY) > 0){
								percent = flag * 1000 / animChangeHeight / 1000.0f;
							}else{
								percent = 1;
							}
						}
						AppLog.d(TAG,"> percent: " + percent);
							headerCover.setBackgroundColor(Color.argb(
									(int) (percent * 255),
									0xFF,0xFF,0xFF));
							titleView.setTextColor(Color.argb(
									(int) (percent * 255),
									26, 9, 9));

						float historyAndMedalAlpha;
						// The history and medal row fades out over the first changeHeight -
						// animChangeHeight pixels; at 121 of 242 its alpha is 0.5, and from 242 on
						// it is 0.
						if(currentY >= changeHeight-animChangeHeight){
							historyAndMedalAlpha = 1.0f;
						}else{
							historyAndMedalAlpha = currentY/((float)changeHeight-animChangeHeight);
						}
						AppLog.d(TAG,"historyAndMedalAlpha: " + historyAndMedalAlpha);
						historyMedalLayout.setAlpha(1.0f - historyAndMedalAlpha);

						// Past half the collapse distance the header turns light, so dark back and
						// share icons replace the white ones.
						if(currentY > animChangeHeight){
							shareButton
							.setImageResource(R.drawable.ic_action_share_dark);
					backButton
							.setImageResource(R.drawable.ic_action_back_dark);
						}else{
							shareButton
							.setImageResource(R.drawable.profile_share);
					backButton
							.setImageResource(R.drawable.white_back);
						}


					
						// The top bar turns solid white only a few pixels past full collapse;
						// until then it stays transparent over the header.
						if (currentY > (changeHeight + 5)) {
							topLayout
									.setBackgroundColor(
											Color.WHITE);
						} else {
							topLayout.setBackgroundColor(
									Color.TRANSPARENT);
						}

						// Reaching the very top resets every page through the adapter.
						if (currentY == 0) {
							pagerAdapter.resetAll();
						}
					}
				});

		Intent intent = getIntent();
		// Without an action_id extra the id is -1, and that value is still sent to the tag info
		// request.
		actionId = intent.getIntExtra("action_id", -1);
		fromSplash = intent.getBooleanExtra("from_splash", false);
		fromSysNotification = intent.getBooleanExtra("from_sys_notification",
				false);

		loadingView.showLoading();
		checkLoginAndLoad();
	}

	/**
	 * An expired token is refreshed before the tag info request. If the refresh fails, a toast is
	 * shown, the pull-refresh indicator stops and the loading view shows its error state.
	 */
	void checkLoginAndLoad() {
		// On a successful token refresh the tag info request follows; with a valid token it is
		// issued right away.
		if (LoginHelper.isTokenExpired(this)) {
			CircleService.INSTANCE
					.refreshToken(new ContestServiceListener() {

						@Override
						public void onSuccess() {
							requestTagInfo();
						}

						@Override
						public void onError() {
							if (isFinishing()) {
								return;
							}
							refreshLayout.setRefreshing(false);
							ToastUtil.show(R.string.network_error);
							if (loadingView.getVisibility() == View.VISIBLE) {
								loadingView
										.showError(R.string.network_error);
							}
						}
					});
		} else {
			requestTagInfo();
		}
	}

	/**
	 * Parses the raw response off the main path in doInBackground and applies it in onPostExecute.
	 * Every outcome stops the pull-refresh spinner unless the activity is finishing. The loading
	 * view's error state is set only while it is still visible, so a failed refresh over already
	 * shown content only toasts.
	 */
	private void requestTagInfo() {
		CircleService.INSTANCE.getTagInfo(actionId,
				"request_tag_info", new AsyncLoadTask() {

					@Override
					protected Object doInBackground(String raw) {
						AppLog.d(TAG,
								"getTagInfoData parsingBackground" + raw);
						TagInfoResponse response = new TagInfoResponse();
						response.parse(raw);
						return response;
					}

					@Override
					protected void onPostExecute(Object data, String raw) {
						TagInfoResponse response = (TagInfoResponse) data;
						if (isFinishing()) {
							return;
						}
						refreshLayout.setRefreshing(false);
						// Code 1 carries the contest detail; the empty tip is computed after
						// showLabelInfo has rebuilt the pages it indexes.
						if (response.getCode() == 1) {
							final TagInfoResponse info = (TagInfoResponse) response
									.getResult().getData();
							label = info.detail;
							showLabelInfo();
							showEmptyView();
							if (loadingView.getVisibility() == View.VISIBLE) {
								loadingView.dismiss();
							}
							if (fromSysNotification) {
								Statistics.PUSH.recordOpen(label.getName());
							}
						} else if ("1001".equals(
								response.getErrorCode())) {
							CommonUtils.requestActivation(
									(Context) getContext(),
									"request_active");
						} else {
							ToastUtil.show(R.string.network_error);
							if (loadingView.getVisibility() == View.VISIBLE) {
								loadingView
										.showError(R.string.network_error);
							}
						}
					}

					@Override
					protected void onError() {
						if (isFinishing()) {
							return;
						}
						refreshLayout.setRefreshing(false);
						ToastUtil.show(R.string.network_error);
						if (loadingView.getVisibility() == View.VISIBLE) {
							// With no network at all the plain network error is shown; otherwise
							// the detailed one, since the request failed for another reason.
							if (!NetworkUtils.isNetworkAvailable()) {
								loadingView
										.showError(R.string.network_error);
							} else {
								loadingView
										.showError(R.string.detail_network_error);
							}
						}
					}
				});
	}

	/**
	 * Registers this activity as scroll-direction listener of the current page, so scrolling that
	 * page shows or hides the join bar.
	 */
	final void refreshPagerPage() {
		pagerAdapter.setScrollListener(
				viewPager.getCurrentItem(), this);
	}

	/**
	 * The flag is set after starting the load; showLabelInfo checks it when the response arrives
	 * and then reloads every page.
	 */
	@Override
	public final void onRefresh() {
		checkLoginAndLoad();
		pendingRefresh = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_action_back:
			// When handleNoNetwork returns true a re-login dialog is shown and the page stays
			// open.
			if (!handleNoNetwork()) {
				exitPage();
				finish();
			}
			break;

		case R.id.iv_action_share:
			if (label != null) {
				// The forward event is recorded before the token check, so it counts even when
				// sharing is then blocked.
				UmengEventTracker.ForwardEvents.contestForward();
				if (!handleNoNetwork()) {
					ForwardInfo info = new ForwardInfo();
					info.setTitle(getResources()
							.getString(R.string.contest_share_title,
									label.getName()));
					info.setImageUrl(label.getCoverUrl());
					info.setUrl(label.getShareUrl());
					final ShareDialog dialog = new ShareDialog(
							ThirdContestActivity.this, info);
					dialog.show(v);
				}
			}
			break;

		case R.id.iv_all_contest:
			UmengEventTracker.DiscoveryHotEvents.photocontestClick();
			if (!handleNoNetwork()) {
				startActivity(new Intent(getContext(),
						OfficialContestListActivity.class));
			}
			break;

		case R.id.iv_prize_photo:
			if (label != null && !handleNoNetwork()) {
				Statistics.CONTEST.recordPrizePhotoClick();
				AppLog.d(TAG,
						"startGetPrizePhoto,awardslink:" + label.getAwardsLink());
				Intent i = new Intent();

				// Before the awards are announced the tip is shown for 3 seconds and then faded
				// out over 800 ms. The GONE check keeps repeated taps from stacking delayed fades,
				// and the return skips the navigation below.
				if (!label.isAwardsAnnounced()) {
					if (noSelectionTip.getVisibility() == View.GONE) {
						noSelectionTip.clearAnimation();
						noSelectionTip.setVisibility(View.VISIBLE);
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								AlphaAnimation animation = new AlphaAnimation(
										1f, 0f);
								animation
										.setAnimationListener(new Animation.AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												noSelectionTip
														.setVisibility(View.GONE);
											}
										});
								animation.setDuration(800);
								noSelectionTip.startAnimation(animation);
							}
						}, 3000);
					}
					return;
				}

				// An awards link opens in the web view. Otherwise the inner groups go to the
				// awards photo screen, and with no groups nothing opens.
				if (!TextUtils.isEmpty(label.getAwardsLink())) {
					i.putExtra("url", label.getAwardsLink());
					i.setClass(this, WebviewActivity.class);
				} else {
					ArrayList<InnerGroup> groups = label
							.getInnerGroups();
					if (groups == null || groups.size() == 0) {
						return;
					}
					i.putExtra("action_id", actionId);
					i.putExtra("type", "external_activity");
					i.putParcelableArrayListExtra(
							"contest_innergroup", groups);
					i.putExtra("action_name", label.getName());
					i.setClass(this,
							NeoAwardsPhotosActivity.class);
				}
				startActivity(i);
			}
			break;
		case R.id.tv_activity_rule:
			if (label != null && !handleNoNetwork()) {
				String url = label.getRuleUrl();
				if (!TextUtils.isEmpty(url)) {
					// A rule URL that resolves to a positive feed id opens that feed as a post;
					// any other URL opens in the web view.
					int feedId = CommonUtils.parseFeedId(url);
					Intent intent = new Intent();
					if (feedId > 0) {
						intent.putExtra("feed_id", "" + feedId);
						intent.setClass(mContext,
								FeedDetailActivity.class);
					} else {
						intent.putExtra("url", url);
						intent.setClass(mContext,
								WebviewActivity.class);
					}
					UmengEventTracker.PhotographyEvents.seeRule();
					startActivity(intent);
				}
			}
			break;

		case R.id.layout_join:
			if (label == null) {
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns true, and shows the re-login dialog, when the stored login token has expired;
	 * callers go on only when it returns false.
	 */
	boolean handleNoNetwork() {
		boolean hasNetwork = LoginHelper
				.isTokenExpired(XApplication.getContext());
		if (hasNetwork) {
			CommonUtils.showReLoginDialog(this);
		}
		return hasNetwork;
	}

	@Override
	public final void onJoinClick() {
		UmengEventTracker.PhotographyEvents.joinContest();
		// The join bar only becomes visible through showLabelInfo, after label is set, so label is
		// loaded by the time the response handler reads its inner groups. Logged-out users are
		// sent to the login screen instead.
		if (LoginHelper.isLoggedIn(XApplication
				.getContext())) {
			CircleService.INSTANCE.checkQualification(
					actionId,
					"",
					new AsyncLoadTask() {

						@Override
						protected Object doInBackground(
								String raw) {
							QualificationResponse response = new QualificationResponse();
							response.parse(raw);
							return response;
						}

						@Override
						protected void onPostExecute(Object data, String raw) {
							QualificationResponse response = (QualificationResponse) data;
							if (!isFinishing()) {
								if (response
										.getCode() == 1) {
									// Qualified: with no inner groups the picker opens without a
									// group, otherwise the group dialog enables only the groups
									// whose ids the server returned.
									String groupIds = response
											.getQualifiedGroupIds();
									List<InnerGroup> groups = label
											.getInnerGroups();
									if (groups == null || groups.size() == 0) {
										startImageGridActivity(-1);
									} else {
										showGroupDialog(
												ThirdContestActivity.this,
												groupIds, false, null);
									}
									joinText
											.setText(R.string.publish_works);
									processingIcon
											.setVisibility(View.GONE);
								} else {
									String errCode = response
											.getErrorCode();
									AppLog.d(TAG, "CHECK_CONTEST_QUALIFICATION_FAILED, errorCode=" + errCode);
									List<InnerGroup> groups = label
											.getInnerGroups();
									// Error 8001 means more user information is needed: the info
									// form opens for a single-group contest, or the group dialog
									// opens with needFillInfo set so a chosen group leads to the
									// form.
									if ("8001".equals(errCode)) {
										String url = response.getInfoUrl();
										String groupIds = response
												.getQualifiedGroupIds();
										if (groups == null || groups.size() == 0) {
											startFillOutInformationActivity(
													url, 0);
										} else {
											showGroupDialog(
													ThirdContestActivity.this,
													groupIds, true, url);
										}
									} else if ("8002"
											.equals(errCode)) {
										if (groups == null || groups.size() == 0) {
											showNotQualifiedDialog(ThirdContestActivity.this);
										} else {
											showGroupDialog(
													ThirdContestActivity.this,
													null, false, null);
										}
									}
									// Every handled response, whatever its error code, restores
									// the join text and hides the spinner that was set when the
									// request started.
									joinText
											.setText(R.string.publish_works);
									processingIcon
											.setVisibility(View.GONE);
								}
							}
						}

						@Override
						protected void onError() {
							if (isFinishing()) {
								return;
							}
							joinText
									.setText(R.string.publish_works);
							processingIcon
									.setVisibility(View.GONE);
							ToastUtil.show(R.string.detail_network_error);
						}
					});
			// The checking state is set right after the request is issued; each response path
			// resets it. The processing icon's drawable must be an AnimationDrawable for this
			// cast.
			joinText.setText(R.string.photo_contest_checking);
			processingIcon.setVisibility(View.VISIBLE);
			processingAnimation = (AnimationDrawable) processingIcon
					.getDrawable();
			processingAnimation.start();
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Exact string match against a comma-separated list: "3,7,12" with groupId 7 gives true, with
	 * 1 gives false. Null or empty lists give false, and spaces are not trimmed, so "3, 7" does
	 * not match 7.
	 */
	static boolean isGroupQualified(String groupIds,
			int groupId) {
		boolean result = false;
		if (!TextUtils.isEmpty(groupIds)) {
			String[] groupIdsArray = groupIds.split(",");
			AppLog.d(TAG, "qualifiedGroupIds:"
					+ groupIds + ";size="
					+ groupIdsArray.length);
			for (String qualifiedId : groupIdsArray) {
				AppLog.d(TAG, "qualifiedId="
						+ qualifiedId + ";groupId="
						+ groupId);
				if (qualifiedId
						.equals(String.valueOf(groupId))) {
					return true;
				}
			}
		}
		return result;
	}

	@Override
	public final void onScrolledUp() {
		AppLog.d(TAG, "OnScrollDirectionListener up");
		if (joinBottomController != null) {
			joinBottomController.show();
		}
	}

	@Override
	public final void onScrolledDown() {
		AppLog.d(TAG, "OnScrollDirectionListener down");
		if (joinBottomController != null) {
			joinBottomController.hide();
		}
	}

	public final int getCurrentPageIndex() {
		return viewPager.getCurrentItem();
	}

	@Override
	public void onBackPressed() {
		exitPage();
		super.onBackPressed();
	}

	/**
	 * When opened from the splash screen, leaving starts the main tabs for a logged-in user or the
	 * login screen otherwise; the activity then finishes in either case.
	 */
	private void exitPage() {
		if (fromSplash) {
			if (LoginHelper.isLoggedIn(this)) {
				startActivity(new Intent(this, FragmentTabsActivity.class));
			} else {
				startActivity(new Intent(this, NubiaLoginActivity.class));
			}
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; the SSO result goes to the login manager and, when
		// present, to the share helper's SSO handler.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// SSO authorization result
			case 32973:
				LoginManager.getInstance().handleActivityResult(requestCode,
						resultCode, data);
				if (ShareHelper.getInstance() != null
						&& ShareHelper.getInstance()
								.getSsoHandler() != null) {
					ShareHelper.getInstance().getSsoHandler()
							.authorizeCallBack(requestCode,
									resultCode, data);
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Requires a non-null label; it is dereferenced without a check. It rebuilds the pager from
	 * scratch with one waterfall fragment per inner group, passing the group's index, and sets the
	 * join bar from the contest status.
	 */
	void showLabelInfo() {
		AppLog.d(TAG, label != null ? label.toString() : "mNeoLabel == null");
		if (!TextUtils.isEmpty(label.getCoverUrl())) {
			ImageLoaderHolder.getInstance().displayImage(
					label.getCoverUrl(),
					coverView,
					new DisplayImageOptions.Builder().c(R.drawable.default_pic).b(R.drawable.default_pic)
								.a().b().f().bitmapConfig(Bitmap.Config.RGB_565).e().build());
		}
		actionBar.setVisibility(View.VISIBLE);

		titleView.setText(label.getName());
		allPicCountView.setText(Html.fromHtml(getString(R.string.contest_works_count_formatter, label.getWorksCount())));
		descContent.setText(label.getDescription());
		awardsContent.setText(label.getAwards());

		pagerAdapter.setContest(label);
		pagerAdapter.clearFragments();
		List<InnerGroup> list = label.getInnerGroups();

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				InnerGroup group = list.get(i);
				ContestWaterfallFragment fragment = ContestWaterfallFragment
					.newInstance(label.getTagId(), group.getId(),i,10);
				pagerAdapter.addFragment(fragment);
			}
			// "enable" shows the join bar; "expire" shows it with the disabled overlay and a
			// listener that only toasts that the contest ended; any other status, or no groups,
			// hides the bar.
			if ("enable".equals(label.getStatus())) {
				AppLog.d(TAG, "status:" + label.getStatus() + " visible");
				joinBottomController.show();
			} else if ("expire".equals(label.getStatus())) {
				joinDisableLayout.setVisibility(View.VISIBLE);
				joinBottomView.setOnJoinListener(new JoinTopicBottomView.OnJoinListener() {

					@Override
					public void onJoinClick() {
						if (!handleNoNetwork()) {
							ToastUtil.show(R.string.contest_has_ended);
						}
					}
				});
				joinBottomController.show();
			} else {
				AppLog.d(TAG, "status:" + label.getStatus() + " gone");
				joinBottomController.dismiss();
			}
		} else {
			joinBottomController.dismiss();
		}

		// The adapter is set again so the ViewPager picks up the new fragment list, and the tab
		// strip is told to redraw its tabs.
		viewPager.setAdapter(pagerAdapter);
		tabStrip.notifyDataSetChanged();

		refreshPagerPage();
		if (pendingRefresh) {
			pagerAdapter.refreshAll();
			pendingRefresh = false;
			if (viewPager.getCurrentItem() != currentPage) {
				viewPager.setCurrentItem(currentPage);
			}
		}
		// The scrollable layout must track the current page's container again after the adapter
		// was replaced.
		scrollableLayout.getHelper().setCurrentScrollableContainer(pagerAdapter.getScrollable(
				viewPager.getCurrentItem()));
	}

	/**
	 * Pages map one to one onto inner groups, so the current pager index selects the group whose
	 * count decides the tip. Without groups the contest's total works count decides. Both paths
	 * then refresh the current page.
	 */
	private void showEmptyView() {
		if (label == null) {
			return;
		}
		List<InnerGroup> groups = label.getInnerGroups();
		if (groups != null && groups.size() != 0) {
			int position = viewPager.getCurrentItem();
			InnerGroup group = groups.get(position);
			if (group.getCount() == 0) {
				emptyPostTip.setVisibility(View.VISIBLE);
			} else {
				emptyPostTip.setVisibility(View.GONE);
			}
		} else {
			if (label.getWorksCount() == 0) {
				emptyPostTip.setVisibility(View.VISIBLE);
			} else {
				emptyPostTip.setVisibility(View.GONE);
			}
		}
		int pageIndex = viewPager.getCurrentItem();
		pagerAdapter.refreshPage(pageIndex);
	}

	void startImageGridActivity(int groupId) {
		Intent intent = new Intent();
		AppLog.d(TAG, "startImageGridActivity,+post limit="
				+ label.getMaxPostCount() + ";label innergroupid=" + groupId);
		// Example: a limit of 4 passes 4; a limit of 0 or 12 passes the default of 9.
		intent.putExtra("max_selected_photo_num", label.getMaxPostCount() > 0 && label.getMaxPostCount() <= DEFAULT_MAX_SELECTED_PHOTO_NUM ? label
				.getMaxPostCount() : DEFAULT_MAX_SELECTED_PHOTO_NUM);
		intent.putExtra("label_id", String.valueOf(actionId));
		intent.putExtra("label_name", label.getName());
		intent.putExtra("from_contest_activity", true);
		intent.putExtra("type", 1);
		// A groupId of -1 means no inner group, so the group extra is left out.
		if (groupId != -1) {
			intent.putExtra("contest_innergroup_id", String.valueOf(groupId));
		}
		intent.setClass(getContext(),
				ImageSelectionActivity.class);
		startActivity(intent);
	}

	void startFillOutInformationActivity(String url, int innerGroupId) {
		LogUtil.d(TAG, "startFillOutInformationActivity url: "
				+ url + " innerGroupId: " + innerGroupId);
		// The info form opens only with a non-empty URL and a positive group id; otherwise this
		// returns without doing anything.
		if (!TextUtils.isEmpty(url) && innerGroupId > 0) {
			Intent intent = new Intent(this, WebviewActivity.class);
			intent.setAction("cn.dradaria.neoshare.start_FROM_THIRD");
			intent.putExtra("url", url);
			intent.putExtra("from_contest_activity", true);
			intent.putExtra("type", 1);
			intent.putExtra("max_selected_photo_num",
					label.getMaxPostCount() > 0 && label.getMaxPostCount() <= DEFAULT_MAX_SELECTED_PHOTO_NUM ? label
							.getMaxPostCount()
							: DEFAULT_MAX_SELECTED_PHOTO_NUM);
			intent.putExtra("label_id", String.valueOf(actionId));
			intent.putExtra("label_name", label.getName());
			if (innerGroupId != -1) {
				intent.putExtra("contest_innergroup_id",
						String.valueOf(innerGroupId));
			}
			startActivity(intent);
		}
	}

	/* Lets the user pick an inner group; groups not in groupIds are disabled. */
	static void showGroupDialog(final ThirdContestActivity activity,
			final String groupIds, final boolean needFillInfo, final String url) {
		if (activity.label != null) {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<Integer> disabledIndexes = new ArrayList<Integer>();
			final List<InnerGroup> groups = activity.label.getInnerGroups();
			for (int i = 0; i < groups.size(); i++) {
				InnerGroup group = groups.get(i);
				names.add(group.getName());
				if (!isGroupQualified(groupIds, group.getId())) {
					disabledIndexes.add(Integer.valueOf(i));
				}
			}
			activity.dialog = new ActionSheetDialog(activity)
					.setTitle(activity.getResources().getString(R.string.dialog_title_select_group))
					.setItems(names.toArray(new String[names.size()]))
					.setDisabledItems(disabledIndexes.toArray(new Integer[disabledIndexes.size()]))
					.setOnItemClickListener(new ActionSheetDialog.OnItemClickListener() {

						@Override
						public void onItemClick(int position) {
							if (!activity.handleNoNetwork()) {
								InnerGroup group = groups.get(position);
								if (isGroupQualified(groupIds, group.getId())) {
									if (needFillInfo) {
										activity.startFillOutInformationActivity(url, group.getId());
									} else {
										activity.startImageGridActivity(group.getId());
									}
								} else {
									showNotQualifiedDialog(activity);
								}
							}
						}
					}).create();
			activity.dialog.show(activity.joinBottomView);
		}
	}

	static void showNotQualifiedDialog(ThirdContestActivity activity) {
		// Any fragment already tagged "dialog" is detached first, and the transaction joins the
		// back stack, so Back dismisses the new dialog; its button listener does nothing.
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		Fragment previous = activity.getFragmentManager().findFragmentByTag("dialog");
		if (previous != null) {
			transaction.detach(previous);
		}
		transaction.addToBackStack(null);
		MyDialogFragment.newInstance(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		}).show(transaction, "dialog");
	}
}
