/*
 * Shows a full-screen popup of actions about one circle member, built once in the constructor from
 * the roles of the target user and the current user. toggle shows it at the left of a parent view
 * with enter animations, or dismisses it at once if it is already showing. Each action passes
 * userId to the adapter of the hosting activity, which must be a CircleUserListActivity because
 * the handlers cast to it. The popup then closes through the exit animation, whose fade end calls
 * dismiss.
 */
package cn.dradaria.neoshare.circle.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.circle.view.CircleUserListActivity;
import cn.dradaria.neoshare.umeng.EventTracker;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class CircleUserPopupWindow extends PopupWindow {
	private Activity activity;
	private LayoutInflater inflater;
	private View rootView;
	private CircleUser targetUser;
	private CircleUser currentUser;
	/**
	 * Member id handed to every adapter call; it is kept apart from targetUser and passed
	 * unchanged.
	 */
	private int userId;

	public CircleUserPopupWindow(Activity activity, CircleUser targetUser,
			CircleUser currentUser, int userId) {
		this.activity = activity;
		this.targetUser = targetUser;
		this.currentUser = currentUser;
		this.inflater = LayoutInflater.from(activity);
		this.userId = userId;
		init();
	}

	/**
	 * Showing plays the enter animations, but hiding here calls dismiss directly with no exit
	 * animation.
	 */
	public void toggle(View parent) {
		if (!isShowing()) {
			this.showAtLocation(parent, Gravity.LEFT, 0, 0);
			showAnimation();
		} else {
			dismiss();
		}
	}

	/**
	 * The dim layer and the cancel row both close the popup through dismissWithAnimation.
	 */
	private void init() {
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.circleuser_popwindow, null);
		rootView.findViewById(R.id.alpha).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
                        CrashTrail.getInstance().onClickEventEnter(arg0, CircleUserPopupWindow.class);
						dismissWithAnimation();
					}
				});

		LinearLayout contentLayout = (LinearLayout) rootView
				.findViewById(R.id.content);

		// An owner target gets follow, master and transfer. An admin target who is not the current
		// user gets follow only, and the current user's own non-owner entry gets exit. Cancel is
		// always appended last, so a target matching no branch shows cancel alone.
		if (targetUser.isOwner()) {
			contentLayout.addView(createFollowOption());
			contentLayout.addView(createMasterOption());
			contentLayout.addView(createTransferOption());
		} else if (targetUser.isAdmin()
				&& !targetUser.getUserId().equals(currentUser.getUserId())) {
			contentLayout.addView(createFollowOption());
		} else if (targetUser.getUserId().equals(currentUser.getUserId())) {
			contentLayout.addView(createExitOption());
		}
		contentLayout.addView(createCancelOption());

		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable is set because PopupWindow needs one before the back key or
		// outside touches can dismiss it.
		setBackgroundDrawable(new ColorDrawable());
	}

	private View createCancelOption() {
		TextView text = new TextView(activity);
		// Full width (-1) with a fixed dimen_150 height.
		ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(-1, activity
				.getResources().getDimensionPixelSize(R.dimen.dimen_150));
		text.setLayoutParams(textParams);
		text.setText(R.string.cancel);
		text.setBackgroundColor(Color.parseColor("#e8e8e8"));
		text.setTextColor(Color.parseColor("#ff4d4d"));
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleUserPopupWindow.class);
				dismissWithAnimation();
			}
		});
		return text;
	}

	private View createMasterOption() {
		View option = null;
		// Both the label and the tracked event follow the current user's admin flag, not the
		// target's. The remove text is shown when that flag is set and the set text otherwise,
		// while toggleMaster on the adapter makes the change.
		if (currentUser.isAdmin()) {
			option = createOption(R.string.remove_circle_master);
		} else {
			option = createOption(R.string.set_circle_master);
		}
		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleUserPopupWindow.class);
				if (currentUser.isAdmin()) {
					EventTracker.CircleOwnerEvents
							.clickRelieveCircleOwner(activity.getApplicationContext());
				} else {
					EventTracker.CircleOwnerEvents.trackSetOwner(activity
							.getApplicationContext());
				}
				((CircleUserListActivity) activity).getAdapter()
						.toggleMaster(userId);
				dismissWithAnimation();
			}
		});
		return option;
	}

	private View createTransferOption() {
		View option = createOption(R.string.transfer_circle);
		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleUserPopupWindow.class);
				EventTracker.CircleOwnerEvents.trackTransferOwner(activity
						.getApplicationContext());
				((CircleUserListActivity) activity).getAdapter()
						.transferCircle(userId);
				dismissWithAnimation();
			}
		});
		return option;
	}

	private View createFollowOption() {
		View option = null;

		// As in the list's row, only "1" and "3" mean followed; any other state offers to follow.
		if (!"1".equals(currentUser.getRelation()) && !"3".equals(currentUser.getRelation())) {
			option = createOption(R.string.follow);
		} else {
			option = createOption(R.string.cancle_follow);
		}

		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleUserPopupWindow.class);
				((CircleUserListActivity) activity).getAdapter()
						.toggleFollow(userId);
				dismissWithAnimation();
			}
		});
		return option;
	}

	private View createExitOption() {
		View option = createOption(R.string.exit_circle);
		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleUserPopupWindow.class);
				((CircleUserListActivity) activity).getAdapter()
						.confirmExitCircle(userId);
				dismissWithAnimation();
			}
		});
		return option;
	}

	/**
	 * Inflates circleuser_opt_item with no parent and sets its text; each caller attaches its own
	 * click listener.
	 */
	private View createOption(int textResId) {
		View item = inflater.inflate(R.layout.circleuser_opt_item, null);
		((TextView) item.findViewById(R.id.text)).setText(textResId);
		return item;
	}

	/**
	 * fillAfter keeps the content at its slid-in position. The dim layer fades from 0 to 0.5 alpha
	 * over 300 ms, so the aa000000 colour shows at half its own opacity at most.
	 */
	private void showAnimation() {
		View contetnView = rootView.findViewById(R.id.content);
		Animation enterAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.feedlist_more_dialog_enter_animation);
		enterAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		enterAnimation.setFillAfter(true);
		contetnView.startAnimation(enterAnimation);
		AlphaAnimation animation = new AlphaAnimation(0f, .5f); // 透明动画
		animation.setDuration(300);
		animation.setFillAfter(true);
		View alpha = rootView.findViewById(R.id.alpha);
		alpha.setBackgroundColor(activity.getResources().getColor(
				R.color.aa000000));
		alpha.startAnimation(animation);
	}

	/**
	 * Runs the content exit animation alongside a 200 ms fade of the dim layer from 0.5 to 0.
	 * dismiss happens only when the fade ends, so the popup stays on screen until then.
	 */
	private void hideAnimation() {
		View contetnView = rootView.findViewById(R.id.content);
		Animation exitAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.feedlist_more_dialog_exit_animation);
		exitAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		exitAnimation.setFillAfter(true);
		contetnView.startAnimation(exitAnimation);

		AlphaAnimation animation = new AlphaAnimation(.5f, 0f); // 透明动画
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		View alpha = rootView.findViewById(R.id.alpha);
		alpha.setBackgroundColor(activity.getResources().getColor(
				R.color.aa000000));
		alpha.startAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
	}

	/**
	 * Options and the dim layer close through here rather than through dismiss, so the exit
	 * animation plays first.
	 */
	private void dismissWithAnimation() {
		hideAnimation();
	}
}
