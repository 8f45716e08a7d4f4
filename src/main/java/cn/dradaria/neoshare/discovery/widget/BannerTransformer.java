/*
 * Page transformer for the banner pager. It shifts each page's topic image against the page scroll
 * for a parallax effect and darkens pages moving off to the left through a dim cover view. Pages
 * that lack either view are left untouched.
 */
package cn.dradaria.neoshare.discovery.widget;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

public class BannerTransformer implements ViewPager.PageTransformer {

    public BannerTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {
        float ratio = (float)0.75;
        // The image moves opposite to the page at 75% of its offset: a width of 1000 at position
        // -0.5 gives +375.
        float xPosition = -view.getWidth()*position*ratio;
        ImageView topicImageView = (ImageView)view.findViewById(R.id.topic_imageview);
        View dim_cover = view.findViewById(R.id.dim_cover);
        if(topicImageView!=null&&dim_cover!=null){

            topicImageView.setTranslationX(xPosition);

            if(position <= -1.0f){
                dim_cover.setBackgroundColor(Color.argb(0,0,0,0));
            }
            else if(position < 1.0f){
                if(position < 0.0f){
                    // Alpha grows with distance, so position -0.5 gives (int)(66*0.5)=33 out of
                    // 255. Positions in [0,1) leave the cover's colour as it was last set.
                    dim_cover.setBackgroundColor(Color.argb((int)(66.0f*Math.abs(position)),0,0,0));
                }
            }
            else{
                dim_cover.setBackgroundColor(Color.argb(0,0,0,0));
            }

        }
    }


}
