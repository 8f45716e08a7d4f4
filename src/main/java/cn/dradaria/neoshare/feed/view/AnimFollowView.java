/*
 * Follow button that animates through a small state machine. A click does anything only while the
 * button is idle: it calls onFollowClick, then a 100 ms scaleX animation shrinks the view toward
 * its right edge. When that ends, the small width is written into the layout params, the icon
 * appears with the comment_sending animation, and onFollowAnimationEnd fires. The caller ends the
 * cycle with showSuccess, which keeps the small button and swaps the icon, or with showFailure,
 * which scales back out and calls reset. The size fields are static, so every instance shares them
 * and each new instance's init overwrites them.
 */
package cn.dradaria.neoshare.feed.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;

/**
 * 加关注的时候,view的动画
 */
public class AnimFollowView extends FrameLayout {

	static final String TAG = AnimFollowView.class.getSimpleName();
	private static float largeWidth;
	private static float smallWidth;
	private static int height;
	/**
	 * Only NONE lets a click start a follow. animateToSmall sets ING, the show methods set SUCCESS
	 * or FAIL, and only reset returns it to NONE.
	 */
	private FollowState state = FollowState.NONE;
	
	/**
	 * May be null; every callback site checks before calling it.
	 */
	FollowListener listener;

	enum ViewSize {
		/**
		 * 较大的view
		 */
		LARGE,
		/**
		 * 较小的view
		 */
		SMALL;
	}

	private static enum FollowState {
		/**
		 * 未开始
		 */
		NONE,
		/**
		 * 正在关注
		 */
		ING,
		/**
		 * 成功
		 */
		SUCCESS,
		/**
		 * 失败
		 */
		FAIL,
	}

	/**
	 * Records which width applySize last wrote, LARGE or SMALL.
	 */
	ViewSize size;

	public AnimFollowView(Context context) {
		super(context);
		init();
	}

	public AnimFollowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimFollowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	ImageView icon;

	private void init() {
		// Measures with unspecified specs before the icon child exists, so largeWidth is the width
		// the bare view asks for at construction.
		this.measure(0, 0);
		largeWidth = this.getMeasuredWidth();
		height = getResources().getDimensionPixelOffset(R.dimen.dimen_84);
		
		smallWidth = getResources().getDimensionPixelOffset(R.dimen.dimen_96);

		size = AnimFollowView.ViewSize.LARGE;
		// If no layout params are attached yet, applySize only resets scaleX and leaves the width
		// unchanged.
		applySize(size);

		icon = new ImageView(getContext());
		icon.setImageResource(R.drawable.ing_white);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		icon.setLayoutParams(params);
		addView(icon);
		// Hidden until the shrink animation ends.
		icon.setVisibility(View.GONE);
		super.setOnClickListener(clickListener);
	}

	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks in ING, SUCCESS or FAIL are ignored, and the listener hears about the click
			// before the animation starts.
			if (isIdle()) {
				if(listener!=null){
					listener.onFollowClick();
				}
				animateToSmall();
			}
		}
	};

	private void applySize(ViewSize viewSize) {
		// Clears the scale left by an animation, so the new layout width replaces the visual
		// scaling rather than adding to it.
		this.setScaleX(1);
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		if (layoutParams != null) {
			if (viewSize == ViewSize.LARGE) {
				layoutParams.width = (int) largeWidth;
			} else if (viewSize == ViewSize.SMALL) {
				layoutParams.width = (int) smallWidth;
			}
			layoutParams.height = height;
			this.setLayoutParams(layoutParams);
		}
	}

	public final void reset() {
		state = FollowState.NONE;
		this.clearAnimation();
		icon.clearAnimation();
		icon.setVisibility(View.GONE);
		this.setBackgroundResource(R.drawable.un_followed);
		size = ViewSize.LARGE;
		applySize(size);
	}

	/**
	 * 跳转到较小的状态
	 */
	public final void animateToSmall() {
		// Set at once so that clicks during the 100 ms animation are ignored.
		state = FollowState.ING;
		// A pivot at largeWidth is the right edge of the large view, so the left side moves in
		// while the right edge stays fixed.
		this.setPivotX(largeWidth);
		// The end scale is the ratio of the two widths, for example 100 / 200 = 0.5 when
		// largeWidth is 200 px and smallWidth is 100 px.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleX", 1,
				smallWidth / largeWidth);
		animator.setDuration(100);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				AppLog.e(TAG, TAG + " click animation start");
				AnimFollowView.this.setBackgroundResource(R.drawable.btn_border_finish);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				AppLog.e(TAG, TAG + " click animation end");
				size = ViewSize.SMALL;
				// Commits smallWidth to the layout and resets scaleX to 1, so the view keeps the
				// same on-screen size without the transform.
				applySize(size);
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(R.drawable.ing_white);
				Animation anim = AnimationUtils.loadAnimation(getContext(),
						R.anim.comment_sending);
				icon.startAnimation(anim);
				if(listener!=null){
					listener.onFollowAnimationEnd(AnimFollowView.this);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}

	/**
	 * 跳转关注成功的状态
	 */
	public final void showSuccess() {
		// The size stays small, and state SUCCESS keeps clicks ignored until reset is called.
		state = FollowState.SUCCESS;
		icon.clearAnimation();
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.ta_profile_follow);
	}

	/**
	 * 跳转关注失败的状态,需要将状态还原会没有关注过的时候
	 */
	public final void showFailure() {
		state = FollowState.FAIL;
		// Pivots at the small view's right edge and scales up by largeWidth / smallWidth, for
		// example 200 / 100 = 2.0, reversing animateToSmall.
		this.setPivotX(smallWidth);
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleX", 1,
				largeWidth / smallWidth);
		animator.setDuration(100);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				AppLog.e(TAG, TAG + " restore animation start");
				icon.clearAnimation();
				icon.setVisibility(View.GONE);
				AnimFollowView.this.setBackgroundResource(R.drawable.btn_border_finish);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				AppLog.e(TAG, TAG + " restore animation end");
				// reset restores the large layout width, scaleX 1 and state NONE, so the button
				// accepts clicks again.
				reset();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}

	public final boolean isIdle() {
		return state == FollowState.NONE;
	}

	public final void setListener(FollowListener listener) {
		this.listener = listener;
	}

	/**
	 * onFollowClick fires before the shrink starts, and onFollowAnimationEnd fires after it
	 * finishes, with this view as its argument.
	 */
	public interface FollowListener {
		void onFollowClick();
		void onFollowAnimationEnd(View view);
	}
}
