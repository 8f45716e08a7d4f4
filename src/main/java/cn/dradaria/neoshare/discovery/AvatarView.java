/*
 * An ImageView that can draw one small badge bitmap over its bottom-right corner, after the normal
 * image. setBadgeType decodes the badge from resources and asks for a redraw, and onDraw paints
 * the badge whenever one is set.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

public class AvatarView extends ImageView {

    private Bitmap badgeBitmap;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only types 1 and 2 pick a badge. Any other value keeps the badge already set (or none), but
     * still triggers a redraw.
     */
    public final void setBadgeType(int badgeType) {
        if (badgeType == 1) {
            badgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_2);
        } else if (badgeType == 2) {
            badgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.talent_2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeBitmap != null) {
            // Offsetting by the badge's own size puts its bottom-right edge on the view's
            // bottom-right corner, with no scaling.
            canvas.drawBitmap(badgeBitmap, getWidth() - badgeBitmap.getWidth(),
                    getHeight() - badgeBitmap.getHeight(), null);
        }
    }

}
