/*
 * Adds horizontal gaps to the items of a staggered grid, skipping header and footer rows. A
 * column-0 item gets the full space on its left and half on its right; every other column gets the
 * mirror. Example: space 20 gives 20|10 and 10|20, so the inner gap is 10 + 10 = 20, matching the
 * outer edges. An odd space loses one to integer division: 15 gives halfSpacing 7, so the edges
 * get 14.
 */
package cn.dradaria.neoshare.view.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * 瀑布流item间隔类
 */

public class RecommendFeedItemDecoration extends RecyclerView.ItemDecoration {

    private int halfSpacing;

    public RecommendFeedItemDecoration(int space) {
        halfSpacing = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Requires the parent adapter to be HeaderAndFooterRecyclerViewAdapter, as
        // NeoRecyclerView.setAdapter installs; another adapter type causes a ClassCastException.
        boolean isHead = ((HeaderAndFooterRecyclerViewAdapter) parent.getAdapter()).isHeader(position);
        boolean isEnd = ((HeaderAndFooterRecyclerViewAdapter) parent.getAdapter()).isFooter(position);
        // Requires a StaggeredGridLayoutManager, whose layout params carry the span index.
        StaggeredGridLayoutManager.LayoutParams manager = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
        int column = manager.getSpanIndex();

        // Header and footer rows keep zero offsets, and top and bottom are never set for any item.
        if (!isHead && !isEnd) {
            if (column == 0) {
                outRect.left = halfSpacing * 2;
                outRect.right = halfSpacing;
            } else {
                outRect.left = halfSpacing;
                outRect.right = halfSpacing * 2;
            }

        }
    }
}
