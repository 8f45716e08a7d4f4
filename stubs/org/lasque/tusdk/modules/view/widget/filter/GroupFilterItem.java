package org.lasque.tusdk.modules.view.widget.filter;

/** Stand-in for TuSDK's item of a filter bar: a filter (by its code) or another kind of entry. */
public class GroupFilterItem {
    public enum GroupFilterItemType {
        TypeFilter, TypeGroup, TypeHistory, TypeOnline
    }

    public GroupFilterItemType type;
    private String filterCode;

    public String getFilterCode() {
        return filterCode;
    }
}
