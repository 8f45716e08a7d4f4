/*
 * A RelativeLayout whose onTouchEvent simply passes each event to the parent class and returns its
 * result.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlideBar extends RelativeLayout {

	public SlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

}
