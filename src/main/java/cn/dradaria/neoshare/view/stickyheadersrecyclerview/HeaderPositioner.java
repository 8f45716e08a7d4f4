/*
 * Decides which adapter positions start a header group and where each header is drawn in a
 * RecyclerView. The header of the group at the start edge sticks there until the next group's
 * header pushes it out. Group membership comes from StickyHeaderAdapter ids, header views come
 * from the HeaderViewProvider and are compared by identity, and spacing uses each view's
 * ItemBounds values. The same logic serves vertical and horizontal lists, swapping top for left
 * and height for width.
 */
package cn.dradaria.neoshare.view.stickyheadersrecyclerview;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.neoshare.view.stickyheadersrecyclerview.calculation.ItemBounds;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.provider.HeaderViewProvider;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.util.OrientationProvider;

public class HeaderPositioner {
   private StickyHeaderAdapter adapter;
    private HeaderViewProvider headerViewProvider;
    private OrientationProvider orientation;

    public HeaderPositioner(StickyHeaderAdapter adapter, HeaderViewProvider headerViewProvider, OrientationProvider orientation) {
        this.adapter = adapter;
        this.headerViewProvider = headerViewProvider;
        this.orientation = orientation;
    }

    /**
     * A child gets the sticky header when its leading edge is at or before its ItemBounds top (or
     * left) value, that is, when it has scrolled to the start. Positions with a negative header id
     * never get one.
     */
    public boolean isHeaderDrawnFor(View view, int orientation, int position) {
        boolean needsHeader;
        if (orientation == LinearLayoutManager.VERTICAL) {
            needsHeader = view.getTop() > ItemBounds.getBounds(view).top ? false : true;
        } else {
            needsHeader = view.getLeft() > ItemBounds.getBounds(view).left ? false : true;
        }
        return adapter.getHeaderId(position) < 0 ? false : needsHeader;
    }

    /**
     * A position starts a group when its id is non-negative and differs from the previous
     * position's id. For example, ids 5, 5, 7 give headers at positions 0 and 2, and ids -1, 3
     * give one at 1. Out-of-range positions have no header.
     */
    public boolean hasHeader(int position) {
        if (isOutOfBounds(position)) {
            return false;
        }

        long headerId = adapter.getHeaderId(position);
        if (headerId < 0) {
            return false;
        }
        if (position == 0) {
            return true;
        }
        long previousHeaderId = adapter.getHeaderId(position - 1);
        return headerId != previousHeaderId;
    }

    private boolean isOutOfBounds(int position) {
        return position < 0 || position >= adapter.getItemCount();
    }

    /**
     * Computes where the header rests next to firstView. Only the sticky header (firstHeader) is
     * checked for being pushed by the following group's header.
     */
    public Rect getHeaderBounds(RecyclerView recyclerView, View header, View firstView, boolean firstHeader) {
        int orientation = this.orientation.getOrientation(recyclerView);
        Rect bounds = calculateHeaderBounds(recyclerView, header, firstView, orientation);

        if (firstHeader && isHeaderPushedByNext(recyclerView, header)) {
            View next = findChildAfterHeader(recyclerView, header);
            View nextHeader = this.headerViewProvider.getHeaderView(recyclerView, recyclerView.getChildAdapterPosition(next));
            int orientation2 = this.orientation.getOrientation(recyclerView);
            offsetPushedHeader(recyclerView, orientation2, bounds, header, next, nextHeader);
        }
        return bounds;
    }

    private Rect calculateHeaderBounds(RecyclerView parent, View header, View firstView, int orientation) {
        Rect bounds = ItemBounds.getBounds(header);

        int left, top;
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = firstView.getLeft() + bounds.left;
            // Takes the later of two positions: just before the child, or at the padded start.
            // With a header 40 high and zero insets, a child at top 50 puts the header at 10. A
            // child scrolled to -100 gives max(-140, 0) = 0, so the header sticks.
            top = Math.max(firstView.getTop() - header.getHeight() - bounds.bottom, getTopPadding(parent) + bounds.top);
        } else {
            left = Math.max(firstView.getLeft() - header.getWidth() - bounds.right, getLeftPadding(parent) + bounds.left);
            top = firstView.getTop() + bounds.top;
        }

