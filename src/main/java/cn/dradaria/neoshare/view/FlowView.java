/*
 * An image tile that opens the feed detail screen when tapped. It consumes long presses, keeps its
 * aspect ratio and draws a white 3 dp line near its bottom edge.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;

public class FlowView extends ImageView implements View.OnClickListener,
		View.OnLongClickListener {

	private Context context;
	/**
	 * Sent as the "feed_id" extra when the tile is tapped.
	 */
	private String feedId;

	public FlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		setOnClickListener(this);
		setOnLongClickListener(this);
		setAdjustViewBounds(true);
	}

	@Override
	public boolean onLongClick(View arg0) {
		Log.d("FlowView", "LongClick");
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	@Override
	public void onClick(View v) {
		Log.d("FlowView", "Click");

		Intent intent = new Intent();
		// NEW_TASK lets the screen start even when the stored context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, FeedDetailActivity.class);
		intent.putExtra("feed_id", feedId);
		UmengEventTracker.FollowEvents.detail();
		context.startActivity(intent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect clipBound = canvas.getClipBounds();
		// The line sits 1 dp above the clip bottom, and its 3 dp stroke is centred on that y.
		clipBound.bottom -= this.dpToPx(1);
		Paint rectPaint = new Paint();
		rectPaint.setColor(Color.rgb(255, 255, 255));
		rectPaint.setStrokeWidth(this.dpToPx(3));
		rectPaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(clipBound.left, clipBound.bottom, clipBound.right,
				clipBound.bottom, rectPaint);
	}

	private int dpToPx(int dp) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Converts with integer division, which truncates: 3 dp at 480 dpi gives 9 px, and 1 dp at
		// 240 dpi gives 1 px instead of 1.5.
		return dp * metrics.densityDpi / 160;
	}
}
