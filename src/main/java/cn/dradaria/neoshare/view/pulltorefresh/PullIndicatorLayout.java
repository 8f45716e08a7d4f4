/*
 * Builds an indicator holding an arrow image, styled by pull mode. PULL_FROM_END gets the bottom
 * slide animations and background with the arrow turned upside down, and every other mode gets the
 * top ones. The layout listens to its own two slide animations to switch its visibility, and it
 * prepares two flip rotations for the arrow.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

public class PullIndicatorLayout extends FrameLayout implements Animation.AnimationListener {

    private ImageView arrowView;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private final Animation flipDownAnimation;
    private final Animation flipUpAnimation;

    public PullIndicatorLayout(Context context, PullToRefreshBase.Mode mode) {
        super(context);

        arrowView = new ImageView(context);
        Drawable arrowSrc = getResources().getDrawable(R.drawable.indicator_arrow);
        arrowView.setImageDrawable(arrowSrc);
        int padding = getResources().getDimensionPixelSize(R.dimen.indicator_internal_padding);
        arrowView.setPadding(padding, padding, padding, padding);
        addView(arrowView);

        int slideInAnim, slideOutAnim;
        switch (mode) {
            case PULL_FROM_END:
                slideInAnim = R.anim.slide_in_from_bottom;
                slideOutAnim = R.anim.slide_out_to_bottom;
                setBackgroundResource(R.drawable.indicator_bg_bottom);
                // MATRIX scale type is needed for setImageMatrix to take effect; the 180° turn is
                // about the drawable's own centre, e.g. (24, 24) for a 48×48 arrow, so it flips in
                // place.
                arrowView.setScaleType(ImageView.ScaleType.MATRIX);
                Matrix matrix = new Matrix();
                matrix.setRotate(180f, arrowSrc.getIntrinsicWidth() / 2f, arrowSrc.getIntrinsicHeight() / 2f);
                arrowView.setImageMatrix(matrix);
                break;
            default:
                slideInAnim = R.anim.slide_in_from_top;
                slideOutAnim = R.anim.slide_out_to_top;
                setBackgroundResource(R.drawable.indicator_bg_top);
                break;
        }

        slideInAnimation = AnimationUtils.loadAnimation(context, slideInAnim);
        // Both slide animations report to this layout, so onAnimationStart and onAnimationEnd
        // below drive its visibility.
        slideInAnimation.setAnimationListener(this);
        slideOutAnimation = AnimationUtils.loadAnimation(context, slideOutAnim);
        slideOutAnimation.setAnimationListener(this);

        final Interpolator interpolator = new LinearInterpolator();
        // The two flips are exact inverses, 0° to -180° and back, about the view's centre;
        // fillAfter keeps the arrow at the end angle after the 150 ms turn instead of snapping
        // back.
        flipUpAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        flipUpAnimation.setInterpolator(interpolator);
        flipUpAnimation.setDuration(150);
        flipUpAnimation.setFillAfter(true);
        flipDownAnimation = new RotateAnimation(-180, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(interpolator);
        flipDownAnimation.setDuration(150);
        flipDownAnimation.setFillAfter(true);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A finished slide-out clears the arrow's flip and hides the layout; a finished slide-in
        // leaves it visible.
        if (animation.equals(slideOutAnimation)) {
            arrowView.clearAnimation();
            setVisibility(View.GONE);
        } else if (animation.equals(slideInAnimation)) {
            setVisibility(View.VISIBLE);
        }

        clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // NO-OP
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Making the layout visible at the start of either slide is what lets a slide-in from GONE
        // be seen at all.
        setVisibility(View.VISIBLE);
    }
}
