/*
 * Moves a view in from or out to the bottom edge as vertical drags arrive through the
 * PullToRefreshListView touch callback, and also on direct show and hide calls. Each MOVE is
 * compared with the one before it: a mostly vertical step beyond 5 px down slides the view in, and
 * one beyond 5 px up slides it out. Both are 150 ms linear translationY animations guarded by
 * isAnimating. disable() nulls the view, after which every entry point returns early.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;

@Deprecated
public class JoinBottomHelper implements PullToRefreshListView.ViewTouchListener {

    private View targetView;
    private float lastX;
    private float lastY;
    private boolean isAnimating = false;

    public JoinBottomHelper(View view) {
        this.targetView = view;
    }
    
    ArrayList<Animator> runningAnimators = new ArrayList<Animator>();

    @Override
    public void onViewTouch(MotionEvent event) {
        if (targetView == null) {
            return;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            lastX = event.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            float curY = event.getY();
            float curX = event.getX();
            float disY = curY - lastY;
            float disX = curX - lastX;
            lastY = curY;
            lastX = curX;
            // Steps where horizontal movement exceeds vertical are ignored: with dx=6 and dy=-8
            // the slide-out branch is reached, while with dx=9 and dy=-8 nothing happens.
            if (Math.abs(disY) >= Math.abs(disX)) {
                if (disY > 5) {
                    if (targetView.getVisibility() == View.INVISIBLE && !isAnimating) {
                        slideInFromBottom();
                    }
                } else if (disY < -5) {
                    // Requiring VISIBLE means a view made GONE by hide() is not slid out again,
                    // and an INVISIBLE one is not slid out twice.
                    if (targetView.getVisibility() == View.VISIBLE && !isAnimating) {
                        slideOutToBottom();
                    }
                }
            }
            break;
        }
    }

    public void showIfHidden() {
        if (targetView == null) {
            return;
        }
        // Unlike the drag path, this also revives a GONE view, since it tests only for not
        // VISIBLE.
        if (targetView.getVisibility() != View.VISIBLE && !isAnimating) {
            slideInFromBottom();
        }
    }

    public void hideIfShown() {
        if (targetView == null) {
            return;
        }
        // Animated counterpart of hide(): it ends INVISIBLE instead of GONE, so a later downward
        // drag can bring the view back.
        if (targetView.getVisibility() == View.VISIBLE && !isAnimating) {
            slideOutToBottom();
        }
    }

    public void hide() {
        if (targetView == null) {
            return;
        }
        targetView.setVisibility(View.GONE);
    }

    /** Hides the view for good: later touches and calls leave it hidden. */
    public void disable() {
        // hide() must run before the field is cleared, because it returns without doing anything
        // once targetView is null.
        hide();
        targetView = null;
    }

    private void slideInFromBottom() {
        NeoLog.debug("BottomAutoHandler", "startSlideInFromBottomAnimation");
        if (targetView != null) {
            isAnimating = true;
            // Made visible before the animation so the slide is seen; the view stays VISIBLE when
            // the animation ends.
            targetView.setVisibility(View.VISIBLE);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(targetView, "translationY",
                    targetView.getHeight(), 0);
            objectAnimator.setDuration(150L);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.start();
            objectAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                    runningAnimators.add(arg0);
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            });
        }
    }

    private void slideOutToBottom() {
        if (targetView != null) {
            isAnimating = true;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(targetView, "translationY", 0,
                    targetView.getHeight());
            objectAnimator.setDuration(150L);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.start();
            objectAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                    runningAnimators.add(arg0);
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The null check covers disable() during a running slide-out: the callback
                    // then leaves the view GONE.
                    if (targetView != null) {
                        targetView.setVisibility(View.INVISIBLE);
                    }
                    isAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            });
        }
    }

}
