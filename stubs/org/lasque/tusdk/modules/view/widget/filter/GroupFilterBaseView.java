package org.lasque.tusdk.modules.view.widget.filter;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Stand-in for TuSDK's filter chooser base: the settings of its bars. No filter engine or filter
 * packages are here, so it offers no filters.
 */
public class GroupFilterBaseView extends RelativeLayout {
    private int groupFilterCellWidth;
    private int filterBarHeight;
    private int groupTableCellLayoutId;
    private int filterTableCellLayoutId;
    private List<String> filterGroup;
    private boolean saveLastFilter;
    private boolean autoSelectGroupDefaultFilter;
    private boolean enableHistory;
    private boolean displaySubtitles;
    private Activity activity;
    private boolean enableNormalFilter;
    private boolean enableOnlineFilter;
    private Class<?> onlineFragmentClazz;

    public GroupFilterBaseView(Context context) {
        super(context);
    }

    public GroupFilterBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGroupFilterCellWidth(int groupFilterCellWidth) {
        this.groupFilterCellWidth = groupFilterCellWidth;
    }

    public void setFilterBarHeight(int filterBarHeight) {
        this.filterBarHeight = filterBarHeight;
    }

    public void setGroupTableCellLayoutId(int groupTableCellLayoutId) {
        this.groupTableCellLayoutId = groupTableCellLayoutId;
    }

    public void setFilterTableCellLayoutId(int filterTableCellLayoutId) {
        this.filterTableCellLayoutId = filterTableCellLayoutId;
    }

    public void setFilterGroup(List<String> filterGroup) {
        this.filterGroup = filterGroup;
    }

    public void setSaveLastFilter(boolean saveLastFilter) {
        this.saveLastFilter = saveLastFilter;
    }

    public void setAutoSelectGroupDefaultFilter(boolean autoSelectGroupDefaultFilter) {
        this.autoSelectGroupDefaultFilter = autoSelectGroupDefaultFilter;
    }

    public void setEnableHistory(boolean enableHistory) {
        this.enableHistory = enableHistory;
    }

    public void setDisplaySubtitles(boolean displaySubtitles) {
        this.displaySubtitles = displaySubtitles;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEnableNormalFilter(boolean enableNormalFilter) {
        this.enableNormalFilter = enableNormalFilter;
    }

    public void setEnableOnlineFilter(boolean enableOnlineFilter) {
        this.enableOnlineFilter = enableOnlineFilter;
    }

    public void setOnlineFragmentClazz(Class<?> onlineFragmentClazz) {
        this.onlineFragmentClazz = onlineFragmentClazz;
    }
}
