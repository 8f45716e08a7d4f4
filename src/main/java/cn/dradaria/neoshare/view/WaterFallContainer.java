/*
 * Lets a vertical LinearLayout take over touches while a drawer over its content is open, and
 * close the drawer on a fling. setDrawerOpened sets intercept. While it is set,
 * onInterceptTouchEvent takes every event from the children, and onTouchEvent feeds them to a
 * GestureDetector whose onFling calls the CloseCallback. When intercept is false, both touch
 * methods defer to LinearLayout.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class WaterFallContainer extends LinearLayout implements
		GestureDetector.OnGestureListener {

	private GestureDetector gestureDetector;
	private WaterFallView.ScrollListener listener;
	private boolean intercept = false;
	private CloseCallback closeCallback;

	public WaterFallContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}

	public WaterFallContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetector();
	}

	private void initGestureDetector() {
		gestureDetector = new GestureDetector(this);
	}

	/** While the drawer over the feed is open, the container takes the touches: a fling closes it. */
	public void setDrawerOpened(boolean opened) {
		intercept = opened;
	}

	public void setCloseCallback(CloseCallback callback) {
		closeCallback = callback;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return intercept ? true : super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true even for ACTION_DOWN keeps the rest of the gesture coming here, so the
		// detector sees the whole fling.
		if (intercept) {
			gestureDetector.onTouchEvent(event);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.e("tt", "tttttttdsfdsf");
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (listener != null) {
		}
		// Any fling closes, whatever its direction or speed; nothing happens when intercept is off
		// or no callback has been set.
		if (intercept && closeCallback != null) {
			closeCallback.onClose();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (listener != null) {
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
