/*
 * Image view that paints a rank badge over its normal image, flush with the bottom-right corner.
 * setLevel looks up the badge drawable for levels 1 to 10 in a static table, decodes it and
 * schedules a redraw; onDraw paints it unscaled after the superclass draws the image.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class RankAvatarView extends ImageView{

    /**
     * Level-to-drawable table for levels 1 to 10, filled once by the static block and shared by
     * all instances.
     */
    private static SparseIntArray rankIcons = new SparseIntArray(10);

    static {
        rankIcons.put(1, R.drawable.rank_1);
        rankIcons.put(2, R.drawable.rank_2);
        rankIcons.put(3, R.drawable.rank_3);
        rankIcons.put(4, R.drawable.rank_4);
        rankIcons.put(5, R.drawable.rank_5);
        rankIcons.put(6, R.drawable.rank_6);
        rankIcons.put(7, R.drawable.rank_7);
        rankIcons.put(8, R.drawable.rank_8);
        rankIcons.put(9, R.drawable.rank_9);
        rankIcons.put(10, R.drawable.rank_10);
    }


    private Bitmap levelBitmap;

    public RankAvatarView(Context context) {
        super(context);
    }

    public RankAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLevel(int level){
        // Each call decodes a new bitmap that replaces the previous badge.
        levelBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), rankIcons.get(level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (levelBitmap != null) {
            // The badge is drawn at its own size. Example: a 120x120 view with a 30x30 badge
            // places it at (90, 90).
            int left = getWidth() - levelBitmap.getWidth();
            int top = getHeight() - levelBitmap.getHeight();
            canvas.drawBitmap(levelBitmap, left, top, null);
        }
    }
}
