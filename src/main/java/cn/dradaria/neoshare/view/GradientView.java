/*
 * Draws one line of text with a bright band that sweeps across it endlessly. A repeating
 * ValueAnimator moves offsetX from 90 to 870 over 2500 ms. Each update builds a new LinearGradient
 * whose band ends at offsetX and posts a redraw. onDraw applies that shader to text centred in the
 * measured width, with text, size and colours read from the GradientView styleable.
 */
package cn.dradaria.neoshare.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.AppLog;

public class GradientView extends View {

	private float offsetX = 0;
	private Shader gradient;
	private int viewWidth;
	private String text;
	private int textSize;
	private Paint paint;
	private ValueAnimator animator;
	int baseColor;
	int highlightColor;


	private ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public final void onAnimationUpdate(ValueAnimator animation) {
			offsetX = Float.parseFloat(animation.getAnimatedValue().toString());
			// The gradient spans the 330 pixels before offsetX, with the highlight colour only in
			// its middle stops; CLAMP extends the base colour past both ends, so text outside the
			// span keeps the base colour.
			gradient = new LinearGradient(offsetX - 330, 0, offsetX, 0,
					new int[] { baseColor, baseColor, baseColor,
							highlightColor, highlightColor, baseColor,
							baseColor, baseColor }, null, Shader.TileMode.CLAMP);

			postInvalidate();
		}
	};

	public GradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GradientView);
		// The styled text is prefixed with "<"; size defaults to 40 pixels and the colours to gray
		// and white.
		text = "<" + ta.getString(0);
		textSize = (int) ta.getDimension(1, 40);
		baseColor = ta.getColor(2, Color.GRAY);
		highlightColor = ta.getColor(3, Color.WHITE);
		ta.recycle();
		animator = ValueAnimator.ofFloat(90, 870);
		animator.setDuration(2500);
		animator.addUpdateListener(listener);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.start();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(highlightColor);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		setFocusable(true);
	}

	public GradientView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setShader(gradient);
		// Text is centred horizontally on a fixed baseline of 120 pixels; gradient is null until
		// the first animator update, so the first frames use the plain paint colour.
		canvas.drawText(text, viewWidth / 2, 120, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the width offered by the parent, not the measured width, as the basis for centring
		// the text.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AppLog.debug("zpy", "onAttachedToWindow");
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the listener stops updates from reaching this view; the animator itself is not
		// cancelled here.
		if (animator != null) {
			animator.removeUpdateListener(listener);
		}
		super.onDetachedFromWindow();
		AppLog.debug("zpy", "onDetachedFromWindow");
	}

}
