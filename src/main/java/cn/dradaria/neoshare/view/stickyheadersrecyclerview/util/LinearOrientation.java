package cn.dradaria.neoshare.view.stickyheadersrecyclerview.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** The orientation of a list laid out by a LinearLayoutManager; any other runs vertically. */
public class LinearOrientation implements OrientationProvider {

    @Override
    public int getOrientation(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        return manager instanceof LinearLayoutManager ? ((LinearLayoutManager) manager).getOrientation()
                : LinearLayoutManager.VERTICAL;
    }
}
