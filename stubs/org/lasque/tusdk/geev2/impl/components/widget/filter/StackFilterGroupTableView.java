package org.lasque.tusdk.geev2.impl.components.widget.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBarInterface;

/** Stand-in for TuSDK geev2's table of filter groups; no filter packages are here, so it lists none. */
public class StackFilterGroupTableView extends LinearLayout {
    private int groupFilterCellWidth;
    private int filterCellWidth;
    private int groupTableCellLayoutId;
    private int filterTableCellLayoutId;
    private boolean displaySelectionIcon;
    private GroupFilterBarInterface groupDelegate;

    public StackFilterGroupTableView(Context context) {
        super(context);
    }

    public StackFilterGroupTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGroupFilterCellWidth(int groupFilterCellWidth) {
        this.groupFilterCellWidth = groupFilterCellWidth;
    }

    public void setFilterCellWidth(int filterCellWidth) {
        this.filterCellWidth = filterCellWidth;
    }

    public void setGroupTableCellLayoutId(int groupTableCellLayoutId) {
        this.groupTableCellLayoutId = groupTableCellLayoutId;
    }

    public void setFilterTableCellLayoutId(int filterTableCellLayoutId) {
        this.filterTableCellLayoutId = filterTableCellLayoutId;
    }

    public void setDisplaySelectionIcon(boolean displaySelectionIcon) {
        this.displaySelectionIcon = displaySelectionIcon;
    }

    public void setGroupDelegate(GroupFilterBarInterface groupDelegate) {
        this.groupDelegate = groupDelegate;
    }

    public void reloadData() {
        removeAllViews();
    }
}
