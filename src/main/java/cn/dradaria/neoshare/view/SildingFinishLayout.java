/*
 * Watches for a leftward horizontal swipe across the layout, by two routes that share the cached
 * layout width. As an OnTouchListener on a child view, onTouch tracks raw coordinates from
 * ACTION_DOWN and marks a slide once horizontal travel passes the touch slop while vertical travel
 * stays within it. On release it sets shouldFinish when the leftward offset reaches a quarter of
 * the width. Alongside this, dispatchTouchEvent feeds every event to a GestureDetector, whose
 * onFling and onScroll decide whether the layout swallows the event. ScrollView and AbsListView
 * targets get their own handling.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class SildingFinishLayout extends FrameLayout implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	private View targetView;
	private GestureDetector gestureDetector;
	private SwipeFinishListener swipeListener;
	private int downX;
	private int downY;
	private int touchSlop;
	private int slideOffset;
	private int layoutWidth;
	private boolean isSliding;
	private boolean shouldFinish;

	public interface SwipeFinishListener {
	}

	public SildingFinishLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SildingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration configuration = ViewConfiguration
				.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		gestureDetector = new GestureDetector(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The width is cached only when bounds change and serves as the scale for the swipe and
		// fling thresholds.
		if (changed) {
			layoutWidth = getWidth();
		}
	}

	private boolean isTargetAbsListView() {
		return targetView instanceof AbsListView;
	}

	private boolean isTargetScrollView() {
		return targetView instanceof ScrollView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims any touch no child consumed, so later events of that gesture come back to this
		// layout.
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = ev.getAction() == MotionEvent.ACTION_DOWN;
		boolean result = gestureDetector.onTouchEvent(ev);
		// ACTION_DOWN always goes on to the children so they can start their own gesture; a later
		// event is swallowed once the detector reports it handled.
		if (!b && result) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouch(View payload, MotionEvent event) {
		targetView = payload;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			downX = x;
			downY = y;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			if (Math.abs(x - downX) > touchSlop
					&& Math.abs(y - downY) < touchSlop) {
				isSliding = true;
				if (isTargetAbsListView()) {
					MotionEvent obtainNoHistory = MotionEvent.obtain(event);
					int actionIndex = event.getActionIndex();
					// The pointer index sits in the bits above 8 of the action, so the cancel
					// refers to the same pointer as the move.
					int action = MotionEvent.ACTION_CANCEL | (actionIndex << 8);
					obtainNoHistory.setAction(action);
					payload.onTouchEvent(obtainNoHistory);
				}
			}
			if (x - downX < 0 && isSliding) {
				slideOffset = x - downX;
				if (isTargetScrollView() || isTargetAbsListView()) {
					return true;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			isSliding = false;
			// Example: with a width of 800 the threshold is -200, so a slideOffset of -250 sets
			// shouldFinish.
			if (slideOffset <= -(layoutWidth / 4)) {
				shouldFinish = true;
			}
			if (swipeListener != null && shouldFinish) {
				// the listener declares no callback to invoke
			}
			break;
		}
		}
		// Scroll and list targets get the event through their own onTouchEvent so they still
		// scroll; for other targets, returning true consumes the event.
		if (isTargetScrollView() || isTargetAbsListView()) {
			return payload.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Example: at a width of 720, a fling counts only if it moves left faster than 360 px/s
		// and more sideways than up or down.
		if (Math.abs(velocityX) > Math.abs(velocityY) && velocityX < 0
				&& Math.abs(velocityX) > layoutWidth / 2) {
			if (swipeListener != null) {
				// the listener declares no callback to invoke
			}
			return true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// GestureDetector gives distanceX as the previous x minus the current x, so distanceX < 0
		// means the finger moved right since the last event.
		if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX < 0
				&& Math.abs(distanceX) > layoutWidth) {
			if (swipeListener != null) {
				// the listener declares no callback to invoke
			}
			return true;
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

	@Override
	public void computeScroll() {

	}
}
