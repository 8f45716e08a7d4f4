package org.lasque.tusdk.geev2.impl.components.filter;

/** Stand-in for TuSDK geev2's option of the filter page (not in the tree). */
public class TuEditFilterOption {
    private boolean enableFilterConfig;

    public void setEnableFilterConfig(boolean enableFilterConfig) {
        this.enableFilterConfig = enableFilterConfig;
    }

    private boolean saveToTemp;

    public void setSaveToTemp(boolean saveToTemp) {
        this.saveToTemp = saveToTemp;
    }

    private boolean enableFiltersHistory;

    public void setEnableFiltersHistory(boolean enableFiltersHistory) {
        this.enableFiltersHistory = enableFiltersHistory;
    }

    private boolean enableOnlineFilter;

    public void setEnableOnlineFilter(boolean enableOnlineFilter) {
        this.enableOnlineFilter = enableOnlineFilter;
    }

    private boolean displayFiltersSubtitles;

    public void setDisplayFiltersSubtitles(boolean displayFiltersSubtitles) {
        this.displayFiltersSubtitles = displayFiltersSubtitles;
    }

    private boolean renderFilterThumb;

    public void setRenderFilterThumb(boolean renderFilterThumb) {
        this.renderFilterThumb = renderFilterThumb;
    }
}
