/*
 * Scroller that is placed inside a ViewPager by reflection so page changes use a chosen duration.
 * By default every scroll takes 1000 ms; in fast mode a scroll uses the caller's duration, or 250
 * ms when none is given.
 */
package cn.dradaria.neoshare.discovery.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {
    private int duration = 1000;
    private boolean fastMode = false;

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setFastMode(boolean fastMode){

        if(this.fastMode != fastMode){
            this.fastMode = fastMode;
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // With fast mode off, the caller's duration is replaced by 1000 ms.
        super.startScroll(startX, startY, dx, dy, fastMode ? duration : this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, fastMode ? 250 : this.duration);
    }

    public void attachToViewPager(ViewPager viewPager) {
        try {
            // Replaces the pager's private mScroller field. If the lookup or assignment throws,
            // the error is printed and the field keeps its previous scroller.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            mField.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
