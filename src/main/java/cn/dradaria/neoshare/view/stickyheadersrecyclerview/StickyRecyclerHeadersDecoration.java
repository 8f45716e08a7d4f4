/*
 * RecyclerView decoration that leaves room before the first item of each header group and paints
 * the headers over the list. getItemOffsets reserves the header's size plus its insets at
 * positions where HeaderPositioner says a group starts. onDrawOver then asks the positioner which
 * visible children need a header and where, gets the view from the HeaderViewProvider and hands it
 * to the HeaderRenderer. The constructor chain shares one OrientationProvider and one
 * HeaderViewProvider among the renderer, provider and positioner, so all of them agree on
 * orientation and header views.
 */
package cn.dradaria.neoshare.view.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import cn.dradaria.neoshare.view.stickyheadersrecyclerview.calculation.ItemBounds;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.provider.CachingHeaderViewProvider;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.provider.HeaderViewProvider;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.rendering.HeaderRenderer;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.util.LinearOrientation;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.util.OrientationProvider;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {
    private StickyHeaderAdapter adapter;
    private HeaderRenderer headerRenderer;
    private HeaderViewProvider headerViewProvider;
    private HeaderPositioner positioner;
    private OrientationProvider orientation;
    private SparseArray<Rect> headerRects = new SparseArray<Rect>();

    public StickyRecyclerHeadersDecoration(StickyHeaderAdapter adapter) {
        this(adapter, new LinearOrientation());
    }

    private StickyRecyclerHeadersDecoration(StickyHeaderAdapter adapter, OrientationProvider orientationProvider) {
        this(
                adapter,
                orientationProvider,
                new HeaderRenderer(orientationProvider),
                new CachingHeaderViewProvider(adapter, orientationProvider)
        );
    }

    private StickyRecyclerHeadersDecoration(StickyHeaderAdapter adapter, OrientationProvider orientationProvider, HeaderRenderer headerRenderer, HeaderViewProvider headerViewProvider) {
        this(
                adapter,
                headerRenderer,
                orientationProvider,
                headerViewProvider,
                new HeaderPositioner(adapter, headerViewProvider, orientationProvider)
        );
    }

    private StickyRecyclerHeadersDecoration(StickyHeaderAdapter adapter, HeaderRenderer headerRenderer,
                                            OrientationProvider orientationProvider, HeaderViewProvider headerViewProvider,
                                            HeaderPositioner positioner) {
        this.adapter = adapter;
        this.headerRenderer = headerRenderer;
        this.orientation = orientationProvider;
        this.headerViewProvider = headerViewProvider;
        this.positioner = positioner;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Only group starts get space. For example, a 40px header with insets of 4 and 4 gives a
        // top offset of 48 in a vertical list.
        if (positioner.hasHeader(position)) {
            View header = getHeaderView(parent, position);
            setHeaderOffsets(outRect, header, orientation.getOrientation(parent));
        }
    }

    private void setHeaderOffsets(Rect outRect, View header, int orientation) {
        Rect headerMargins = ItemBounds.getBounds(header);

        if (orientation == LinearLayoutManager.VERTICAL) {
            int available = headerMargins.top + header.getHeight() + headerMargins.bottom;
            outRect.top = available;
        } else {
            int available = headerMargins.left + header.getWidth() + headerMargins.right;
            outRect.left = available;
        }
    }

    /**
     * Nothing is drawn under the items; headers are painted in onDrawOver so they cover the
     * content.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // headerRects is cleared on each pass, then holds the bounds drawn in this frame, keyed by
        // adapter position.
        headerRects.clear();

        // Empty lists draw nothing.
        if (parent.getChildCount() <= 0 || adapter.getItemCount() <= 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // A child gets a header when it sits at the start edge and carries the sticky one, or
            // when it starts a group. Children without an adapter position are skipped.
            boolean hasStickyHeader = positioner.isHeaderDrawnFor(child, orientation.getOrientation(parent), position);
            if (hasStickyHeader || positioner.hasHeader(position)) {
                View header = headerViewProvider.getHeaderView(parent, position);
                Rect bounds = positioner.getHeaderBounds(parent, header, child, hasStickyHeader);
                headerRenderer.renderHeader(parent, c, header, bounds);
                headerRects.put(position, bounds);
            }
        }
    }

    public View getHeaderView(RecyclerView parent, int position) {
        return headerViewProvider.getHeaderView(parent, position);
    }

    public void invalidateHeaders() {
        headerViewProvider.invalidate();
    }

}
