/*
 * Builds the profile screen used both for the signed-in user's own profile and for other users'
 * profiles; subclasses supply the user and choose the case through isSelfProfile.
 * createContentView inflates the layout, routes clicks from the header, user-info and follow views
 * to this fragment's onClick, builds a three-page ViewPager with its tab strip, and sizes the
 * header from the status bar height. Once setupScrollListener runs, the ScrollableLayout offset
 * drives a parallax cover, the fading title bar background, the icon set and the share/calendar
 * swap. Follow and unfollow go through UserFollowManager, and the new relation is pushed to the
 * activity result, a broadcast, the presenter's user and the local database.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.framework.NeoObserverFragment;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.bonus.DailyBonusCheckRequest;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.adapter.ProfileViewPagerAdapter;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;
import cn.dradaria.neoshare.profile.presenter.ProfilePresenter;
import cn.dradaria.neoshare.repository.prefs.DailyBonusPrefs;
import cn.dradaria.neoshare.sell.view.IncomeActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FollowersBroadcaster;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Abstract base: subclasses must implement getUser and isSelfProfile, and both are consulted while
 * the content view is still being built, so they must answer before any data has loaded.
 */
@Instrumented
public abstract class ProfileBaseFragment extends NeoObserverFragment implements View.OnClickListener {

	protected static final String TAG = ProfileBaseFragment.class.getSimpleName();

	protected ImageView profileMyIncomeIcon;
	protected View followNumLayout;
	protected View fansNumLayout;
	protected View circleNumLayout;
	protected View goldLayout;

	protected TextView followNumText;
	protected TextView fansNumText;
	protected TextView circleNumText;

	protected TextView goldNumText;

	protected FrameLayout followLayout;

	protected View followStatusRoot;

	protected ImageView followStatusIcon;
	protected ImageView followProgress;

	protected ImageView chatIcon;
	protected ImageView signPhotographerIcon;

	/**
	 * Declared for subclasses; nothing in this class assigns or reads the viewport fields.
	 */
	protected int viewportWidth;

	protected int viewportHeight;

	protected ProfilePresenter presenter;
	private boolean initialized = false;

	protected View statusBarOccupyView;

	protected ProfileViewPagerAdapter viewPagerAdapter;

	protected View rootView4;

	protected PullRefreshLayout refreshLayout;

	protected ScrollableLayout scrollableLayout;
	protected ImageView coverView;
	private View headerWholeView;
	private View headerAlphaView;
	protected PagerSlidingTabStrip tabStrip;
	protected ViewPager viewPager;

	protected ImageView settingIcon;
	protected ImageView backIcon;
	protected ImageView shareIcon;
	protected ImageView moreIcon;

	// 动态日历
	protected ImageView calendarIcon;

	/**
	 * Assigned in initHeaderViews; the scroll listener colours the header from SkinManager
	 * instead.
	 */
	private int headerColor;

	protected TextView actionBarNameText;

	/**
	 * Stays 0 when the status bar is not overlaid, which shrinks the translucent header and the
	 * scroll ranges by that amount.
	 */
	private int statusBarHeight;
	private int titleBarHeight;
	private int switchScrollThreshold;
	/**
	 * Last offset reported by the scroll listener; the tab listener and onRefreshData read it to
	 * decide which icons to show.
	 */
	private int currentScrollY = 0;
	private int clampedScrollY;

	/**
	 * Remains 0 until setupScrollListener computes it; onRefreshData treats 0 as "scroll ranges
	 * not set up yet".
	 */
	private float maxScrollY = 0;
	/**
	 * User info
	 */
	private View userInfoView;
	protected CircleView avatarView;
	protected TextView nameText;
	protected TextView levelText;
	protected TextView certificateText;
	protected TextView signText;
	protected LinearLayout nameAndLevelLayout;
	protected LinearLayout levelAndPhotographerLayout;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		// The steps below run in a fixed order: the ViewPager must exist before the tab strip
		// binds to it, the user-info views before layoutHeaderViews and updateDailyBonusIcon touch
		// the follow, chat, coin and check icons, and statusBarHeight must be set before
		// layoutHeaderViews sizes the header from it.
		View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

