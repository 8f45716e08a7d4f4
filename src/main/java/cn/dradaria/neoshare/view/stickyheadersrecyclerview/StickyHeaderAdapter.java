/*
 * Contract the sticky header code relies on: a negative getHeaderId means no header, and
 * consecutive positions with equal ids share one header.
 */
package cn.dradaria.neoshare.view.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyHeaderAdapter<VH extends RecyclerView.ViewHolder> {
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup viewGroup);

    void onBindHeaderViewHolder(VH viewHolder, int position);

    int getItemCount();
}
