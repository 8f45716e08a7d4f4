/*
 * Gives every grid item the same padding on all four sides, fixed in the constructor.
 * ContestWaterfallFragment passes half of its spacing, so neighbouring items end up one full
 * spacing apart.
 */
package cn.dradaria.neoshare.contest;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class WaterfallItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public WaterfallItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
        outRect.top = spacing;
    }

}
