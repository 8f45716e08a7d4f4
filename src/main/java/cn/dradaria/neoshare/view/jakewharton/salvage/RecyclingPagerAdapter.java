package cn.dradaria.neoshare.view.jakewharton.salvage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager adapter over plain views: each page is the view that {@link #getView} makes for it,
 * added to the pager while the page is held and removed when the pager lets it go.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    public abstract View getView(int position, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
