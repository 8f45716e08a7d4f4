package cn.dradaria.neoshare.view.stickyheadersrecyclerview.util;

import android.support.v7.widget.RecyclerView;

/** Which way a list runs: LinearLayoutManager.VERTICAL or HORIZONTAL. */
public interface OrientationProvider {
    int getOrientation(RecyclerView recyclerView);
}
