/*
 * An ImageView that spins while shown: each switch to VISIBLE starts the rotation from
 * R.anim.anim_rotate at one second per turn, repeating forever, and any other visibility stops it.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

public class ProgressView extends ImageView {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * super runs first so the view's own visibility is set before the animation starts. A fresh
     * animation is built on every VISIBLE call, and startAnimation replaces any one already
     * running.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
        	Animation animation = createRotateAnimation(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART); 
            startAnimation(animation);
        } else {
            clearAnimation();
        }
    }
    
    /**
     * On end it starts a faster loop: the same rotation shortened to 100 ms per turn, restarting
     * forever.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        	Log.e("ProgressView", "onAnimationStart");
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        	Log.e("ProgressView", "onAnimationRepeat");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        	Log.e("ProgressView", "onAnimationEnd");
        	Animation animation1 = createRotateAnimation(100);
            animation1.setRepeatCount(Animation.INFINITE);
            animation1.setRepeatMode(Animation.RESTART); 
            startAnimation(animation1);
        }
    };
    /**
     * Loads a new Animation object on each call, so one caller's duration never changes another's.
     * The duration, in milliseconds, overrides whatever the resource declares.
     */
    private Animation createRotateAnimation(long duration) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate);
        anim.setDuration(duration);
        return anim;
    }
}
