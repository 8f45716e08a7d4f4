/*
 * A text label slides sideways by its own width or fades, acting as one entry of a staggered label
 * column. Slide time comes from the width measured at the first layout, one millisecond per pixel,
 * so wider labels slide longer, and both fades last a fixed 467 ms. Each of the four animations is
 * built once and reused. Before each start, an animation takes whatever listener setAnimListener
 * last set, so the caller can change which label reports completion between runs.
 */
package cn.dradaria.neoshare.feed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.AppLog;

public class AnimLabelTextView extends TextView {

	private TranslateAnimation slideInAnim;
	private TranslateAnimation slideOutAnim;
	private AlphaAnimation fadeOutAnim;
	private AlphaAnimation fadeInAnim;;
	/**
	 * -1 means not yet measured; it is set once in onMeasure and never updated, so later text
	 * changes keep the first width and duration.
	 */
	private int initialWidth = -1;
	/**
	 * Stays zero until the first measure, and a slide built before then keeps that duration
	 * because the animation is cached.
	 */
	private int animDuration;
	/**
	 * 350 + 117 = 467 ms, shared by both fades.
	 */
	private int fadeDuration=350+117;
	private Animation.AnimationListener animListener;

	public AnimLabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimLabelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

	/**
	 * Builds a label in code with wrap-content size, an 80 px left margin and the given top
	 * margin; it starts invisible, so it only appears once shown or animated.
	 */
	public AnimLabelTextView(Context context, int margin_top) {
		super(context);

		setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(80, margin_top, 0, 0);

		setLayoutParams(params);

		setVisibility(INVISIBLE);

		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.medium_text_size));

		setBackgroundResource(R.drawable.anim_label_bg);
		setTextColor(getResources().getColorStateList(
				R.color.text_color_press_red));
	}

	/**
	 * Example: a first measured width of 150 px gives a 150 ms slide in and, at 0.8, a 120 ms
	 * slide out.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (initialWidth < 0) {
			initialWidth = getMeasuredWidth();
			float durPerPixel=1f;
			animDuration = (int) (initialWidth * durPerPixel);
			AppLog.debug("AnimLabelTextView", "ct--> init width = " + initialWidth);
		}
	}

	

	/**
	 * Moves from one own width to the right back to rest, overshooting slightly before settling;
	 * fill before holds it off to the side during the parent's posting delay if started early.
	 */
	public final void slideIn() {

		if (slideInAnim == null) {
			slideInAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideInAnim.setFillBefore(true);
			slideInAnim.setFillAfter(true);
			slideInAnim.setInterpolator(new OvershootInterpolator());
			slideInAnim.setDuration(animDuration);
		}
		slideInAnim.setAnimationListener(animListener);

		setVisibility(VISIBLE);
		// Cancels whatever animation is running, since the same animation objects are reused
		// across runs.
		clearAnimation();
		startAnimation(slideInAnim);
	}
	/**
	 * Moves from rest to one own width right, first pulling back slightly; fill after keeps it
	 * shifted while the view stays VISIBLE.
	 */
	public final void slideOut() {
		if (slideOutAnim == null) {
			slideOutAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideOutAnim.setFillBefore(true);
			slideOutAnim.setFillAfter(true);
			slideOutAnim.setInterpolator(new AnticipateInterpolator());
			double durReduPer = 0.8;
			slideOutAnim.setDuration((int) (animDuration * durReduPer));
		}
		slideOutAnim.setAnimationListener(animListener);

		setVisibility(VISIBLE);
		clearAnimation();
		startAnimation(slideOutAnim);
	}
	
	public final void fadeIn() {
		if (fadeInAnim == null) {
			fadeInAnim = new AlphaAnimation(0,1);
			fadeInAnim.setFillBefore(true);
			fadeInAnim.setFillAfter(true);
			fadeInAnim.setDuration(fadeDuration);
		}
		fadeInAnim.setAnimationListener(animListener);

		setVisibility(VISIBLE);
		clearAnimation();
		startAnimation(fadeInAnim);
	}
	/**
	 * Ends at alpha 0 with fill after, so the label stays VISIBLE but transparent until its
	 * animation is cleared.
	 */
	public final void fadeOut() {
		if (fadeOutAnim == null) {
			fadeOutAnim = new AlphaAnimation(1,0.0f);
			fadeOutAnim.setFillBefore(true);
			fadeOutAnim.setFillAfter(true);
			fadeOutAnim.setDuration(fadeDuration);
		}
		fadeOutAnim.setAnimationListener(animListener);

		setVisibility(VISIBLE);
		clearAnimation();
		startAnimation(fadeOutAnim);
	}

	/**
	 * A null value detaches the listener at the next start, because each start reassigns it.
	 */
	public final void setAnimListener(Animation.AnimationListener lis) {
		animListener = lis;
	}
	
}
