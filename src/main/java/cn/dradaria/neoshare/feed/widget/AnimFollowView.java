/*
 * A follow button that, when tapped while idle and the login check returns false, shrinks
 * horizontally from its large width to a small width, shows a spinning status icon and reports
 * progress to an ActionListener. Callers finish the cycle with showSuccess(), which swaps the icon
 * for a final image, or showFailure(), which grows the button back and then calls reset(). The
 * state field gates taps: only NONE accepts one, so ING, SUCCESS and FAIL ignore taps until
 * reset() runs. Width changes are animated through scaleX on the whole view, then committed as a
 * real layout width with the scale returned to 1.
 */
package cn.dradaria.neoshare.feed.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.AccountPrefs;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class AnimFollowView extends FrameLayout {
    private static final String TAG = AnimFollowView.class.getSimpleName();

    /**
     * Static, so these sizes are shared by every instance and rewritten by each instance's init();
     * keeping the widths as float lets the scale ratios below divide without integer truncation.
     */
    private static float largeWidth;
    private static int height;
    private static float smallWidth;

    private STATE state = STATE.NONE;
    private MODE mode;
    private ImageView statusImage;
    private ActionListener actionListener;

    private enum STATE {
        NONE, ING, SUCCESS, FAIL
    }

    private enum MODE {
        LARGE, SMALL
    }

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

    private void init() {

        // measure(0, 0) passes UNSPECIFIED specs of size 0, so the view reports its unconstrained
        // width, which becomes the large width.
        measure(0, 0);
        largeWidth = getMeasuredWidth();
        height = getResources().getDimensionPixelOffset(R.dimen.dimen_60);
        smallWidth = getResources()
                .getDimensionPixelOffset(R.dimen.dimen_96);

        mode = MODE.LARGE;
        // Takes effect only if layout params already exist; otherwise the size is left to whatever
        // the layout assigns later.
        setLayout(mode);

        statusImage = new ImageView(getContext());
        statusImage.setImageResource(R.drawable.ing_white);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        statusImage.setLayoutParams(params);
        addView(statusImage);

        // Hidden until the expand animation ends; reset() and the start of the restore animation
        // hide it again.
        statusImage.setVisibility(View.GONE);

        // Installed through super, so this internal listener handles taps and does its own
        // isIdle() check.
        super.setOnClickListener(clickListener);
    }

    private void setLayout(MODE mode) {
        // Scale returns to 1 whenever a real width is committed, so the size the animation reached
        // visually is carried from here on by the layout width instead of the scale.
        setScaleX(1f);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            if (mode == MODE.LARGE) {
                layoutParams.width = (int) largeWidth;
            } else if (mode == MODE.SMALL) {
                layoutParams.width = (int) smallWidth;
            }
            layoutParams.height = height;
            setLayoutParams(layoutParams);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, AnimFollowView.class);
            // Only an idle button reacts, and only when the login check returns false; otherwise
            // the tap is ignored and no listener is called.
            if (isIdle() && !AccountPrefs.checkLoginAndNotify((Activity)null)) {
                if (actionListener != null) {
                    actionListener.onActionStarted(v);
                }
                startLoading();
            }
        }
    };

    /**
     * Returns to the idle large state from any state: stops view animations, hides the icon,
     * restores the unfollowed background and large width, and makes isIdle() true again.
     */
    public void reset() {
        state = STATE.NONE;
        clearAnimation();
        statusImage.clearAnimation();
        statusImage.setVisibility(View.GONE);
        setBackgroundResource(R.drawable.un_followed);
        mode = MODE.LARGE;
        setLayout(mode);
    }

    public void startLoading() {
        state = STATE.ING;
        createExpandAnimator().start();
    }

    /**
     * Leaves the button at its small width with a fixed image; SUCCESS keeps isIdle() false, so
     * later taps do nothing until reset().
     */
    public void showSuccess() {
        state = STATE.SUCCESS;
        statusImage.clearAnimation();
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.ta_profile_follow);
    }

    /**
     * FAIL also blocks taps; reset() at the end of the restore animation sets the state back to
     * NONE.
     */
    public void showFailure() {
        state = STATE.FAIL;
        createRestoreAnimator().start();
    }

    private ObjectAnimator createExpandAnimator() {
        // A pivot at x = largeWidth is the right edge of the large button, so the shrink keeps
        // that edge fixed; e.g. largeWidth 200 and smallWidth 100 give a target scale of 0.5, a
        // visual width of 100.
        setPivotX(largeWidth);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleX", new float[] { 1f, smallWidth / largeWidth });
        animator.setDuration(100);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                LogUtil2.logCtError(TAG, TAG + " click animation start");
                setBackgroundResource(R.drawable.btn_border_finish);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtil2.logCtError(TAG, TAG + " click animation end");
                // Commits the shrink: the width becomes smallWidth and the scale goes back to 1,
                // so in the example the button keeps its 100-pixel look without a jump.
                mode = MODE.SMALL;
                AnimFollowView.this.setLayout(mode);
                statusImage.setVisibility(View.VISIBLE);
                playSendAnimation();
                if (actionListener != null) {
                    // Fires when the shrink finishes, after onActionStarted() from the tap; the
                    // outcome is still open until showSuccess() or showFailure() is called.
                    actionListener.onActionCompleted(AnimFollowView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        return animator;
    }

    private ObjectAnimator createRestoreAnimator() {
        // Mirror of the expand: pivot at the small button's right edge and a scale of largeWidth /
        // smallWidth, e.g. 200 / 100 gives 2.0; reset() then commits the large width and scale 1.
        setPivotX(smallWidth);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleX", new float[] { 1f, largeWidth / smallWidth });
        animator.setDuration(100);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                LogUtil2.logCtError(TAG, TAG + " restore animation start");
                statusImage.clearAnimation();
                statusImage.setVisibility(View.GONE);
                setBackgroundResource(R.drawable.btn_border_finish);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtil2.logCtError(TAG, TAG + " restore animation end");
                reset();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        return animator;
    }

    private void playSendAnimation() {
        statusImage.setImageResource(R.drawable.ing_white);
        // This view animation keeps running on the icon until showSuccess(), reset() or the start
        // of the restore animation clears it.
        statusImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.comment_sending));
    }

    public boolean isIdle() {
        return state == STATE.NONE;
    }

    public void setOnActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public interface ActionListener {
        void onActionStarted(View view);

        void onActionCompleted(View view);
    }
}
