package cn.dradaria.neoshare.view.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;

/** The adapter of {@link StickyHeaderAdapter} under the name some lists use. */
public interface StickyHeadersAdapter<VH extends RecyclerView.ViewHolder> extends StickyHeaderAdapter<VH> {
}
