/*
 * Frame layout that, once activated, dims its children with an overlay colour, draws a guide
 * bitmap beside a point and takes every touch. activate stores the point and installs a click
 * listener that deactivates, redraws and stores true under the given key through SecurePrefs;
 * dismiss does the same at once. While inactive, touch handling is left to FrameLayout.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.SecurePrefs;

public class MasterFrameLayout extends FrameLayout {

	private boolean active = false;
	private int radius = 0;
	private int highlightX;
	private int highlightY;
	private Bitmap masterBitmap;

	public MasterFrameLayout(Context context) {
		this(context, null);
	}

	public MasterFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public MasterFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getXResource(), R.drawable.add_friend);
		// Only the half-width of the add_friend bitmap is kept, as the radius of a circle whose
		// bounding box starts at the activate point; the decoded bitmap is recycled at once.
		radius = bitmap.getWidth() / 2;
		bitmap.recycle();
		masterBitmap = BitmapFactory.decodeResource(XApplication.getXResource(), R.drawable.add_friend_master);
	}

	public final void deactivate() {
		active = false;
	}

	public final boolean isActive() {
		return active;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While active every event is intercepted from children and reported as handled, so the
		// click listener set by activate is the only reaction.
		boolean intercepted = super.onInterceptTouchEvent(ev);
		// 拦截所有事件
		return active ? true : intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		return active ? true : handled;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (active) {
			AppLog.info("jhy", "---------->dispatchDraw");
			canvas.drawColor(XApplication.getXResource().getColor(R.color.master_bg));
			// offset is radius times sqrt(2)/2, the 45-degree point on that circle; with radius 40
			// it is 28, so the bitmap's left edge is at x + 68 and its bottom edge at y + 12.
			int offset = (int) (Math.sqrt(2) / 2 * radius);
			int left = highlightX + radius + offset;
			int top = highlightY + radius - offset - masterBitmap.getHeight();
			canvas.drawBitmap(masterBitmap, left, top, null);
		}
	}

	public final void activate(int x, int y, final String key) {
		this.active = true;
		this.highlightX = x;
		this.highlightY = y;

		// The overlay appears on the next dispatchDraw, and each activate replaces the click
		// listener with one for the new key.
		invalidate();
		setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {
				deactivate();
				invalidate();
				SecurePrefs.putBoolean(XApplication.getContext(), key, true);
			}
		});
	}

	public final void dismiss(final String key) {
		this.active = false;
		invalidate();
		SecurePrefs.putBoolean(XApplication.getContext(), key, true);
	}

}
