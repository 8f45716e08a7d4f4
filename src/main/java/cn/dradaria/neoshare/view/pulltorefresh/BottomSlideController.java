/*
 * Slides a view in from or out to the bottom edge as vertical drags arrive through the
 * PullRefreshLayout touch callback. A mostly vertical step of more than 5 px down from the
 * previous touch point slides it in, and one of more than 5 px up slides it out, each as a 150 ms
 * linear translationY animation. isAnimating blocks a new slide until the running one ends.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

import java.util.ArrayList;

public class BottomSlideController implements PullRefreshLayout.TouchListener {

    private View targetView;
    private float lastX;
    private float lastY;
    /**
     * Cleared only in a slide's end callback; while it is set, drags and showIfHidden start
     * nothing.
     */
    private boolean isAnimating = false;

    public BottomSlideController(View view) {
        this.targetView = view;
    }
    
    ArrayList<Animator> runningAnimators = new ArrayList<Animator>();

    @Override
    public void onTouch(MotionEvent event) {
        if (targetView == null) {
            return;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Seeds the previous point so the first MOVE measures its step from where the finger
            // went down.
            lastY = event.getY();
            lastX = event.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            float curY = event.getY();
            float curX = event.getX();
            // Deltas are per event, not from the DOWN point: DOWN at y=100 then MOVEs at 104 and
            // 108 give steps of 4 each and trigger nothing, while a single MOVE straight to 108
            // gives 8 and slides the view in.
            float disY = curY - lastY;
            float disX = curX - lastX;
            lastY = curY;
            lastX = curX;
            // Only steps at least as vertical as they are horizontal count, so sideways swipes
            // leave the view alone.
            if (Math.abs(disY) >= Math.abs(disX)) {
                if (disY > 5) {
                    // Only an INVISIBLE view slides in here; after hide() sets GONE, drags no
                    // longer bring it back and only showIfHidden does.
                    if (targetView.getVisibility() == View.INVISIBLE && !isAnimating) {
                        slideInFromBottom();
                    }
                } else if (disY < -5) {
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
        if (targetView.getVisibility() != View.VISIBLE && !isAnimating) {
            slideInFromBottom();
        }
    }

    public void hide() {
        if (targetView == null) {
            return;
        }
        targetView.setVisibility(View.GONE);
    }

    private void slideInFromBottom() {
        NeoLog.debug("ldd", "startSlideInFromBottomAnimation");
        if (targetView != null) {
            isAnimating = true;
            targetView.setVisibility(View.VISIBLE);
            // Starts one view height below its resting place; before the view is laid out its
            // height is 0 and it simply appears.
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
                    if (targetView != null) {
                        // INVISIBLE rather than GONE keeps the layout space and is the state a
                        // later downward drag checks before sliding the view back in.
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
