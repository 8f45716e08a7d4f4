/*
 * Shows a strip of video thumbnails with two draggable trim handles and a playback marker, and
 * reports handle positions in pixels to an IDragListener. addFrame appends thumbnails to a
 * horizontal LinearLayout. onTouch moves whichever handle is touched and keeps the start handle
 * left of the end handle through the stored edges startRightPiexl and endLeftPiexl. It also
 * re-lays out the shades and border lines, and picks the highlight state from the gap between
 * those edges. setPlayProgress moves the marker from outside, and resetState restores the
 * unhighlighted look and the edge values.
 */
package cn.dradaria.neoshare.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.R;

public class ViedoFrameView extends FrameLayout implements View.OnTouchListener {

	private Context context;
	private LinearLayout frameBitmapContainer;
	private ImageView startTimeView;
	private ImageView endTimeView;
	private ImageView leftShade;
	private ImageView rightShade;
	/**
	 * Right edge of the start handle and left edge of the end handle, in parent pixels; onTouch
	 * keeps the handles at least one pixel apart through them and compares their gap with a fixed
	 * span to choose the highlight.
	 */
	private int startRightPiexl;
	private int endLeftPiexl;
	int downX;
	int downY;
	private IDragListener frameListener;
	private View contentView;
	private ImageView playTimeView;
	private ImageView topLine;
	private ImageView bottomLine;
	private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	private RelativeLayout mFrame_parent;
	/**
	 * Mirrors the last applyHighlight or resetState call and is read through isHighlighted.
	 */
	private boolean highlighted = false;

	/**
	 * 控制是否可点击
	 * 
	 * @param b
	 */
	public final void setContentEnabled(boolean b) {
		contentView.setClickable(b);
		contentView.setEnabled(b);
	}

	public final void setFrameListener(IDragListener listener) {
		// The listener is called on every move without a null check, so it must be set before any
		// handle can be dragged.
		frameListener = listener;
	}

	public ViedoFrameView(Context context) {
		this(context, null);
	}

