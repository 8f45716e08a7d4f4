/*
 * A column of animated label views is shown or hidden either through staggered per-label
 * animations or at once, and the layout tracks whether the labels are shown and whether a sequence
 * is running. Labels are recorded only through addView(View) and forgotten by reset. Animated
 * methods post one handler message per label with growing delays, and each message calls the
 * matching method on that label. Only the last label carries the listener that clears the running
 * flag when its animation ends. An optional toggle image switches between open and close drawables
 * to mirror the state.
 */
package cn.dradaria.neoshare.feed.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.AppLog;

import java.util.ArrayList;

public class AnimLabelLayout extends LinearLayout {
	/**
	 * Target state: it flips as soon as a show or hide begins, not when the animations finish.
	 */
	private boolean shown = false;
	/**
	 * Set when a staggered sequence starts and cleared by the last label's animation end or by
	 * reset; toggleWithAnim ignores calls while it is true.
	 */
	private boolean animating = false;
	private ImageView toggleButton;
	private ArrayList<AnimLabelTextView> labels;

	/**
	 * Message codes are 1 slide in, 2 slide out, 3 fade in and 4 fade out, and any other code is
	 * ignored; obj must be an AnimLabelTextView.
	 */
	Handler animHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// slideIn
				((AnimLabelTextView) msg.obj).slideIn();
				break;
			case 2:// slideOut
				((AnimLabelTextView) msg.obj).slideOut();
				break;
			case 3:// fadeIn
				((AnimLabelTextView) msg.obj).fadeIn();
				break;
			case 4:// fadeOut
				((AnimLabelTextView) msg.obj).fadeOut();
				break;

			}
		}
	};

	Animation.AnimationListener animListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			animating = false;
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
	};

	public AnimLabelLayout(Context context) {
		super(context);
	}

	public AnimLabelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimLabelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this one-argument overload records labels, so children added through other addView
	 * overloads are laid out but never animated.
	 */
	@Override
	public void addView(View child) {
		super.addView(child);
		if (child instanceof AnimLabelTextView) {
			if (labels == null) {
				labels = new ArrayList<AnimLabelTextView>();
			}
			labels.add((AnimLabelTextView) child);
		}
	}

	/**
	 * Stops each recorded label's animation, forgets the labels and removes every child, leaving
	 * the layout hidden with no sequence running.
	 */
	public final void reset() {
		AppLog.debug("AnimLabelLayout", "ct-->showWithoutAnim   reset!");
		shown = false;
		animating = false;
		if (labels != null) {
			for (AnimLabelTextView c : labels) {
				c.clearAnimation();
			}
			labels.clear();
		}
		removeAllViews();
	}

	/**
	 * Hidden labels slide in (code 1) and shown ones slide out (code 2); a call made while a
	 * sequence runs is dropped.
	 */
	public final void toggleWithAnim() {
		AppLog.debug("ct-->anim  showOrHideWithTrans");

		if (!animating) {

			if (shown) {
				AppLog.debug("ct-->anim  show");
				if (shown) {
					shown = false;
					setToggleClose();
					startChildAnimations(2);
				}
			} else {
				AppLog.debug("ct-->anim  not show");
				if (!shown) {
					shown = true;
					setToggleOpen();
					startChildAnimations(1);
				}
			}
		}
	}

	/**
	 * Does nothing when already shown; with no labels it only makes the layout visible and leaves
	 * the toggle image as it was.
	 */
	public final void showWithoutAnim() {
		AppLog.debug("ct-->debug showWithoutAnim    show = " + shown);
		if (!shown) {
			shown = true;
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}
			if (labels == null || labels.size() == 0) {
				return;
			} else {
				setToggleOpen();
				for (AnimLabelTextView v : labels) {
					if (v.getVisibility() != View.VISIBLE) {
						v.clearAnimation();
						v.setVisibility(VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Unlike showWithoutAnim, this runs even when already hidden. With labels, the layout stays
	 * visible and the labels go invisible, so they keep their space; with none, the whole layout
	 * is gone.
	 */
	public final void hideWithoutAnim() {
		AppLog.debug("ct-->debug hideWithoutAnim    show = " + shown);
		setToggleClose();
		shown = false;
		if (labels == null || labels.size() == 0) {
			setVisibility(GONE);
			return;
		} else {
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}
			for (AnimLabelTextView v : labels) {
				if (v.getVisibility() != View.INVISIBLE) {
					v.clearAnimation();
					v.setVisibility(INVISIBLE);
				}
			}
		}
	}

	private void setToggleClose() {
		if (toggleButton != null) {
			toggleButton.setVisibility(View.VISIBLE);
			toggleButton.setImageResource(R.drawable.btn_anim_label_close);
		}
	}

	private void setToggleOpen() {
		if (toggleButton != null) {
			toggleButton.setVisibility(View.VISIBLE);
			toggleButton.setImageResource(R.drawable.btn_anim_label);
		}
	}

	public final void setToggleButton(ImageView v) {
		this.toggleButton = v;
	}

	public final boolean isLabelsShown() {
		return shown;
	}

	public final boolean isAnimating() {
		return animating;
	}

	/**
	 * Fades hidden labels in with code 3; unlike toggleWithAnim it does not check the running
	 * flag.
	 */
	public final void showWithAnim() {

		if (!shown) {
			shown = true;
			setToggleOpen();
			startChildAnimations(3);
		}
	}

	/**
	 * Delays start at 200 ms and grow by 167 ms per label for fades or 133 ms for slides. Example:
	 * three sliding labels start at 200, 333 and 466 ms. Passing null to the other labels removes
	 * a listener left from an earlier, longer list.
	 */
	private void startChildAnimations(int type) {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		if (labels == null || labels.size() == 0) {
			return;
		} else {
			// Set only after the empty check, so an empty list never locks toggling.
			animating = true;

			int duration = 200;
			int n = labels.size();
			for (int i = 0; i < n; i++) {
				AnimLabelTextView v = labels.get(i);
				// only the last label reports the end of the whole sequence
				v.setAnimListener(i == n - 1 ? animListener : null);
				AppLog.debug("ct-->anim  doAnimationForChild !");
				Message m = animHandler.obtainMessage();
				m.what = type;
				m.obj = v;
				animHandler.sendMessageDelayed(m, duration);

				if (type == 3 || type == 4) {
					duration += 167;
				} else {
					duration += 133;
				}

			}

		}
	}
}
