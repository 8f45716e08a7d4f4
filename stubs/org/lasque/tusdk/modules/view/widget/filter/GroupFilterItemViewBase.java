package org.lasque.tusdk.modules.view.widget.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.task.FilterTaskInterface;

/** Stand-in for TuSDK's filter cell base: its bar's use, selection mark, thumbnail task and width. */
public class GroupFilterItemViewBase extends LinearLayout implements GroupFilterItemViewInterface {
    private GroupFilterAction action;
    private boolean displaySelectionIcon;
    private FilterTaskInterface filterTask;

    public GroupFilterItemViewBase(Context context) {
        super(context);
    }

    public GroupFilterItemViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAction(GroupFilterAction action) {
        this.action = action;
    }

    public void setDisplaySelectionIcon(boolean displaySelectionIcon) {
        this.displaySelectionIcon = displaySelectionIcon;
    }

    public void setFilterTask(FilterTaskInterface filterTask) {
        this.filterTask = filterTask;
    }

    public void setWidth(int width) {
        setMinimumWidth(width);
    }

    public void onCellSelected(int position) {
        setSelected(true);
    }

    public void onCellDeselected() {
        setSelected(false);
    }
}
