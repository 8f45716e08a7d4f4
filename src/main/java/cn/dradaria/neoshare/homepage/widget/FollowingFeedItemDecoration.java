/*
 * Adds spacing around the items of a two-column staggered grid whose adapter is a
 * CommonRcvAdapter. Each outer edge gets double the half spacing, so the outer margins and the
 * middle gutter come out equal.
 */
package cn.dradaria.neoshare.homepage.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

public class FollowingFeedItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * we use a value is to half of the grid divider spacing;
     */
    private int halfSpacing;


    public FollowingFeedItemDecoration(int gridDividerSpacing) {
        // Integer division drops an odd remainder. A spacing of 15 gives 7, so the edges and the
        // middle gutter become 14.
        this.halfSpacing = gridDividerSpacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int adapterPosition = parent.getChildAdapterPosition(view);
        // The cast throws ClassCastException unless the list's adapter is a CommonRcvAdapter.
        CommonRcvAdapter adapter = (CommonRcvAdapter) parent.getAdapter();
        boolean isHeader = adapter.isHeaderPosition(adapterPosition);
        boolean isFooter = adapter.isFooterPosition(adapterPosition);

        if (view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            int position = params.getSpanIndex();

            // Headers, footers and items without staggered layout params keep zero offsets.
            if (isHeader || isFooter) {
                return;
            }

            // Every span other than 0 takes the right-column values, so this assumes two spans.
            // With a spacing of 20, the left item gets 20 left and 10 right, and the right item
            // gets 10 left and 20 right, which leaves a 20 gutter between them.
            if (position == 0) { // we are the first position in the row.
                outRect.left = halfSpacing * 2;
                outRect.right = halfSpacing;
            } else {
                outRect.left = halfSpacing;
                outRect.right = halfSpacing * 2;
            }
            outRect.bottom = halfSpacing * 2;
        }
    }
}
