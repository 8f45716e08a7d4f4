/*
 * Drives a transition from a ValueAnimator. Each update linearly interpolates yaw and pitch by the
 * animated fraction, moves a stored orientation a tenth of the way toward a target, and passes
 * both to a Callback. As lifecycle listener it pauses a playing player at start and resumes it on
 * end or cancel. It also forwards every lifecycle event to an optional extra listener.
 */
package com.melsatra.insta360.sdk.render.renderer.angle;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.melsatra.insta360.sdk.render.player.PlayerTextureProvider;

public class TextureLoader implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    public interface Callback {
        public void onUpdate(double yaw, double pitch, org.rajawali3d.math.Quaternion o);
    }

    private double startPitch;
    private double endPitch;
    private double startYaw;
    private double endYaw;
    private Callback callback;
    private Animator.AnimatorListener endListener;
    private org.rajawali3d.math.Quaternion target;
    private org.rajawali3d.math.Quaternion current;
    private PlayerTextureProvider player;
    /**
     * Records that onAnimationStart paused the player, so end and cancel resume only playback this
     * class stopped.
     */
    private boolean wasPlaying;
    private boolean enabled;

    @Override
    public void onAnimationStart(Animator animation) {
        if (player != null && player.isPlaying()) {
            player.pause();
            wasPlaying = true;
        }
        if (endListener != null) {
            endListener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (player != null && wasPlaying) {
            player.resume();
        }
        if (endListener != null) {
            endListener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (player != null && wasPlaying) {
            player.resume();
        }
        if (endListener != null) {
            endListener.onAnimationCancel(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (endListener != null) {
            endListener.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!enabled) {
            return;
        }
        // The animated value must be a Float; a ratio of exactly 0 produces no callback.
        float ratio = (Float) animation.getAnimatedValue();
        if (ratio == 0) {
            return;
        }
        // Linear blend: startYaw 10, endYaw 30 and ratio 0.5 give 20.
        final double currentYaw = startYaw + ratio * (endYaw - startYaw);
        final double currentPitch = startPitch + ratio * (endPitch - startPitch);

        // The slerp step is a fixed 0.1 regardless of ratio, so the orientation closes a tenth of
        // the remaining gap per frame and need not reach target when the animation ends.
        org.rajawali3d.math.Quaternion targetOrientation = new org.rajawali3d.math.Quaternion().slerp(current,
            target, 0.1f);
        targetOrientation.normalize();

        // Storing the result as current makes the next update continue from here.
        current = targetOrientation;

        if (callback != null) {
            callback.onUpdate(currentYaw,
                currentPitch,
                targetOrientation);
        }
    }
}