        return new Rect(left, top, left + header.getWidth(), top + header.getHeight());
    }

    /**
     * True when the first child outside this header's group starts a new group, and that group's
     * header edge would overlap the current header's trailing edge plus insets and padding.
     */
    private boolean isHeaderPushedByNext(RecyclerView parent, View header) {
        View nextView = findChildAfterHeader(parent, header);
        int position = parent.getChildAdapterPosition(nextView);

        if (position == RecyclerView.NO_POSITION || position <= 0 || !hasHeader(position)) {
            return false;
        }

        View nextHeader = this.headerViewProvider.getHeaderView(parent, position);
        Rect prevMargins = ItemBounds.getBounds(nextHeader);
        Rect nextMargins = ItemBounds.getBounds(header);

        if (orientation.getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            int topOfHeader = nextView.getTop() - prevMargins.bottom - nextHeader.getHeight() - prevMargins.top;
            int bottomOfPrevious = header.getBottom() + nextMargins.bottom + nextMargins.top + parent.getPaddingTop();
            return topOfHeader < bottomOfPrevious;
        } else {
            int leftOfHeader = nextView.getLeft() - prevMargins.right - nextHeader.getWidth() - prevMargins.left;
            int rightOfPrevious = header.getRight() + nextMargins.right + nextMargins.left + parent.getPaddingLeft();
            return leftOfHeader < rightOfPrevious;
        }
    }

    /**
     * Shifts only the top (or left) of bounds by a negative distance, sliding the header out.
     * Example with zero padding and insets: next child top 60 and both headers 40 high give 60 -
     * 40 - 40 = -20, so the header moves up 20px.
     */
    private void offsetPushedHeader(RecyclerView parent, int orientation, Rect bounds, View header, View nextView, View nextHeader) {
        Rect prevMargins = ItemBounds.getBounds(nextHeader);
        Rect nextMargins = ItemBounds.getBounds(header);

        if (orientation == LinearLayoutManager.VERTICAL) {
            int paddingTop = getTopPadding(parent);
            int topMargin = paddingTop + nextMargins.top;
            int totalTopMargin = topMargin + nextMargins.bottom;
            int topDistance = nextView.getTop() - nextHeader.getHeight() - prevMargins.bottom - prevMargins.top - header.getHeight() - totalTopMargin;
            if (topDistance < totalTopMargin) {
                bounds.top += topDistance;
            }
        } else {
            int paddingLeft = getLeftPadding(parent);
            int leftMargin = paddingLeft + nextMargins.left;
            int leftrMargin = leftMargin + nextMargins.right;
            int leftDistance = nextView.getLeft() - nextHeader.getWidth() - prevMargins.right - prevMargins.left - header.getWidth() - leftrMargin;
            if (leftDistance < leftrMargin) {
                bounds.left += leftDistance;
            }
        }
    }

    /**
     * Walks children in layout order and returns the first one outside the header's group, or null
     * when every child is inside it.
     */
    private View findChildAfterHeader(RecyclerView parent, View header) {
        View last = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            last = parent.getChildAt(i);
            if (!isChildInHeaderGroup(parent, last, header, orientation.getOrientation(parent))) {
                return last;
            }
        }
        return null;
    }

    /**
     * A child belongs to the group when the provider returns the very same header view for it and
     * the child starts no further than the header's trailing edge plus insets. Children without an
     * adapter position are never in the group.
     */
    private boolean isChildInHeaderGroup(RecyclerView parent, View child, View testHeader, int orientation) {
        RecyclerView.LayoutParams childParams = (RecyclerView.LayoutParams) child.getLayoutParams();
        Rect testMargins = ItemBounds.getBounds(testHeader);

        int position = parent.getChildAdapterPosition(child);
        if (position != RecyclerView.NO_POSITION) {
            View currentHeader = headerViewProvider.getHeaderView(parent, position);
            if (currentHeader != testHeader) {
                return false;
            }

            if (orientation == LinearLayoutManager.VERTICAL) {
                int testDistance = testHeader.getBottom() + testMargins.bottom + testMargins.top;
                int childStart = child.getTop() - childParams.topMargin;
                int childDistanceFromHeaderTop = childStart - testDistance;
                if (childDistanceFromHeaderTop > 0) {
                    return false;
                }
            } else {
                int testDistance = testHeader.getRight() + testMargins.right + testMargins.left;
                int childStart = child.getLeft() - childParams.leftMargin;
                int childDistanceFromHeaderLeft = childStart - testDistance;
                if (childDistanceFromHeaderLeft > 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Padding counts only when the layout manager clips to padding, and a layout manager must be
     * set.
     */
    private int getTopPadding(RecyclerView parent) {
        int paddingTop = 0;
        if (parent.getLayoutManager().getClipToPadding()) {
            paddingTop = parent.getPaddingTop();
        }
        return paddingTop;
    }

    private int getLeftPadding(RecyclerView parent) {
        int paddingLeft = 0;
        if (parent.getLayoutManager().getClipToPadding()) {
            paddingLeft = parent.getPaddingLeft();
        }
        return paddingLeft;
    }
}
