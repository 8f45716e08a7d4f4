/*
 * Frame layout that draws a marker dot over its children: a red filled circle inside a light
 * outlined ring, both at one fixed point. Every constructor runs initPaints, which works out the
 * centre from dimension resources and sets up both paints. dispatchDraw draws the circles after
 * the children, so the dot stays on top.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

public class TimeLineFrameLayout extends FrameLayout{

	private Paint fillPaint;

	private Paint strokePaint;
	
	private int centerX;

	private int centerY;

	/**
	 * Static, so the stroke width is read once from the application resources when the class
	 * loads, not per view.
	 */
	private final static int strokeWidth = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_6);;

	public TimeLineFrameLayout(Context context) {
		super(context);
		initPaints();
	}

	public TimeLineFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public TimeLineFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints(){
		centerX = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_81);
		
        // 用于计算y
        Paint textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint
                .setTextSize(XApplication.getXResource().getDimension(R.dimen.nom_text_size));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        LogUtil2.logErrorTag("timeline", "-----textHeight: "+fontMetrics.ascent);
        // Font ascent is negative, so subtracting half of it moves the centre down by half the
        // text's ascent below the dimen_48 offset; e.g. offset 48 px and ascent -30 give centerY
        // 48 + 15 = 63.
        centerY= XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_48) - (int)(fontMetrics.ascent/2);
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(XApplication.getXResource().getColor(R.color.dd191d));
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(XApplication.getXResource().getColor(R.color.f6f6f6));
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Add circle
		canvas.drawCircle(centerX, centerY, 13.0f, fillPaint);
		// Same centre and 13 px radius as the fill. The ring is drawn second and centred on the
		// radius, so half its width covers the fill's edge and half lies outside it.
		canvas.drawCircle(centerX, centerY, 13.0f, strokePaint);
	}
}
