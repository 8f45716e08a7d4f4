package org.lasque.tusdk.modules.view.widget.filter;

/** Stand-in for TuSDK's filter bar: how its group and filter cells are laid out. */
public interface GroupFilterBarInterface {
    void setGroupFilterCellWidth(int groupFilterCellWidth);

    void setGroupTableCellLayoutId(int groupTableCellLayoutId);

    void setFilterTableCellLayoutId(int filterTableCellLayoutId);
}
