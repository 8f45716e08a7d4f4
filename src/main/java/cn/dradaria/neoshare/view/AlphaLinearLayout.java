/*
 * Draws a black backdrop at alpha 180 of 255 behind the layout's children.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AlphaLinearLayout extends LinearLayout {

	public AlphaLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlphaLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The background is set again on each draw pass; dispatchDraw then draws each child itself
		// instead of calling super.
		setBackgroundColor(Color.argb(180, 0, 0, 0));
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			drawChild(canvas, child, getDrawingTime());
		}
	}
}
