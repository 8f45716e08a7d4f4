package cn.dradaria.neoshare.view.stickyheadersrecyclerview.rendering;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.dradaria.neoshare.view.stickyheadersrecyclerview.util.OrientationProvider;

/** Draws a header at its place over the list, clipped to the list's padding. */
public class HeaderRenderer {

    private final OrientationProvider orientation;

    public HeaderRenderer(OrientationProvider orientation) {
        this.orientation = orientation;
    }

    public void renderHeader(RecyclerView recyclerView, Canvas canvas, View header, Rect offset) {
        canvas.save();
        if (recyclerView.getClipToPadding()) {
            if (orientation.getOrientation(recyclerView) == LinearLayoutManager.VERTICAL) {
                canvas.clipRect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                        recyclerView.getWidth() - recyclerView.getPaddingRight(), recyclerView.getHeight());
            } else {
                canvas.clipRect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                        recyclerView.getWidth(), recyclerView.getHeight() - recyclerView.getPaddingBottom());
            }
        }
        canvas.translate(offset.left, offset.top);
        header.draw(canvas);
        canvas.restore();
    }
}
