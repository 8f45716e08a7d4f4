/*
 * Builds the shared profile screen for subclasses that supply isSelf and getUser.
 * createContentView inflates the layout, wires the header views to onClick and sets up a two-page
 * post pager with its tab strip. It also sizes the collapsing header from dp constants that differ
 * between the user's own profile and someone else's. A scroll listener derives thresholds from
 * those sizes to fade header rows, move the cover and swap the title and icon sets.
 * loadFollowState and onClick share the relation stored as the follow button's tag by the show*
 * methods, which decides between following and a confirmed unfollow.
 */
package cn.dradaria.neoshare.profile.center;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.net.request.social.FollowRequest;
import cn.dradaria.neoshare.messaging.Messenger;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.framework.NeoObserverFragment;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.parser.FollowStateResponse;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

/**
 * 用户基础信息页面
 */
public abstract class ProfileBaseFragment extends NeoObserverFragment
		implements View.OnClickListener {
	protected View rootView;
	protected TextView nameText;
	protected String userId;
	protected CircleView avatarView;
	protected ImageView coverView;
	protected ImageView settingIcon;
	protected ImageView backIcon;
	protected ImageView shareIcon;
	protected User user;
	protected Messenger dialogHelper;
	protected TextView followNumText;
	protected TextView fansNumText;
	protected TextView postFavorNumText;
	protected TextView levelText;
	protected TextView signText;
	protected TextView chatText;
	protected ImageView chatIcon;
	protected ImageView moreIcon;
	protected ScrollableLayout scrollLayout;
	protected PullRefreshLayout refreshLayout;
	protected PagerSlidingTabStrip tabStrip;
	protected LinearLayout privateChatLayout;
	protected ViewPager viewPager;
	protected ProfileViewPagerAdapter pagerAdapter;
	protected ViewStub emptyStub;
	protected TextView titleNameText;
	protected TextView wealthText;
	protected FrameLayout followLayout;
	protected View followOccupy;
	protected View followActions;
	protected ImageView followProcess;
	protected boolean enabled = true;
	protected boolean refreshing = false;
	protected ImageView followStatusIcon;
	protected TextView followStatusText;
	protected View followStatusRoot;
	protected View statusBarOccupy;
	private FrameLayout profileMenu;
	private int titleBarHeight;
	private int headerBaseHeight;
	private int headerExtraHeight;
	private int followBarHeight;
	private View headerWhole;
	/**
	 * Set while either chat-button animation runs and cleared in its end listener. Both
	 * restoreChatButton and moveChatButtonDown return early while it is set, so a call made
	 * mid-animation is dropped rather than queued.
	 */
	private boolean animating;
	/**
	 * Extra height above the title bar: the system status bar height when the status bar is
	 * translucent, else 0. It feeds the scroll layout's top offset and every threshold derived
	 * from it.
	 */
	private int statusBarHeight;
	View relationsLayout;

	@Override
	protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater
				.inflate(R.layout.fragment_profile, container, false);
		statusBarOccupy = rootView.findViewById(R.id.occupy_status_bar);
		profileMenu = (FrameLayout) rootView.findViewById(R.id.profile_menu);
		headerWhole = rootView.findViewById(R.id.header_whole);
		settingIcon = (ImageView) rootView.findViewById(R.id.iv_profile_setting);
		backIcon = (ImageView) rootView.findViewById(R.id.iv_profile_back);
		shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_profile);
		titleNameText = (TextView) rootView.findViewById(R.id.tv_actionbar_name);
		avatarView = (CircleView) rootView.findViewById(R.id.avatar);
		nameText = (TextView) rootView.findViewById(R.id.tv_name);
		coverView = (ImageView) rootView.findViewById(R.id.cover_view);
		followNumText = (TextView) rootView.findViewById(R.id.tv_follow_num);
		followLayout = (FrameLayout) rootView.findViewById(R.id.fl_follow);
		followOccupy = rootView.findViewById(R.id.follow_occupy);
		followActions = rootView.findViewById(R.id.follow_actions);
		followProcess = (ImageView) rootView.findViewById(R.id.follow_process);
		fansNumText = (TextView) rootView.findViewById(R.id.tv_fans_num);
		postFavorNumText = (TextView) rootView
				.findViewById(R.id.tv_post_and_favor_num);
		scrollLayout = (ScrollableLayout) rootView.findViewById(R.id.scrollable_layout);
		refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tab_layout);
		privateChatLayout = (LinearLayout) rootView.findViewById(R.id.ll_private_chat);
		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		levelText = (TextView) rootView.findViewById(R.id.tv_user_level);
		wealthText = (TextView) rootView.findViewById(R.id.tv_user_wealth);
		signText = (TextView) rootView.findViewById(R.id.tv_sign);
		emptyStub = (ViewStub) rootView.findViewById(R.id.empty_stub);
		chatText = (TextView) rootView.findViewById(R.id.chat_tv);
		chatIcon = (ImageView) rootView.findViewById(R.id.chat_icon);
		moreIcon = (ImageView) rootView.findViewById(R.id.iv_more);
		relationsLayout = rootView.findViewById(R.id.ll_relations);
		followStatusRoot = rootView.findViewById(R.id.follow_status_root);
		followStatusIcon = (ImageView) rootView.findViewById(R.id.follow_status_iv);
		followStatusText = (TextView) rootView.findViewById(R.id.follow_status_tv);
		View levelClickArea = rootView.findViewById(R.id.level_click_area);

		profileMenu.setOnClickListener(this);
		settingIcon.setOnClickListener(this);
		backIcon.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		coverView.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		nameText.setOnClickListener(this);
		levelText.setOnClickListener(this);
		wealthText.setOnClickListener(this);
		followNumText.setOnClickListener(this);
		fansNumText.setOnClickListener(this);
		postFavorNumText.setOnClickListener(this);
		followStatusRoot.setOnClickListener(this);
		privateChatLayout.setOnClickListener(this);
		levelClickArea.setOnClickListener(this);
		moreIcon.setOnClickListener(this);

		// Page order matters: index 0 (waterfall) is registered as the initial scrollable further
		// down, and onPageSelected maps each position back to its fragment through the adapter.
		pagerAdapter = new ProfileViewPagerAdapter(getContext(), getChildFragmentManager());
		pagerAdapter.addFragment(new ProfilePostWaterfallFragment());
		pagerAdapter.addFragment(new ProfilePostTimelineFragment());
		viewPager.setAdapter(pagerAdapter);
		tabStrip.c();
		tabStrip.e();
		tabStrip.b();
		tabStrip.d();
		tabStrip.setViewPager(viewPager);
		viewPager
				.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						super.onPageSelected(position);
						AppLog.debug("ProfileFragment", "onPageSelected position: " + position);
						// 配置中间布局
						scrollLayout.getHelper().setCurrentScrollable(
								pagerAdapter.getFragment(position));

					}

				});

		// Only with a translucent status bar does the placeholder become visible and the header
		// geometry shift down by the bar height; otherwise statusBarHeight stays 0.
		if (CommonUtils.isTranslucentStatusBar()) {
			statusBarOccupy.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOccupy
					.getLayoutParams();
			params.height = XApplication.getStatusBarHeight();
			statusBarOccupy.setLayoutParams(params);
			statusBarHeight = XApplication.getStatusBarHeight();
		} else {
			statusBarHeight = 0;
		}

		int headerExtra;
		int followBarHeightDp;
		// The own profile has no follow or chat row, so its header extra is 185dp with a 40dp
		// placeholder bar. Another user's profile shows the follow actions and needs 223dp with a
		// 78dp bar. The total header height is 230dp plus that extra, so 415dp versus 453dp.
		if (isSelf()) {
			headerExtra = 185;
			followBarHeightDp = 40;
			followActions.setVisibility(View.GONE);
			followOccupy.setVisibility(View.VISIBLE);
		} else {
			followActions.setVisibility(View.VISIBLE);
			followOccupy.setVisibility(View.GONE);
			// The placeholder height is set here whether or not the status bar is translucent; its
			// visibility is changed only in the translucent branch above.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOccupy
					.getLayoutParams();
			params.height = XApplication.getStatusBarHeight();
			statusBarOccupy.setLayoutParams(params);
			headerExtra = 223;
			followBarHeightDp = 78;
		}
		ViewGroup.LayoutParams headerLayoutParams = headerWhole.getLayoutParams();
		headerLayoutParams.height = CommonUtils.dpToPx(getContext(), 230 + headerExtra);
		headerWhole.setLayoutParams(headerLayoutParams);

		titleBarHeight = CommonUtils.dpToPx(getContext(), 44);
		headerBaseHeight = CommonUtils.dpToPx(getContext(), 230);
		headerExtraHeight = CommonUtils.dpToPx(getContext(), headerExtra);
		followBarHeight = CommonUtils.dpToPx(getContext(), followBarHeightDp);
		// Scroll thresholds, all measured as scroll offsets. Worked in dp for another user's
		// profile with no translucent bar: top = 44, titleHeight = 230 - 44 = 186, titleOffset =
		// 261, followPosition = 230 + 223 - 44 - 78 = 331, relationsTurn = 283 and titleTurn =
		// 251. Each fade ends where the next one starts, so level, wealth and sign fade first,
		// then the relations row, then the follow actions.
		final int top = statusBarHeight + titleBarHeight;
		final int titleHeight = headerBaseHeight - top;
		final int titleOffset = titleHeight + CommonUtils.dpToPx(getContext(), 75);
		final float followRange = followBarHeight;
		final float followPosition = headerBaseHeight + headerExtraHeight - top - followBarHeight;
		final float relationsRange = CommonUtils.dpToPx(getContext(), 48);
		final float relationsTurn = followPosition - relationsRange;
		final float titleRange = CommonUtils.dpToPx(getContext(), 32);
		final float titleTurn = relationsTurn - titleRange;

		// Once scrolled past this offset the cover is behind the title bar, which is when the dark
		// icon set is swapped in below.
		final int iconTurn = titleHeight;

		// The layout stops collapsing at top, so the status bar area and the 44dp title bar stay
		// visible.
		scrollLayout.setTopOffset(top);
		scrollLayout.setDragHeight(CommonUtils.dpToPx(getContext(), 35));
		// 配置中间布局
		scrollLayout.getHelper().setCurrentScrollable(pagerAdapter.getFragment(0));
		scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

			@Override
			public void onScroll(int currentY, int maxY) {
				AppLog.debug("ProfileFragment", "onScroll currentY: " + currentY + " maxY: " + maxY);
				// The cover moves down at half the scroll distance for a parallax effect: at
				// currentY 100 it shifts 50. Offsets of zero or below reset it to 0.
				if (currentY <= 0) {
					coverView.setTranslationY(0);
				} else if (currentY > 0) {
					coverView.setTranslationY((float) (currentY / 2.0));
				}

				// Only an offset of exactly 0 notifies the pager adapter, telling its pages the
				// header is fully expanded.
				if (currentY == 0) {
					pagerAdapter.notifyScrolledToTop();
				}

				float alpha = calculateAlpha(currentY, titleTurn, relationsTurn, titleRange);
				levelText.setAlpha(alpha);
				wealthText.setAlpha(alpha);
				signText.setAlpha(alpha);

				alpha = calculateAlpha(currentY, relationsTurn, followPosition, relationsRange);
				relationsLayout.setAlpha(alpha);

				// The follow actions fade over the last stretch up to maxY, using followRange as
				// the divisor.
				alpha = calculateAlpha(currentY, followPosition, maxY, followRange);
				followActions.setAlpha(alpha);


				// The large name hides and the title-bar name shows once the header has scrolled
				// 75dp past titleHeight.
				if (currentY >= titleOffset) {
					titleNameText.setVisibility(View.VISIBLE);
					nameText.setVisibility(View.INVISIBLE);
				} else {
					titleNameText.setVisibility(View.INVISIBLE);
					nameText.setVisibility(View.VISIBLE);
				}

				if (currentY >= iconTurn) {
					settingIcon.setImageResource(R.drawable.ic_action_setting_dark);
					shareIcon.setImageResource(R.drawable.ic_action_share_dark);
					backIcon.setImageResource(R.drawable.ic_action_back_dark);
					moreIcon.setImageResource(R.drawable.other_profile_more_black);
				} else {
					settingIcon.setImageResource(R.drawable.profile_setting);
					shareIcon.setImageResource(R.drawable.profile_share);
					backIcon.setImageResource(R.drawable.white_back);
					moreIcon.setImageResource(R.drawable.other_profile_more_white);
				}

			}

			/**
			 * 根据滚动位置计算透明度
			 * turn：此值及以下为1
			 * turnFull：此值及以上为0
			 * range：渐变区间的长度
			 */
			private float calculateAlpha(int x, float turn, float turnFull, float range) {
				if (x <= turn) return 1.0f;
				if (x >= turnFull) return 0.0f;
				else {
					// Alpha is the remaining distance to turnFull divided by range, so it reaches
					// 1 at turn only when turnFull - turn equals range. Example with turn 251,
					// turnFull 283 and range 32: x = 267 gives 16/32 = 0.5.
					float alpha = (turnFull - x) / range;
					AppLog.debug("ProfileFragment", "calculateAlpha: " + alpha);
					// Values above 0.95 snap to fully opaque, so x = 252 (31/32, about 0.97)
					// already shows as 1.
					if (alpha > 0.95) return 1.0f;
					return alpha;
				}
			}
		});
		return rootView;
	}

	/**
	 * Slides the chat layout back to its resting position over 150ms with a linear curve. It acts
	 * only if the layout is currently offset and no chat animation is running.
	 */
	public final void restoreChatButton() {
		if (animating) return;
		if (privateChatLayout.getTranslationY() != 0) {
			animating = true;
			ViewPropertyAnimator animator = privateChatLayout.animate();
			animator.translationY(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}
			}).setInterpolator(new LinearInterpolator());
		}
	}

	/**
	 * Counterpart of restoreChatButton: pushes the chat layout 40dp down, starting only from the
	 * resting position, so repeated calls while it is already lowered do nothing.
	 */
	public final void moveChatButtonDown() {
		if (animating) return;
		if (privateChatLayout.getTranslationY() == 0) {
			animating = true;
			ViewPropertyAnimator animator = privateChatLayout.animate();
			animator.translationY(CommonUtils.dpToPx(getContext(), 40)).setDuration(150)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							animating = false;
						}
					}).setInterpolator(new LinearInterpolator());
		}
	}

	/**
	 * Called from createContentView to choose the header sizes and which follow views show, so it
	 * must give a valid answer during view creation.
	 */
	public abstract boolean isSelf();

	/**
	 * May return null; a tap on the follow button is ignored until it returns a user.
	 */
	public abstract User getUser();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// When LoginHelper reports that login is needed, Back opens the login screen instead
			// of leaving this one.
			case R.id.iv_profile_back:
				if (LoginHelper.needLogin(XApplication.getContext())) {
					CommonUtils.startLoginActivity(getActivity());
				} else if (getActivity() != null) {
					getActivity().onBackPressed();
				}
				break;
			case R.id.follow_status_root:
				if (getUser() == null) {
					return;
				}
				if (LoginHelper.needLogin(XApplication.getContext())) {
					CommonUtils.startLoginActivity(getActivity());
					return;
				}
				// The tag is written only by the show* methods, so before the follow state is
				// known a tap does nothing. Tag 0 starts a follow. Tag 1, which is set for both
				// the followed and mutual states, opens the unfollow confirmation; 3 is accepted
				// there as well.
				if (v.getTag() != null) {
					int relation = (Integer) v.getTag();
					if (relation == 0) {
						Statistics.tracker.recordFollowClick();
						// The spinner replaces the button until one of the callbacks restores it.
						showFollowProgress();
						FollowRequest followRequest = new FollowRequest(getUser().getUserId(),
								getActivity());
						followRequest.follow(new ResultCallback() {
							@Override
							public void onSuccess(Object o) {
								User result = (User) o;
								AppLog.info("ProfileFragment", "onSuccess");
								if (!isAdded() || getActivity() == null)
									return;
								// A null result leaves the shown state untouched. Otherwise the
								// host activity gets userId, isFollowed and the new relation as
								// its result, and other screens are told through the
								// UPDATE_FOLLOWERS broadcast. Both the in-memory user and the
								// local database then take the server's relation.
								if (result != null) {
									Intent data = new Intent();
									data.putExtra("userId", userId);
									data.putExtra("isFollowed", true);
									data.putExtra("relation", result.getRelation());
									getActivity().setResult(Activity.RESULT_OK, data);
									Intent follow = new Intent("UPDATE_FOLLOWERS");
									follow.putExtra("userId", userId);
									follow.putExtra("followed", true);
									XApplication.getContext().sendBroadcast(follow);
									LoginHelper.saveFollowState(XApplication.getContext());
									followStatusRoot.setVisibility(View.VISIBLE);
									// Relation "1" shows the followed state and "3" the mutual
									// one; any other value leaves the button's look and tag as
									// they were.
									if (result.getRelation().equals("1")) {
										showFollowed();
									} else if (result.getRelation().equals("3")) {
										showMutualFollowed();
									}
									user.setRelation(result.getRelation());
									UserDao.updateRelation(XApplication.getContext(),
											user.getUserId(), result.getRelation());
								}
								// Runs on every success, including a null result, so the spinner
								// is always taken down.
								followStatusRoot.setVisibility(View.VISIBLE);
								followProcess.clearAnimation();
								followProcess.setVisibility(View.GONE);
							}

							@Override
							public void onFail(NetworkException error) {
								// Failure only restores the button. The tag keeps its previous
								// value, so another tap retries the same action.
								AppLog.info("ProfileFragment", "onFail");
								followStatusRoot.setVisibility(View.VISIBLE);
								followProcess.clearAnimation();
								followProcess.setVisibility(View.GONE);
							}
						});
					} else if (relation == 1 || relation == 3) {
						Activity activity = getActivity();
						if (activity != null) {
							// Any earlier dialog tagged "dialog" is removed in the same
							// transaction. Adding the transaction to the back stack lets Back
							// dismiss the confirmation.
							FragmentTransaction transaction = activity.getFragmentManager()
									.beginTransaction();
							Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
							if (prev != null) {
								transaction.remove(prev);
							}
							transaction.addToBackStack(null);
							MyDialogFragment dialog = MyDialogFragment.create(getResources().getString(
									R.string.sure_cancel_follow_msg),
									getResources().getString(R.string.comfirm),
									getResources().getString(R.string.cancel), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											showFollowProgress();
											FollowRequest followRequest = new FollowRequest(getUser()
													.getUserId(), getActivity());
											followRequest.unfollow(new ResultCallback() {

												@Override
												public void onSuccess(Object o) {
													Integer result = (Integer) o;
													if (!isAdded() || getActivity() == null)
														return;
													// The unfollow counts as done only when the server
													// result is 1. Then the activity result and the
													// broadcast report it, the stored relation is reset
													// to "0" and the follow button returns. Any other
													// value shows an error toast and leaves the state as
													// it was.
													if (result != null && result == 1) {
														Intent data = new Intent();
														data.putExtra("userId", userId);
														data.putExtra("isFollowed", false);
														getActivity().setResult(Activity.RESULT_OK, data);
														Intent unfollow = new Intent("UPDATE_FOLLOWERS");
														unfollow.putExtra("userId", userId);
														unfollow.putExtra("followed", false);
														XApplication.getContext().sendBroadcast(unfollow);
														LoginHelper.clearFollowState(XApplication.getContext());
														followStatusRoot.setVisibility(View.VISIBLE);
														showFollowButton();
														user.setRelation("0");
														UserDao.updateRelation(XApplication.getContext(),
																user.getUserId(), "0");
													} else {
														ToastUtil.showToast(R.string.cancel_follow_error);
													}
													followStatusRoot.setVisibility(View.VISIBLE);
													followProcess.clearAnimation();
													followProcess.setVisibility(View.GONE);
												}

												@Override
												public void onFail(NetworkException error) {
													followStatusRoot.setVisibility(View.VISIBLE);
													followProcess.clearAnimation();
													followProcess.setVisibility(View.GONE);
												}
											});
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									});
							dialog.show(transaction, "dialog");
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fetches the relation between the signed-in user and userId and draws the matching button;
	 * nothing happens while userId is null. The raw response is parsed in doInBackground and the
	 * views are updated in onPostExecute.
	 */
	public final void loadFollowState() {
		if (userId != null) {
			String uid = LoginHelper.getCurrentUserId(XApplication.getContext());
			CircleService circleService = CircleService.INSTANCE;
			XApplication.getContext();
			circleService.request(uid, userId,
					"requestFollowState", new AsyncLoadTask() {

						@SuppressWarnings("rawtypes")
						@Override
						protected Object doInBackground(String param) {
							JsonBaseParser result = new FollowStateResponse();
							result.onRawResponse(param);
							return (String) result.getParsedResult();
						}

						@Override
						protected void onPostExecute(Object o, String tag) {
							String result = (String) o;
							if (!isAdded() || getActivity() == null)
								return;
							DebugLog.debug("ProfileFragment", "showFollowState: " + result);
							// A null or non-numeric result leaves relation at -1, which reveals
							// the button without changing its tag or look.
							int relation = -1;
							try {
								relation = Integer.parseInt(result);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// The spinner is cleared and the button shown before branching, so
							// every parsed outcome ends with the same views visible.
							followStatusRoot.setVisibility(View.VISIBLE);
							followProcess.clearAnimation();
							followProcess.setVisibility(View.GONE);
							if (relation == 1) {
								showFollowed();
							} else if (relation == 3) {
								showMutualFollowed();
							}
							else if (relation == 0) {
								showFollowButton();
							}
						}

						@Override
						protected void onFinish() {
							if (!isAdded() || getActivity() == null)
								return;
						}

					});
		}
	}

	/**
	 * Hides the follow button and starts the progress animation; each request callback above ends
	 * by clearing that animation and hiding the view again.
	 */
	private void showFollowProgress() {
		followStatusRoot.setVisibility(View.GONE);
		followProcess.setVisibility(View.VISIBLE);
		followProcess.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.comment_sending));
	}


	/**
	 * Tag 0 makes the next tap send a follow request; the root is selected only in this state.
	 */
	private void showFollowButton() {
		followStatusRoot.setSelected(true);
		followStatusRoot.setTag(0);
		followStatusIcon.setImageResource(R.drawable.add);
		followStatusText.setTextColor(XApplication.getXResource().getColor(R.color.dd191d));
		followStatusText.setText(R.string.follow);
	}

	/**
	 * Tag 1 sends the next tap to the unfollow confirmation.
	 */
	private void showFollowed() {
		followStatusRoot.setSelected(false);
		followStatusRoot.setTag(1);
		followStatusIcon.setImageResource(R.drawable.ta_profile_follow);
		followStatusText.setTextColor(XApplication.getXResource().getColor(R.color.white));
		followStatusText.setText(R.string.has_followed);
	}

	/**
	 * Same tag and text as showFollowed, so a mutual follow gets the same unfollow path; only the
	 * icon differs.
	 */
	private void showMutualFollowed() {
		followStatusRoot.setSelected(false);
		followStatusRoot.setTag(1);
		followStatusIcon.setImageResource(R.drawable.ta_profile_mutual_follow);
		followStatusText.setTextColor(XApplication.getXResource().getColor(R.color.white));
		followStatusText.setText(R.string.has_followed);
	}
}
