/*
 * Abstract header frame that subclasses complete with the abstract methods declared at the end. It
 * watches touches in two places: dispatchTouchEvent notes where each gesture starts, and the
 * shared touchListener given to header buttons notes the first button pressed. Neither of them
 * consumes the event.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.LogUtil2;

public abstract  class VPListViewHeader extends FrameLayout implements PullToRefreshForVPListView.OnVPViewTouchListener{

	public VPListViewHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VPListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VPListViewHeader(Context context) {
		super(context);
	}

	/** Hears the clicks on the header's buttons. */
	public interface OnHeaderClickListener {
		void onClick(View view);
	}

	/** Makes a button of the header report its clicks (and its touches) to the listener. */
	public void setHeaderClickListener(View view, final OnHeaderClickListener listener) {
		// One shared touch listener serves every registered button, so touchedView reflects
		// whichever button is pressed first.
		view.setOnTouchListener(touchListener);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
	}

	/**
	 * Coordinates of the latest DOWN, in this view's own coordinates, truncated to whole pixels.
	 */
	int downX;
	int downY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		LogUtil2.logDebug("DEBUG  HeadView dispatchTouchEvent ");
		int action = ev.getAction();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			LogUtil2.logDebug("DEBUG  HeadView dispatchTouchEvent   Down !! ");
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			LogUtil2.logDebug("DEBUG  HeadView move !! ");
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
	
		// Only records coordinates; dispatching goes on unchanged, so children get every event.
		return super.dispatchTouchEvent(ev);
	}

	public abstract void setOnPageChange(int v);

	private View touchedView = null;

	OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LogUtil2.logDebug("DEBUG  HeadView onTouch !! ");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				LogUtil2.logDebug("DEBUG  HeadView onTouch   Down !! ");
				// Set only while null, so a second DOWN on another button keeps the first one.
				if (touchedView == null) {
					touchedView = v;
				}
				break;
			}
			// Returning false leaves the event to the button itself, which is what lets its
			// OnClickListener still fire.
			return false;
		}
	};
	
	public abstract void setHeaderScrollY(int scrollY);
	public abstract int getTabY();
	public abstract int getCoverHeight();
	public abstract int getCanScrollHeight();
	public abstract void setHeadScale(int scale);
}
