package cn.dradaria.neoshare.view.greedolayout;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import cn.dradaria.neoshare.view.greedolayout.sizing.GreedoFooterHost;

/**
 * Lays photos out in rows of the full width, each row as tall as its photos' aspect ratios allow
 * (at most the maximum row height), scrolling vertically. With header/footer on, the adapter's last
 * position is its loading footer, laid out as a row of its own at the height it measures.
 */
public class GreedoLayoutManager extends RecyclerView.LayoutManager {
    private static final int DEFAULT_MAX_ROW_HEIGHT = 600;

    private final RowCalculator rowCalculator;
    private int maxRowHeight = DEFAULT_MAX_ROW_HEIGHT;
    private boolean hasHeaderFooter;
    private int scrollOffset;
    private int footerHeight;
    private int[] rowTops = new int[0];

    public GreedoLayoutManager(GreedoFooterHost host) {
        rowCalculator = new RowCalculator(host);
    }

    public void setHasHeaderFooter(boolean hasHeaderFooter) {
        this.hasHeaderFooter = hasHeaderFooter;
        requestLayout();
    }

    public void setMaxRowHeight(int maxRowHeight) {
        this.maxRowHeight = maxRowHeight;
        requestLayout();
    }

    /** Rows are always laid from the top down. */
    public boolean isReverseLayout() {
        return false;
    }

    public RowCalculator getRowCalculator() {
        return rowCalculator;
    }

    public GreedoItemSize getSizeForPosition(int position) {
        if (position >= rowCalculator.getItemCount()) {
            calculateRows(getItemCount());
        }
        return rowCalculator.getSizeForPosition(position);
    }

    public int findFirstVisibleItemPosition() {
        int first = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getDecoratedBottom(child) > getPaddingTop() && getDecoratedTop(child) < getHeight() - getPaddingBottom()) {
                int position = getPosition(child);
                if (first == RecyclerView.NO_POSITION || position < first) {
                    first = position;
                }
            }
        }
        return first;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            rowCalculator.calculate(0, getContentWidth(), maxRowHeight, hasHeaderFooter);
            rowTops = new int[0];
            scrollOffset = 0;
            return;
        }
        calculateRows(state.getItemCount());
        scrollOffset = Math.max(0, Math.min(scrollOffset, getMaxScrollOffset()));
        fill(recycler);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int newOffset = Math.max(0, Math.min(scrollOffset + dy, getMaxScrollOffset()));
        int consumed = newOffset - scrollOffset;
        scrollOffset = newOffset;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        if (position >= 0 && position < rowCalculator.getItemCount()) {
            scrollOffset = rowTops[rowCalculator.getRowForPosition(position)];
            requestLayout();
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getVisibleHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getContentHeight();
    }

    private void calculateRows(int itemCount) {
        rowCalculator.calculate(itemCount, getContentWidth(), maxRowHeight, hasHeaderFooter);
        int rows = rowCalculator.getRowCount();
        rowTops = new int[rows];
        int top = 0;
        for (int row = 0; row < rows; row++) {
            rowTops[row] = top;
            top += rowCalculator.getRowHeight(row);
        }
    }

    private int getContentWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private int getVisibleHeight() {
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private int getContentHeight() {
        int rows = rowTops.length;
        if (rows == 0) {
            return 0;
        }
        int last = rows - 1;
        boolean footerRow = rowCalculator.isFooter(rowCalculator.getFirstPositionForRow(last));
        return rowTops[last] + (footerRow ? footerHeight : rowCalculator.getRowHeight(last));
    }

    private int getMaxScrollOffset() {
        return Math.max(0, getContentHeight() - getVisibleHeight());
    }

    /** Lays out the rows that meet the visible area at the current scroll offset. */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int visibleBottom = scrollOffset + getVisibleHeight();
        int itemCount = rowCalculator.getItemCount();
        Rect insets = new Rect();
        for (int row = 0; row < rowTops.length && rowTops[row] < visibleBottom; row++) {
            int first = rowCalculator.getFirstPositionForRow(row);
            boolean footerRow = rowCalculator.isFooter(first);
            int rowHeight = footerRow ? footerHeight : rowCalculator.getRowHeight(row);
            if (rowTops[row] + rowHeight <= scrollOffset && !footerRow) {
                continue;
            }
            int top = getPaddingTop() + rowTops[row] - scrollOffset;
            int left = getPaddingLeft();
            for (int position = first; position < itemCount && rowCalculator.getRowForPosition(position) == row; position++) {
                View view = recycler.getViewForPosition(position);
                addView(view);
                calculateItemDecorationsForChild(view, insets);
                GreedoItemSize size = rowCalculator.getSizeForPosition(position);
                int horizontalInsets = insets.left + insets.right;
                int verticalInsets = insets.top + insets.bottom;
                int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, size.getWidth() - horizontalInsets), View.MeasureSpec.EXACTLY);
                if (footerRow) {
                    view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    footerHeight = view.getMeasuredHeight() + verticalInsets;
                    layoutDecorated(view, left, top, left + size.getWidth(), top + footerHeight);
                } else {
                    view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(Math.max(0, size.getHeight() - verticalInsets), View.MeasureSpec.EXACTLY));
                    layoutDecorated(view, left, top, left + size.getWidth(), top + size.getHeight());
                }
                left += size.getWidth();
            }
        }
        List<RecyclerView.ViewHolder> scrap = recycler.getScrapList();
        for (int i = scrap.size() - 1; i >= 0; i--) {
            recycler.recycleView(scrap.get(i).itemView);
        }
    }
}
