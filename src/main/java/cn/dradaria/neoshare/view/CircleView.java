/*
 * Image view that can draw its image shrunk inside a filled white circle, leaving a white ring of
 * borderWidth, and can overlay a badge bitmap in the bottom-right corner. initAttributes reads the
 * clip flag, border width and badge type from attributes. setLevel picks the badge from the level
 * bits and badgeType, and onDraw paints the circle, the image and the badge in that order.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CircleView extends ImageView {

    private Paint circlePaint;
    private boolean clipCircle = false;
    private int borderWidth = 0;

    //bit0为V， bit1为达人
    private int level = 0;
    /**
     * Selects one of three badge images, 0 to 2. Any other value leaves badgeBitmap as it was.
     */
    private int badgeType = 0;
    private boolean showBadge = false;
    private Bitmap badgeBitmap;

    private Resources resources;

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resources = context.getResources();
        initAttributes(attrs, context);
    }

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(attrs, context);
    }

    private void initAttributes(AttributeSet attrs, Context context) {
        // Values are read by index in the styleable's order: 0 is the clip flag, 1 is the border
        // width in pixels and 2 is the badge type.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        clipCircle = attributes.getBoolean(0, false);
        borderWidth = attributes.getDimensionPixelSize(1, 0);
        badgeType = attributes.getInteger(2, 0);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        int color = XApplication.getXResource().getColor(R.color.white);
        circlePaint.setColor(color);
    }

    public void setLevel(int level) {
        this.level = level;
        loadBadge();
    }

    private void loadBadge() {
        // When both bits are set the V badge wins: level 3 shows V, while level 2 shows the talent
        // badge.
        boolean isV = (level & 1) != 0;
        boolean isTalent = (level & 0x2) != 0;
        showBadge = isV || isTalent;
        // With neither bit set, showBadge is false, and any earlier bitmap is kept but not drawn.
        if (isV) {
            switch (badgeType) {
                case 0:
                    badgeBitmap = BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.v_1);
                    break;
                case 1:
                    badgeBitmap = BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.v_2);
                    break;
                case 2:
                    badgeBitmap = BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.v_3);
                    break;
            }
        } else if (isTalent) {
            switch (badgeType) {
                case 0:
                    badgeBitmap = BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.talent_1);
                    break;
                case 1:
                    badgeBitmap = BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.talent_2);
                    break;
                case 2:
                    badgeBitmap = BitmapFactoryInstrumentation.decodeResource(resources, R.drawable.talent_3);
                    break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipCircle) {
            // Centre and radius both come from the width, so on a non-square view the circle is
            // sized to the width.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, canvas.getWidth() / 2, circlePaint);
            // Shrinks the image by twice the border. For example, a width of 200 with a border of
            // 10 gives 1 - 20/200 = 0.9, so the image is 180 px wide and a 10 px white ring is
            // left.
            float scaleSize = 1.0f - (2.0f * borderWidth) / (canvas.getWidth() * 1.0f);

            // Save and restore limit the scaling to the image, so the badge below is drawn at full
            // size.
            canvas.save();
            canvas.scale(scaleSize, scaleSize, canvas.getWidth() / 2, canvas.getWidth() / 2);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
        // The badge is drawn only when it is narrower than the canvas, and it is aligned to the
        // bottom-right corner.
        if (showBadge && (canvas.getWidth() > badgeBitmap.getWidth())) {
            canvas.drawBitmap(badgeBitmap, canvas.getWidth() - badgeBitmap.getWidth(), canvas.getHeight() - badgeBitmap.getHeight(), null);
        }
    }
}
