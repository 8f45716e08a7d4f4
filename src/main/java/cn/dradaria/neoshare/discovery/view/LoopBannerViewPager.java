/*
 * Banner pager that decides, for each touch gesture, whether its parent may take the touch. A
 * mostly horizontal drag keeps the gesture here, and a mostly vertical one hands it back.
 * Exceptions from the superclass's dispatch are logged, and the event is then reported as
 * unhandled.
 */
package cn.dradaria.neoshare.discovery.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.dradaria.neoshare.view.loopgallery.LoopViewPagerFix;

public class LoopBannerViewPager extends LoopViewPagerFix {

	PointF downPoint = new PointF();
	PointF currentPoint = new PointF();

	public LoopBannerViewPager(Context context) {
		super(context);
	}

	public LoopBannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		currentPoint.x = ev.getX();
		currentPoint.y = ev.getY();

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downPoint.x = ev.getX();
			downPoint.y = ev.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float diffx = currentPoint.x - downPoint.x;
			float diffy = currentPoint.y - downPoint.y;

			// Each move is compared against the last ACTION_DOWN. For example, 30px right and 10px
			// down keeps the parent from intercepting, while 10px right and 30px down lets a
			// vertical scroller take over.
			if (Math.abs(diffx) > Math.abs(diffy)) {
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
		}

		try {
			return super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException arrayException) {
			arrayException.printStackTrace();
		}
		return false;
	}
}
