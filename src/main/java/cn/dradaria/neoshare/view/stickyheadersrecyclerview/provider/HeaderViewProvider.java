package cn.dradaria.neoshare.view.stickyheadersrecyclerview.provider;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Hands out the header view of an item, made and laid out for the list. */
public interface HeaderViewProvider {

    View getHeaderView(RecyclerView parent, int position);

    /** Forgets the headers made so far, e.g. after the data changed. */
    void invalidate();
}
