/*
 * A ViewPager whose swipe paging is turned off while scrollEnabled is false.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {
	
	private boolean scrollEnabled = true;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scrollEnabled) {
			return super.onTouchEvent(event);
		} else {
			// When scrolling is off, the event is not consumed and the pager does not page.
			return false;
		}
	}
}
