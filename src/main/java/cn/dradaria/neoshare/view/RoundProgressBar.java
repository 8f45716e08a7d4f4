/*
 * Draws a circular progress ring: a full circle in backgroundColor with an arc over it in
 * progressColor, starting at twelve o'clock and sweeping clockwise in proportion to progress/max.
 * The colors, stroke width and max come from styled attributes. setProgress clamps the value,
 * makes the view visible and redraws.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.neoshare.R;

public class RoundProgressBar extends View {

    /**
     * Built on the first draw and reused, so later size changes keep the first bounds.
     */
    private RectF arcRect = null;
    private Paint paint = new Paint();

    private int backgroundColor;
    private int progressColor;
    private float strokeWidth;
    private int max;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index 0 to 3 of the RoundProgressBar styleable, with defaults of
        // white, white, 5 px and 100; progress starts at 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        backgroundColor = typedArray.getColor(0, Color.WHITE);
        progressColor = typedArray.getColor(1, Color.WHITE);
        strokeWidth = typedArray.getDimension(2, 5);
        max = typedArray.getInteger(3, 100);
    }

    /**
     * Does not redraw; the new max takes effect on the next draw.
     */
    public void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        // Values above max are clamped to it; for example, max 100 and progress 140 store 100.
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            if(getVisibility() != View.VISIBLE){
                setVisibility(View.VISIBLE);
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both center coordinates come from the canvas width, so the ring assumes a square view.
        // The radius is pulled in by half the stroke so the stroke stays inside: a width of 100
        // with stroke 10 gives center 50 and radius 45.
        int centerX = canvas.getWidth()/2;
        int radius = (int) (centerX - strokeWidth / 2);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centerX, centerX, radius, paint); //画出圆环

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(progressColor);
        RectF oval = getArcRect(centerX, radius);
        paint.setStyle(Paint.Style.STROKE);

        canvas.save();
        // Rotating -90 degrees starts the arc at 12 o'clock. Sweep is in integer degrees, e.g. 25
        // of 100 gives 90; max 0 draws no arc.
        canvas.rotate(-90, centerX, centerX);
        canvas.drawArc(oval, 0, max == 0 ? 0 : progress * 360 / max, false, paint);
        canvas.restore();
    }

    /**
     * The bounding square of the ring's circle, passed to drawArc.
     */
    private RectF getArcRect(int centerX, int radius) {
        if (arcRect == null) {
            arcRect = new RectF(centerX - radius, centerX - radius, centerX
                    + radius, centerX + radius);
        }

        return arcRect;
    }
}
