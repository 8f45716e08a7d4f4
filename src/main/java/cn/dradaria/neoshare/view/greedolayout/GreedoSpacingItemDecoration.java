/*
 * Spaces the items of a GreedoLayoutManager list by filling each item's offsets. Every item gets
 * the spacing on its right and bottom, and only items in the first row or at the start of a row
 * also get it on top or left, so the gap between neighbours stays one spacing wide. Row and column
 * membership come from the layout manager's RowCalculator, with positions shifted when the layout
 * is reversed.
 */
package cn.dradaria.neoshare.view.greedolayout;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GreedoSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Pixel spacing used by the no-argument constructor, read at the moment that constructor runs.
     */
    public static int DEFAULT_SPACING = 64;
    private int spacing;

    public GreedoSpacingItemDecoration() {
        this(DEFAULT_SPACING);
    }

    public GreedoSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Row lookup needs the RowCalculator of a GreedoLayoutManager, so any other layout manager
        // is rejected.
        if (!(parent.getLayoutManager() instanceof GreedoLayoutManager)) {
            throw new IllegalArgumentException(String.format("The %s must be used with a %s", GreedoSpacingItemDecoration.class.getSimpleName(), GreedoLayoutManager.class.getSimpleName()));
        }
        
        GreedoLayoutManager layoutManager = (GreedoLayoutManager) parent.getLayoutManager();

        int position = parent.getChildAdapterPosition(view);

        // A view with no adapter position, such as one being removed, keeps outRect as passed in.
        if(position == RecyclerView.NO_POSITION) {
            return;
        }

        // Example with spacing 64: the first item of the first row gets 64 on all four sides,
        // while a middle item of a later row gets 0 top, 0 left, 64 right and 64 bottom.
        outRect.top = 0;
        outRect.bottom = spacing;
        outRect.left = 0;
        outRect.right = spacing;

        if(isFirstRow(position, layoutManager)) {
            outRect.top = spacing;
        }

        if(isFirstColumn(position, layoutManager)) {
            outRect.left = spacing;
        }
    }

    private static boolean isFirstRow(int position, GreedoLayoutManager gLayoutManager) {
        boolean reverseLayout = gLayoutManager.isReverseLayout();
        
        // In reverse layout, position 0 counts as the first row on its own, without asking the row
        // calculator.
        if (reverseLayout && position == 0) {
            return true;
        }
        // Positions after the leading item are shifted by one when the flag is set
        if (reverseLayout && position > 0) {
            position = position - 1;
        }
        return gLayoutManager.getRowCalculator().getRowForPosition(position) == 0;
    }

    private static boolean isFirstColumn(int position, GreedoLayoutManager gLayoutManager) {
        boolean reverseLayout = gLayoutManager.isReverseLayout();
        
        // In reverse layout, position 0 likewise always gets the left spacing.
        if (reverseLayout && position == 0) {
            return true;
        }
        if (reverseLayout && position > 0) {
            position = position - 1;
        }

        RowCalculator rowCalculator = gLayoutManager.getRowCalculator();

        int prevRowIndex = rowCalculator.getRowForPosition(position);

        int firstItemInRow = rowCalculator.getFirstPositionForRow(prevRowIndex);

        // True only for the item that starts its row; for example, if a row begins at position 7,
        // only position 7 gets the left spacing.
        return firstItemInRow == position;
    }
}
