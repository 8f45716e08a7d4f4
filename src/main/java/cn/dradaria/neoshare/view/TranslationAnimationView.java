/*
 * Linear layout that slides itself up from below while fading in, and slides back down while
 * fading out. show makes it visible and animates translationY from its own height to 0 and alpha
 * from 0 to 1; hide does the reverse and makes it invisible at the end. Both run two 250 ms
 * animators together in an AnimatorSet. The animating flag, set when a set starts and cleared when
 * it ends, makes show or hide calls during a running animation do nothing. An optional
 * AnimationCallback hears about the start and end.
 */
package cn.dradaria.neoshare.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

public class TranslationAnimationView extends LinearLayout {

    private boolean animating = false;

    public TranslationAnimationView(Context context) {
        super(context);
    }

    public TranslationAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslationAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show(final AnimationCallback callback) {
        // A call made while an animation runs is dropped entirely, and its callback never fires.
        if (!animating) {
            setVisibility(View.VISIBLE);

            // Starting one full height lower puts the view just below its laid-out spot; if it has
            // not been laid out yet, getHeight is 0 and only the fade is seen.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(this, "translationY", new float[] { getHeight(), 0 });
            translationY.setDuration(250);
            translationY.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", new float[] { 0f, 1f });
            alpha.setDuration(250);
            alpha.setInterpolator(new LinearInterpolator());

            AnimatorSet as = new AnimatorSet();
            // with() makes the slide and the fade start together, so both finish after the same
            // 250 ms.
            as.play(translationY).with(alpha);
            as.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    if (callback != null) {
                        callback.onAnimationStart2();
                    }

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android animators also call onAnimationEnd after a cancel, so the flag is
                    // cleared even when the set is cancelled.
                    animating = false;
                    if (callback != null) {
                        callback.onAnimationEnd2();
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            as.start();

        }
    }

    public void hide(final AnimationCallback callback) {
        if (!animating) {
            // Mirror of show: slides down by its own height while fading out, speeding up instead
            // of slowing down.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(this, "translationY", new float[] { 0, getHeight()});
            translationY.setDuration(250);
            translationY.setInterpolator(new AccelerateInterpolator());
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", new float[] {1f, 0f });
            alpha.setDuration(250);
            alpha.setInterpolator(new LinearInterpolator());

            AnimatorSet as = new AnimatorSet();
            as.play(translationY).with(alpha);
            as.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    if (callback != null) {
                        callback.onAnimationStart2();
                    }

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    // INVISIBLE, not GONE, keeps the view laid out, so getHeight still gives the
                    // slide distance for the next show.
                    setVisibility(View.INVISIBLE);
                    if (callback != null) {
                        callback.onAnimationEnd2();
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            as.start();

        }
    }

    /**
     * Optional hooks, called with null allowed, at the start and end of each show or hide that
     * actually runs.
     */
    public static interface AnimationCallback {

        public void onAnimationStart2();

        public void onAnimationEnd2();
    }
}
