/*
 * Draws a segmented progress bar for recorded clips: coloured segments laid left to right with 4
 * px black gaps after finished ones, a white marker at one fifth of the device width, and a white
 * cursor at the end of the current segment. Callers start a segment with addRect, grow it with
 * setVideoProgressRectWidth as time passes, and may highlight or remove the current one; widths
 * map 15000 ms onto the full device width. While attached, a handler flips blinkOn and redraws
 * every 400 ms. The cursor therefore blinks when not recording and stays solid while recording.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoMakerProgressView extends View {

    private final int highlightColor = XApplication.getXResource().getColor(
            R.color.c7F2626);

    private final int rectColor = XApplication.getXResource().getColor(
            R.color.dd191d);

    private Paint paint;

    private ArrayList<ProgressRect> rects = new ArrayList<ProgressRect>();

    /**
     * The segment being recorded or edited: the last one added, or the last one left after a
     * removal; null before the first addRect and after every segment is removed.
     */
    private ProgressRect currentRect;

    private int markerX = 0;

    private boolean stopped = false;

    private boolean blinkOn = false;
    
    private boolean recording = false;

    private int canvasHeight = 0;

    public VideoMakerProgressView(Context context) {
        super(context);
        initPaint();
    }

    public VideoMakerProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoMakerProgressView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Message 1 redraws, flips the blink state and schedules itself again after 400 ms until
     * stopped is set, giving a steady blink loop.
     */
    private Handler blinkHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case 1:
                postInvalidate();
                blinkOn = !blinkOn;

                if (stopped == false) {
                    sendEmptyMessageDelayed(1, 400);
                }
                break;
            }

            super.dispatchMessage(msg);
        };
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopped = false;
        // Attaching restarts the blink loop; detaching sets stopped and drops the pending message,
        // so the handler does not redraw a detached view.
        blinkHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopped = true;
        blinkHandler.removeMessages(1);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        
    }

    /**
     * Closes the previous segment by trimming 4 px when it is wider than 4, to make room for the
     * gap drawn after it, then marks it finished and resets any highlight. A new zero-width
     * segment is then appended after it.
     */
    public void addRect() {
        if (getVideoProgressRectNum() > 0) {
            if (false == currentRect.finished) {
                if (currentRect.width > 4) {
                    currentRect.width -= 4;
                }
                currentRect.finished = true;
            }
        }

        if (null != currentRect) {
            currentRect.color = rectColor;
        }

        currentRect = new ProgressRect();
        currentRect.left = getVideoProgressRectLeft();
        currentRect.finished = false;
        currentRect.width = 0;
        currentRect.color = rectColor;
        rects.add(currentRect);
    }

    private int getVideoProgressRectLeft() {
        int left = 0;

        int nCount = getVideoProgressRectNum();
        if (nCount == 0) {
            left = 0;
        } else {
            ProgressRect lastRect = rects.get(nCount - 1);
            // e.g. a last segment at left 0 with width 100 puts the next one at 104.
            left = lastRect.left + lastRect.width + 4; // 4像素宽度的分割条
        }

        return left;
    }

    private int getVideoProgressRectNum() {
        return rects.size();
    }

    /**
     * Sum of every segment's duration, the current one included; 0 when there are none.
     */
    public long getVideoProgressRectTime() {
        long totalDurationMs = 0;
        Iterator<ProgressRect> iterator = rects.iterator();
        ProgressRect rect = null;
        while (iterator.hasNext()) {
            rect = iterator.next();
            totalDurationMs += rect.durationMs;
        }
        return totalDurationMs;
    }

    public void setVideoProgressRectWidth(long durationMs) {
        if (null != currentRect) {
            currentRect.durationMs = durationMs;
            // Width is device width times durationMs / 15000; e.g. 1080 px and 5000 ms give 360
            // px.
            currentRect.width = (int) (XApplication.getDeviceWidth()
                    * durationMs * 1.0f / 15000.0f);
            invalidate();
        }
    }

    private void selectLastRect() {
        int nCount = getVideoProgressRectNum();
        if (nCount > 0) {
            currentRect = rects.get(nCount - 1);
        } else {
            currentRect = null;
        }
    }

    /**
     * After removal the new current segment keeps finished = true, so its gap stays drawn and the
     * next addRect does not trim it again.
     */
    public void removeCurrentRect() {
        rects.remove(currentRect);
        selectLastRect();
        invalidate();
    }

    /**
     * currentRect is dereferenced directly, so this must only be called while a segment exists.
     */
    public void highlightCurrentRect() {
        currentRect.color = highlightColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The height is cached on the first draw and reused for every bar, gap and cursor; later
        // size changes are not picked up.
        if (0 == canvasHeight) {
            canvasHeight = canvas.getHeight();
        }

        // Segments are drawn after the marker, so they paint over it where they overlap; the
        // cursor is drawn last, on top.
        drawMarker(canvas);
        drawRects(canvas);
        
        if(recording){
            drawCursor(canvas);
        }else{
            if (blinkOn) {
                drawCursor(canvas);
            }
        }
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    private void drawMarker(Canvas canvas) {
        // 分割线宽度为4个像素
        if (0 == markerX) {
            computeMarkerX();
        }

        paint.setColor(Color.WHITE);
        // The marker bar sits 4 px right of markerX and is 4 px wide.
        canvas.drawRect(markerX + 4, 0, markerX + 4 + 4, canvasHeight, paint);
    }

    private void computeMarkerX() {
        // 3000 / 15000 puts the marker at one fifth of the device width, the 3000 ms point on the
        // bar; e.g. 1080 px gives 216, so the bar covers 220 to 224. It is computed once, when
        // first drawn.
        markerX = (int) (XApplication.getDeviceWidth() * 1.0f
				* 3000.0f
				/ 15000.0f);
    }

    private void drawRects(Canvas canvas) {
        int nCount = getVideoProgressRectNum();
        if (nCount > 0) {
            ProgressRect rect = null;
            Iterator<ProgressRect> iterator = rects.iterator();
            while (iterator.hasNext()) {
                rect = iterator.next();
                paint.setColor(rect.color);
                canvas.drawRect(rect.left, 0, rect.left + rect.width,
                        canvasHeight, paint);

                paint.setColor(Color.BLACK);
                // Only finished segments get the 4 px black gap right after them, inside the space
                // addRect left between segments.
                if (rect.finished) {
                    // 分割线宽度为4个像素
                    canvas.drawRect(rect.left + rect.width, 0, rect.left
                            + rect.width + 4, canvasHeight, paint);
                }
            }
        }
    }

    private void drawCursor(Canvas canvas) {
        int left = 0;
        if (null != currentRect) {
            left = currentRect.left + currentRect.width;
        }
        // 光标宽度为4个像素，前和后各2个像素
        this.paint.setColor(Color.WHITE);
        // The cursor spans 8 px starting at the end of the current segment, or at x 0 when there
        // is none.
        canvas.drawRect(left + 0, 0, left + 2 + 4 + 2, this.canvasHeight,
                this.paint);
    }

    /**
     * One recorded clip on the bar: its duration, pixel left edge and width, fill colour, and
     * whether it is closed and gets a trailing gap.
     */
    class ProgressRect {

        public long durationMs;
        public int left = 0;

        public int width = 0;

        public int color;

        public boolean finished = false;
    }
}
