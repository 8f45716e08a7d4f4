/*
 * A ScrollView that can also serve as another view's touch listener. On a release, when targetView
 * and scrollListener are both set, it posts message 1 to its handler 200 ms later.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class WaterFallView extends ScrollView implements View.OnTouchListener {

	private Handler handler;
	private View targetView;
	private ScrollListener scrollListener;

	public interface ScrollListener {
	}

	public WaterFallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WaterFallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_UP:
			if (targetView != null&&scrollListener !=null) {
				handler.sendMessageDelayed(handler.obtainMessage(1), 200);
			}
			break;
		default:
			break;
		}
		// Returning false leaves every event to the view the listener is attached to, so its own
		// touch handling still runs.
		return false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