	public ViedoFrameView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViedoFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Inflated without a parent and then added to this frame, so the layout's own root holds
		// every handle, shade and line.
		contentView = LayoutInflater.from(context).inflate(
				R.layout.video_frame_view, null);
		mFrame_parent = (RelativeLayout) contentView
				.findViewById(R.id.frame_parent);
		startTimeView = (ImageView) contentView.findViewById(R.id.start_time);
		endTimeView = (ImageView) contentView.findViewById(R.id.end_time);
		leftShade = (ImageView) contentView.findViewById(R.id.left_shade);
		rightShade = (ImageView) contentView.findViewById(R.id.right_shade);
		topLine = (ImageView) contentView.findViewById(R.id.top_line);
		bottomLine = (ImageView) contentView.findViewById(R.id.bottom_line);
		playTimeView = (ImageView) contentView.findViewById(R.id.play_time);
		// The start handle is taken to sit at the parent's left edge and the end handle flush with
		// the right edge of the screen, which gives the first gap used by the drag clamps.
		startRightPiexl = startTimeView.getWidth();
		endLeftPiexl = displayMetrics.widthPixels - endTimeView.getWidth();
		Log.e("llxie", "mStartRightPiexl " + startRightPiexl);
		Log.e("llxie", "mEndLeftPiexl " + endLeftPiexl);
		// One listener serves all three handles; onTouch tells them apart by view id.
		startTimeView.setOnTouchListener(this);
		endTimeView.setOnTouchListener(this);
		playTimeView.setOnTouchListener(this);
		frameBitmapContainer = (LinearLayout) contentView
				.findViewById(R.id.frame_bitmap);
		addView(contentView);
	}

	/**
	 * 向框中加入关键帧
	 * 
	 * @param bitmap
	 * @param totalFrames
	 */
	public final void addFrame(Bitmap bitmap, int totalFrames) {
		Log.e("llxie", "setmFrames ");
		if (null != bitmap) {
			// Each thumbnail gets an equal share of the container width plus one pixel, so a width
			// of 1000 with 10 frames gives 101 pixels; totalFrames must be positive, and a null
			// bitmap adds nothing.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					frameBitmapContainer.getWidth() / totalFrames + 1,
					LayoutParams.MATCH_PARENT);
			// Leaves a one-pixel gap on the left and 7 pixels above and below inside the
			// full-height slot.
			params.setMargins(1, 7, 0, 7);
			Log.e("llxie", "setmFrames add bitmap");
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			frameBitmapContainer.addView(imageView, params);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		Log.e("llxie", "Touch:" + action);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates are used so the delta is not affected by the handle moving
			// under the finger.
			downX = (int) event.getRawX();
			downY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) event.getRawX();
			// downX is reset after each move, so change is the step since the previous event, not
			// since the press.
			int change = moveX - downX;
			int left = v.getLeft() + change;
			int top = v.getTop();
			int right = v.getRight() + change;
			int bottom = v.getBottom();
			// Clamps to the parent's bounds while keeping the width; for a 30-pixel handle in a
			// 1000-pixel parent, a proposed right edge of 1010 becomes 1000 with left 970.
			if (left < 0) {
				left = 0;
				right = left + v.getWidth();
			}
			if (right > mFrame_parent.getWidth()) {
				right = mFrame_parent.getWidth();
				left = right - v.getWidth();
			}
			if (v.getId() == R.id.end_time) {
				// The edge is recorded after the clamp against the start handle, where the handle
				// is drawn.
				if (left < startRightPiexl) {
					left = startRightPiexl + 1;
					right = left + v.getWidth();
				}
				endLeftPiexl = left;
				// The right shade covers from the handle's right edge to the end of the thumbnail
				// strip, and both border lines now end at that same edge.
				rightShade.layout(right, 0, frameBitmapContainer.getRight(),
						bottom);
				topLine.layout(topLine.getLeft(), topLine.getTop(), right,
						topLine.getBottom());
				bottomLine.layout(topLine.getLeft(), bottomLine.getTop(), right,
						bottomLine.getBottom());
				// Reports the start handle's current left and this handle's left minus its width,
				// both measured against the strip width.
				frameListener.onEndTimeChanged(startTimeView.getLeft(), left - v.getWidth(),
						frameBitmapContainer.getWidth());
			}
			if (v.getId() == R.id.start_time) {
				// The handle is pushed so it sits one pixel left of endLeftPiexl; as with the end
				// handle, the clamped right edge is stored.
				if (right > endLeftPiexl) {
					right = endLeftPiexl - 1;
					left = right - v.getWidth();
				}
				startRightPiexl = right;
				// The left shade spans from one handle width in to the handle's new left edge, and
				// the border lines now begin there.
				leftShade.layout(v.getWidth(), 0, left, bottom);
				topLine.layout(left, topLine.getTop(), topLine.getRight(),
						topLine.getBottom());
				bottomLine.layout(left, bottomLine.getTop(),
						bottomLine.getRight(), bottomLine.getBottom());
				// The end position is the end handle's current left minus the start handle's
				// width.
				frameListener.onStartTimeChanged(left, endTimeView.getLeft() - v.getWidth(),
						frameBitmapContainer.getWidth());
			}

			if (v.getId() == R.id.play_time) {
				// right minus half the marker width is the marker's centre; the marker is clamped
				// only to the parent, not to the trim handles.
				frameListener.onPlayTimeChanged(right - playTimeView.getWidth() / 2,
						frameBitmapContainer.getWidth());
			}

			// The handle is moved only after all clamps, so the listener calls above see the other
			// handles where they already were.
			v.layout(left, top, right, bottom);
			// selections wider than this pixel span are shown as not highlighted
			if (endLeftPiexl - startRightPiexl > 955) {
				applyHighlight(false);
			} else {
				applyHighlight(true);
			}
			downX = (int) event.getRawX();
			downY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
		// Returning false lets the touched view's own onTouchEvent run after this listener.
		return false;
	}

	private void applyHighlight(boolean highlighted) {
		// The highlighted look recolours lines and handles with R.color.ff4b4b and hides the play
		// marker and makes it unclickable; the other branch restores R.color.c636363 and shows the
		// marker again.
		if (highlighted) {
			this.highlighted = true;
			topLine.setBackgroundColor(getResources().getColor(R.color.ff4b4b));
			bottomLine.setBackgroundColor(getResources().getColor(
					R.color.ff4b4b));
			startTimeView
					.setBackgroundColor(getResources().getColor(R.color.ff4b4b));
			endTimeView
					.setBackgroundColor(getResources().getColor(R.color.ff4b4b));
			playTimeView.setVisibility(View.INVISIBLE);
			playTimeView.setClickable(false);
		} else {
			this.highlighted = false;
			topLine.setBackgroundColor(getResources().getColor(R.color.c636363));
			bottomLine.setBackgroundColor(getResources()
					.getColor(R.color.c636363));
			startTimeView.setBackgroundColor(getResources().getColor(
					R.color.c636363));
			endTimeView.setBackgroundColor(getResources().getColor(
					R.color.c636363));
			playTimeView.setImageResource(R.drawable.play_bar);
			playTimeView.setVisibility(View.VISIBLE);
			playTimeView.setClickable(true);
		}
	}

	public final boolean isHighlighted() {
		return highlighted;
	}

	public final void resetState() {
		highlighted = false;
		topLine.setBackgroundColor(getResources().getColor(R.color.c636363));
		bottomLine.setBackgroundColor(getResources().getColor(R.color.c636363));
		startTimeView.setBackgroundColor(getResources().getColor(
				R.color.c636363));
		endTimeView.setBackgroundColor(getResources().getColor(R.color.c636363));
		playTimeView.setImageResource(R.drawable.play_bar);
		playTimeView.setVisibility(View.VISIBLE);
		playTimeView.setClickable(true);
		// Besides restoring the unhighlighted look, it recomputes the stored edges as the
		// constructor does, so the drag clamps start over.
		startTimeView.requestLayout();
		endTimeView.requestLayout();
		startRightPiexl = startTimeView.getWidth();
		endLeftPiexl = displayMetrics.widthPixels - endTimeView.getWidth();
	}

	public final void setPlayProgress(int current, int max) {
		// Maps current/max onto the strip width and adds half the marker width; width 1000,
		// current 30, max 100 and a 20-pixel marker give left 310. max must be non-zero, and width
		// times current must fit in an int.
		int left = frameBitmapContainer.getWidth() * current / max
				+ playTimeView.getWidth() / 2;
		// Keeps the marker's left edge at least 27 pixels short of the strip's right end.
		if (left > frameBitmapContainer.getWidth() - 27) {
			left = frameBitmapContainer.getWidth() - 27;
		}
		int right = left + playTimeView.getWidth();
		playTimeView.layout(left, playTimeView.getTop(), right,
				playTimeView.getBottom());
	}

}
