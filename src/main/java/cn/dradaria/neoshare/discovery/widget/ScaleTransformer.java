/*
 * Page transformer that shrinks pages as they leave the center, down to 90% of full size. Each
 * page scales around the edge nearest the centered page.
 */
package cn.dradaria.neoshare.discovery.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleTransformer implements ViewPager.PageTransformer {

    private final float minScale = 0.9f;
    private final String TAG = ScaleTransformer.class.getSimpleName();

    @Override
    public void transformPage(View view, float position) {
        float scaleFactor;

        // Pages left of center scale around their right edge and pages to the right around their
        // left edge, so they shrink toward the centered page.
        if (position < 0) {
            view.setPivotX(view.getWidth());
            view.setPivotY(view.getHeight() * 0.5f);
        } else if (position == 0) {
            view.setPivotX(view.getWidth() * 0.5f);
            view.setPivotY(view.getHeight() * 0.5f);
        } else {
            view.setPivotX(0);
            view.setPivotY(view.getHeight() * 0.5f);
        }

        if (position <= -1.0f) {
            // This page is way off-screen to the left.
            view.setScaleX(minScale);
            view.setScaleY(minScale);
        } else if (position == 0) {
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position < 1) { // (-1,1)
            // Position 0.05 gives a scale of 0.95; any |position| of 0.1 or more is clamped to
            // minScale, 0.9.
            scaleFactor = Math.max(minScale, 1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else { // [1,+Infinity)
            // This page is way off-screen to the right.
            view.setScaleX(minScale);
            view.setScaleY(minScale);
        }
    }
}