		rootView4 = rootView;

		statusBarOccupyView = rootView.findViewById(R.id.occupy_status_bar);
		refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		scrollableLayout = (ScrollableLayout) rootView.findViewById(R.id.scrollable_layout);
		headerWholeView = rootView.findViewById(R.id.header_whole);

		initHeaderViews(rootView);
		initCoverView(rootView);
		initViewPager(rootView);
		initTabStrip(rootView);

		initUserInfoViews(rootView);

		initFollowViews(rootView);

		isAttached();
		layoutHeaderViews();

		if (isSelfProfile()) {
			updateDailyBonusIcon();
			checkDailyBonus(false);
		}

		// Paired with unregisterBus in onDestroyView, so each created view registers once and
		// unregisters when it is destroyed.
		registerBus();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterBus();
	}

	private ImageView checkIcon; // 日签
	private ImageView coinIcon; // 金币

	/**
	 * Shows the check icon in its signed or unsigned state according to the locally stored sign
	 * flag; the server is not consulted here.
	 */
	protected void updateDailyBonusIcon() {
		boolean signed = DailyBonusPrefs.isSigned(getContext());
		checkIcon.setVisibility(View.VISIBLE);
		if (signed) {
			checkIcon.setImageResource(R.drawable.ic_profile_daily_bonus);
		} else {
			checkIcon.setImageResource(R.drawable.ic_profile_daily_bonus_uncheck);
		}
	}

	/**
	 * Asks the server for the daily bonus state. When the callback arrives after the fragment has
	 * been detached, or with a null model, it does nothing. Otherwise it optionally shows the
	 * bonus dialog and saves the server's current time as the sign time, which presumably feeds
	 * the signed flag that updateDailyBonusIcon reads. On failure it only logs.
	 */
	protected void checkDailyBonus(boolean showDialog) {
		ReYunTracker.trackSignInProfileView(getContext());
		DailyBonusCheckRequest request = new DailyBonusCheckRequest(new ResultCallback<DailyBonusCheckDoneModel>() {
			@Override
			public void onSuccess(DailyBonusCheckDoneModel result) {
				onCheckDone(result);
			}

			public void onCheckDone(DailyBonusCheckDoneModel bonus) {
				NeoLog.debug(TAG, "daily bonus check done success: " + bonus);
				if (!isAdded() || bonus == null) {
					return;
				}
				// Only an explicit request shows the dialog; createContentView passes false, so
				// opening the screen updates the stored time without a popup.
				if (showDialog) {
					DailyBonusDialogFragment.showIfNeeded(getActivity().getSupportFragmentManager(), bonus);
				}
				DailyBonusPrefs.setSignTime(getContext(), bonus.currentTime);
			}

			@Override
			public void onFail(NetworkException e) {
				NeoLog.debug(TAG, "daily bonus check done fail");
			}
		});
		request.execute();
	}

	/**
	 * Finds the action bar views and routes their clicks to onClick. The name text takes the
	 * skin's title colour once, at creation time.
	 */
	private void initHeaderViews(View rootView) {
		headerColor = getResources().getColor(R.color.white);
		headerAlphaView = rootView.findViewById(R.id.profile_header_alpha);

		settingIcon = (ImageView) rootView.findViewById(R.id.iv_profile_setting);
		backIcon = (ImageView) rootView.findViewById(R.id.iv_profile_back);
		shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_profile);
		actionBarNameText = (TextView) rootView.findViewById(R.id.tv_actionbar_name);
		actionBarNameText.setTextColor(SkinManager.getInstance().getTitleTextColor());
		moreIcon = (ImageView) rootView.findViewById(R.id.iv_more);
		profileMyIncomeIcon = (ImageView) rootView.findViewById(R.id.iv_profile_my_income);

		// 动态日历
		calendarIcon = (ImageView) rootView.findViewById(R.id.iv_calendar);
		calendarIcon.setOnClickListener(this);
		settingIcon.setOnClickListener(this);
		backIcon.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		moreIcon.setOnClickListener(this);
		profileMyIncomeIcon.setOnClickListener(this);
	}

	/**
	 * Routes the follow, fans, circle and gold counters to onClick; onClick has no case for their
	 * ids, so those clicks are only recorded there.
	 */
	private void initFollowViews(View rootView) {
		followNumLayout = rootView.findViewById(R.id.follow_num_layout);
		followNumLayout.setOnClickListener(this);
		followNumText = (TextView) rootView.findViewById(R.id.tv_follow_num);
		fansNumLayout = rootView.findViewById(R.id.fans_num_layout);
		fansNumLayout.setOnClickListener(this);
		fansNumText = (TextView) rootView.findViewById(R.id.tv_fans_num);
		circleNumLayout = rootView.findViewById(R.id.circle_num_layout);
		circleNumLayout.setOnClickListener(this);
		circleNumText = (TextView) rootView.findViewById(R.id.tv_cirles_num);

		goldLayout = rootView.findViewById(R.id.gold_layout);
		goldNumText = (TextView) rootView.findViewById(R.id.tv_gold_num);
		goldLayout.setOnClickListener(this);
	}

	/**
	 * Finds the avatar, name, level, sign and follow widgets. followStatusRoot carries an Integer
	 * tag (0 = not followed, 1 = followed or mutual) that onClick reads to choose between follow
	 * and unfollow.
	 */
	private void initUserInfoViews(View rootView) {
		// User
		userInfoView = rootView.findViewById(R.id.profile_user_info);
		avatarView = (CircleView) rootView.findViewById(R.id.avatar);
		nameText = (TextView) rootView.findViewById(R.id.tv_name);
		levelText = (TextView) rootView.findViewById(R.id.tv_user_level);
		signText = (TextView) rootView.findViewById(R.id.tv_sign);
		certificateText = (TextView) rootView.findViewById(R.id.tv_certificate);

		checkIcon = (ImageView) rootView.findViewById(R.id.tv_bt_check);
		coinIcon = (ImageView) rootView.findViewById(R.id.iv_bt_coin);

		nameAndLevelLayout = (LinearLayout) rootView.findViewById(R.id.name_and_level_layout);
		levelAndPhotographerLayout = (LinearLayout) rootView.findViewById(R.id.level_and_photographer_layout);
		followLayout = (FrameLayout) rootView.findViewById(R.id.fl_follow);
		followStatusRoot = rootView.findViewById(R.id.follow_status_root);
		followStatusIcon = (ImageView) rootView.findViewById(R.id.follow_status_iv);
		followProgress = (ImageView) rootView.findViewById(R.id.follow_process);
		chatIcon = (ImageView) rootView.findViewById(R.id.chat_icon);
		signPhotographerIcon = (ImageView) rootView.findViewById(R.id.iv_sign_photographer);

		checkIcon.setOnClickListener(this);
		coinIcon.setOnClickListener(this);

		chatIcon.setOnClickListener(this);

		avatarView.setOnClickListener(this);
		levelText.setOnClickListener(this);
		userInfoView.setOnClickListener(this);

		followStatusRoot.setOnClickListener(this);
	}

	private void initTabStrip(View rootView) {
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_layout);
		// A zero underline height, no tab background and a transparent divider leave only the
		// selected and unselected text colours to mark the current tab.
		tabStrip.setUnderlineHeight(0);
		tabStrip.setTabBackground(0);
		tabStrip.setDividerColorResource(R.color.transparent);
		tabStrip.setAutoExpand(true);
		tabStrip.setViewPager(viewPager);
		tabStrip.setSelectedTextColorResource(R.color.c362828);
		tabStrip.setTextColorResource(R.color.b0b0b0);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				CrashTrail.getInstance().onPageSelectedEnter(
						position, cn.dradaria.neoshare.profile.view.ProfileBaseFragment.class);
				// Same rule as updateActionButtons(true): once the header has scrolled past the
				// threshold, the first page shows the calendar icon in place of share. Below the
				// threshold the icons stay as the scroll listener last set them.
				if (currentScrollY >= switchScrollThreshold) {
					if (viewPager.getCurrentItem() == 0) {
						shareIcon.setVisibility(View.GONE);
						calendarIcon.setVisibility(View.VISIBLE);
					} else {
						shareIcon.setVisibility(View.VISIBLE);
						calendarIcon.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void initCoverView(View rootView) {
		coverView = (ImageView) rootView.findViewById(R.id.cover_view);
		coverView.setOnClickListener(this);
	}

	private void initViewPager(View rootView) {
		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		// A limit of 3 keeps all three pages alive, so switching tabs does not recreate them.
		viewPager.setOffscreenPageLimit(3);

		viewPagerAdapter = new ProfileViewPagerAdapter(getContext(), getChildFragmentManager(), isSelfProfile());
		// Insertion order fixes page indexes: the waterfall must stay at index 0, because
		// setWaterfallScrollable and openPostCalendar cast findFragment(0) to
		// ProfilePostWaterfallFragment.
		viewPagerAdapter.addFragment(new ProfilePostWaterfallFragment());
		viewPagerAdapter.addFragment(new ProfileLikeFragment());
		viewPagerAdapter.addFragment(new ProfileAchieveFragment());
		viewPager.setAdapter(viewPagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				NeoLog.debug(TAG, "onPageSelected position: " + position);
				// Hands the newly visible page's view to the ScrollableLayout so that vertical
				// scrolling continues into that page's content instead of the previous one.
				scrollableLayout.getHelper().setCurrentScrollableContainer(viewPagerAdapter.getPageView(position));
			}
		});
	}

	public abstract User getUser();

	/**
	 * On post-KitKat sessions for which CommonUtils.isPostKitkatLoggedIn is true, sizes the spacer
	 * to the status bar height and records that height; otherwise the recorded height is 0.
	 */
	private void isAttached() {
		if (CommonUtils.isPostKitkatLoggedIn()) {
			statusBarOccupyView.setVisibility(View.VISIBLE);
			LayoutParams params = (LayoutParams) statusBarOccupyView.getLayoutParams();

			params.height = XApplication.getStatusBarHeight(); // 状态栏高度
			statusBarOccupyView.setLayoutParams(params);
			statusBarHeight = XApplication.getStatusBarHeight();
		} else {
			statusBarHeight = 0;
		}
	}

	/**
	 * For one's own profile, the follow button and chat are hidden and the coin shown; other
	 * profiles get the reverse and start in the not-followed state until showFollowState runs.
	 * Other profiles also size the status-bar spacer whatever isAttached decided. Then it sets the
	 * 44dp title bar, the 230dp switch threshold, a translucent header of status bar plus title
	 * bar height, and a fixed 320dp header.
	 */
	private void layoutHeaderViews() {
		if (isSelfProfile()) {
			followLayout.setVisibility(View.GONE);
			chatIcon.setVisibility(View.GONE);
			coinIcon.setVisibility(View.VISIBLE);
		} else {
			followLayout.setVisibility(View.VISIBLE);
			chatIcon.setVisibility(View.VISIBLE);
			coinIcon.setVisibility(View.GONE);
			showNotFollowed();

			LayoutParams screenShotParms = (LayoutParams) statusBarOccupyView.getLayoutParams();
			screenShotParms.height = XApplication.getStatusBarHeight(); // 状态栏高度
			statusBarOccupyView.setLayoutParams(screenShotParms);
		}

		titleBarHeight = CommonUtils.dipToPx(getContext(), 44);
		switchScrollThreshold = CommonUtils.dipToPx(getContext(), 230);
		LayoutParams params = (LayoutParams) headerAlphaView.getLayoutParams();
		params.height = statusBarHeight + titleBarHeight;
		headerAlphaView.setLayoutParams(params);

		ViewGroup.LayoutParams distanceParams = headerWholeView.getLayoutParams();
		distanceParams.height = CommonUtils.dipToPx(getContext(), 320);
		headerWholeView.setLayoutParams(distanceParams);

	}

	/**
	 * Computes the scroll ranges from measured sizes. Example at density 3 with a 60px status bar:
	 * headerTopMargin = 60 + 132 = 192, threshold = 690, titleAlphaRange = 498; a user-info height
	 * of 240px (at least 80dp) gives maxScrollY = 258. Needs layoutHeaderViews to have run first.
	 * An unmeasured userInfoView reads as 0, which the 80dp floor replaces.
	 */
	protected void setupScrollListener() {
		NeoLog.info(TAG, "userLayoutHeight:" + userInfoView.getMeasuredHeight());

		int headerTopMargin = statusBarHeight + titleBarHeight;
		float userLayoutHeight = Math
				.max(userInfoView.getMeasuredHeight(), CommonUtils.dipToPx(getContext(), 80));
		float titleAlphaRange = switchScrollThreshold - headerTopMargin;

		maxScrollY = titleAlphaRange - userLayoutHeight;

		scrollableLayout.setHeaderMargin(headerTopMargin);
		scrollableLayout.setClickHeadExpand(CommonUtils.dipToPx(getContext(), 35));

		// Attaches the current page right away; the page change listener only updates it on later
		// tab changes.
		scrollableLayout.getHelper().setCurrentScrollableContainer(viewPagerAdapter.getPageView(viewPager.getCurrentItem()));
		scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
			@Override
			public void onScroll(int currentY, int maxY) {
				NeoLog.debug(TAG, "onScroll currentY: " + currentScrollY + " maxY: " + maxY);
				currentScrollY = currentY;

				// The cover moves down by half the scroll distance, giving a parallax effect: a
				// scroll of 100px shifts it by 50px. A negative offset (overscroll) resets it to
				// 0.
				if (currentScrollY <= 0) {
					coverView.setTranslationY(0);
				} else if (currentScrollY > 0) {
					float targetY = currentScrollY / 2.0F;
					coverView.setTranslationY(targetY);
				}

				// At the very top the adapter refreshes its page fragments.
				if (currentScrollY == 0) {
					viewPagerAdapter.refreshFragments();
				}
				// With maxScrollY = 258, the header background is transparent at 0, half opaque at
				// 129, and fully opaque from about 245 on, where the 0.95 snap takes effect.
				float titleAlpha = calculateAlpha(currentScrollY, 0, maxScrollY, maxScrollY);
				headerAlphaView.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());

				headerAlphaView.setAlpha(titleAlpha);
				calculateAlpha(currentScrollY, maxScrollY, titleAlphaRange, userLayoutHeight);
				// Past maxScrollY the opaque header uses the skin's icons; below it the white
				// icons sit on the cover image.
				if (currentScrollY >= maxScrollY) {
					applyThemeIcons();
				} else {
					settingIcon.setImageResource(R.drawable.profile_setting_white);
					shareIcon.setImageResource(R.drawable.profile_share_white);
					backIcon.setImageResource(R.drawable.profile_back_white);
					moreIcon.setImageResource(R.drawable.other_profile_more_white);
					chatIcon.setImageResource(R.drawable.ic_profile_chat_white);
				}

				clampedScrollY = currentScrollY >= 0 ? currentScrollY : 0;
				// At or past the switch threshold the share/calendar choice follows the current
				// tab. Below it share is shown, calendar hidden, and the waterfall's calendar is
				// closed.
				if (currentScrollY >= switchScrollThreshold) {
					// Header hides
					updateActionButtons(true);
				} else {
					// Header shows
					updateActionButtons(false);
					setWaterfallScrollable(false);
				}
			}
		});
	}

	/**
	 * Returns 0 at or below start and 1 at or above end; in between (y - start) / range, with
	 * values above 0.95 snapped to 1. Example: start 0, end 258, range 258, y 129 gives 0.5; y 250
	 * gives 0.969, which becomes 1.
	 */
	private float calculateAlpha(int currentScrollY, float start, float end, float range) {

		float alpha = 1f;
		if (currentScrollY <= start) {
			alpha = 0f;
		} else if (!(currentScrollY >= end)) {
			alpha = (currentScrollY - start) / range;
			NeoLog.debug(TAG, "calculateAlpha: " + alpha);

			if (alpha > 0.95) {
				// close enough to the end: snap to fully opaque
				alpha = 1f;
			}
		}
		return alpha;
	}

	@Override
	public void onClick(View v) {
		// The click is recorded first, so ids without a case below, such as the counters, avatar
		// and cover, are only recorded.
		CrashTrail.getInstance().onClickEventEnter(v, cn.dradaria.neoshare.profile.view.ProfileBaseFragment.class);
		switch (v.getId()) {
		// 动态日历
		case R.id.iv_calendar:
			openPostCalendar();
			break;
		case R.id.follow_status_root:
			// Ignored until a user is loaded and the button carries a state tag. A visitor who is
			// not logged in is sent to login by checkLoginAndNotify and nothing else happens.
			if (getUser() != null && v.getTag() != null) {
				boolean needLogin = AccountPrefs.checkLoginAndNotify(getActivity());
				if (needLogin) {
					return;
				}
				final int tag = (Integer) v.getTag();
				if (tag == 1 || tag == 3) {
					showUnfollowDialog();
				} else if (tag == 0) {
					followUser();
				}
			}
			break;
		case R.id.iv_bt_coin:
			startActivity(new Intent(getActivity(), CreditActivity.class));
			break;
		case R.id.iv_profile_back:
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
			break;
		case R.id.iv_profile_my_income:
			startActivity(new Intent(getActivity(), IncomeActivity.class));
			break;
		}
	}

	/**
	 * Only acts while the first page is showing; on other tabs the waterfall's calendar keeps its
	 * state.
	 */
	private void setWaterfallScrollable(boolean scrollable) {
		if (viewPager.getCurrentItem() == 0) {
			ProfilePostWaterfallFragment fragment = (ProfilePostWaterfallFragment) viewPagerAdapter.findFragment(0);
			fragment.setCalendarVisible(scrollable);
		}
	}

	private void openPostCalendar() {
		if (viewPager.getCurrentItem() == 0) {
			final int position = 0;
			ProfilePostWaterfallFragment fragment = (ProfilePostWaterfallFragment) viewPagerAdapter
					.findFragment(position);
			fragment.toggleCalendar();
		}
	}

	/**
	 * The button is swapped for a spinner before the request goes out. The success path is skipped
	 * if the fragment has been detached, which leaves the spinner unchanged. A null user only
	 * hides the spinner; otherwise the result intent, the broadcast, the button, the presenter's
	 * user and the database row all receive the new relation.
	 */
	private void followUser() {
		UmengEventTracker.FollowEvents.personInfo();
		EventTracker.FollowingEvents.trackFollowing(getActivity(), EventTracker.FollowingEvents.personProfile);
		showFollowLoading();
		new UserFollowManager(getUser().getUserId(), getActivity()).followUser(
				new ResultCallback<User>() {
					@Override
					public void onSuccess(User result) {
						onFollowSuccess(result);
					}

					public void onFollowSuccess(User user) {
						NeoLog.info(TAG, "onSuccess");
						if (!isAdded() || getActivity() == null) {
							return;
						}
						if (user != null) {
							Intent intent = new Intent();
							intent.putExtra("userId", presenter.getUser().getUserId());
							intent.putExtra("followed", true);
							intent.putExtra("relation", user.getRelation());
							getActivity().setResult(Activity.RESULT_OK, intent);
							FollowersBroadcaster.sendFollowersUpdate(
									presenter.getUser().getUserId(), true);

							showToast(user.getRelation());
							presenter.getUser().setRelation(user.getRelation());
							UserDao.updateRelation(XApplication.getContext(), presenter.getUser().getUserId(), user
									.getRelation());
						}
						hideFollowLoading();
					}

					@Override
					public void onFail(NetworkException e) {
						NeoLog.info(TAG, "onFail");
						hideFollowLoading();
					}
				});

		// The album-source tracking runs as soon as the request has been sent, whatever its
		// outcome, and only when the host activity is a ProfileInfoFragmentActivity with
		// fromSource 1.
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof ProfileInfoFragmentActivity) {
			ProfileInfoFragmentActivity infoActivity = (ProfileInfoFragmentActivity) activity;
			if (infoActivity.fromSource == 1) {
				ReYunTracker.trackAlbumFeedAuthorFollow(getContext(), infoActivity.trackAlbumName, infoActivity.trackAlbumId,
						infoActivity.trackFeedId, infoActivity.trackFeedId);
			}
		}
	}

	/**
	 * The server reports success only with status 1. A null or any other status shows an error
	 * toast and leaves the relation unchanged. On success the relation becomes "0" everywhere,
	 * matching what the follow path writes.
	 */
	private void unfollowUser() {
		showFollowLoading();
		new UserFollowManager(getUser().getUserId(), getActivity()).unfollowUser(
				new ResultCallback<Integer>() {
					@Override
					public void onSuccess(Integer result) {
						onUnfollowResult(result);
					}

					public void onUnfollowResult(Integer status) {
						if (!isAdded() || getActivity() == null) {
							return;
						}
						if (status != null && status == 1) {
							Intent intent = new Intent();
							intent.putExtra("userId", presenter.getUser().getUserId());
							intent.putExtra("followed", false);

							getActivity().setResult(Activity.RESULT_OK, intent);
							FollowersBroadcaster.sendFollowersUpdate(
									presenter.getUser().getUserId(), false);

							onUnfollowSuccess();

							presenter.getUser().setRelation("0");
							UserDao.updateRelation(XApplication.getContext(), presenter.getUser().getUserId(), "0");
						} else {
							ToastUtil.showToast(R.string.cancel_follow_error);
						}

						hideFollowLoading();
					}

					@Override
					public void onFail(NetworkException e) {
						hideFollowLoading();
					}
				});
	}

	/**
	 * Despite its name it shows no toast: it increments the stored follow count and sets the
	 * button to followed for "1" or mutual for "3"; any other relation keeps the current icon.
	 */
	private void showToast(String relation) {
		AccountPrefs.incrementFollows(XApplication.getContext());
		followStatusRoot.setVisibility(View.VISIBLE);
		if (relation.equals("1")) {
			showFollowed();
		} else if (relation.equals("3")) {
			showMutualFollow();
		}
	}

	private void onUnfollowSuccess() {
		AccountPrefs.decrementFollows(XApplication.getContext());

		followStatusRoot.setVisibility(View.VISIBLE);
		showNotFollowed();
	}

	/**
	 * Hides the button and spins the progress image in its place; hideFollowLoading and
	 * showFollowState undo this.
	 */
	private void showFollowLoading() {
		followStatusRoot.setVisibility(View.GONE);
		followProgress.setVisibility(View.VISIBLE);
		Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.comment_sending);
		followProgress.startAnimation(rotateAnim);
	}

	@Override
	protected void onRefreshData() {
		if (headerAlphaView != null) {
			headerAlphaView.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
		}

		if (maxScrollY > 0 && currentScrollY >= maxScrollY) {
			applyThemeIcons();
		}
	}

	public abstract boolean isSelfProfile();

	/**
	 * The more icon appears only on other users' profiles. hasScrolled means the scroll offset has
	 * reached the switch threshold.
	 */
	private void updateActionButtons(boolean hasScrolled) {
		if (isSelfProfile()) {
			moreIcon.setVisibility(View.GONE);
		} else {
			moreIcon.setVisibility(View.VISIBLE);
		}

		if (!hasScrolled) {
			shareIcon.setVisibility(View.VISIBLE);
			calendarIcon.setVisibility(View.GONE);
		} else {
			if (viewPager.getCurrentItem() == 0) {
				shareIcon.setVisibility(View.GONE);
				calendarIcon.setVisibility(View.VISIBLE);
			} else {
				shareIcon.setVisibility(View.VISIBLE);
				calendarIcon.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeIcons() {
		settingIcon.setImageResource(SkinManager.getInstance().getSettingIcon());
		shareIcon.setImageResource(SkinManager.getInstance().getShareIcon());
		backIcon.setImageResource(SkinManager.getInstance().getBackIcon());
		moreIcon.setImageResource(SkinManager.getInstance().getMoreIcon());
		chatIcon.setImageResource(SkinManager.getInstance().getChatIcon());
	}

	/**
	 * A relation that is not numeric parses as -1: the button is shown and its spinner stopped,
	 * but its icon and tag stay as they were. The click listener is re-attached each time.
	 */
	protected void showFollowState(String relation) {
		LogUtil2.logDebugTag(TAG, "showFollowState: " + relation);
		int relationNum = -1;
		try {
			relationNum = Integer.parseInt(relation);
		} catch (Exception e) {
			e.printStackTrace();
		}
		followStatusRoot.setVisibility(View.VISIBLE);
		followStatusRoot.setOnClickListener(this);
		followProgress.clearAnimation();
		followProgress.setVisibility(View.GONE);
		if (relationNum == 1) {
			showFollowed();
		} else if (relationNum == 3) {
			showMutualFollow();
		} else if (relationNum == 0) {
			showNotFollowed();
		}
	}

	private void showNotFollowed() {
		followStatusRoot.setSelected(true);
		followStatusRoot.setTag(Integer.valueOf(0));
		followStatusIcon.setImageResource(R.drawable.un_followed);
	}

	private void showFollowed() {
		followStatusRoot.setSelected(false);
		followStatusRoot.setTag(Integer.valueOf(1));
		followStatusIcon.setImageResource(R.drawable.has_followed);
	}

	/**
	 * Mutual follow uses the same tag 1 as a plain follow, so onClick opens the unfollow dialog
	 * for both.
	 */
	private void showMutualFollow() {
		followStatusRoot.setSelected(false);
		followStatusRoot.setTag(Integer.valueOf(1));
		followStatusIcon.setImageResource(R.drawable.btn_follow_mutual);
	}

	private void hideFollowLoading() {
		followStatusRoot.setVisibility(View.VISIBLE);
		followStatusIcon.setVisibility(View.VISIBLE);
		followProgress.clearAnimation();
		followProgress.setVisibility(View.GONE);
	}

	/**
	 * Removes any fragment already tagged "dialog" within the same transaction, so at most one
	 * confirmation is shown. This uses the platform FragmentManager, not the support one used for
	 * the bonus dialog. Confirm calls unfollowUser; cancel only records the click.
	 */
	private void showUnfollowDialog() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");

		if (dialog != null) {
			transaction.remove(dialog);
		}

		transaction.addToBackStack(null);

		MyDialogFragment.newInstance(
				getResources().getString(R.string.sure_cancel_follow_msg),
				getResources().getString(R.string.comfirm),
				getResources().getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(
								v, cn.dradaria.neoshare.profile.view.ProfileBaseFragment.class);
						unfollowUser();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(
								v, cn.dradaria.neoshare.profile.view.ProfileBaseFragment.class);

					}
				}).show(transaction, "dialog");
	}
}
