/*
 * A ViewPager page transformer for banner pages. It shifts the page image for a parallax effect
 * and darkens pages as they move off to the left. Pages missing either child view are left
 * untouched.
 */
package cn.dradaria.neoshare.discovery;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

public class BannerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        float translationX = position * pageWidth;
        ImageView imageView = (ImageView) view.findViewById(R.id.topic_imageview);
        View dimView = view.findViewById(R.id.dim_cover);
        if (null == imageView || null == dimView) {
            return;
        }
        // The page moves by position*width, so shifting the image back by 0.75 of that leaves it
        // moving at a quarter of the page's speed.
        imageView.setTranslationX(-translationX * 0.75f);
        if (position <= -1) {
            dimView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        } else if (position < 1) { // (-1,1)
            if (position < 0) {
                int alpha = 66;
                // Alpha grows with distance from the centre, up to 66 at -1; position -0.5 gives
                // 33. Positions in [0,1) keep whatever dim colour they had before.
                int dimColor = (int) (alpha * Math.abs(position));
                dimView.setBackgroundColor(Color.argb(dimColor, 0, 0, 0));
            }
        } else {
            dimView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
    }

}
