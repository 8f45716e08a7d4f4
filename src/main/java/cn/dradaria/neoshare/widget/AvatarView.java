/*
 * Draws a small badge bitmap in the bottom-right corner over an ImageView, chosen by level. The
 * two badge bitmaps are decoded on demand and held in static weak references shared by every
 * instance, so views reuse one decoded copy while any view still holds it strongly in
 * currentBitmap.
 */
package cn.dradaria.neoshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.lang.ref.WeakReference;

@Instrumented
public class AvatarView extends ImageView {

    /**
     * Static, so all AvatarViews share these; the weak reference lets a bitmap be collected once
     * no view keeps it.
     */
    private static WeakReference<Bitmap> level1Cache;
    private static WeakReference<Bitmap> level2Cache;
    private Bitmap currentBitmap;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Level 1 and 2 pick a badge, any other value removes it; invalidate triggers a redraw with
     * the new choice.
     */
    public void setLevel(int level) {
        if (level == 1) {
            currentBitmap = getBitmap1();
        } else if (level == 2) {
            currentBitmap = getBitmap2();
        } else {
            currentBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentBitmap != null) {
            // Offsets by the bitmap's own size so its right and bottom edges meet the view's.
            canvas.drawBitmap(currentBitmap, getWidth() - currentBitmap.getWidth(), getHeight() - currentBitmap.getHeight(), null);
        }
    }

    /**
     * Reuses the cached bitmap if not yet collected, otherwise decodes the resource again and
     * replaces the reference.
     */
    private Bitmap getBitmap1() {
        Bitmap bitmap = null;
        WeakReference<Bitmap> cache = level1Cache;
        if (cache != null) {
            bitmap = cache.get();
        }
        if (bitmap == null) {
            bitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.v_3);
            level1Cache = new WeakReference<>(bitmap);
        }

        return bitmap;
    }

    private Bitmap getBitmap2() {
        Bitmap bitmap = null;
        WeakReference<Bitmap> cache = level2Cache;
        if (cache != null) {
            bitmap = cache.get();
        }
        if (bitmap == null) {
            bitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.talent_2);
            level2Cache = new WeakReference<>(bitmap);
        }

        return bitmap;
    }

}
