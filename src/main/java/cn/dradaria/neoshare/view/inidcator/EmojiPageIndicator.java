package cn.dradaria.neoshare.view.inidcator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The dots under the smiley pages of one group: one dot a page, the current one filled. */
public class EmojiPageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public EmojiPageIndicator(Context context) {
        this(context, null);
    }

    public EmojiPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A new group with its number of pages, starting at the given page. */
    public void updateTab(int page, int pageCount) {
        this.pageCount = Math.max(pageCount, 0);
        setCurrentPage(page);
    }

    public void setCurrentPage(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 1) {
            return;
        }
        float radius = 3 * getResources().getDisplayMetrics().density;
        float gap = radius * 4;
        float start = (getWidth() - gap * (pageCount - 1)) / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(start + gap * i, getHeight() / 2f, radius, paint);
        }
    }
}
