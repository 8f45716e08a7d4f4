/*
 * Shows one topic's detail screen: a header with cover and title, a pull-to-refresh scrollable
 * layout, and a tabbed pager of feed fragments, plus share, publish, guide and a management popup.
 * The subject from the intent is handed to a TopicDetailPresenter, which is rebuilt on every new
 * intent and calls back into the view methods (showTopic, hideProgress, showRetry and the rest)
 * when work finishes. showTopic stores the result in topicItem, which the header, title, publish
 * button and pager setup all read, so most actions stop while it is still null. A cover change
 * runs as a chain of activity results: pick or shoot, crop with request 66, then upload through
 * the presenter, whose outcome comes back on the main-thread handler. Scrolling drives the title
 * fade, the share button slide and which page's list the scrollable layout follows.
 */
package cn.dradaria.neoshare.circle.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.adpater.CircleTopicPagerAdapter;
import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.circle.presenter.CircleTopicContract;
import cn.dradaria.neoshare.circle.presenter.TopicDetailPresenter;
import cn.dradaria.neoshare.circle.widget.CircleTopicDetailHeadView;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.contest.ContestVisibilityListener;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DensityUtil;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.HandlerUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;

/**
 * 话题详情界面
 * 
 */
@Instrumented
public class CircleTopicDetailActivity extends AbstractActivity implements View.OnClickListener, Refreshable,
		CircleTopicContract.CircleTopicView, ActiveTopicAwardsFeedFragment.StatusProvider, ContestVisibilityListener {
	private static final String logTag = CircleTopicDetailActivity.class.getSimpleName();

	private CircleTopicContract.CircleTopicPresenter presenter;

	private LoadingView loadingView;
	private PullRefreshLayout refreshLayout;

	private ScrollableLayout scrollableLayout;
	private ViewPager viewPager;
	// The pager adapter
	private CircleTopicPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	// Header view
	private CircleTopicDetailHeadView headView;
	/**
	 * Destination file of the crop started by cropCover; read again when request 66 returns so it
	 * can be uploaded.
	 */
	private String backgroundPath;
	private FrameLayout shareButton;
	private View joinDisableLayout;

	private TextView shareFeedView;
	private View emptyPostTip;
	private View reviewStatusView;

	private Dialog joinDialog;
	private android.app.Dialog loadingDialog;

	private PopupWindow morePopup;
	private TextView editTopicView;
	private TextView stickTopicView;
	private TextView deleteTopicView;
	private TextView cancelView;
	private View alphaView;
	private View moreView;

	/**
	 * Set while a share button slide runs, so hide and show never start overlapping animations.
	 */
	private boolean animating;

	private CircleTopicItem topicItem;
	/**
	 * Cover width-to-height ratio of 198 to 351, used by computeCoverWidth.
	 */
	private final int coverAspectWidth = 198;
	private final int coverAspectHeight = 351;

	private String subject = "";

	/**
	 * Pixel width from computeCoverWidth, captured by the scroll listener when it is installed;
	 * zero until a topic is bound.
	 */
	private int coverWidth; // 背景高度
	/**
	 * Previous scroll position, clamped at zero, used to decide the slide direction of the share
	 * button.
	 */
	private int lastScrollY; // 上次滚动高度

	private boolean topicUpdated = false;

	private boolean fromSplash = false;

	private int pendingIndex = -1;

	private String source;

	private boolean fromSysNotification = false;

	// 引导图
	private View guideRoot;
	/**
	 * Index of the page shown; set by setupViewPager from the topic status, updated on page
	 * selection, and used to look up the fragment for the tip checks.
	 */
	private int currentPage = 0;

	/**
	 * Last title opacity from the scroll listener, reapplied when the title text is reset after a
	 * reload.
	 */
	private float titleAlpha = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each trace start is matched by an end on both exit paths, including the early return
		// when the base class is already finishing.
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			ActivityInfo.endTraceActivity(getClass().getName());
			return;
		}
		setContentView(R.layout.circle_subject_detail_activity);

		initViews();
		// Installed now while coverWidth is still zero; refreshScrollLayout installs it again with
		// the real width once a topic is bound.
		setupScrollListener();
		readIntentExtras();

		// The presenter receives subject, so readIntentExtras has to run before this line.
		setPresenter(new TopicDetailPresenter(getContext(), subject));
		((TopicDetailPresenter) presenter).setView(this);

		// Starts loading; results come back through the view callbacks further down.
		presenter.onReset();

		// Registers for skin changes delivered to refresh(); the listener is removed in onDestroy.
		SkinManager.getInstance().addListener(this);

		NeoLog.debug(logTag, "onCreate");
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		NeoLog.debug(logTag, "onNewIntent");
		super.onNewIntent(intent);

		// Replaces the stored intent so readIntentExtras reads the new extras rather than those of
		// the first launch.
		setIntent(intent);
		readIntentExtras();
		// Dropping the adapter makes the next bindTopic build a fresh pager instead of only
		// notifying the old one.
		this.pagerAdapter = null;

		setPresenter(new TopicDetailPresenter(getContext(), subject));
		((TopicDetailPresenter) presenter).setView(this);
		presenter.onReset();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			subject = intent.getStringExtra("subject");
			fromSplash = intent.getBooleanExtra("from_splash", false);
			fromSysNotification = intent.getBooleanExtra("from_sys_notification", false);
			source = intent.getStringExtra("source");
		}

		// finish() only schedules closing; execution continues here and in the caller.
		if (TextUtils.isEmpty(subject)) {
			finish();
		}

		// Comparing against the literal first keeps a null source from throwing.
		if ("notification".equals(source)) {
			// 标志系统消息已读(未读消息数置0,删除通知栏系统消息通知栏)
			MessageManager.INSTANCE.clearMessageCount("key_system_message_count");
			MessageManager.INSTANCE.cancelNotify(121);
		}
	}

	private void initViews() {
		showBackView();
		showNext2View(R.drawable.ic_menu_share);
		setTitleText("");
		this.reviewStatusView = findViewById(R.id.active_topic_review_status);
		this.guideRoot = findViewById(R.id.rl_guide_root);

		loadingView = (LoadingView) findViewById(R.id.full_loading_view);
		// Retry after a failed load switches the loading view back to its spinner and asks the
		// presenter to load the subject again.
		loadingView.setFailedClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, CircleTopicDetailActivity.class);
				showSuccess();
				presenter.setTopicTitle(subject);
			}
		});

		scrollableLayout = (ScrollableLayout) findViewById(R.id.scrolllayout);
		refreshLayout = (PullRefreshLayout) findViewById(R.id.scroll_view);
		refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The pull gesture ends at once; the later callbacks also call
				// setRefreshing(false).
				refreshLayout.finishRefresh();
				presenter.setTopicTitle(subject);
			}
		});

		shareButton = (FrameLayout) findViewById(R.id.iv_share);
		headView = (CircleTopicDetailHeadView) findViewById(R.id.head_view);
		headView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves every touch to the header and its parents for normal
				// handling.
				return false;
			}
		});

		viewPager = (ViewPager) findViewById(R.id.vp_viewPager);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_layout);
		emptyPostTip = findViewById(R.id.empty_post_tip);
		joinDisableLayout = findViewById(R.id.layout_join_disable);
		shareFeedView = (TextView) findViewById(R.id.tv_share_feed);
	}

	@Override
	public void onBackPressed() {
		if (guideRoot != null && guideRoot.getVisibility() == View.VISIBLE) { // 有引导图,则关闭它
			dismissGuide();
			return;
		} else if (fromSplash) { // 开屏进入话题详情页,不传递返回结果
			// From the splash entry the next screen is picked by login state; super.onBackPressed
			// then closes this one.
			if (AccountPrefs.isLoggedIn(this)) {
				Intent intent = new Intent(this, FragmentTabsActivity.class);
				startActivity(intent);
			} else {
				startActivity(new Intent(this, NubiaLoginActivity.class));
			}
		} else {
			// A result is set only when the presenter reports a change or a new image, so the
			// caller sees RESULT_OK only then; the role extra is read from topicItem.
			boolean isTopChanged = presenter.isTopicValid();
			boolean hasNewImage = this.presenter.hasImage();
			if (isTopChanged || hasNewImage) {
				Intent intent = new Intent();
				intent.putExtra("isTopChanged", isTopChanged);
				if (hasNewImage) {
					intent.putExtra("circle_role", topicItem.getUser().getRole());
				}
				setResult(Activity.RESULT_OK, intent);
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onNextClick() {
		// checkLoginAndNotify returns true when the user must log in first, so every guarded
		// action here stops on true.
		if (AccountPrefs.checkLoginAndNotify(this)) {
			return;
		}
		if (topicItem == null) {
			return;
		}
		// 分享
		ForwardInfo forwardInfo = new ForwardInfo();
		forwardInfo.setImageUrl(topicItem.getCoverUrl());
		forwardInfo.setTitle(XApplication.getXResource().getString(R.string.topic_share_title, topicItem.getTitle()));
		forwardInfo.setTargetUrl(topicItem.getImageUrl());

		// An empty summary falls back to the title for the share description.
		forwardInfo.setDescription(TextUtils.isEmpty(topicItem.getSummary()) ? topicItem.getTitle() : topicItem
				.getSummary());
		NeoShareToMsg neoShareToMsg = new NeoShareToMsg();
		neoShareToMsg.type = 4;
		neoShareToMsg.id = subject;
		neoShareToMsg.title = topicItem.getTitle();
		neoShareToMsg.imgUrl = topicItem.getCoverUrl();
		neoShareToMsg.subType = topicItem.getTopic().getType().nativeInt;
		// The share popup is anchored to the share icon in the title bar.
		new ContestSharePopWindow(this, forwardInfo, neoShareToMsg, 5).show(getNext2View());
	}

	@Override
	protected void onMoreClick() {
		if (AccountPrefs.checkLoginAndNotify(this)) {
			return;
		}
		showMoreMenu();
	}

	private void refreshCurrentPage() {
		if (this.pagerAdapter != null) {
			// Reapplies the contest filter on the pager's current item; called on page change
			// before currentPage is updated.
			this.pagerAdapter.setContestFilter(this.viewPager.getCurrentItem(), this);
		}
	}

	private void setupScrollListener() {
		// The width is captured once, so a later change to coverWidth has no effect until this
		// method runs again.
		final int width = coverWidth;
		scrollableLayout.setHeaderMargin(0);
		scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

			@Override
			public void onScroll(int y, int maxY) {
				NeoLog.debug(logTag, "onScroll# y: " + y + " maxY: " + maxY);
				// Fading starts at half the cover width: with coverWidth 568, realW is 284 and
				// offset is y minus 284, so y 426 gives 142 * 1000 / 284 = 500, then 0.5, and any
				// y at or past 568 gives 1. Multiplying by 1000 before the integer division keeps
				// three decimals. With width 0 the division branch is never reached, since it
				// would need y both above and below 0.
				int realW = width / 2;
				int offset = y - (width - realW);
				if (offset > 0) {
					if ((width - y) > 0) {
						titleAlpha = offset * 1000 / realW / 1000f;
					} else {
						titleAlpha = 1;
					}
				} else {
					titleAlpha = 0;
				}
				getTitleView().setAlpha(titleAlpha);
				getTitleView().setTextColor(SkinManager.getInstance().getTitleTextColor());

				// The header gets the same position and alpha so its own fade matches the title.
				headView.updateScrollState(y, titleAlpha);
				// 如果滚动到顶部,则刷新各个子页面
				if (y == 0 && pagerAdapter != null) {
					pagerAdapter.reloadFragments();
				}
				// 滚动时,隐藏或者显示分享按钮
				if (y > lastScrollY) { // 下滑
					hideShareButton();
				}

				if (y < lastScrollY) { // 上滑
					showShareButton();
				}
				// Negative overscroll positions are stored as zero, so coming back from overscroll
				// to 0 is not read as a downward scroll.
				lastScrollY = y < 0 ? 0 : y;
			}
		});
	}

	@Override
	protected void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	@Override
	protected void onDestroy() {
		// The view-tracking event uses the topic last bound; nothing is sent if no topic ever
		// arrived.
		if (topicItem != null) {
			ReYunTracker.trackCircleTopicDetailView(XApplication.getContext(), topicItem.getSubtitle(),
					topicItem.getAuthorName());
		}
		if (this.presenter != null) {
			// onUpdate is called before clearView.
			this.presenter.onUpdate();
			((TopicDetailPresenter) this.presenter).clearView();
		}
		// Pending upload outcomes posted to the handler are dropped so handleMessage never runs on
		// a destroyed activity.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		SkinManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil2.logErrorTag(logTag, "---->onActivityResult,resultCode=" + resultCode + ";requestCode=" + requestCode);
		// Only successful results are handled; cancelled picks, crops or edits leave all state
		// unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 65: // 选择背景图回调
			String selectedPath = data.getStringExtra("selected_backgroud_path");
			if (!TextUtils.isEmpty(selectedPath)) {
				FileUtil.scanFile(this, selectedPath);
				// cropCover starts the crop with request 66 and returns its destination, which is
				// kept until that result arrives.
				this.backgroundPath = this.cropCover(selectedPath);
			}

			break;
		case 52: // 编辑话题回调
			presenter.setTopicTitle(subject);
			break;
		case 64: // 拍照背景图回调

			// The photo path is read from the header rather than from the result intent.
			String photoPath = headView.getCamerCapturePath();
			if (!TextUtils.isEmpty(photoPath)) {
				FileUtil.scanFile(this, photoPath);
				this.backgroundPath = this.cropCover(photoPath);
			}

			break;
		case 66:// 图片裁剪返回回调
			// Without a saved crop destination there is nothing to upload.
			if (data == null || TextUtils.isEmpty(backgroundPath)) {
				return;
			}
			// The dialog stays up until the handler receives the upload outcome as message 3 or 4.
			loadingDialog = CommonUtils.showLoadingDialog(this,
					XApplication.getXResource().getString(R.string.cover_upload));
			presenter.setTopicContent(this.backgroundPath);
			break;
		// This request code is forwarded to the login manager and, when one exists, to the auth
		// manager's SSO handler.
		case 32973:
			LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
			if (WeiboAuthManager.getInstance() != null && WeiboAuthManager.getInstance().getSsoHandler() != null) {
				WeiboAuthManager.getInstance().getSsoHandler()
						.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		}
	}

	private void bindTopic() {
		// A float width for the header; the int field is refreshed separately through
		// updateTitleAndActions and refreshScrollLayout.
		float coverWidth = this.computeCoverWidth();
		headView.setTopic(this, this.topicItem, coverWidth);

		this.updateTitleAndActions();

		// The adapter is reused only when the page count for the current status matches; a topic
		// moving into review, for example, goes from 2 to 3 pages and the pager is rebuilt.
		if (this.pagerAdapter != null && this.pagerAdapter.getCount() == this.getPageCount()) {
			this.pagerAdapter.notifyDataSetChanged();
		} else {
			setupViewPager();
		}
	}

	/**
	 * Two feed pages normally; a third, leading awards page appears only for a non-sticky topic
	 * that is pending or over and whose status is review or finish.
	 */
	public int getPageCount() {
		if (this.topicItem == null) {
			return 2;
		}
		if (!this.topicItem.isSticky() && this.topicItem.isPendingOrOver()
				&& this.topicItem.getStatus() != ActiveTopic.StatusType.prepare
				&& this.topicItem.getStatus() != ActiveTopic.StatusType.hold
				&& (this.topicItem.getStatus() == ActiveTopic.StatusType.review || this.topicItem.getStatus() == ActiveTopic.StatusType.finish)) {
			return 3;
		}
		return 2;
	}

	private void setupViewPager() {
		// A new adapter replaces any old one each time the page count changes.
		pagerAdapter = new CircleTopicPagerAdapter(getSupportFragmentManager());

		// Fragment work is skipped when isAttached reports transactions cannot be committed,
		// leaving the new adapter empty.
		if (isAttached()) {
			// With three pages the awards feed comes first, so review opens on index 1, the first
			// feed page, and finish opens on the awards page.
			if (this.getPageCount() == 3) {
				pagerAdapter.addFragment(ActiveTopicAwardsFeedFragment.newInstance(subject,
						topicItem.getSubtitle()));
				// 进入前,如果处在评审状态,则计算当前需要显示页
				if (this.topicItem.getStatus() == ActiveTopic.StatusType.review) {
					this.currentPage = 1;
				} else if (this.topicItem.getStatus() == ActiveTopic.StatusType.finish) {
					this.currentPage = 0;
				}
			} else {
				this.currentPage = 0;
			}
			// The two feed fragments differ only by index 0 and 1; the last argument is true for
			// non-sticky topics.
			pagerAdapter.addFragment(CircleTopicFeedVerticalWaterFallFragment.newInstance(
					0,
					subject,
					topicItem.getTitle(),
					topicItem.getAuthorName(),
					!topicItem.isSticky()));
			pagerAdapter.addFragment(CircleTopicFeedVerticalWaterFallFragment.newInstance(
					1,
					subject,
					topicItem.getTitle(),
					topicItem.getAuthorName(),
					!topicItem.isSticky()));

			// Keeping every page alive lets updateShareVisibility and the scroll handoff query any
			// fragment without it being destroyed.
			viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(this.currentPage);
			viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					super.onPageSelected(position);
					// Any playing video stops when the page changes.
					VideoPlayer.INSTANCE.release();
					refreshCurrentPage();

					currentPage = position;
					// The scrollable layout must follow the new page's list, or header collapse
					// would keep tracking the old page.
					scrollableLayout.getHelper().setCurrentScrollable(pagerAdapter.getScrollableView(currentPage));

					// 切换页面,检测当前是否评审状态，是的话，则显示评审提示
					updateShareVisibility();
				}
			});
			// The first page needs the same handoff, because setCurrentItem ran before the
			// listener was added and did not notify it.
			scrollableLayout.getHelper().setCurrentScrollable(
					pagerAdapter.getScrollableView(currentPage));

			tabStrip.setUnderlineHeight(0);
			tabStrip.setTabBackground(0);
			tabStrip.setDividerColorResource(R.color.transparent);
			tabStrip.setAutoExpand(true);
			tabStrip.setViewPager(viewPager);

			tabStrip.setSelectedTextColorRes(R.color.c362828);
			tabStrip.setTextColorRes(R.color.b0b0b0);
			tabStrip.setTextSize(DensityUtil.spToPx(this, 14));
		}
	}

	/**
	 * Toggles only the empty-post tip view.
	 */
	private void setShareVisible(boolean visible) {
		if (visible) {
			emptyPostTip.setVisibility(View.VISIBLE);
		} else {
			emptyPostTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Sticky topics count as not editable here, and so does a null topic.
	 */
	public boolean isEditableTopic() {
		return this.topicItem != null && !this.topicItem.isSticky();
	}

	// 更新空作品提示和评审提示的可见性
	public void updateShareVisibility() {
		if (this.pagerAdapter == null) {
			return;
		}
		// Both tips stay hidden unless the current fragment is visible and its list is at the top;
		// on the awards page the review tip follows the status, on a feed page the empty tip shows
		// only at scroll offset zero.
		if (this.pagerAdapter.getFragment(this.currentPage).isVisible()) {
			if (!this.pagerAdapter.canScrollUp(this.currentPage)) {
				if (this.pagerAdapter.getFragment(this.currentPage) instanceof ActiveTopicAwardsFeedFragment) {
					this.setShareVisible(false);
					if (this.getTopicStatus() == ActiveTopic.StatusType.review) {
						this.reviewStatusView.setVisibility(View.VISIBLE);
					} else {
						this.reviewStatusView.setVisibility(View.GONE);
					}
				} else if (this.pagerAdapter.getFragment(this.currentPage) instanceof CircleTopicFeedVerticalWaterFallFragment) {
					this.reviewStatusView.setVisibility(View.GONE);
					// 滚动偏移为0时显示Tip
					this.setShareVisible(this.pagerAdapter.getScrollOffset(this.currentPage) == 0);
				}
			} else {
				// 隐藏Tip
				this.setShareVisible(false);
				this.reviewStatusView.setVisibility(View.GONE);
			}
		} else {
			this.setShareVisible(false);
			this.reviewStatusView.setVisibility(View.GONE);
		}
	}

	private void updateTitleAndActions() {
		// The title is wrapped in # marks and keeps the current scroll alpha, so a reload while
		// scrolled does not flash it fully visible.
		setTitleText("#" + topicItem.getTitle() + "#");
		getTitleView().setAlpha(titleAlpha);
		int role = topicItem.getUser().getRole();
		// Only roles 1 and 2 get the more menu, which is the only route to edit, stick and delete.
		if (role == 1 || role == 2) {
			showMoreView(R.drawable.other_profile_more_black);
		} else {
			hideMoreView();
		}
		updatePublishButton();
		setupShareClick();

		// Recomputes coverWidth and reinstalls the scroll listener so the fade uses the real cover
		// size.
		this.refreshScrollLayout();
	}

	private void refreshScrollLayout() {
		coverWidth = this.computeCoverWidth();
		setupScrollListener();
	}

	private void hideShareButton() {
		// Starts only from the resting position; the button slides 54 dp down over 150 ms.
		if (!animating && shareButton.getTranslationY() == 0) {
			animating = true;
			shareButton.animate().translationY(CommonUtils.dipToPx(getContext(), 54)).setDuration(150)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							animating = false;
						}
					}).setInterpolator(new LinearInterpolator());
		}
	}

	private void showShareButton() {
		// Returns the button to 0 only if it is offset and no slide is running; a call during a
		// slide is dropped, not queued.
		if (!animating && shareButton.getTranslationY() != 0) {
			animating = true;
			shareButton.animate().translationY(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}
			}).setInterpolator(new LinearInterpolator());
		}
	}

	private void updatePublishButton() {
		// Null topic: publishing disabled and the disable overlay shown. Sticky or on-hold topics
		// enable it. Other pending-or-over topics show the overlay with reviewing, finished or
		// publish text. A topic that is neither sticky nor pending-or-over leaves the button as it
		// was.
		if (this.topicItem == null) {
			shareButton.setClickable(false);
			joinDisableLayout.setVisibility(View.VISIBLE);
			this.setPublishEnabled(false);
		} else if (topicItem.isSticky()) {
			shareButton.setClickable(true);
			joinDisableLayout.setVisibility(View.GONE);
			this.setPublishEnabled(true);
		} else if (topicItem.isPendingOrOver()) {
			if (topicItem.isOnHold()) {
				shareButton.setClickable(true);
				joinDisableLayout.setVisibility(View.GONE);
				this.setPublishEnabled(true);
			} else {
				shareButton.setClickable(true);
				joinDisableLayout.setVisibility(View.VISIBLE);
				this.setPublishEnabled(false);
				if (topicItem.isFinishedOrReviewing()) {
					if (topicItem.getStatus() == ActiveTopic.StatusType.review) {
						shareFeedView.setText(R.string.selecting);
					} else {
						shareFeedView.setText(R.string.active_topic_finish);
					}
				} else {
					shareFeedView.setText(R.string.publish_works);
				}
			}
		}
	}

	private void setPublishEnabled(boolean enable) {
		Drawable drawable = enable ? getResources().getDrawable(R.drawable.ic_publish_works) : getResources()
				.getDrawable(R.drawable.ic_publish_works_unable);
		if (enable) {
			shareFeedView.setTextColor(getResources().getColor(R.color.cff4e4e));
		} else {
			shareFeedView.setTextColor(getResources().getColor(R.color.cb0b0b0));
		}
		// setCompoundDrawables draws with the bounds it is given, so they are set to the
		// drawable's minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		shareFeedView.setCompoundDrawables(drawable, null, null, null);
	}

	private void setupShareClick() {
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CrashTrail.getInstance().onClickEventEnter(view, CircleTopicDetailActivity.class);
				// The topic is fetched from the presenter on every tap, so the checks below use
				// the presenter's copy rather than the last bound one.
				topicItem = fetchTopicItem();
				if (AccountPrefs.checkLoginAndNotify(CircleTopicDetailActivity.this)) {
					return;
				}
				if (topicItem == null) {
					return;
				}
				if (topicItem.isSticky()) {
					// Sticky topics require membership only when the settings flag asks for it;
					// hold topics always require it; any other status gets the not-open toast.
					if (Settings.INSTANCE.getNeedJoinCircle() && !topicItem.getUser().isMember()) {
						showJoinCircleDialog();
					} else {
						openImageSelection();
					}
				} else if (topicItem.getStatus() == ActiveTopic.StatusType.hold) {
					if (!topicItem.getUser().isMember()) {
						showJoinCircleDialog();
					} else {
						// 加入话题上报
						ReYunTracker.trackJoinActiveTopic(getContext(), topicItem.getLocation(), topicItem.getTitle());
						openImageSelection();
					}
				} else {
					ToastUtil.showToast(R.string.active_topic_not_hold);
				}
			}
		});
	}

	public void showGuideIfNeeded() {
		// The flag defaults to true and is cleared by dismissGuide, so the guide keeps appearing
		// until dismissed once.
		boolean needShow = SecurePrefs.getBoolean2(XApplication.getContext(), "GUIDE_FIRST_TIME_NO_FEED", true);
		if (needShow) {
			guideRoot.setVisibility(View.VISIBLE);
			guideRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CrashTrail.getInstance().onClickEventEnter(view, CircleTopicDetailActivity.class);
					dismissGuide();
				}
			});
			if (shareButton != null) {
				// Share taps are blocked while the guide covers the screen; dismissGuide restores
				// them.
				shareButton.setClickable(false);
			}
		}
	}

	private void dismissGuide() {
		SecurePrefs.putBoolean(XApplication.getContext(), "GUIDE_FIRST_TIME_NO_FEED", false);
		guideRoot.setVisibility(View.GONE);
		if (shareButton != null) {
			shareButton.setClickable(true);
		}
	}

	private int computeCoverWidth() {
		// Example: a 1080 px wide screen where 12 dp is 36 px gives (1080 - 72) * 198 / 351 = 568
		// after integer division.
		return (XApplication.getDeviceWidth() - CommonUtils.dipToPx(getContext(), 12) * 2)
				* coverAspectWidth / coverAspectHeight;
	}

	protected void openImageSelection() {
		if (AccountPrefs.checkLoginAndNotify(this)) {
			return;
		}
		if (topicItem == null) {
			return;
		}
		UmengEventTracker.TopicDetailEvents.joinTopic();
		EventTracker.TopicEvents.trackJoinTopic(this, topicItem.getTitle(), EventTracker.TopicEvents.circleTopicDetail);

		CircleTopic topic = topicItem.getTopic();
		// The topic passed to the selection screen carries the topic's user as its creator.
		topic.setTopicCreator(topicItem.getUser());
		Intent intent = new Intent();
		intent.setClass(XApplication.getContext(), ImageSelectionActivity.class);
		intent.putExtra("extra_from_circle_topic", true);
		intent.putExtra("extra_need_history_feed", true);
		intent.putExtra("circle_topic", topic);
		startActivity(intent);

		EventTracker.ShareEvents.trackBrowseSelectImage(XApplication.getContext(), "circle_topic_detail");
	}

	private void refreshHead() {
		// Publish state and header are redrawn from topicItem without rebuilding the pager.
		updatePublishButton();
		headView.refreshTopic(topicItem);
	}

	/**
	 * 裁剪封面
	 */
	private String cropCover(String path) {
		String saveDest = "";
		// When external storage is not mounted no crop starts and the empty path is returned, so
		// backgroundPath becomes empty.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File tempfile = new File(Constant.headerPath);// 设定文件保存的路径
			if (!tempfile.exists()) {
				// Creates the save folder on first use.
				tempfile.mkdirs();
			}
			saveDest = Constant.headerPath + BitmapUtil.generateFileName();
			File src = new File(path);
			File dest = new File(saveDest);
			View imageView = headView.getCircleTopicCoverIv();
			// The target size 1080 by 744 and the cover view's current size go to
			// FileUtil.buildCropIntent; the view must already be laid out for its size to be
			// nonzero.
			Intent i = FileUtil.buildCropIntent(src, dest, 1080, 744,
					imageView.getWidth(), imageView.getHeight());
			startActivityForResult(i, 66);
		}
		return saveDest;
	}

	/**
	 * Upload outcomes arrive here as message 3, which reloads the topic, or 4, which shows an
	 * error toast; both close the loading dialog first.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				dismissLoading();
				presenter.setTopicTitle(subject);
				break;
			case 4:
				dismissLoading();
				// Error code 900018 gets its own message; anything else, including a null obj,
				// gets the generic cover failure.
				if (msg.obj != null && "900018".equals(msg.obj)) {
					ToastUtil.showToast(R.string.default_topic_cannot_edit);
				} else {
					ToastUtil.showToast(XApplication.getXResource().getString(R.string.update_cover_fail));
				}
				break;
			}
		}
	};

	private void dismissLoading() {
		// Set to null after dismissal so a second outcome does not dismiss it again.
		if (null != loadingDialog) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	// 弹出更多选项(一次创建,反复使用)
	private void showMoreMenu() {
		// 初始化对话框
		if (morePopup == null) {
			// Built once and reused; match-parent size lets the dim alpha view cover the screen
			// and catch taps outside the sheet.
			morePopup = new PopupWindow(this);
			initMoreMenuViews();
			morePopup.setContentView(moreView);
			morePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			morePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			morePopup.setFocusable(true);
			morePopup.setOutsideTouchable(true);
			morePopup.setBackgroundDrawable(new ColorDrawable());
		}

		// Visibility 0 shows the stick action; any other value shows cancel-stick.
		if (this.topicItem.getVisibility() == 0) {
			stickTopicView.setText(R.string.stick_topic);
		} else {
			stickTopicView.setText(R.string.cancel_stick_topic);
		}

		// A call while the menu is showing dismisses it at once, without the exit animation.
		if (!morePopup.isShowing()) {
			morePopup.showAtLocation(this.headView.getCircleTopicCoverIv(), Gravity.LEFT, 0, 0);
			animateMoreIn();
		} else {
			morePopup.dismiss();
		}
	}

	private void initMoreMenuViews() {
		// Inflated without a parent; every menu item routes to this activity's onClick.
		moreView = LayoutInflater.from(mContext).inflate(R.layout.circle_topic_more, null);
		alphaView = moreView.findViewById(R.id.alpha);
		alphaView.setOnClickListener(this);
		editTopicView = (TextView) moreView.findViewById(R.id.edit_topic);
		editTopicView.setOnClickListener(this);
		stickTopicView = (TextView) moreView.findViewById(R.id.stick_topic);
		stickTopicView.setOnClickListener(this);
		deleteTopicView = (TextView) moreView.findViewById(R.id.delete_topic);
		deleteTopicView.setOnClickListener(this);
		cancelView = (TextView) moreView.findViewById(R.id.cancel);
		cancelView.setOnClickListener(this);
	}

	private void animateMoreIn() {
		View content = moreView.findViewById(R.id.content);
		Animation actionSheetAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.feedlist_more_dialog_enter_animation);
		actionSheetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		// Fill-after keeps the sheet at its end position, since a view animation does not move the
		// view itself.
		actionSheetAnimation.setFillAfter(true);
		content.startAnimation(actionSheetAnimation);

		// The dim layer fades from clear to half opacity over 300 ms.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.5f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setFillAfter(true);
		alphaView.setBackgroundColor(mContext.getResources().getColor(R.color.aa000000));
		alphaView.startAnimation(alphaAnimation);
	}

	private void animateMoreOut() {
		View content = moreView.findViewById(R.id.content);
		Animation actionSheetAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.feedlist_more_dialog_exit_animation);
		actionSheetAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		actionSheetAnimation.setFillAfter(true);
		content.startAnimation(actionSheetAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0);
		alphaAnimation.setDuration(200);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		alphaView.setBackgroundColor(mContext.getResources().getColor(R.color.aa000000));
		alphaView.startAnimation(alphaAnimation);

		// Dismissal waits for the 200 ms fade to end so the exit animation stays visible.
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				morePopup.dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	private void confirmDeleteTopic() {
		// Confirming records the events and calls presenter.saveDraft; cancel only records the
		// click.
		DialogUtils.newResourceDialog(this, R.string.confirm_delete_topic, R.string.ok, R.string.cancel,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v, CircleTopicDetailActivity.class);
						UmengEventTracker.CircleManageEvents.deleteTopic();
						EventTracker.TopicEvents.trackDeleteTopic(CircleTopicDetailActivity.this);
						presenter.saveDraft();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v, CircleTopicDetailActivity.class);
					}
				});
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v, this);
		switch (v.getId()) {
		// Tapping the dim area or cancel closes the menu with the exit animation.
		case R.id.alpha:
		case R.id.cancel:
			animateMoreOut();
			break;

		case R.id.edit_topic:
			// Editing is refused for active topics and pending-or-over ones; otherwise the menu
			// closes and the edit screen opens with request 52, whose OK result reloads the topic.
			if (AccountPrefs.checkLoginAndNotify(this) || this.topicItem == null) {
				return;
			}
			if (this.topicItem.isActive()) {
				ToastUtil.showToast(R.string.default_topic_cannot_edit);
				return;
			}
			if (this.topicItem.isPendingOrOver()) {
				ToastUtil.showToast(R.string.active_topic_cannot_edit);
				return;
			}
			animateMoreOut();
			Intent intent = new Intent(this, CircleTopicEditActivity.class);
			UmengEventTracker.CircleManageEvents.editTopic();
			intent.putExtra("circle_id", topicItem.getAuthorName());
			// The subject extra carries getLocation, not the subject field.
			intent.putExtra("subject", topicItem.getLocation());
			intent.putExtra("circle_topic_cover", topicItem.getCoverUrl());
			intent.putExtra("topic_name", topicItem.getTitle());
			intent.putExtra("topic_desc", topicItem.getSummary());
			startActivityForResult(intent, 52);

			break;

		case R.id.stick_topic:
			if (AccountPrefs.checkLoginAndNotify(this)) {
				return;
			}
			animateMoreOut();
			EventTracker.TopicEvents.trackStickTopic(this);
			// The stick toggle goes to the presenter; its outcome arrives in showProgress or
			// showImageCount.
			presenter.submitTopic();

			break;

		case R.id.delete_topic:
			if (AccountPrefs.checkLoginAndNotify(this)) {
				return;
			}
			if (topicItem == null) {
				ToastUtil.showToast(R.string.delete_topic_condition);
				return;
			}
			// Only sticky topics reach the confirm dialog; pending-or-over ones get a toast and
			// any other topic gets no response.
			if (topicItem.isSticky()) {
				animateMoreOut();
				confirmDeleteTopic();
			} else if (topicItem.isPendingOrOver()) {
				ToastUtil.showToast(R.string.active_topic_cannot_delete);
			}
			break;
		}
	}

	@Override
	public void onShow() {
		// Visibility callbacks slide the share button the same way scrolling does.
		showShareButton();
	}

	@Override
	public void onHide() {
		hideShareButton();
	}

	@Override
	public void showTitle(String title) {
		// The title reaches the adapter only once it exists.
		if (this.pagerAdapter != null) {
			this.pagerAdapter.setSearchKeyword(title);
		}
	}

	@Override
	public void showTopic(CircleTopicItem topic) {
		hideLoadingView();
		if (null != refreshLayout) {
			refreshLayout.setRefreshing(false);
		}
		// Null results or a detached activity are ignored, but only after the spinner and refresh
		// state are cleared.
		if ((topic == null) || !isAttached()) {
			return;
		}
		topicItem = topic;

		if (fromSysNotification && (topic.getTitle() != null)) {
			UmengEventTracker.SystemMessageEvents.topicClick(topic.getTitle());
		}

		// The pager and title are bound first, then the header and publish state are refreshed.
		this.bindTopic();
		this.refreshHead();

		ReYunTracker.trackActiveTopicDetailView(getContext(), topicItem.getLocation(), topicItem.getTitle());
	}

	@Override
	public void hideProgress() {
		// The failure message is shown only over the full-screen loader, using the network text
		// when no connection is available.
		if (loadingView.isShown()) {
			if (!NetworkUtils.isNetworkAvailable()) {
				loadingView.showFailedMessageRes(R.string.network_error);
			} else {
				loadingView.showFailedMessageRes(R.string.detail_network_error);
			}
		}
		if (null != refreshLayout) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void clearInput() {
		if (loadingView.isShown()) {
			loadingView.showFailedMessageRes(R.string.circle_topic_has_been_deleted);
		}
		if (null != refreshLayout) {
			refreshLayout.setRefreshing(false);
		}
		// The toast appears even when the loader is already hidden, so the message is seen after
		// the first load too.
		ToastUtil.showToast(R.string.circle_topic_has_been_deleted);
	}

	@Override
	public void showEmpty() {
		refreshLayout.setRefreshing(false);
		loadingView.showFailedMessageRes(R.string.detail_network_error);
	}

	@Override
	public void showSuccess() {
		loadingView.showLoading();
	}

	@Override
	public void showProgress(int index) {
		// Index 0 maps to stick success and any other value to cancel-stick success;
		// showImageCount uses the same split for failures.
		ToastUtil.showToast(index == 0 ? R.string.stick_topic_success : R.string.cancel_stick_topic_success);
	}

	@Override
	public void showImageCount(int count) {
		ToastUtil.showToast(count == 0 ? R.string.stick_topic_fail : R.string.cancel_stick_topic_fail);
	}

	@Override
	public void showDraft(CircleTopicItem topic) {
		this.topicItem = topic;
		headView.refreshTopic(this.topicItem);
	}

	@Override
	public void showFailure() {
		this.finish();
	}

	@Override
	public void showContent(String errno) {
		if ("900008".equals(errno)) { // 默认话题不可删除
			ToastUtil.showToast(R.string.default_subject_can_not_delete);
		} else if ("900022".equals(errno)) {
			ToastUtil.showToast(R.string.circle_topic_in_banner);
		} else if ("900023".equals(errno)) {
			ToastUtil.showToast(R.string.circle_topic_in_splash);
		} else if ("900024".equals(errno)) {
			ToastUtil.showToast(R.string.circle_topic_in_album);
		} else {
			ToastUtil.showToast(R.string.delete_circle_topic_fail);
		}
	}

	@Override
	public void showLoading() {
		// Posts message 4, the failure path, while showRetry posts 3, the success path, so both
		// are handled on the main thread.
		HandlerUtil.postMessage(handler, 4);
	}

	@Override
	public void showRetry() {
		HandlerUtil.postMessage(handler, 3);
	}

	/**
	 * 加入圈子确认对话框
	 */
	public void showJoinCircleDialog() {
		// Any earlier dialog is dismissed so only one is shown at a time.
		if (joinDialog != null) {
			joinDialog.dismiss();
		}
		if (topicItem == null) {
			return;
		}
		String tips = getString(R.string.active_topic_post_join_tip, topicItem.getSubtitle());
		joinDialog = new Dialog.DialogBuilder(mContext)
				.setMessage(tips)
				.setButtonRes(2, R.string.know_circle, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v, CircleTopicDetailActivity.class);
						// 进入圈子详情页
						if (AccountPrefs.checkLoginAndNotify(CircleTopicDetailActivity.this)) {
							return;
						}
						UmengEventTracker.TopicDetailEvents.circleClick();

						Intent intent = new Intent(CircleTopicDetailActivity.this, CircleDetailActivity.class);
						intent.putExtra("source", "circle_topic_detail");
						intent.putExtra("circle_id", topicItem.getAuthorName());
						startActivity(intent);
					}
				})
				.setButtonRes(1, R.string.join_circle, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v, CircleTopicDetailActivity.class);
						// The join button passes the topic's getAuthorName value to
						// presenter.setTopicImage.
						presenter.setTopicImage(topicItem.getAuthorName());
					}
				})
				.build();
		joinDialog.showWithDefaultTag(this.getSupportFragmentManager());
	}

	@Override
	public void showImage(String err) {
		// An empty error gives a plain toast; otherwise the given text is shown in a one-button
		// dialog.
		if (TextUtils.isEmpty(err)) {
			ToastUtil.showToast(R.string.join_failed);
		} else {
			String know = getResources().getString(R.string.i_know);
			DialogUtils.newSingleButtonDialog(this, err, know, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, CircleTopicDetailActivity.class);
				}
			});
		}
	}

	@Override
	public void showDone() {
		// After joining, a notify_circle_change broadcast with role 3 and the circle id is sent,
		// then image selection opens.
		ToastUtil.showToast(XApplication.getXResource().getString(R.string.join_circle_toast, topicItem.getSubtitle()));
		// 请求刷新圈子首页
		Intent intent = new Intent("notify_circle_change");
		intent.putExtra("circle_role", 3);
		intent.putExtra("circle_id", topicItem.getAuthorName());
		sendBroadcast(intent);
		// 跳转到分享页面
		openImageSelection();
	}

	private void hideLoadingView() {
		if (loadingView.isShown()) {
			loadingView.hideLoading();
		}
	}

	@Override
	public boolean isAttached() {
		// The screen counts as attached while fragment transactions can still be committed.
		return this.isCommittable();
	}

	@Override
	public void setPresenter(CircleTopicContract.CircleTopicPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public ActiveTopic.StatusType getTopicStatus() {
		// With no topic, finish is reported.
		return this.topicItem == null ? ActiveTopic.StatusType.finish : this.topicItem.getStatus();
	}

	public CircleTopicItem fetchTopicItem() {
		return this.presenter.getTopicItem();
	}

	public void reloadPages() {
		if (this.isAttached()) {
			if (this.pagerAdapter != null) {
				this.pagerAdapter.refreshFeeds();
			}
		}
	}

	/**
	 * Passes the paging bounds on to the adapter; ignored before the pager exists or when
	 * detached.
	 */
	public void notifyPagerResult(int from, int page) {
		if (this.isAttached()) {
			if (this.pagerAdapter != null) {
				this.pagerAdapter.setFeedRange(from, page);
			}
		}
	}

	@Override
	public void refresh() {
		// Skin change callback: reapplies the icons, title colour and header background.
		this.setBackImage(SkinManager.getInstance().getBackIcon());
		this.showNext2View(SkinManager.getInstance().getShareIcon());
		this.showMoreView(SkinManager.getInstance().getMoreIcon());
		this.getTitleView().setTextColor(SkinManager.getInstance().getTitleTextColor());
		this.headView.refreshAlphaBackground();
	}

	@Override
	protected void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
		// Video playback stops whenever the screen pauses.
		VideoPlayer.INSTANCE.release();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(this.getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}

}
